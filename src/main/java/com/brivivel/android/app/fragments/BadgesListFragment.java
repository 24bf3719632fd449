package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.BadgesAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.model.events.EventResponse;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.brivivel.android.app.utils.rx.RxUtils;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Notification;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.observables.GroupedObservable;

public class BadgesListFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.list) ListView list;
    @InjectView(R.id.swipe_layout) SwipeRefreshLayout mSwipeRefreshLayout;

    @Inject ReactiveDataFacade mReactiveDataFacade;

    private Observable<Map<String, Integer>> mBadgeEventCountMapObservable;

    private ProfileDataBundle initialData = null;

    public interface BadgeSelectListener {
        void onBadgeSelected(String id);
    }

    /**
     * Sets a target that must be a Fragment and also implement BadgeSelectListener. With such a
     * target, tapping a badge closes this fragment and reports the badge id to the target instead
     * of opening its settings.
     */
    public static <T extends Fragment & BadgeSelectListener> BadgesListFragment newInsance(T targetFragment) {
        BadgesListFragment fragment = new BadgesListFragment();
        fragment.setTargetFragment(targetFragment, 42);
        return fragment;
    }

    /**
     * No target, so tapping a badge opens its settings screen.
     */
    public static BadgesListFragment newInsance(){
        return newInsance(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Counts attended events per badge id. It reads only the first event list and is cached,
        // so every onResume reuses the same map and later event updates do not change it. Example:
        // attended events with badges a, a, b give {a=2, b=1}. A badge with no attended event has
        // no key.
        mBadgeEventCountMapObservable = mReactiveDataFacade.getEventListUpdates()
                .first()
                .map(eventResponse -> eventResponse.items)
                .lift(new FlattenOperator<>())
                .filter(event -> event.attended)
                .groupBy(event -> event.attendee.badge.id)
                .flatMap(groupedObs -> groupedObs.count().map(count -> Pair.create(groupedObs.getKey(), count)))
                .toMap(pair -> pair.first, pair -> pair.second)
                .cache();

        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // materialize turns an error or completion into an ordinary item, so first() always fires
        // and the spinner stops even when the update fails.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            mReactiveDataFacade.updateMyBadges()
            .observeOn(AndroidSchedulers.mainThread())
            .materialize()
            .first()
            .subscribe(any -> mSwipeRefreshLayout.setRefreshing(false));
        });

        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue, R.color.appearance_green,
                R.color.appearance_yellow, R.color.appearance_red);
    }

    @Override
    public void onResume() {
        super.onResume();

        // combineLatest emits only after both the badge list and the count map have arrived once.
        // After that, each badge update rebuilds the adapter with the same cached map.
        unsubscribeOnPause(
                Observable.combineLatest(mReactiveDataFacade.getMyBadgesUpdates(), mBadgeEventCountMapObservable, Pair::create)
                  .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                pair -> {
                    List<Badge> badges = pair.first;

                    Map<String, Integer> badgesEventsCountMap = pair.second;

                    BadgesAdapter badgesAdapter = new BadgesAdapter(getActivity(),
                            badges,
                            badgesEventsCountMap
                    );

                    list.setAdapter(badgesAdapter);

                    Fragment targetFragment = getTargetFragment();
                    if (targetFragment != null && targetFragment instanceof BadgeSelectListener) {
                        list.setOnItemClickListener((parent, view, position, id) -> {
                            BadgeSelectListener listener = (BadgeSelectListener) targetFragment;
                            // The fragment closes before the id is delivered. badges is the list
                            // bound to this adapter, so position indexes what is shown.
                            closeFragment();
                            listener.onBadgeSelected(badges.get(position).id);
                        });
                    } else {
                        list.setOnItemClickListener((parent, view, position, id) -> {
                            getBaseActivity().switchContent(EventBadgeSettings.newInstance(badges.get(position).id));
                        });
                    }
                }, ex -> {
                    Utils.showAlert(getActivity(), "unknown error while badges fetching");
                    Log.e("badge list fragment", "loading badges", ex);
                }
        ));

        // Starts a badge refresh on each resume. Its result is discarded here; the list above only
        // changes through getMyBadgesUpdates.
        unsubscribeOnPause(mReactiveDataFacade.updateMyBadges()
                .subscribe(RxUtils.nop()));
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_badges_list;
    }

    @Override
    public String getTitle(Context host) {
        return "Profiles";
    }

    @OnClick(R.id.plus_button)
    public void onAddNewProfileClick() {
        // Prefills the new profile with data passed in via setInitialData when present.
        if (initialData != null) {
            getBaseActivity().switchContent(EventBadgeSettings.newInstance(initialData));
        } else {
            getBaseActivity().switchContent(EventBadgeSettings.newInstance());
        }
    }

    public void setInitialData(ProfileDataBundle initialData) {
        this.initialData = initialData;
    }
}
