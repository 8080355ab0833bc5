/*
 * Shows a swipe-refreshable list of journeys, keeps the last fetched list as JSON in this
 * activity's private preferences, and opens a journey's detail screen on tap. onCreate binds the
 * views, then setupListAdapter calls loadCache, which fills journeyDataCache and cacheDate from
 * preferences and starts a sync when either is missing. Both that sync and pull-to-refresh go
 * through MOCAClient.fetchData. Its callback passes the result to unboxData, which chooses between
 * the fresh data and the cache for initListAdapter, and a non-null result is written back with
 * persistCache. journeyData is set only together with the adapter, so item clicks index into the
 * same list the rows show.
 */
package com.elnoro.mocashowcase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JourneysListActivity extends Activity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Milliseconds (10 seconds) a stored cache counts as fresh in canUpdateNow.
     */
    private static final long TIME_BETWEEN_SYNCS = 10000;
    private static final String CACHE_DATE = "cacheDate";
    private GoogleApiClient client;
    @BindView(R.id.journeyList) ListView journeyList;
    @BindView(R.id.progressBar) ProgressBar spinner;
    @BindView(R.id.internetWarning) RelativeLayout internetWarning;
    @BindView(R.id.swipeContainer) SwipeRefreshLayout swipeContainer;
    /**
     * A single animation instance shared by every row; getView restarts it on each title it fills.
     */
    protected AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
    private JourneyAdapter journeyAdapter;
    /**************
     * CACHING
     *********/
    private String JOURNEY_CACHE = "journeyDataCache";
    /**
     * Set only by loadCache from the stored JSON; it stays null when nothing is stored, and
     * persistCache does not change it.
     */
    private List<JourneyData> journeyDataCache;
    /**
     * Time the cache was stored; new Date(0) is the marker for no valid cache.
     */
    private Date cacheDate;
    SharedPreferences sharedPreferences;

    /**
     * The list the current adapter shows; onItemClick reads positions from it.
     */
    List<JourneyData> journeyData;

    /**
     * ButterKnife onClick RewindLogic
     */
    @OnClick(R.id.backButton) public void onRewindClick(View clickedRewindButton) {
        // The extra is the string "true", not a boolean, so the receiver must read it as a string.
        Intent welcomeActivityIntent = new Intent(this, WelcomeActivity.class);
        welcomeActivityIntent.putExtra("rewindButton", "true");
        startActivity(welcomeActivityIntent);
        // Finishing this screen means going back from the welcome screen does not return here.
        finish();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journey_list);
        // Binding must come after setContentView, because the views are looked up in the inflated
        // layout, and before setupListAdapter, which uses them.
        ButterKnife.bind(this);
        // getPreferences gives a preferences file private to this activity, so the cache keys are
        // not shared with other activities.
        sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        setupListAdapter();
        swipeContainer.setOnRefreshListener(this);

        // The fade lasts 300 ms and starts 50 ms after startAnimation.
        fadeIn.setDuration(300);
        fadeIn.setStartOffset(50);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    private void setupWindowAnimations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide enter = new Slide(Gravity.START);
            enter.setDuration(100);
            getWindow().setExitTransition(enter);
        }
    }

    /**
     * @return true if there is no usable local data or it's older than TIME_BETWEEN_SYNCS
     */
    private boolean canUpdateNow() {
        // Example: a cache stored at t=1,000,000 ms gives dateWhenCanBeUpdated 1,010,000, so the
        // method returns false at 1,005,000 and true at 1,010,001. The date-0 marker or a null
        // list returns true at once.
        if (!cacheDate.equals(new Date(0)) && journeyDataCache != null) {
            Date now = new Date();
            Date dateWhenCanBeUpdated = new Date(cacheDate.getTime() + TIME_BETWEEN_SYNCS);
            return now.after(dateWhenCanBeUpdated);
        } else {
            return true;
        }
    }

    /**************
     * LIST ADAPTER
     **************/

    public void setupListAdapter() {
        internetWarning.setVisibility(View.GONE);

        loadCache();

        // If nothing is cached, loadCache has already started a sync and the list is filled later
        // by its callback; the spinner stays visible until then.
        if (journeyDataCache != null) {
            Log.d("JA", "cache not null, not forced and cannot update now. Using local cache");
            initListAdapter(journeyDataCache);
        }
    }

    private void persistCache(@Nullable List<JourneyData> journeyData) {
        // A null list stores no JSON and date 0, so the next loadCache sees no cache at all.
        cacheDate = new Date();

        if (journeyData == null) {
            // Date 0 is the value loadCache reads as no stored date.
            cacheDate = new Date(0);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(journeyData);
        // Gson turns a null list into the text "null", so "" is stored instead; loadCache's
        // isEmpty check then sees no cache.
        editor.putString(JOURNEY_CACHE, journeyData != null ? json : "");
        editor.putLong(CACHE_DATE, cacheDate.getTime());
        // apply writes in the background; only cacheDate is updated in memory, and
        // journeyDataCache keeps its value until the next loadCache.
        editor.apply();
        Log.d("JA", "cache persisted");
    }

    private void loadCache() {
        Gson gson = new Gson();
        // The "" default stands for a missing key, which is the same as the value persistCache
        // writes for no data.
        String cacheString = sharedPreferences.getString(JOURNEY_CACHE, "");
        if (!cacheString.isEmpty()) {
            // The anonymous TypeToken subclass keeps the element type, so Gson builds JourneyData
            // objects rather than generic maps.
            Type type = new TypeToken<ArrayList<JourneyData>>() {
            }.getType();
            journeyDataCache = gson.fromJson(cacheString, type);
        }
        Long cacheDateMilis = sharedPreferences.getLong(CACHE_DATE, 0);

        if (cacheDateMilis != 0) {
            cacheDate = new Date(cacheDateMilis);
        }

        // XOR is true only when exactly one half is missing, for example a stored list with date
        // 0, or a stored date with an empty string. Both present or both missing is a consistent
        // state.
        if (cacheDateMilis == 0 ^ cacheString.isEmpty()) {
            /**
             * if there's no cacheDate but list is not empty and vice versa, reset cache
             */
            Log.e("JA", "Illegal cache state, resetting cache.");
            persistCache(null);
            cacheDate = new Date(0);
        }

        // A sync starts whenever either half is missing, including after the reset above. Its
        // callback runs later, so setupListAdapter goes on with whatever journeyDataCache holds
        // now.
        if (cacheString.isEmpty() || cacheDateMilis == 0) {
            sync();
        } else {
            Log.d("JA", "Cache loaded");
        }
    }

    /**
     * @param journeyData initializes the list adapter with the given sync data.
     */
    private void initListAdapter(List<JourneyData> journeyData) {
        this.journeyData = journeyData;
        // A new adapter is built on each call and the list view is pointed at it, rather than the
        // old adapter's data being changed.
        journeyAdapter = new JourneyAdapter(this, journeyData);
        journeyList.setAdapter(journeyAdapter);
        journeyList.setOnItemClickListener(this);
        // INVISIBLE hides the spinner but keeps its space in the layout.
        spinner.setVisibility(View.INVISIBLE);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent journeyActivityIntent = new Intent(this, JourneyActivity.class);
        JourneyData cellData = journeyData.get(position);
        // The chosen item travels as an intent extra, so JourneyData has to be Parcelable or
        // Serializable.
        journeyActivityIntent.putExtra("journeyData", cellData);
        startActivity(journeyActivityIntent);
    }

    /*****************
     * LIST ADAPTER END
     ***************/

    /*****************
     * Pull to Refresh
     ***************/

    @Override public void onRefresh() {
        // Pull-to-refresh reuses sync, and both of its callbacks stop the swipe spinner.
        sync();
    }

    private void sync() {
        Log.d("JA", "Syncing content..");
        MOCAClient.fetchData(new MOCACallback<List<JourneyData>>() {
            @Override public void success(List<JourneyData> result) {
                Log.e("JA", "success sync!");
                // The list is refreshed from the result before it is stored; a null result falls
                // back to the cache in unboxData and is not persisted.
                unboxData(result);

                swipeContainer.setRefreshing(false); // animate pull to refresh progress
                //persist a new cache with result data even if it's the same
                if (result != null) {
                    persistCache(result);
                    //be careful not to set result empty if it was a null result. That would empty the cache
                }
            }

            // Error occurred while retrieving the data
            @Override public void failure(MOCAException exception) {
                Log.e("JA", "Sync failed: " + exception.getMessage());
                // Passing null makes unboxData fall back to the cache, if there is one.
                unboxData(null);
                swipeContainer.setRefreshing(false); //dismiss the PTR animation
            }
        });
    }

    private void unboxData(List<JourneyData> journeyData) {
        //2:  new data not null
        if (journeyData != null) {
            //3 new data is same than cache, keep cache and update
            // (it's the same cache either way)
            if (this.journeyDataCache != null && journeyData.equals(this.journeyDataCache)) {
                // List.equals compares elements in order, so a reordered result counts as
                // different and goes through the branch below. Either way the adapter is rebuilt.
                initListAdapter(this.journeyDataCache);
            }
            //4 new data is different, update to this data
            else {
                initListAdapter(journeyData);
            }
        } else {
            //5 new data is null, use cache
            if (this.journeyDataCache != null) {
                initListAdapter(this.journeyDataCache);
            } else {
                //6 new data is null AND cache is null: no local data available yet
                Log.e("JA", "No local data. Sync returned empty data.");
            }
        }
    }


    /*****************
     * Pull to Refresh END
     ***************/





    /*************
     * CELL ADAPTER
     ************/

    static final class ViewHolder {
        @BindView(R.id.journeyTitle) TextView journeyTitle;
        @BindView(R.id.cellBackground) ImageView cellBackground;

        /**
         * Views are looked up once per inflated row; getView keeps the holder in the row's tag so
         * it can be reused.
         */
        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    class JourneyAdapter extends BaseAdapter {
        private static final String TAG = "JourneyAdapter";
        /**
         * A raw List; getView casts each element to JourneyData.
         */
        List data;

        Context context;
        private final LayoutInflater inflater;

        public JourneyAdapter(Context c, List data) {
            context = c;
            this.data = data;
            inflater = LayoutInflater.from(c);
        }

        @Override public int getCount() {
            return data.size();
        }

        @Override public Object getItem(int position) {
            return data.get(position);
        }

        @Override public long getItemId(int position) {
            // The position doubles as the id, so ids change when items move.
            return position;
        }

        @Override public View getView(int position, View itemView, ViewGroup parentView) {

            final ViewHolder holder;
            // A recycled row already carries the holder set when it was inflated, so its views are
            // not looked up again.
            if (itemView != null) {
                holder = (ViewHolder) itemView.getTag();
            } else {
                // Passing the parent supplies layout params, and false leaves attaching the row to
                // the list view.
                itemView = inflater.inflate(R.layout.journey_cell, parentView, false);
                holder = new ViewHolder(itemView);
                itemView.setTag(holder);
            }

            JourneyData cell = (JourneyData) data.get(position);
            holder.journeyTitle.setText(cell.getTitle());
            // Picasso loads the image in the background and replaces any earlier request aimed at
            // the same recycled ImageView.
            Picasso.with(context).load(cell.getImageSrc()).into(holder.cellBackground);
            holder.journeyTitle.startAnimation(fadeIn);

            return itemView;
        }

        private void setListCellHeight(View item, int height) {
        }
    }

    /*************
     * CELL ADAPTER  END
     ************/

}
