/*
 * Builds the event timeline as one RxJava stream of sorted lists by combining five sources:
 * content entries whose badges are refreshed from the full attendee list, recent-activity sections
 * (attendees, plus tweets and news when social settings allow), custom items, the current
 * attendee, and advertisements resolved against sponsor, exhibitor, speaker and session data from
 * the app config. agregate wires these together with combineLatest, and mergeBundle filters hidden
 * items and sorts each snapshot newest first. Recent items are kept in a field, and recent
 * attendees are also stored in SharedPreferences, so a later agregate call starts from them.
 * loadNewer pushes a signal on contentUpdates, which makes any live agregate stream reload its
 * recent items.
 */
package com.brivivel.android.app.providers;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.model.ads.AdsTarget;
import com.brivivel.android.app.model.ads.Advertisement;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.attendee.AttendeeListResponse;
import com.brivivel.android.app.model.briefcase.AdsHideBriefcase;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.requestademo.SocialSettings;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhoto;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.model.timeline.UserTimelineContent;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.brivivel.android.app.model.timeline.recent.RecentAttendeeItem;
import com.brivivel.android.app.model.timeline.recent.RecentItem;
import com.brivivel.android.app.model.timeline.recent.RecentNewsItem;
import com.brivivel.android.app.model.timeline.recent.RecentNewsListResponse;
import com.brivivel.android.app.model.timeline.recent.RecentTweetsListResponse;
import com.brivivel.android.app.model.timeline.recent.RecentTwitterItem;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.util.async.Async;

import timber.log.Timber;

/**
 * Singleton scope means the recents cache and the contentUpdates subject are shared by every
 * agregate subscription made on this instance.
 */
@Singleton
public class TimeLineAgregator {

    /**
     * Preferences key for the JSON list of recent attendees; saveRecentAttendees writes it and
     * readCachedAttendees reads it.
     */
    public static final String RECENT_ATTENDEES_KEY = "recent_attendees";

    private final HoustonProvider mHoustonProvider;
    private final ReactiveDataFacade mReactiveDataFacade;
    private final SocialProvider mSocialProvider;
    private final TimeLineCustomItemsProvider mCustomItemsProvider;
    private final SharedPreferences mPreferences;
    private final ObjectMapper mMapper;
    private final BriefcaseHelper mBriefcaseHelper;

    /**
     * Signal subject whose values are ignored: loadNewerTimeline pushes null into it, and agregate
     * combines it with the social settings so each push fetches the recent items again.
     */
    private final PublishSubject<Object> contentUpdates = PublishSubject.create();

    /**
     * Last emitted recents list. It starts empty, so the first agregate call reads the persisted
     * attendees instead; after that, setCacheRecents replaces it with each new list.
     */
    private List<RecentItem> cacheRecents = Collections.emptyList();

    @Inject
    public TimeLineAgregator(HoustonProvider houstonProvider,
                             ReactiveDataFacade reactiveDataFacade,
                             SocialProvider socialProvider,
                             TimeLineCustomItemsProvider customItemsProvider,
                             SharedPreferences preferences,
                             ObjectMapper mapper,
                             BriefcaseHelper briefcaseHelper) {
        mHoustonProvider = houstonProvider;
        mReactiveDataFacade = reactiveDataFacade;
        mSocialProvider = socialProvider;
        mCustomItemsProvider = customItemsProvider;
        mPreferences = preferences;
        mMapper = mapper;
        mBriefcaseHelper = briefcaseHelper;
    }

    /**
     * combineLatest emits only after each of its five sources has emitted once, and then on every
     * later change, so each result is a complete, freshly sorted timeline.
     */
    public Observable<List<TimeLineItem>> agregate() {
        // Start with cached recents, then reload them on social settings or content changes
        Observable<List<RecentItem>> recentItemsObservable = cacheRecents
            .isEmpty() ? cachedRecentItems() : Observable.just(cacheRecents);
        // The reload stream is subscribed only after the cached part completes, and both
        // Observable.just and cachedRecentItems emit once and complete. The just(null) prefix lets
        // combineLatest fire as soon as settings arrive, without waiting for a content update.
        recentItemsObservable = recentItemsObservable.concatWith(
            Observable.combineLatest(
                mReactiveDataFacade.getSocialSettings(),
                Observable.just(null).concatWith(contentUpdates),
                TimeLineAgregator::selectSettings
            )
            .flatMap(this::recentItemsFor)
        ).doOnNext(this::setCacheRecents); // update cache

        Observable<List<TimeLineItem>> customItems = mCustomItemsProvider.customItemUpdates();

        // Each full attendee list becomes a map from attendee id to badge; toMap keeps the last
        // badge seen for a duplicate id.
        Observable<Map<String, Badge>> updatedBadgesObservable = mReactiveDataFacade.getAttendeeAllUpdates()
            .doOnNext(TimeLineAgregator::logAttendeesLoaded)
            .flatMap(TimeLineAgregator::attendeesById);

        // switchMap drops the timeline built from the previous badge map when a new one arrives,
        // so badges are always taken from the newest attendee list.
        Observable<List<AbstractTimeLineContentItem>> timeline = updatedBadgesObservable.switchMap(this::badgesTimeline);

        Observable<Attendee> attendeeObs = mReactiveDataFacade.getMyAttendeeUpdates();

        // publish with a selector shares one config subscription between the two maps built in
        // zipSponsorsAndSessions.
        Observable<Pair<Map<String, AdsTarget>, Map<String, Session>>> sponsorsMap =
            mHoustonProvider.getApplicationConfig()
            .observeOn(Schedulers.computation())
            .publish(TimeLineAgregator::zipSponsorsAndSessions);

        Observable<Set<String>> hiddenAdsSet = mBriefcaseHelper.getBriefcaseObservable()
            .flatMap(TimeLineAgregator::hideBriefcaseIds);

        // The leading empty list lets the whole timeline emit before the ad sources are ready;
        // afterwards the targets are applied again whenever the maps, the ads or the hidden ids
        // change.
        Observable<List<Advertisement>> adsObs = Observable.just(Collections.<Advertisement>emptyList()).concatWith(
            Observable.combineLatest(
                sponsorsMap,
                mReactiveDataFacade.getAdsAllUpdates(),
                hiddenAdsSet,
                this::applyAdsTargets
        ));

        return Observable.combineLatest(
                timeline.doOnNext(TimeLineAgregator::logTimelineLoaded),
                recentItemsObservable,
                customItems,
                attendeeObs,
                adsObs,
                TimeLineAgregator::newBundle
            )
            .flatMap(TimeLineAgregator::mergeBundle);
    }

    /**
     * Passes the settings through and drops the content-update value; the pairing only exists so
     * that either source triggers a reload.
     */
    private static SocialSettings selectSettings(SocialSettings s, Object __) {
        return s;
    }

    /**
     * The attendees section is always requested; tweets and news are merged in only when their
     * flags are set. Because errors resume as empty before toList, items received before a failure
     * are kept and the rest of the recents are dropped, instead of the error ending agregate.
     */
    private Observable<List<RecentItem>> recentItemsFor(final SocialSettings socialSettings) {
        Observable<RecentItem> mergedRecentItems =
            mSocialProvider.recentAttendees()
                .flatMap(this::attendeeRecents);

        if (socialSettings.recentTweets) {
            mergedRecentItems = mergedRecentItems.mergeWith(
                mSocialProvider.recentTweets()
                    .map(TimeLineAgregator::toTwitterItem)
            );
        }
        if (socialSettings.recentNews) {
            mergedRecentItems = mergedRecentItems.mergeWith(
                mSocialProvider.recentNews()
                    .map(TimeLineAgregator::toNewsItem)
            );
        }

        return mSocialProvider.inTransaction(
            mergedRecentItems
                .onErrorResumeNext(TimeLineAgregator::emptyOnError) // skip recents section when error occur
                .toList()
        );
    }

    /**
     * Each attendee response gives one RecentAttendeeItem built from the valid attendees, and that
     * filtered list is saved to preferences first so the next cold start can show it.
     */
    private Observable attendeeRecents(final AttendeeListResponse resp) {
        return Observable.from(resp.items).filter(TimeLineAgregator::isValidAttendee).toList()
                .doOnNext(this::saveRecentAttendees)
                .map(list -> new RecentAttendeeItem(list));
    }

    // Skips attendees with a blank name and banned attendees
    private static Boolean isValidAttendee(Attendee attendee) {
        // Expects badge and badge.attrs to be set for every attendee in the response.
        String name = attendee.badge.attrs.name;
        boolean validName =  name != null && !name.trim().equals("");
        return validName && !attendee.isBanned();
    }

    /**
     * apply() writes asynchronously; a serialization failure is only logged and leaves the
     * previously stored value in place.
     */
    private void saveRecentAttendees(List items) {
        try {
            mPreferences.edit().putString(RECENT_ATTENDEES_KEY, mMapper.writeValueAsString(items)).apply();
        }
        catch (JsonProcessingException e) {
            Timber.e(e, "Unable to save recent attendees");
        }
    }

    private static RecentTwitterItem toTwitterItem(final RecentTweetsListResponse resp) {
        return new RecentTwitterItem(resp.items);
    }

    private static RecentNewsItem toNewsItem(final RecentNewsListResponse resp) {
        return new RecentNewsItem(resp.items);
    }

    private static Observable emptyOnError(final Throwable ex) {
        return Observable.empty();
    }

    /**
     * Keeps the latest recents so that the next agregate call can start with Observable.just
     * instead of reading preferences.
     */
    private void setCacheRecents(final List list) {
        cacheRecents = list;
    }

    private static void logAttendeesLoaded(List x) {
        Timber.d("Attendee all loaded, ", x);
    }

    private static Observable attendeesById(final List<Attendee> list) {
        return (Observable.from(list)
                .toMap(TimeLineAgregator::attendeeId,
                        TimeLineAgregator::attendeeBadge));
    }

    private static String attendeeId(final Attendee a) {
        return a.id;
    }

    private static Badge attendeeBadge(final Attendee a) {
        return a.badge;
    }

    /**
     * The lookup prefers the badge from the newest attendee map and falls back to the badge
     * already on the attendee passed in; it is applied again on every timeline update.
     */
    private Observable badgesTimeline(final Map badgesMap) {
        Timber.d("badges map loaded, map size = %d", badgesMap.size());
        final Func1<Attendee, Badge> f =
                attendee -> {
                    Badge b = (Badge) badgesMap.get(attendee.id);
                    if (b == null) {
                        b = attendee.badge;
                    }
                    return b;
                };
        return mReactiveDataFacade.getTimelineUpdates().flatMap(list -> applyBadges(f, list));
    }

    /**
     * Drops invisible items and swaps badges in place on the items themselves, so the lists handed
     * on hold the same, now updated, objects.
     */
    private static Observable applyBadges(final Func1 func, final List<AbstractTimeLineContentItem> list) {
        return (Observable.from(list)
                .filter(TimeLineAgregator::isVisibleTimelineItem)
                .doOnNext(item -> replaceBadge(func, item))
                .toList());
    }

    /**
     * Posts are kept only when their text is non-blank, with false given to Utils.nullSafe as the
     * fallback; every other item type is kept.
     */
    private static Boolean isVisibleTimelineItem(final AbstractTimeLineContentItem timeLineItem) {
        boolean res;
        if (timeLineItem instanceof TimeLinePost) {
            res = Utils.nullSafe(() -> hasText(timeLineItem), false);
        } else {
            res = true;
        }
        return res;
    }

    private static Boolean hasText(final AbstractTimeLineContentItem item) {
        final TimeLinePost p = (TimeLinePost) item;
        return !TextUtils.isEmpty(p.entry.attrs.text.trim());
    }

    /**
     * Only UserTimelineContent items carry a badge to replace; other items pass through unchanged.
     */
    private static void replaceBadge(final Func1 func, final AbstractTimeLineContentItem item) {
        if (item instanceof UserTimelineContent) {
            final UserTimelineContent contentItem = (UserTimelineContent) item;
            contentItem.replaceBadge(func);
        }
    }

    /**
     * Both maps come from the same config emission, and zip pairs them in order, so the nth
     * ads-target map always travels with the nth session map.
     */
    private static Observable zipSponsorsAndSessions(Observable<AppStageConfig> configObservable) {
        Observable<Map<String, AdsTarget>> adsTargetMap = configObservable.switchMap(TimeLineAgregator::featureItemsMap);
        Observable<Map<String, Session>> sessionMap = configObservable.switchMap(TimeLineAgregator::sessionsMap);
        return Observable.zip(adsTargetMap, sessionMap, Pair::new);
    }

    /**
     * Sponsors, exhibitors and speakers are concatenated in that order into a single map keyed by
     * target id. toMap overwrites duplicate keys, so if a speaker and a sponsor share id "x", the
     * speaker is the one stored.
     */
    private static Observable featureItemsMap(AppStageConfig config) {
        final List<SponsorsFeature> sponsorFeatures = config.data.getFeaturesByClass(SponsorsFeature.class);
        final List<ExhibitorsFeature> exhibitorsFeatures = config.data.getFeaturesByClass(ExhibitorsFeature.class);
        final List<SpeakersFeature> speakersFeatures = config.data.getFeaturesByClass(SpeakersFeature.class);

        return Observable
                .concat(
                        Observable.from(sponsorFeatures).flatMapIterable(TimeLineAgregator::sponsorItems),
                        Observable.from(exhibitorsFeatures).flatMapIterable(TimeLineAgregator::exhibitorItems),
                        Observable.from(speakersFeatures).flatMapIterable(TimeLineAgregator::speakerItems))
                .toMap(TimeLineAgregator::targetId);
    }

    private static Iterable<? extends AdsTarget> sponsorItems(final SponsorsFeature feature) {
        return Utils.emptyIfNull(feature.getItems());
    }

    private static Iterable<? extends AdsTarget> exhibitorItems(final ExhibitorsFeature feature) {
        return Utils.emptyIfNull(feature.getItems());
    }

    private static Iterable<? extends AdsTarget> speakerItems(final SpeakersFeature feature) {
        return Utils.emptyIfNull(feature.getItems());
    }

    private static String targetId(final AdsTarget target) {
        return target.getId();
    }

    /**
     * Flattens schedule features into days and then sessions, keyed by session id, so session ads
     * can find their session by attrs.sessionId.
     */
    private static Observable sessionsMap(final AppStageConfig config) {
        final List<ScheduleFeature> scheduleFeatures = config.data.getFeaturesByClass(ScheduleFeature.class);

        return Observable.from(scheduleFeatures)
                .flatMapIterable(TimeLineAgregator::scheduleDays)
                .flatMapIterable(TimeLineAgregator::daySessions)
                .toMap(TimeLineAgregator::sessionId);
    }

    private static Iterable<Day> scheduleDays(ScheduleFeature scheduleFeature) {
        return Utils.emptyIfNull(scheduleFeature.days);
    }

    private static Iterable<Session> daySessions(Day day) {
        return Utils.emptyIfNull(day.sessions);
    }

    private static String sessionId(Session session) {
        return session.id;
    }

    /**
     * Keeps only AdsHideBriefcase entries from the briefcase and collects their attrs.targetId
     * values into a set; applyAdsTargets tests each ad's id against it.
     */
    private static Observable hideBriefcaseIds(final List<?> list) {
        return Observable.from(list)
                .ofType(AdsHideBriefcase.class)
                .map(TimeLineAgregator::targetIdOf)
                .toList()
                .map(HashSet::new);
    }

    private static String targetIdOf(final AdsHideBriefcase adsHide) {
        return adsHide.attrs.targetId;
    }

    /**
     * @noinspection unchecked
     */
    private List<Advertisement> applyAdsTargets(Pair mapsPair, List ads, Set hiddenIdsSet) {
        // Changes each ad in place and returns the same list. It sets the ad's target from the
        // known targets or its default node, attaches the session for session ads, and marks the
        // ad hidden when its id is in the hidden set.
        Map<String, AdsTarget> adsTargetMap = (Map<String, AdsTarget>) mapsPair.first;
        Map<String, Session> sessionMap = (Map<String, Session>) mapsPair.second;

        for (Advertisement ad : (List<Advertisement>) ads) {
            // Apply targets
            AdsTarget adsTarget = adsTargetMap.get(ad.targetId);
            if (adsTarget != null) {
                ad.entities.target = adsTarget;
            }
            else {
                try {
                    // When no configured target matches, the ad's default target JSON is parsed
                    // instead; if parsing fails, the target keeps its previous value.
                    ad.entities.target = mMapper.treeToValue(ad.entities.defaultTargetNode, AdsTarget.class);
                } catch (final Exception e) {
                    // ignore
                }
            }
            // ad.type must be non-null here. A session id that matches nothing leaves
            // attrs.session null, and isAdsValidForDisplay then drops the ad.
            if (ad.type.equals("ads.session")) {
                // Apply session
                final Session session = sessionMap.get(ad.attrs.sessionId);
                ad.attrs.session = session;
            }

            // Only sets the flag; the ad is removed later by filterHidden in mergeBundle.
            if (hiddenIdsSet.contains(ad.id)) {
                ad.hidden.status = true;
            }
        }
        return ads;
    }

    private static void logTimelineLoaded(List x) {
        Timber.d("timeline loaded");
    }

    /**
     * Parameter order matches the order of the sources passed to combineLatest in agregate.
     */
    private static AgregationBundle newBundle(final List entries, final List recentItems, final List customItems, final Attendee attendeeMe,final List advertisements) {
        return new AgregationBundle(entries, recentItems, customItems, attendeeMe, advertisements);
    }

    /**
     * Timeline entries are filtered with the current attendee's id, so owner-hidden posts stay
     * visible to their owner. Ads are filtered with a null id, recents only when non-empty, and
     * custom items not at all; all four are then sorted together, newest first.
     */
    private static Observable mergeBundle(final AgregationBundle bundle) {
        final Observable<RecentItem> notEmptyRecents = Observable.from(bundle.mRecentItems)
                .filter(TimeLineAgregator::hasItems);

        // With no current attendee the id is "", so owner-hidden content is shown only when its
        // owner id is "".
        final String myId = bundle.mAttendeeMe != null ? bundle.mAttendeeMe.id : "";
        final Observable<TimeLineItem> filteredTimeline = Observable.from(filterHidden(bundle.mEntries, myId));

        return Observable.concat(filteredTimeline,
            notEmptyRecents,
            Observable.from(filterHidden(bundle.mAdvertisements, null)),
            Observable.from(bundle.mCustomItems)
        ).toSortedList(TimeLineAgregator::compareByTimestamp);
    }

    private static Boolean hasItems(final RecentItem item) {
        return item.getItems().size() > 0;
    }

    /**
     * The operands are reversed to sort in descending order: an item stamped 200 comes before one
     * stamped 100.
     */
    private static Integer compareByTimestamp(final TimeLineItem item1, final TimeLineItem item2) {
        return item2.getTimeStamp().compareTo(item1.getTimeStamp());
    }

    /**
     * Reads the persisted attendees on the io scheduler and wraps them in one RecentAttendeeItem.
     * The list always holds exactly one item, even when no attendees were stored.
     */
    public Observable<List<RecentItem>> cachedRecentItems() {
        Observable<List<Attendee>> cached = Async.start(this::readCachedAttendees, Schedulers.io());
        Observable<RecentItem> recentItemObservable = cached.map(RecentAttendeeItem::new);
        return recentItemObservable.toList();
    }

    /**
     * "[]" is the default when nothing is stored, and any read or parse error gives an empty list,
     * so the cached start never fails the stream.
     */
    private List readCachedAttendees() {
        List list;
        try {
            String str = mPreferences.getString(RECENT_ATTENDEES_KEY, "[]");
            list = mMapper.readValue(str, mMapper.getTypeFactory().constructCollectionType(ArrayList.class, Attendee.class));
        }
        catch (final Exception e) {
            list = Collections.emptyList();
        }
        return list;
    }

    public Observable<List<AbstractTimeLineContentItem>> loadOlder(final String lastEntryId) {
        // Requests a page of up to 30 entries, with lastEntryId as the first cursor argument.
        return mReactiveDataFacade.updateTimeline(lastEntryId, null, 30);
    }

    public Observable<List<AbstractTimeLineContentItem>> loadNewer(final String firstEntryId) {
        return mSocialProvider.inTransaction(() -> loadNewerTimeline(firstEntryId));
    }

    /**
     * Signals contentUpdates first so the recents reload along with the refresh. zip waits for
     * both the timeline and the ad refresh; an ad failure becomes null so it cannot fail the
     * timeline, and only the timeline list is returned.
     */
    private Observable loadNewerTimeline(String firstEntryId) {
        contentUpdates.onNext(null);
        return Observable.zip(
            mReactiveDataFacade.updateTimeline(null, firstEntryId, -1),
            mReactiveDataFacade.updateAdsAll().onErrorReturn(TimeLineAgregator::nullList),
            TimeLineAgregator::keepTimeline
        );
    }

    private static List nullList(Throwable __) {
        return null;
    }

    private static List keepTimeline(List timeline, List __) {
        return timeline;
    }

    /**
     * When both ids are given, -1 is passed as the entry limit; when either one is missing, the
     * limit is 30.
     */
    public void updateItems(final String first, final String last) {
        int maxEntries;
        if (first != null && last != null) {
            maxEntries = -1;
        }
        else {
            maxEntries = 30;
        }
        mReactiveDataFacade.updateTimeline(first, last, maxEntries);
    }

    /**
     * Returns a new list but changes groups in place: a group's entry list is replaced by its
     * visible photos, and the group is dropped when none remain. Posts and photos must have
     * entry.owner set; any type not handled here passes through.
     */
    public static List<TimeLineItem> filterHidden(final List<? extends TimeLineItem> all,
                                                  final String attendeeId) {
        Func2<Hidden, String, Boolean> shouldShowFunc = (hidden, owner) -> shouldShow(attendeeId, hidden, owner);

        List<TimeLineItem> filtered = new ArrayList<>(all.size());
        for (final TimeLineItem timelineItem : all) {
            if (timelineItem instanceof TimeLinePost) {
                // Filter post
                final TimeLinePost post = (TimeLinePost) timelineItem;
                if (shouldShowFunc.call(post.entry.hidden, post.entry.owner.id)) {
                    filtered.add(timelineItem);
                }
            }
            else if (timelineItem instanceof TimeLineDisplayGroup) {
                // Filter group members
                final TimeLineDisplayGroup timelineGroup = (TimeLineDisplayGroup) timelineItem;
                final List<TimeLinePhoto> newList = new ArrayList<>(timelineGroup.entry.size());
                for (final TimeLinePhoto photo : timelineGroup.entry) {
                    if (shouldShowFunc.call(photo.entry.hidden, photo.entry.owner.id)) {
                        newList.add(photo);
                    }
                }
                if (newList.size() > 0) {
                    timelineGroup.entry = newList;
                    filtered.add(timelineGroup);
                }
            }
            else if (timelineItem instanceof QuickPollTimeLineItem) {
                // Filter poll
                QuickPollTimeLineItem poll = (QuickPollTimeLineItem) timelineItem;
                if (shouldShowFunc.call(poll.entry.hidden, null)) {
                    filtered.add(timelineItem);
                }
            }
            else if (timelineItem instanceof Advertisement) {
                // Filter ad
                final Advertisement ad = (Advertisement) timelineItem;
                if (isAdsValidForDisplay(ad, shouldShowFunc)) {
                    filtered.add(timelineItem);
                }
            }
            else {
                filtered.add(timelineItem);
            }
        }
        return filtered;
    }

    /**
     * Content is shown unless it is hidden, except that content hidden by "owner" stays visible to
     * that owner. For example, status true, by "owner" and owner "a1" is shown to "a1" but not to
     * "b2". Polls and ads pass a null owner, so once hidden they never show.
     */
    private static Boolean shouldShow(final String attendeeId, final Hidden hidden, final String ownerId) {
        return hidden == null ||
                !hidden.status ||
                ("owner".equals(hidden.by) && ownerId != null && ownerId.equals(attendeeId));
    }

    private static boolean isAdsValidForDisplay(Advertisement ad,
                                                Func2<Hidden, String, Boolean> shouldShowFunc) {
        // Checked in order: a session ad without a resolved session, then a scheduled ad whose
        // time is still in the future, then the hidden flag. scheduledAt must be set whenever
        // publish is not "now".
        if ("ads.session".equals(ad.type) && ad.attrs.session == null) {
            // filter session ads without a known session
            return false;
        }
        else if (!"now".equals(ad.publish)
                && System.currentTimeMillis() < ad.scheduledAt.time.getTime()) {
            // Skip ads scheduled for later
            return false;
        }
        else if (ad.hidden.status) {
            // Skip hidden ads
            return false;
        }
        // Apply general hidden rules
        return shouldShowFunc.call(ad.hidden, null);
    }

    /**
     * Holds one combineLatest snapshot of the five sources for mergeBundle; its fields are final
     * and set only by the constructor.
     */
    static class AgregationBundle {
        private final List<AbstractTimeLineContentItem> mEntries;
        private final List<RecentItem> mRecentItems;
        private final List<TimeLineItem> mCustomItems;
        private final Attendee mAttendeeMe;
        private final List<Advertisement> mAdvertisements;

        private AgregationBundle(final List<AbstractTimeLineContentItem> entries,
                                 final List<RecentItem> recentItems,
                                 final List<TimeLineItem> customItems,
                                 final Attendee attendeeMe,
                                 final List<Advertisement> advertisements) {
            mEntries = entries;
            mRecentItems = recentItems;
            mCustomItems = customItems;
            mAttendeeMe = attendeeMe;
            mAdvertisements = advertisements;
        }
    }
}
