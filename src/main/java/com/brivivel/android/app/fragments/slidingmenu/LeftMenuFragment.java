/*
 * Builds the app's left sliding menu: a list of feature entries drawn from the application stage
 * config, optionally followed by the user's checked-in events, plus profile, search, account
 * settings and powered-by panels. onViewCreated wires this with RxJava: a combined config and
 * event-code stream rebuilds the feature list, profile updates map to a UIState that sets which
 * panels are visible, and the first config emission assembles a MergeAdapter and installs it on
 * the list. Subscriptions that touch views are released with the view, while settings refreshes
 * and checkout requests are tied to the fragment's own lifetime. A tap on a feature is turned into
 * a fragment by getFeatureFragment and handed to the activity's switchContent, while a tap on an
 * event starts a new MainActivity for that event.
 */
package com.brivivel.android.app.fragments.slidingmenu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.FeaturesAdapter;
import com.brivivel.android.app.adapters.MenuEventAdapter;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.AttendeeFragment;
import com.brivivel.android.app.fragments.BadgesListFragment;
import com.brivivel.android.app.fragments.EventCodeFragment;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.PoweredByBrivivelFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.WebViewFeatureFragment;
import com.brivivel.android.app.fragments.base.AbstractFeatureFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.guide.AboutListFragment;
import com.brivivel.android.app.fragments.guide.ExhibitorsFragment;
import com.brivivel.android.app.fragments.guide.MapFragment;
import com.brivivel.android.app.fragments.guide.PagerFragment;
import com.brivivel.android.app.fragments.guide.SpeakersFragment;
import com.brivivel.android.app.fragments.guide.SponsorsFragment;
import com.brivivel.android.app.fragments.schedule.ScheduleRootFragment;
import com.brivivel.android.app.fragments.settings.AppSettingsFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.config.ConfigDetails;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.fake.AttendeeFeature;
import com.brivivel.android.app.model.features.fake.BadgesFeature;
import com.brivivel.android.app.model.features.fake.EventCodeFeature;
import com.brivivel.android.app.model.features.fake.EventFeature;
import com.brivivel.android.app.model.features.fake.TimeLineFeature;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.WebViewFeature;
import com.brivivel.android.app.model.features.guide.list.AboutFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.guide.page.ExhibitMapFeature;
import com.brivivel.android.app.model.features.guide.page.NewsFeature;
import com.brivivel.android.app.model.features.guide.page.TwitterFeature;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.requestademo.CommonSettings;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.ui.Source;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class LeftMenuFragment extends BaseAppFragment implements Injectable {

    /**
     * Which set of header panels the menu shows; switchUIState maps each value to visibilities,
     * and onAccoutSettingsClick reads the current one to choose between opening app settings and
     * finishing the activity.
     */
    enum UIState {NOT_LOGINED, APP, EVENT_MULTI, EVENT_SINGLE}
    @InjectView(R.id.account_settings_icon)
    ImageView accountSettingsIcon;
    @InjectView(R.id.account_settings_container)
    View accountSettingsContainer;
    @InjectView(R.id.back_to_events_list_container)
    View backToEventsView;
    @InjectView(R.id.back_to_events_arrow)
    ImageView backToEventsArrow;

    @InjectView(R.id.create_account_panel)
    View mCreateAccountLayout;

    @InjectView(R.id.menu_list_view)
    ListView mMenuListView;
    @InjectView(R.id.powered_by_brivivel)
    ImageView poweredByBrivivel;
    @InjectView(R.id.powered_by_brivivel_info)
    ImageView poweredByBrivivelInfo;
    @InjectView(R.id.powered_by_brivivel_container)
    View poweredByBrivivelContainer;
    @InjectView(R.id.profile_container)
    View profileContainer;

    @Inject
    protected HoustonProvider mHoustonProvider;
    @Inject
    AppMetadataHelper mAppMetadataHelper;
    @Inject
    KeenHelper mKeenHelper;
    @Inject
    ReactiveDataFacade mReactiveDataFacade;
    @Inject
    FlowUtils mFlowUtils;
    @Inject
    SocialProvider mSocialProvider;
    /**
     * Starts at NOT_LOGINED, the same value the state stream emits first, so the field and the
     * visible panels agree before any profile has loaded.
     */
    private UIState mUIState = UIState.NOT_LOGINED;
    /**
     * Created in onViewCreated and shared by setupFeatures (which swaps its contents),
     * onAppStageConfig (which adds it first to the merge adapter), and onItemClick and
     * openTimeline (which move its selection).
     */
    private FeaturesAdapter mFeaturesAdapter;

    /**
     * Inflates a section header row without a parent, so it can be handed to MergeAdapter.addView
     * as a standalone view.
     */
    private View getHeader(String title) {

        View header = LayoutInflater
                .from(getActivity())
                .inflate(R.layout.adapter_item_feature_header, null);
        TextView text = (TextView) header.findViewById(R.id.text);
        text.setText(title);
        return header;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_left_menu;
    }

    @InjectView(R.id.search)
    View searchView;

    @AppId
    @Inject
    protected String mAppId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both refreshes are fire-and-forget and bound to the fragment rather than its view, so
        // they run once per fragment creation and are not repeated when the view is rebuilt.
        unsubscribeOnDestroy(mReactiveDataFacade.updateCommonSettings().subscribe(RxUtils.nop()));
        unsubscribeOnDestroy(mReactiveDataFacade.updateSocialSettings().subscribe(RxUtils.nop()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utils.setImageViewOverrideColor(poweredByBrivivel, 0xff8d8d8d);
        Utils.setImageViewOverrideColor(poweredByBrivivelInfo, 0xff8d8d8d);

        // One drawable in the app colour at alpha 200 of 255 (about 78% opaque) serves as
        // background for both the back-to-events bar and the account settings bar.
        ColorDrawable backToEventsBackground = new ColorDrawable(getBaseActivity().getAppColor());
        backToEventsBackground.setAlpha(200);
        backToEventsView.setBackgroundDrawable(backToEventsBackground);
        accountSettingsContainer.setBackgroundDrawable(backToEventsBackground);

        Utils.setImageViewOverrideColor(backToEventsArrow, Color.WHITE);
        Utils.setImageViewOverrideColor(accountSettingsIcon, Color.WHITE);
        
        // Shows or hides the powered-by block whenever common settings change; delivery moves to
        // the main thread because the handler changes view visibility.
        unsubscribeOnDestroyView(mReactiveDataFacade.getCommonSettings()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onCommonSettingsChanged)
        );

        final MergeAdapter mergeAdapter = new MergeAdapter();

        mFeaturesAdapter = new FeaturesAdapter(getActivity());

        // Feature contents start flowing into the adapter here, but the adapter only reaches the
        // list once the first config arrives further below.
        setupFeatures(mFeaturesAdapter);

        final Observable<AppStageConfig> appStageConfigObservable = mHoustonProvider
                .getApplicationConfig();

        mReactiveDataFacade.updateProfile(); //just forcing update

        // Emits NOT_LOGINED at once, then, for each non-null profile, one state derived from the
        // first application config; null profiles are dropped and leave the panels unchanged.
        // Concat keeps that initial state ahead of every profile-derived one.
        unsubscribeOnDestroyView(Observable.concat(
                        Observable.just(UIState.NOT_LOGINED),
                        mReactiveDataFacade.getProfileUpdates()
                                .filter(LeftMenuFragment::isProfileLoaded)
                                .flatMap(profile -> appStageUiStates(appStageConfigObservable, profile))
                )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::switchUIState)
        );

        // Only the first config emission builds the merge adapter, so the list structure (event
        // section or profile binding) stays as chosen for the life of this view even if the config
        // later changes; the feature entries themselves still update through setupFeatures.
        unsubscribeOnDestroyView(mHoustonProvider
                        .getApplicationConfig()
                        .first()
                        .subscribe(c -> onAppStageConfig(mergeAdapter, c))
        );
    }

    /**
     * A null settings object falls back to the boolean resource builder_show_powered_by; otherwise
     * the settings' own showPoweredBy flag decides.
     */
    private void onCommonSettingsChanged(CommonSettings commonSettings) {
        boolean showPoweredBy;
        if (commonSettings == null) {
            showPoweredBy = getResources().getBoolean(R.bool.builder_show_powered_by);
        } else {
            showPoweredBy = commonSettings.showPoweredBy;
        }
        poweredByBrivivelContainer.setVisibility(showPoweredBy ? View.VISIBLE : View.GONE);
    }

    private static Boolean isProfileLoaded(Profile profile) {
        return profile != null;
    }

    /**
     * The profile itself is ignored; it only decides when a state is computed. A single-event
     * config yields EVENT_SINGLE even when its type is application, because isSingle is tested
     * first; otherwise application gives APP and any other type EVENT_MULTI.
     */
    private static Observable<UIState> appStageUiStates(Observable<AppStageConfig> appStageConfigObservable, @SuppressWarnings("unused") Profile profile) {
        return appStageConfigObservable.first().map(c -> {
            if(c.data.isSingle()) {
                return UIState.EVENT_SINGLE;
            } else if (c.data.getType() == ConfigDetails.AppStageType.application) {
                return UIState.APP;
            } else {
                return UIState.EVENT_MULTI;
            }
        });
    }

    /**
     * Runs once per view. For stage configs that are neither an event nor a single event, the list
     * gets the features followed by a checked-in events section whose header hides itself when
     * empty; for event stages it instead hides account settings for AppConfigDetails data and
     * binds the attendee profile. The list adapter is set last, after all sections are added.
     */
    private void onAppStageConfig(MergeAdapter mergeAdapter, AppStageConfig appStageConfig) {
        isEventOrSingleEvent = appStageConfig.data.isEventOrSingleEvent();

        mergeAdapter.addAdapter(mFeaturesAdapter);

        if (!appStageConfig.data.isEventOrSingleEvent()) {
            View header = getHeader("YOUR EVENTS (CHECKED-IN)");
            mergeAdapter.addView(header, false);
            MenuEventAdapter menuEventAdapter = new MenuEventAdapter(getActivity(),
                    this::showCheckoutConfirmation);
            mergeAdapter.addAdapter(menuEventAdapter);

            // Filtering happens on the io scheduler, then results hop to the main thread because
            // updateEventList touches views and adapters.
            unsubscribeOnDestroyView(mReactiveDataFacade
                            .getEventTuplesListUpdates()
                            .observeOn(Schedulers.io())
                            .flatMap(LeftMenuFragment::filterCheckedIn)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(checkedInEvents -> updateEventList(header, mergeAdapter, menuEventAdapter, checkedInEvents))
            );
        } else {
            if (appStageConfig.data instanceof AppConfigDetails) {
                accountSettingsContainer.setVisibility(View.GONE);
            }

            unsubscribeOnDestroyView(mReactiveDataFacade
                    .getMyAttendeeUpdates()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showProfile, this::showProfileError));
        }

        // Single choice mode allows at most one checked row in the menu list.
        mMenuListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mMenuListView.setAdapter(mergeAdapter);

    }


    private boolean isEventOrSingleEvent;

    /**
     * Asks for confirmation before checking out of an event; cancel does nothing. On OK a
     * cancelable spinner appears while checkout runs, the checkout is reported through mKeenHelper
     * and the event list is reloaded; finallyDo closes the spinner whether the chain succeeds or
     * fails, and the outcome is only logged.
     */
    private void showCheckoutConfirmation(final ReactiveDataFacade.EventCardTuple eventCardTuple) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(String.format("Are you sure you want to check-out of %s?",
                eventCardTuple.second.name));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (di, i) -> {
            final Dialog progressDialog = ProgressDialog.show(getActivity(), "Checking out...",
                    "This can take few seconds", true, true);

            // Bound to the fragment's lifetime rather than the view's, so the request keeps
            // running if the menu view is torn down while it is in progress.
            unsubscribeOnDestroy(
                    mSocialProvider.checkout(eventCardTuple.first.id)
                            .doOnNext((x) -> mKeenHelper.reportCheckout(eventCardTuple.first.id))
                            .flatMap((x) -> mReactiveDataFacade.updateEventTuplesList())
                            .observeOn(AndroidSchedulers.mainThread())
                            .finallyDo(progressDialog::dismiss)
                            .subscribe(
                                    clr -> Timber.d("%s checkout ok", eventCardTuple.first.id),
                                    ex -> Timber.e(ex, "failed to checkout event %s", eventCardTuple.first.id)
                            )
            );
        });

        builder.create().show();
    }

    /**
     * A tuple without attendee data counts as not checked in.
     */
    private static Boolean isCheckedIn(ReactiveDataFacade.EventCardTuple tuple) {
        return tuple.first.attendee != null && tuple.first.attendee.checkedIn;
    }

    /**
     * Turns the list into a stream, keeps checked-in tuples and collects them back into one list,
     * so each upstream list yields exactly one filtered list, possibly empty.
     */
    private static Observable<List<ReactiveDataFacade.EventCardTuple>> filterCheckedIn(List<ReactiveDataFacade.EventCardTuple> eventCardTuples) {
        return Observable.from(eventCardTuples)
                .filter(LeftMenuFragment::isCheckedIn)
                .toList();
    }

    private static Integer compareStartDates(ReactiveDataFacade.EventCardTuple a, ReactiveDataFacade.EventCardTuple b) {
        return a.second.startDate.compareTo(b.second.startDate);
    }

    /**
     * Orders by event start date, passing 0 as the fallback result to Utils.nullSafe; a result of
     * 0 keeps that pair in input order, since Collections.sort is stable.
     */
    private static int compareEventTuples(ReactiveDataFacade.EventCardTuple lhs, ReactiveDataFacade.EventCardTuple rhs) {
        return Utils.nullSafe(() -> compareStartDates(lhs, rhs), 0);
    }

    /**
     * With zero checked-in events the header is both hidden and deactivated in the merge adapter,
     * so the section title disappears entirely. The list is sorted in place before the swap; for
     * example, events starting at t2 and t1, with t1 earlier, reach the adapter as t1, t2.
     */
    private static void updateEventList(View header, MergeAdapter mergeAdapter, MenuEventAdapter meAdapter, List<ReactiveDataFacade.EventCardTuple> checkedInEvents) {
        header.setVisibility(checkedInEvents.size() > 0? View.VISIBLE : View.GONE);
        mergeAdapter.setActive(header, checkedInEvents.size() > 0);
        Collections.sort(checkedInEvents, LeftMenuFragment::compareEventTuples);
        meAdapter.swap(checkedInEvents);
    }

    /**
     * Fills the profile header from the attendee's badge. With an attendee, a tap on the avatar
     * opens that badge's settings; with null the text and image are left as they were and the tap
     * starts the login or complete-profile flow instead.
     */
    private void showProfile(Attendee attendee) {
        final TextView badgeNameTextView = (TextView) profileContainer.findViewById(R.id.badge_name_text_view);
        final TextView badgeCompanyTextView = (TextView) profileContainer.findViewById(R.id.badge_company_text_view);
        final ImageView avatarImageView = (ImageView) profileContainer.findViewById(R.id.avatar_image_view);
        final ImageView profileSettingsImageView = (ImageView) profileContainer.findViewById(R.id.avatar_image_view);

        if(attendee != null) {
            badgeNameTextView.setText(attendee.badge.attrs.name);
            Utils.setValueOrHide(attendee.badge.attrs.company, badgeCompanyTextView);

            String icon = attendee.badge.attrs.icon;
            // Picasso rejects an empty path with an exception but treats null as no image and
            // shows the placeholder, so an empty icon string is mapped to null.
            if("".equals(icon)) {
                icon = null;
            }

            Picasso.with(getActivity())
                    .load(icon)
                    .error(R.drawable.left_menu_profile_avatar)
                    .placeholder(R.drawable.left_menu_profile_avatar)
                    .fit()
                    .error(R.drawable.left_menu_profile_avatar)
                    .placeholder(R.drawable.left_menu_profile_avatar)
                    .transform(new RoundedTransformation(
                            getResources().getDimensionPixelSize(R.dimen.round_radius),
                            getResources().getDimensionPixelSize(R.dimen.event_icon_border)))
                    .into(avatarImageView);

            profileSettingsImageView.setOnClickListener(v -> openBadgeSettings(attendee, v));
        } else {
            profileSettingsImageView.setOnClickListener(this::onProfileSettingsClicked);
        }
    }

    private void openBadgeSettings(Attendee attendee, View v) {
        getBaseActivity().switchContent(EventBadgeSettings.newInstance(attendee.badge.id),
                Source.LEFT_MENU, false, true);
    }

    private void onProfileSettingsClicked(View v) {
        // The flow decides which fragment to open; the switch happens on the main thread, and the
        // subscription is released if the view goes away first.
        unsubscribeOnDestroyView(mFlowUtils.loginOrCompleteProfileFragment()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::switchToFragment));
    }

    private void switchToFragment(BaseAppFragment fragment) {
        getBaseActivity().switchContent(fragment);
    }

    /**
     * Shows the error's localized message in an alert; an error ends the attendee subscription, so
     * no further updates reach showProfile for this view.
     */
    private void showProfileError(Throwable e) {
        Utils.showAlert(getActivity(), e.getLocalizedMessage());
    }

    /**
     * Keeps the feature list live: whenever the app config or the event-code flag changes,
     * buildFeatures produces a new list and the adapter swaps it in. Single-event apps never show
     * the event-code entry.
     */
    private void setupFeatures(FeaturesAdapter featuresAdapter) {
        Observable<Boolean> showEventCodeFragment =
                (mAppMetadataHelper.isSingle()
                        ? Observable.just(false)
                        : Observable.concat(

                        // initial false delivered immediately,
                        // so that Obs.combineLatest() doesn't wait for the events list
                        Observable.just(false),

                        // The rest of the updates are true if there is a hidden event
                        // that hasn't been attended yet, and false otherwise.
                        mReactiveDataFacade.getEventTuplesListUpdates()
                                .flatMap(LeftMenuFragment::hasUnattendedHiddenEvents)
                ));

        // Pairs the latest config with the latest event-code flag, so a config change rebuilds the
        // list with the current flag and a flag change rebuilds it with the current config; the
        // list is built on the main thread before being swapped into the adapter.
        Observable<List<Feature>> featuresLiveList =
                Observable
                        .combineLatest(mHoustonProvider.getApplicationConfig(),
                                showEventCodeFragment, Pair::new)
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(LeftMenuFragment::buildFeatures);

        unsubscribeOnDestroyView(
                featuresLiveList.subscribe(featuresAdapter::swap)
        );
    }

    /**
     * True when at least one tuple is hidden and not yet attended: the filter keeps such tuples,
     * isEmpty reports whether none remained, and negate flips it. For example, one hidden tuple
     * with attended false gives isEmpty false and so true; an empty list gives false.
     */
    private static Observable<Boolean> hasUnattendedHiddenEvents(List<ReactiveDataFacade.EventCardTuple> eventCardTuples) {
        return Observable.from(eventCardTuples)
            .filter(LeftMenuFragment::isHiddenAndNotAttended)
            .isEmpty()
            .map(LeftMenuFragment::negate);
    }

    private static Boolean isHidden(ReactiveDataFacade.EventCardTuple tpl) {
        return tpl.second.visibility.equals("hidden");
    }

    /**
     * The visibility check goes through Utils.nullSafe with false as fallback; attendance is only
     * read when the event is hidden, because && short-circuits.
     */
    private static Boolean isHiddenAndNotAttended(ReactiveDataFacade.EventCardTuple tpl) {
        return Utils.nullSafe(() -> isHidden(tpl), false) && !tpl.first.attended;
    }

    private static Boolean negate(Boolean b) {
        return !b;
    }

    /**
     * Copies the config's features (or starts empty when there are none), sorts them with
     * PriorityComparator, then puts synthetic entries in front. Event configs give [Timeline,
     * Attendee, sorted...]. Otherwise EventCodeFeature, when shown, is inserted at 0 and
     * EventFeature then at 0 before it, giving [Event, EventCode, sorted...]. Working on a copy
     * leaves the config's own list untouched by the sort and inserts.
     */
    private static List<Feature> buildFeatures(Pair<AppStageConfig, Boolean> objects) {
        List<Feature> features;

        AppStageConfig config = objects.first;
        boolean showEventCodeFeature = objects.second;

        if (config.data.features != null) {
            features = new ArrayList<>(config.data.features);
        } else {
            features = new ArrayList<>();
        }

        Collections.sort(features, new DataUtils.PriorityComparator());

        if (config.data.isEventOrSingleEvent()) {
            features.add(0, new TimeLineFeature());
            features.add(1, new AttendeeFeature());
        } else {
            if (showEventCodeFeature) {
                features.add(0, new EventCodeFeature());
            }
            features.add(0, new EventFeature());
        }

        return features;
    }

    /**
     * Menu rows are either features or checked-in event tuples; anything else, such as the section
     * header, does nothing. mFeaturesAdapter was added first to the merge adapter, so merged
     * position i is also its position in the features list. If the fragment cannot be built, the
     * exception is shown as an alert and the selection stays unchanged.
     */
    @OnItemClick(R.id.menu_list_view)
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        if (adapterView.getAdapter().getItem(i) instanceof Feature) {
            Feature item = (Feature) adapterView.getAdapter().getItem(i);

            try {
                BaseFragment f = getFeatureFragment(mKeenHelper, item, getBaseActivity());
                getBaseActivity().switchContent(f, Source.LEFT_MENU, true, false);
                mFeaturesAdapter.setSelectedIndex(i);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showAlert(getActivity(), "" + e.getLocalizedMessage());
            }

        } else if (adapterView.getAdapter().getItem(i) instanceof ReactiveDataFacade.EventCardTuple) {
            // Opens the tapped event in a new MainActivity carrying the app id and the event id.
            ReactiveDataFacade.EventCardTuple item = (ReactiveDataFacade.EventCardTuple) adapterView.getAdapter().getItem(i);

            Event event = item.first;
            Intent intent = new Intent(getActivity(), MainActivity.class);
            BaseAppActivity.putArgs(intent, mAppId, event.id);
            startActivity(intent);
        }
    }

    /**
     * Index 0 is where buildFeatures puts TimeLineFeature for event-type configs.
     */
    public void openTimeline() {
        mFeaturesAdapter.setSelectedIndex(0);
        getBaseActivity().switchContent(TimeLineFragment.newInstance(), true, false);
    }

    /**
     * Reports the feature through keenHelper only when it has a non-empty type, then picks the
     * fragment by runtime class; branches are tested in order and the first instanceof match wins.
     * A WebViewFeature without webview data, or a feature of any class not listed, throws
     * IllegalStateException, which onItemClick turns into an alert.
     */
    public static BaseFragment getFeatureFragment(final KeenHelper keenHelper, final Feature feature, final BaseAppActivity baseActivity) {

        if (!TextUtils.isEmpty(feature.type)) {
            keenHelper.reportFeature(feature);
        }

        BaseFragment selectedFragment;

        if (feature instanceof ExhibitMapFeature) {
            selectedFragment = PagerFragment.newInstance(feature, true);
        } else if (feature instanceof MapFeature) {
            selectedFragment = MapFragment.newInstance(feature.id, feature.name);
        } else if (feature instanceof ExhibitorsFeature) {
            selectedFragment = AbstractFeatureFragment.create((ExhibitorsFeature) feature, ExhibitorsFragment.class, baseActivity);
        } else if (feature instanceof NewsFeature) {
            selectedFragment = PagerFragment.newInstance(feature, true);
        } else if (feature instanceof ScheduleFeature) {
            selectedFragment = ScheduleRootFragment.newInstance(feature);
        } else if (feature instanceof SpeakersFeature) {
            selectedFragment = AbstractFeatureFragment.create((SpeakersFeature) feature, SpeakersFragment.class, baseActivity);
        } else if (feature instanceof TwitterFeature) {
            selectedFragment = PagerFragment.newInstance(feature);
        } else if (feature instanceof TimeLineFeature) {
            selectedFragment = new TimeLineFragment();
        } else if (feature instanceof SponsorsFeature) {
            selectedFragment = AbstractFeatureFragment.create((SponsorsFeature) feature, SponsorsFragment.class, baseActivity);
        } else if (feature instanceof AboutFeature) {
            selectedFragment = AbstractFeatureFragment.create((AboutFeature) feature, AboutListFragment.class, baseActivity);
        } else if (feature instanceof EventFeature) {
            selectedFragment = EventsListFragment.newInstance();
        } else if (feature instanceof BadgesFeature) {
            selectedFragment = BadgesListFragment.newInsance();
        } else if (feature instanceof AttendeeFeature) {
            selectedFragment = new AttendeeFragment();
        } else if (feature instanceof WebViewFeature) {
            if (((WebViewFeature) feature).webview == null) {
                throw new IllegalStateException("WebView is empty!");
            }
            selectedFragment = WebViewFeatureFragment.newInstance(feature.name, ((WebViewFeature) feature).webview.url);
        } else if (feature instanceof EventCodeFeature) {
            selectedFragment = EventCodeFragment.newInstance();
        } else {
            throw new IllegalStateException("Can't find Fragment for this feature: " + feature);
        }

        return selectedFragment;

    }

    /**
     * Runs the login or complete-profile flow and opens whichever fragment it emits, on the main
     * thread.
     */
    @OnClick(2131230994)
    protected void onProfileClicked() {
        unsubscribeOnDestroyView(mFlowUtils.loginOrCompleteProfileFragment()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::openProfileFragment));
    }

    private void openProfileFragment(BaseAppFragment fragment) {
        getBaseActivity().switchContent(fragment, Source.LEFT_MENU, false, true);
    }

    @OnClick(2131231006)
    public void onPoweredByBrivivelClick() {
        getBaseActivity().switchContent(PoweredByBrivivelFragment.newInstance(), Source.LEFT_MENU, true, false);
    }

    /**
     * In APP state the bar opens app settings; in every other state it closes the current
     * activity, the same as the back-to-events bar.
     */
    @OnClick(R.id.account_settings_container)
    public void onAccoutSettingsClick() {
        if (mUIState == UIState.APP) {
            getBaseActivity().switchContent(AppSettingsFragment.newInstance(), Source.LEFT_MENU, true, false);
        } else {
            getBaseActivity().finish();
        }
    }

    @OnClick(R.id.back_to_events_list_container)
    public void onBackToEventsListClick() {
        getBaseActivity().finish();
    }

    @OnClick(R.id.search)
    public void onSeachClick() {
        getBaseActivity().switchContent(new SearchFragment(), Source.LEFT_MENU, false, true);
    }

    /**
     * Takes only the attendee value current at tap time; a null attendee is filtered out so
     * nothing opens, and a failed lookup is shown as an alert.
     */
    @OnClick(R.id.profile_container)
    public void onProfileClick() {
        unsubscribeOnDestroyView(mReactiveDataFacade.getMyAttendeeUpdates()
                .first()
                .filter(LeftMenuFragment::hasAttendee)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::openAttendeeActivity, this::showProfileLoadError));
    }

    private static Boolean hasAttendee(Attendee attendee) {
        return attendee != null;
    }

    private void openAttendeeActivity(Attendee attendee) {
        AttendeeActivityFragment f = AttendeeActivityFragment.newInstance(attendee.id);
        getBaseActivity().switchContent(f, Source.LEFT_MENU, false, true);
    }

    private void showProfileLoadError(Throwable throwable) {
        Utils.showAlert(getActivity(), throwable.getMessage());
    }

    /**
     * Stores the state for onAccoutSettingsClick and sets panel visibility: NOT_LOGINED shows
     * create-account and search; APP shows only account settings; EVENT_MULTI shows
     * back-to-events, profile and search; EVENT_SINGLE is the same but without back-to-events.
     */
    private void switchUIState(final UIState uiState) {
        mUIState = uiState;
        switch (mUIState) {
            case NOT_LOGINED:
                mCreateAccountLayout.setVisibility(View.VISIBLE);
                accountSettingsContainer.setVisibility(View.GONE);
                backToEventsView.setVisibility(View.GONE);
                profileContainer.setVisibility(View.GONE);
                searchView.setVisibility(View.VISIBLE);
                break;
            case APP:
                mCreateAccountLayout.setVisibility(View.GONE);
                accountSettingsContainer.setVisibility(View.VISIBLE);
                backToEventsView.setVisibility(View.GONE);
                profileContainer.setVisibility(View.GONE);
                searchView.setVisibility(View.GONE);
                break;
            case EVENT_MULTI:
                backToEventsView.setVisibility(View.VISIBLE);
                mCreateAccountLayout.setVisibility(View.GONE);
                accountSettingsContainer.setVisibility(View.GONE);
                profileContainer.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.VISIBLE);
                break;
            case EVENT_SINGLE:
                backToEventsView.setVisibility(View.GONE);
                mCreateAccountLayout.setVisibility(View.GONE);
                accountSettingsContainer.setVisibility(View.GONE);
                profileContainer.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.VISIBLE);
                break;
        }
    }

}
