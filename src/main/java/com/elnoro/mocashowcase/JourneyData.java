/*
 * Carries one journey's display data, campaign id, traveler profile and ordering index between
 * Android components as a Parcelable. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them: four strings, then the index, then the profile. Changing one side
 * without the other corrupts every field after the change. equals and hashCode use all six fields,
 * while compareTo orders journeys by index alone.
 */
package com.elnoro.mocashowcase;

import android.os.Parcel;
import android.os.Parcelable;

public class JourneyData implements Parcelable {

    private int index;
    private String title;
    private String imageSrc;
    private String caption;
    private String campaignId;
    private TravelerProfile profile;

    public JourneyData(String title, String imageSrc, String caption, TravelerProfile profile, int index, String campaignId) {
        this.title = title;
        this.imageSrc = imageSrc;
        this.caption = caption;
        this.profile = profile;
        this.index = index;
        this.campaignId = campaignId;
    }

    /**
     * Passing TravelerProfile's class loader lets the nested Parcelable be found when the parcel
     * is read.
     */
    protected JourneyData(Parcel in) {
        title = in.readString();
        imageSrc = in.readString();
        caption = in.readString();
        campaignId = in.readString();
        index = in.readInt();
        profile = in.readParcelable(TravelerProfile.class.getClassLoader());
    }

    /**
     * Android uses CREATOR to rebuild instances from a parcel and to allocate typed arrays.
     */
    public static final Creator<JourneyData> CREATOR = new Creator<JourneyData>() {
        @Override
        public JourneyData createFromParcel(Parcel in) {
            return new JourneyData(in);
        }

        @Override
        public JourneyData[] newArray(int size) {
            return new JourneyData[size];
        }
    };

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    public void setImageSrc(String imageSrc) {
        this.imageSrc = imageSrc;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public TravelerProfile getProfile() {
        return profile;
    }

    public String getCampaignId() {
        return campaignId;
    }

    /**
     * Returns -1, 0 or 1 by index only: index 2 against index 5 gives -1, and two journeys with
     * equal index compare as 0 even when equals returns false.
     */
    public int compareTo(JourneyData that) {
        final int BEFORE = -1;
        final int EQUAL = 0;
        final int AFTER = 1;

        int thisIndex = this.getIndex();
        int thatIndex = that.getIndex();
        return (thisIndex > thatIndex ? AFTER : (thisIndex < thatIndex ? BEFORE : EQUAL));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(imageSrc);
        dest.writeString(caption);
        dest.writeString(campaignId);
        dest.writeInt(index);
        dest.writeParcelable(profile, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JourneyData that = (JourneyData) o;

        if (index != that.index) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (imageSrc != null ? !imageSrc.equals(that.imageSrc) : that.imageSrc != null)
            return false;
        if (caption != null ? !caption.equals(that.caption) : that.caption != null) return false;
        if (campaignId != null ? !campaignId.equals(that.campaignId) : that.campaignId != null)
            return false;
        return profile != null ? profile.equals(that.profile) : that.profile == null;

    }

    @Override
    public int hashCode() {
        // Null fields contribute 0, mirroring the null handling in equals, so equal objects hash
        // alike as long as TravelerProfile's equals and hashCode agree.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (imageSrc != null ? imageSrc.hashCode() : 0);
        result = 31 * result + (caption != null ? caption.hashCode() : 0);
        result = 31 * result + (campaignId != null ? campaignId.hashCode() : 0);
        // Because the index enters directly, journeys that differ only in index get different
        // hashes.
        result = 31 * result + index;
        result = 31 * result + (profile != null ? profile.hashCode() : 0);
        return result;
    }
}
