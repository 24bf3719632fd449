/*
 * Hosts a schedule feature as two pager pages, the full schedule and the user's own schedule. Two
 * text tabs below switch between the pages, and their backgrounds follow the selected page. On
 * each app config emission the fragment looks up the feature by the ID in its arguments, keeps it
 * for the options menu and asks the activity to rebuild that menu. If the feature has no days, or
 * no day has items, the empty view is shown. Otherwise the content is shown and the pager gets a
 * two-page adapter. A filter item, shown only for multi-track schedules that have tracks, opens
 * the track picker.
 */
package com.brivivel.android.app.fragments.schedule;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.utils.Utils;

import timber.log.Timber;

public class ScheduleRootFragment extends BaseAppFragment {

    private static final String PARAM_FEATURE_ID = "ScheduleRootFragment.PARAM_FEATURE_ID";
    private static final String PARAM_FEATURE_TITLE = "ScheduleRootFragment.PARAM_FEATURE_TITLE";

    /**
     * Page indices shared by the tab clicks, the adapter's getItem and the page listener. The
     * adapter reports exactly these two pages.
     */
    private static final int PAGE_FULL_SCHEDULE = 0;
    private static final int PAGE_MY_SCHEDULE = 1;

    @InjectView(R.id.pager)
    ViewPager mViewPager;

    @InjectView(R.id.full_schedule)
    TextView mFullSchedule;

    @InjectView(R.id.my_schedule)
    TextView mMySchedule;

    @InjectView(R.id.content)
    View content;

    @InjectView(R.id.empty_container)
    View empty;

    /**
     * Null until the first config emission. Both onPrepareOptionsMenu and onOptionsItemSelected
     * read it.
     */
    private ScheduleFeature mScheduleFeature;

    /**
     * The feature name is stored so that getTitle can return it without waiting for the config.
     */
    public static ScheduleRootFragment newInstance(Feature feature){
        Bundle args = new Bundle();
        args.putString(PARAM_FEATURE_ID, feature.id);
        args.putString(PARAM_FEATURE_TITLE, feature.name);
        ScheduleRootFragment scheduleRootFragment = new ScheduleRootFragment();
        scheduleRootFragment.setArguments(args);
        return scheduleRootFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_schedule_root;
    }

    @Override
    public String getTitle(Context context) {
        return getArguments().getString(PARAM_FEATURE_TITLE);
    }

    @OnClick(R.id.full_schedule)
    public void onFullScheduleClick(){
        mViewPager.setCurrentItem(PAGE_FULL_SCHEDULE);
    }

    @OnClick(R.id.my_schedule)
    public void onMyScheduleClick(){
        mViewPager.setCurrentItem(PAGE_MY_SCHEDULE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        unsubscribeOnDestroyView(
                getBaseActivity().getHoustonProvider().getApplicationConfig()
                        .subscribe(config -> {

                            final String paramFeatureID = getArguments().getString(PARAM_FEATURE_ID);
                            final ScheduleFeature scheduleFeature = (ScheduleFeature) config.data.getFeatureById(paramFeatureID);
                            this.mScheduleFeature = scheduleFeature;

                            // The menu may have been prepared before the feature was known, when
                            // the filter was still hidden. Invalidating runs onPrepareOptionsMenu
                            // again, now with mScheduleFeature set.
                            getBaseActivity().supportInvalidateOptionsMenu();


                            // The empty view is chosen in two steps. First, the days check gives
                            // true, either as an empty list or as nullSafe's fallback. Second,
                            // every day reports no items; for example, two days with empty item
                            // lists still show the empty view.
                            if (Utils.nullSafe(() -> scheduleFeature.days.isEmpty(), true)){
                                empty.setVisibility(View.VISIBLE);
                            } else {
                                boolean hasSessions = false;
                                for (Day day : scheduleFeature.days){
                                    if (!Utils.nullSafe(() -> day.getItems().isEmpty(), true)){
                                        hasSessions = true;
                                        break;
                                    }
                                }

                                if (!hasSessions){
                                    empty.setVisibility(View.VISIBLE);
                                } else {
                                    content.setVisibility(View.VISIBLE);

                                    // Both pages get the same feature ID and are created through
                                    // the child fragment manager, so they live inside this
                                    // fragment.
                                    mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                                        @Override
                                        public Fragment getItem(int position) {
                                            switch (position){
                                                case PAGE_FULL_SCHEDULE:
                                                    return SchedulePagerFragment.newInstance(paramFeatureID);
                                                case PAGE_MY_SCHEDULE:
                                                    return MyScheduleFragment.newInstance(paramFeatureID);
                                                default:
                                                    // Reachable only if getCount grows without a
                                                    // matching case.
                                                    throw new RuntimeException("Invalid position: " + position);
                                            }
                                        }

                                        @Override
                                        public int getCount() {
                                            return 2;
                                        }
                                    });
                                }
                            }
                        })
        );

        // Keeps the tab backgrounds in step with the page on swipes as well as on tab clicks.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {
                // Any page after the first counts as my schedule. Page 1 marks the right tab
                // active, and page 0 marks the left one.
                if (page > PAGE_FULL_SCHEDULE){
                    mFullSchedule.setBackgroundColor(getResources().getColor(R.color.bottom_navigation_normal));
                    mMySchedule.setBackgroundColor(getResources().getColor(R.color.bottom_navigation_active));
                } else {
                    mFullSchedule.setBackgroundColor(getResources().getColor(R.color.bottom_navigation_active));
                    mMySchedule.setBackgroundColor(getResources().getColor(R.color.bottom_navigation_normal));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filter, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The filter is hidden until the feature is known, and also for schedules that are not
        // multi-track or have no tracks. Each null check guards the field read after it.
        boolean showFilter =
                mScheduleFeature != null
                && mScheduleFeature.settings != null
                && mScheduleFeature.settings.multiTrack
                && mScheduleFeature.tracks != null
                && !mScheduleFeature.tracks.isEmpty();
        MenuItem menuItem = menu.findItem(R.id.menu_filter);
        menuItem.setVisible(showFilter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_filter:
                // The item is visible only when mScheduleFeature is set, so its id can be read
                // here. The picker is opened through switchContent.
                ScheduleTracksFragment scheduleTracksFragment = ScheduleTracksFragment.newInstance(mScheduleFeature.id);
                getBaseActivity().switchContent(scheduleTracksFragment);
                break;
        }
        // The superclass result is returned even after the filter item has been handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only logs; nothing is written to the bundle here.
        Timber.d("onSaveInstanceState()");
    }
}
