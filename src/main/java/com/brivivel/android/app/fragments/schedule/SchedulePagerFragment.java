/*
 * Shows one schedule feature as a swipeable pager with one page per day, each page being a
 * DayFragment for that day. onViewCreated subscribes to the app config, finds the feature by the
 * ID from the arguments, keeps the days that have items and sorts them by date. On every emission
 * it installs a new SchedulePagerAdapter and tells the root view, a PagerNavigator, that the
 * adapter changed. It then moves the pager to the page whose date falls on today.
 */
package com.brivivel.android.app.fragments.schedule;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.PagerNavigator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Collections;
import java.util.List;

public class SchedulePagerFragment extends BaseAppFragment {

    private static final String PARAM_FEATURE_ID = "ScheduleRootFragment.PARAM_FEATURE_ID";

    @InjectView(R.id.pager)
    ViewPager mViewPager;

    public static SchedulePagerFragment newInstance(String paramFeatureID){
        Bundle args = new Bundle();
        args.putString(PARAM_FEATURE_ID, paramFeatureID);
        SchedulePagerFragment schedulePagerFragment = new SchedulePagerFragment();
        schedulePagerFragment.setArguments(args);
        return schedulePagerFragment;
    }

    /**
     * Reads the ID stored by newInstance, so the fragment must be created through it.
     */
    private String getFeatureID() {
        return getArguments().getString(PARAM_FEATURE_ID);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.schedule_pager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final String paramFeatureID = getFeatureID();

        unsubscribeOnDestroyView(
                getBaseActivity().getHoustonProvider().getApplicationConfig()
                        .subscribe(config -> {
                            ScheduleFeature scheduleFeature = (ScheduleFeature) config.data.getFeatureById(paramFeatureID);

                            // A day whose item check gives true, either as an empty result or as
                            // nullSafe's fallback, gets no page. Page indices therefore refer to
                            // this filtered list.
                            final List<Day> days = new ArrayList<>();
                            for (Day day : scheduleFeature.days){
                                if (!Utils.nullSafe(() -> day.getItems().isEmpty(), true)){
                                    days.add(day);
                                }
                            }
                            // Ascending by date, so page 0 is the earliest day with items.
                            Collections.sort(days, (lhs, rhs) -> lhs.date.compareTo(rhs.date));

                            // Built on getChildFragmentManager, so the day fragments are nested
                            // inside this fragment.
                            mViewPager.setAdapter(new SchedulePagerAdapter(getActivity(), getChildFragmentManager(), scheduleFeature.id, days));
                            ((PagerNavigator) getView()).onPagerAdapterChanged();
                            Calendar calendar = Calendar.getInstance();
                            // Only the day of year is compared: today's in the device time zone, a
                            // day's in UTC, where its date is midnight as the titles show. The year
                            // is not checked, so the first day with a matching day number wins. If
                            // nothing matches, the pager stays on page 0.
                            final int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
                            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                            for (int i = 0; i < days.size(); i++){
                                Day day = days.get(i);
                                calendar.setTime(day.date);
                                if (currentDay == calendar.get(Calendar.DAY_OF_YEAR)){
                                    mViewPager.setCurrentItem(i);
                                    break;
                                }
                            }
                        })
        );
    }

    /**
     * Maps page positions onto the filtered, date-sorted days. getItem builds a DayFragment from
     * the feature ID and that day's ID, and the page title is the day's formatted date.
     */
    private static class SchedulePagerAdapter extends FragmentPagerAdapter {

        private Context mContext;
        private String mFeatureID;
        private List<Day> mDays;

        private SchedulePagerAdapter(Context context, FragmentManager fm, String featureID, List<Day> days) {
            super(fm);
            mContext = context;
            mFeatureID = featureID;
            // Copied, so later changes to the caller's list do not change the pages the pager has
            // already counted.
            mDays = new ArrayList<>(days);
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls this only when it holds no fragment yet for getItemId(i).
            return DayFragment.newInstance(mFeatureID, mDays.get(i).id);
        }

        @Override
        public long getItemId(int position) {
            // A page fragment is kept per day, not per position, so a changed list of days gets
            // its own pages.
            return mDays.get(position).id.hashCode();
        }

        @Override
        public int getCount() {
            return mDays.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // FORMAT_UTC renders the date in UTC, so a day stored as midnight UTC shows the same
            // calendar date in every device time zone. FORMAT_SHOW_YEAR adds the year.
            return DateUtils.formatDateTime(mContext, mDays.get(position).date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_UTC);
        }
    }
}
