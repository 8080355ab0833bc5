/*
 * Holds a traveler's name, country, language, age and two extra string fields read from a JSON
 * profile object, and carries them between components as a Parcelable. The JSON constructor needs
 * all six keys, because getString throws JSONException for a missing one. The Parcel constructor
 * reads the fields in the same order writeToParcel writes them. equals and hashCode cover all six
 * fields, with two nulls counted as equal.
 */
package com.elnoro.mocashowcase;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

class TravelerProfile implements Parcelable {
    private static final String NAME = "name";
    private static final String LANGUAGE = "language";
    private static final String COUNTRY = "country";
    private static final String AGE = "age";

    /**
     * The values under these two keys are stored as flight and history.
     */
    private static final String EXTRA_ITEM_ONE = "extraItemOne";
    private static final String EXTRA_ITEM_TWO = "extraItemTwo";

    private String name;
    private String country;
    private String language;
    private String age;
    private String flight;

    private String history;

    public TravelerProfile(JSONObject profile) throws JSONException {
        name = profile.getString(NAME);
        language = profile.getString(LANGUAGE);
        country = profile.getString(COUNTRY);
        age = profile.getString(AGE);

        flight = profile.getString(EXTRA_ITEM_ONE);
        history = profile.getString(EXTRA_ITEM_TWO);
    }

    /**
     * The order must match writeToParcel exactly: name, country, language, age, flight, history.
     * Strings are read by position, so swapping two lines would swap those fields without any
     * error.
     */
    protected TravelerProfile(Parcel in) {
        name = in.readString();
        country = in.readString();
        language = in.readString();
        age = in.readString();
        flight = in.readString();
        history = in.readString();
    }

    /**
     * The framework looks up this static field by name to rebuild a profile from a Parcel.
     */
    public static final Creator<TravelerProfile> CREATOR = new Creator<TravelerProfile>() {
        @Override
        public TravelerProfile createFromParcel(Parcel in) {
            return new TravelerProfile(in);
        }

        @Override
        public TravelerProfile[] newArray(int size) {
            return new TravelerProfile[size];
        }
    };

    public String getCountry() {
        return country;
    }

    public String getLanguage() {
        return language;
    }

    public String getAge() {
        return age;
    }

    public String getFlight() {
        return flight;
    }

    public String getHistory() {
        return history;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(country);
        dest.writeString(language);
        dest.writeString(age);
        dest.writeString(flight);
        dest.writeString(history);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TravelerProfile that = (TravelerProfile) o;

        // In each field check, two nulls count as equal, while null against a non-null value
        // counts as unequal.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (country != null ? !country.equals(that.country) : that.country != null) return false;
        if (language != null ? !language.equals(that.language) : that.language != null) return false;
        if (age != null ? !age.equals(that.age) : that.age != null) return false;
        if (flight != null ? !flight.equals(that.flight) : that.flight != null) return false;
        return history != null ? history.equals(that.history) : that.history == null;

    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals with a multiplier of 31, each null adding 0, so
        // equal profiles get equal hashes; a profile with every field null hashes to 0.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (age != null ? age.hashCode() : 0);
        result = 31 * result + (flight != null ? flight.hashCode() : 0);
        result = 31 * result + (history != null ? history.hashCode() : 0);
        return result;
    }
}
