/*
 * Shows one journey: a title, caption, background image and traveler profile taken from the
 * launching intent, plus a list of experiences for that journey's campaign. onCreate runs its
 * steps in a fixed order: the window transition before the content is set, view binding before
 * anything touches the views, and data loading before the adapter is built, so the adapter
 * receives the loaded list. Tapping the info panel expands it to full height with a color fade,
 * and tapping again or pressing back collapses it; the infoEnabled flag and the saved
 * initialHeight are shared between toggleInfoPanel and onBackPressed. Tapping a listed experience
 * fires its action through the MOCA action central.
 */
package com.elnoro.mocashowcase;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.campaign.Experience;
import com.dortaro.moca.proximity.handler.ActionCentral;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class JourneyActivity
        extends AppCompatActivity
        implements AdapterView.OnItemClickListener {

    /**
     * Minimum row count of the list; the adapter pads with blank rows up to this number.
     */
    private final int TOTAL_ROWS = 6;
    /**
     * Replaced by setActivityInfo with the campaign's list; the adapter gets whatever object this
     * field holds when setupListAdapter runs.
     */
    private List<Experience> experiences = new ArrayList<>();

    private static final int INFO_PANEL_INITIAL_HEIGHT = 40;
    /**
     * Panel height in pixels, saved on expand and restored on collapse.
     */
    private int initialHeight;

    private ExperienceAdapter experiencesAdapter;

    private boolean infoEnabled = false;

    /**
     * One animation instance is shared by the title and the list, so both fade in together.
     */
    protected AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);

    @BindView(R.id.infoPanel) LinearLayout infoPanel;
    @BindView(R.id.cellBackground) ImageView backgroundImage;
    @BindView(R.id.journeyTitle) TextView journeyTitle;
    @BindView(R.id.captionText) TextView captionText;

    @BindView(R.id.profileName) TextView profileName;
    @BindView(R.id.countryLabel) TextView countryLabel;
    @BindView(R.id.languageLabel) TextView languageLabel;
    @BindView(R.id.ageLabel) TextView ageLabel;
    @BindView(R.id.flightLabel) TextView flightLabel;
    @BindView(R.id.historyLabel) TextView historyLabel;
    @BindView(R.id.experiencesList) ListView experiencesList;

    private ActionCentral actionCentral;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindowAnimations();
        setContentView(R.layout.activity_journey);
        ButterKnife.bind(this);

        setInitalPanelHeight();
        // Must run before setupListAdapter, because the adapter keeps a reference to the list that
        // setActivityInfo replaces.
        setActivityInfo();
        setupListAdapter();

        fadeIn.setDuration(1000);
        fadeIn.setStartOffset(300);
        journeyTitle.startAnimation(fadeIn);
        experiencesList.startAnimation(fadeIn);
    }

    private void setupListAdapter() {
        experiencesAdapter = new ExperienceAdapter(this, experiences);
        experiencesList.setAdapter(experiencesAdapter);
        experiencesList.setOnItemClickListener(this);
    }

    private void setInitalPanelHeight() {
        // Converts 40 dp to pixels, rounding by adding 0.5 before truncation; at density 2.0 this
        // gives 80.5, which the cast turns into 80.
        float pxHeight = (INFO_PANEL_INITIAL_HEIGHT * getResources().getDisplayMetrics().density + 0.5f);
        infoPanel.getLayoutParams().height = (int)pxHeight;
    }

    private void setupWindowAnimations() {
        // Window enter transitions exist only from Lollipop on, so older devices open without the
        // fade.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Fade fade = new Fade();
            fade.setDuration(500);
            getWindow().setEnterTransition(fade);
        }
    }

    private void setActivityInfo() {
        Bundle extras = getIntent().getExtras();
        // Reads the JourneyData stored under "journeyData"; if it is absent, the views keep their
        // layout defaults and the experience list stays empty.
        JourneyData journeyData = extras.getParcelable("journeyData");
        if (journeyData != null) {
            captionText.setText(journeyData.getCaption());
            journeyTitle.setText(journeyData.getTitle());
            Picasso.with(this).load(journeyData.getImageSrc()).into(backgroundImage);

            TravelerProfile profile = journeyData.getProfile();
            if (profile != null) {
                profileName.setText(profile.getName());
                countryLabel.setText(profile.getCountry());
                languageLabel.setText(profile.getLanguage());
                ageLabel.setText(profile.getAge());
                flightLabel.setText(profile.getFlight());
                historyLabel.setText(profile.getHistory());
            }
            experiences = MOCAClient.getExperiencesForCampaign(journeyData.getCampaignId());
        }

    }

    @OnClick(R.id.infoPanel)
    public void toggleInfoPanel() {
        ValueAnimator colorAnimation;

        // Animates the layout change that follows, so setting the height below grows or shrinks
        // the panel smoothly.
        TransitionManager.beginDelayedTransition(infoPanel);
        ViewGroup.LayoutParams params = infoPanel.getLayoutParams();
        if (!infoEnabled) {
            // Saves the current pixel height so that collapsing restores exactly the value set in
            // setInitalPanelHeight.
            initialHeight = params.height;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                    colorFolded, colorUnfolded);
        } else {
            params.height = initialHeight;
            infoPanel.setBackgroundColor(colorFolded);
            colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                    colorUnfolded, colorFolded);
        }
        // The color fade lasts 250 ms; each animation frame writes the interpolated ARGB value to
        // the panel background.
        colorAnimation.setDuration(250);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                infoPanel.setBackgroundColor((Integer)animator.getAnimatedValue());
            }
        });
        colorAnimation.start();

        // Applying the params after beginDelayedTransition lets the transition capture the height
        // change.
        infoPanel.setLayoutParams(params);
        infoEnabled = !infoEnabled;
    }

    /**
     * Opaque ARGB colors: the first for the collapsed panel, the second for the expanded panel.
     */
    int colorFolded = 0xFFFED90B;
    int colorUnfolded = 0xFFFEED6C;


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past the loaded experiences are blank padding rows, so clicks on them do
        // nothing.
        if (position < experiences.size()) {
            actionCentral = MOCA.getLibContext().getProximityManager().getActionCentral();
            // Fires the experience's action with the PushClicked situation, using the MOCA action
            // central fetched on each click.
            experiences.get(position).getAction().fire(Situation.PushClicked, actionCentral);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded panel; only a collapsed panel lets back leave the
        // activity.
        if (infoEnabled) {
            toggleInfoPanel();
        } else {
            experiencesList.setVisibility(View.GONE);
            super.onBackPressed();
        }
    }

    class ExperienceAdapter extends BaseAdapter {

        private static final String TAG = "ExperienceAdapter";
        Context context;
        List data;
        private final LayoutInflater inflater;

        public ExperienceAdapter(Context context, List data) {
            this.context = context;
            this.data = data;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // At least TOTAL_ROWS rows: with 2 experiences the list shows 6 rows, and with 8 it
            // shows 8.
            return (data.size() >= TOTAL_ROWS) ? data.size() : TOTAL_ROWS;
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View currentView;
            ViewHolder holder;

            // Recycled rows carry their ViewHolder in the tag, so only new rows inflate and bind
            // views.
            if (convertView != null) {
                currentView = convertView;
                holder = (ViewHolder)currentView.getTag();
            } else {
                currentView = inflater.inflate(R.layout.experience_cell, parent, false);
                holder = new ViewHolder(currentView);
                currentView.setTag(holder);
            }

            // Rows beyond the available experiences are shown empty
            if (position > data.size()-1) {
                // Clears the text so a recycled row that showed an experience doesn't keep its old
                // name.
                holder.experienceName.setText("");
            } else {
                Experience experience = (Experience) data.get(position);
                holder.experienceName.setText(experience.getName());
            }
            return currentView;
        }
    }

    /**
     * Caches the row's name view so getView skips repeated lookups.
     */
    static final class ViewHolder {
        @BindView(R.id.experienceName) TextView experienceName;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

}
