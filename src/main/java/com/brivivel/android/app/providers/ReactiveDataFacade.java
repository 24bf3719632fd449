/*
 * Registers a set of keyed data sources with a ReactivePersistanceEngine, then exposes, for each
 * key, a getUpdatesFor stream and an update trigger that both delegate to the engine under that
 * key. Each source pairs a fetch function (calling SocialProvider, HoustonProvider or
 * BuilderClient) with the Jackson JavaType of the stored value. Most fetches turn a
 * JsonRpcException into a null, empty or default value and pass other errors on. Event tuples
 * depend on the event list: fetching them first refreshes EVENT_LIST, then asks for cards. Chat
 * conversations combine the cached chat with chat-clear briefcases from BriefcaseHelper.
 */
package com.brivivel.android.app.providers;

import android.content.SharedPreferences;
import android.util.Pair;

import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.model.ads.Advertisement;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.briefcase.ChatClearBriefcase;
import com.brivivel.android.app.model.chat.ChatMessagesResponse;
import com.brivivel.android.app.model.chat.Message;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.model.events.EventCardResponse;
import com.brivivel.android.app.model.events.EventResponse;
import com.brivivel.android.app.model.notifications.Notification;
import com.brivivel.android.app.model.notifications.NotificationListResponse;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.requestademo.CommonSettings;
import com.brivivel.android.app.model.requestademo.SocialSettings;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.rest.BuilderClient;
import com.brivivel.android.app.rpc.JsonRpcException;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.internal.util.UtilityFunctions;

/**
 * Singleton scope means the constructor, and so every addItem registration below, runs once per
 * injector rather than once per injection site.
 */
@Singleton
public class ReactiveDataFacade {

    public static class EventCardTuple extends Pair<Event, EventCard> {
        @JsonCreator
        public EventCardTuple(@JsonProperty("first") Event first,
                              @JsonProperty("second") EventCard second) {
            super(first, second);
        }
    }

    // storage keys
    protected static final String USER_PROFILE = "user_profile";
    /**
     * Each key names one registered item; the same constant must be used in addItem, update and
     * getUpdatesFor, or the lookups will not meet the registration.
     */
    private static final String EVENT_LIST = "event_list";
    protected static final String EVENT_TUPLES = "event_tuples";
    protected static final String ATTENDEE_ME = "attendee_me";
    private static final String BADGES_LIST = "badges_list";
    protected static final String TIMELINE = "timeline_2";
    protected static final String CHAT = "chat_4";
    protected static final String ATTENDEE_ALL = "attendee_all";
    protected static final String NOTIFICATIONS = "notifications";
    private static final String SOCIAL_SETTINGS = "social_setings";
    private static final String COMMON_SETTINGS = "common_setings";
    private static final String SPONSOR_ADS = "sponsor_ads";

    /**
     * Orders attendees by rev using the rev value's own compareTo; fetchAllAttendee uses it to
     * pick the newest cached rev as the resume point.
     */
    private final Comparator<Attendee> mAttendeeComparator = (lhs, rhs) -> lhs.rev.compareTo(rhs.rev);

    private final SocialProvider mSocialProvider;
    private final HoustonProvider mHoustonProvider;
    private final ReactivePersistanceEngine mReactivePersistanceEngine;
    private final BriefcaseHelper mBriefcaseHelper;
    private final BuilderClient mBuilderClient;
    private final TypeFactory mTypeFactory;

    /**
     * Field-injected, so it is not yet set while the constructor runs; it is only read later, in
     * saveProfileId.
     */
    @ForApplication
    @Inject
    SharedPreferences mGlobalPrefs;

    /**
     * appId and objectMapper are not kept as fields; the settings fetch lambdas capture them
     * instead, and itemLoaderProvider is only used here to build the paged streamers.
     */
    @Inject
    public ReactiveDataFacade(
            final SocialProvider social,
            final HoustonProvider houston,
            final ObjectMapper objectMapper,
            final ReactivePersistanceEngine reactivePersistanceEngine,
            final ItemStreamerProvider itemLoaderProvider,
            final BriefcaseHelper briefcaseHelper,
            final BuilderClient builderClient,
            final @AppId String appId
    ) {
        mSocialProvider = social;
        mHoustonProvider = houston;
        mReactivePersistanceEngine = reactivePersistanceEngine;
        mBriefcaseHelper = briefcaseHelper;
        mBuilderClient = builderClient;

        // Must be assigned before the first getSimpleType call below, which reads mTypeFactory.
        mTypeFactory = objectMapper.getTypeFactory();

        reactivePersistanceEngine.addItem(USER_PROFILE, this::fetchMyProfile,
                getSimpleType(Profile.class), true);

        reactivePersistanceEngine.addItem(EVENT_LIST, this::fetchEventList,
                getSimpleType(EventResponse.class));

        reactivePersistanceEngine.addItem(EVENT_TUPLES, this::fetchEventTuples,
                mTypeFactory.constructCollectionType(ArrayList.class, EventCardTuple.class));

        reactivePersistanceEngine.addItem(ATTENDEE_ME, this::fetchAttendeeMe,
                getSimpleType(Attendee.class));

        // The timeline is paged: the streamer wraps fetchTimeline by start key, and its Updatable
        // accepts the ItemStreamer.LoadAction that updateTimeline builds.
        final ReactivePersistanceEngine.Updatable<List<AbstractTimeLineContentItem>, ItemStreamer.LoadAction> timelineUpdatable = itemLoaderProvider
                .createStreamer(this::fetchTimeline)
                .getUpdatable();
        reactivePersistanceEngine.addItem(TIMELINE, timelineUpdatable,
                mTypeFactory.constructCollectionType(ArrayList.class, AbstractTimeLineContentItem.class));

        final ReactivePersistanceEngine.Updatable<List<Message>, ItemStreamer.LoadAction> chatUpdatable = itemLoaderProvider
                .createStreamer(this::fetchChat)
                .getUpdatable();
        reactivePersistanceEngine.addItem(CHAT, chatUpdatable,
                mTypeFactory.constructCollectionType(ArrayList.class, Message.class), true);

        reactivePersistanceEngine.addItem(ATTENDEE_ALL, this::fetchAllAttendee,
                mTypeFactory.constructCollectionType(ArrayList.class, Attendee.class));

        final ItemStreamer<Notification, NotificationListResponse> streamer = itemLoaderProvider
                .createStreamer(this::fetchNotifications);
        final ReactivePersistanceEngine.Updatable<List<Notification>, ItemStreamer.LoadAction> notificationsUpdatable =
                streamer.getUpdatable();
        reactivePersistanceEngine.addItem(NOTIFICATIONS, notificationsUpdatable,
                mTypeFactory.constructCollectionType(ArrayList.class, Notification.class), true);

        reactivePersistanceEngine.addItem(BADGES_LIST, this::fetchBadges,
                mTypeFactory.constructCollectionType(ArrayList.class, Badge.class));

        // Settings use uncheckedSimpleType rather than getSimpleType; both yield a plain,
        // non-generic type for the class.
        reactivePersistanceEngine.addItem(SOCIAL_SETTINGS, () -> fetchSocialSettings(appId, objectMapper),
                mTypeFactory.uncheckedSimpleType(SocialSettings.class));

        reactivePersistanceEngine.addItem(COMMON_SETTINGS, () -> fetchCommonSettings(appId, objectMapper),
                mTypeFactory.uncheckedSimpleType(CommonSettings.class));

        reactivePersistanceEngine.addItem(SPONSOR_ADS, this::fetchAllAds,
                mTypeFactory.constructCollectionType(ArrayList.class, Advertisement.class));
    }

    /**
     * Both parameters are ignored. A JsonRpcException becomes a single null Profile value, so
     * subscribers get a null item instead of an error; saveProfileId skips null for that reason.
     * Other errors still propagate.
     */
    private Observable fetchMyProfile(final Profile oldProfile, final Object action) {
        return mSocialProvider.myProfile()
                .onErrorResumeNext(throwable -> {
                    if (throwable instanceof JsonRpcException)
                        return Observable.just((Profile) null);
                    else
                        return Observable.error(throwable);
                });
    }

    private Observable fetchEventList() {
        return mSocialProvider.eventList();
    }

    /**
     * The old tuples are ignored. It refreshes EVENT_LIST through updateEventList, takes only its
     * first emission (first() fails if none is emitted), and maps that response's items to card
     * tuples via eventCards.
     */
    private Observable fetchEventTuples(final List oldTuples) {
        return updateEventList()
                .first()
                .flatMap(eventResponse -> eventCards(eventResponse.items));
    }

    /**
     * Same pattern as fetchMyProfile: a JsonRpcException yields a null attendee value, other
     * errors pass through.
     */
    private Observable fetchAttendeeMe() {
        return mSocialProvider.attendeeMe()
                .onErrorResumeNext(throwable -> {
                    if (throwable instanceof JsonRpcException) {
                        return Observable.just(null);
                    } else {
                        return Observable.error(throwable);
                    }
                });
    }

    private Observable fetchTimeline(final String startKey) {
        return mSocialProvider.timelineFetch(startKey);
    }

    /**
     * A JsonRpcException yields an empty chat page, so the chat streamer sees an empty load rather
     * than a failed one.
     */
    private Observable fetchChat(final String startKey) {
        return mSocialProvider.chatFetch(startKey)
                .onErrorResumeNext(throwable -> {
                    if (throwable instanceof JsonRpcException) {
                        return Observable.just(ChatMessagesResponse.empty());
                    } else {
                        return Observable.error(throwable);
                    }
                });
    }

    /**
     * Loads only what is newer than the cache and merges it in. The highest cached rev is the
     * resume point; with a null or empty cache, null is passed instead. New items are concatenated
     * before cached ones, and distinct by id keeps the first occurrence, so a reloaded attendee
     * replaces its cached copy. Example: cache A(rev r2), B(rev r5) gives lastRev r5; server
     * returns B', C; the stream B', C, A, B becomes the list [B', C, A].
     */
    private Observable fetchAllAttendee(final List oldAttendee) {
        String lastRev = null;
        if (oldAttendee != null && oldAttendee.size() != 0) {
            lastRev = Collections.max((List<Attendee>) oldAttendee, mAttendeeComparator).rev;
        }

        return Observable.concat(loadAllAttendee(lastRev), oldAttendee != null ? Observable.from((List<Attendee>) oldAttendee) : Observable.<Attendee>empty())
                .distinct(attendee -> attendee.id)
                .toList();
    }

    /**
     * Paged notifications by start key; errors are routed through notificationsFallback.
     */
    private Observable fetchNotifications(final String startKey) {
        return mSocialProvider.notifyFetch(startKey).onErrorResumeNext(ReactiveDataFacade::notificationsFallback);
    }

    /**
     * A JsonRpcException becomes an empty notification page; any other error is re-emitted as an
     * error.
     */
    private static Observable notificationsFallback(final Throwable throwable) {
        if (throwable instanceof JsonRpcException)
            return Observable.just(NotificationListResponse.empty());
        else
            return Observable.error(throwable);
    }

    /**
     * The map to items comes before onErrorResumeNext, so a failure inside the map also reaches
     * badgesFallback.
     */
    private Observable fetchBadges() {
        return mSocialProvider.badgesList()
                .map(badgeListResponse -> badgeListResponse.items)
                .onErrorResumeNext(ReactiveDataFacade::badgesFallback);
    }

    /**
     * A JsonRpcException becomes an empty badge list; other errors propagate.
     */
    private static Observable badgesFallback(final Throwable throwable) {
        if (throwable instanceof JsonRpcException)
            return Observable.just(Collections.emptyList());
        else
            return Observable.error(throwable);
    }

    private Observable fetchSocialSettings(final String appId, final ObjectMapper objectMapper) {
        return mBuilderClient.socialSettings(appId)
                .map(node -> {
                    // Starts from the default object so that a parse failure still returns
                    // non-null settings.
                    SocialSettings socialSettings = socialSettingsFallback(null);
                    try {
                        // path() yields a missing node rather than null for absent keys, so a
                        // response without "result" does not throw here. A JsonProcessingException
                        // leaves the default settings, as other failures give.
                        socialSettings = objectMapper.treeToValue(node.path("result").path("social_settings"), SocialSettings.class);
                    } catch (JsonProcessingException ignored) { }
                    return socialSettings;
                })
                .onErrorReturn(ReactiveDataFacade::socialSettingsFallback);
    }

    private static SocialSettings socialSettingsFallback(final Throwable ignored) {
        // returns default value of SocialSettings object
        return new SocialSettings();
    }

    /**
     * Unlike social settings, parse failure or request error both yield null here rather than a
     * default object.
     */
    private Observable fetchCommonSettings(final String appId, final ObjectMapper objectMapper) {
        return mBuilderClient.commonSettings(appId)
                .map(node -> {
                    CommonSettings commonSettings = null;
                    try {
                        commonSettings = objectMapper.treeToValue(node.path("result").path("common_settings"), CommonSettings.class);
                    } catch (JsonProcessingException ignored) { }
                    return commonSettings;
                })
                .onErrorReturn(ReactiveDataFacade::commonSettingsFallback);
    }

    private static CommonSettings commonSettingsFallback(final Throwable ignored) {
        // returns null as default value of CommonSettings object
        return null;
    }

    /**
     * Same incremental merge as fetchAllAttendee: resume from the highest cached rev, put newly
     * loaded ads before cached ones, and keep the first ad seen for each id.
     */
    private Observable fetchAllAds(final List oldAds) {
        String lastRev = null;
        if (oldAds != null && oldAds.size() != 0) {
            lastRev = Collections.max((List<Advertisement>) oldAds, (lhs, rhs) -> lhs.rev.compareTo(rhs.rev)).rev;
        }

        return Observable.concat(loadAllAds(lastRev), oldAds != null ? Observable.from((List<Advertisement>) oldAds) : Observable.<Advertisement>empty())
                .distinct(ad -> ad.id)
                .toList();
    }

    public Observable<Profile> getProfileUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(USER_PROFILE);
    }

    /**
     * Every non-null profile emitted by the refresh also has its id written to the global
     * preferences as a side effect.
     */
    public Observable<Profile> updateProfile() {
        return mReactivePersistanceEngine.update(USER_PROFILE)
                .doOnNext(this::saveProfileId);
    }

    /**
     * Null is skipped because fetchMyProfile emits null on a JsonRpcException. apply() writes the
     * preference asynchronously.
     */
    private void saveProfileId(final Object profileObject) {
        if (profileObject != null) {
            final Profile profile = (Profile) profileObject;
            mGlobalPrefs.edit().putString("profileId", profile.id).apply();
        }
    }

    public Observable<EventResponse> getEventListUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(EVENT_LIST);
    }

    public Observable<EventResponse> updateEventList() {
        return mReactivePersistanceEngine.update(EVENT_LIST);
    }

    public Observable<List<EventCardTuple>> getEventTuplesListUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(EVENT_TUPLES);
    }

    /**
     * Refreshing tuples also refreshes the event list, through fetchEventTuples.
     */
    public Observable<List<EventCardTuple>> updateEventTuplesList() {
        return mReactivePersistanceEngine.update(EVENT_TUPLES);
    }

    public Observable<Attendee> getMyAttendeeUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(ATTENDEE_ME);
    }

    public Observable<Attendee> updateMyAttendee() {
        return mReactivePersistanceEngine.update(ATTENDEE_ME);
    }

    public Observable<List<Badge>> getMyBadgesUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(BADGES_LIST);
    }

    /**
     * For each badge list emitted, it finds the single badge whose id equals badgeId. single()
     * signals an error when there are no matches or more than one, and through flatMap that error
     * ends the whole stream.
     */
    public Observable<Badge> getBadgesUpdates(final String badgeId) {
        return getMyBadgesUpdates()
                .flatMap(badges -> findBadge(badgeId, badges));
    }

    /**
     * Uses equals on each badge's id, so badges must have a non-null id.
     */
    private static Observable findBadge(final String badgeId, final List<Badge>list) {
        return Observable.from(list)
                .filter(badge -> badge.id.equals(badgeId))
                .single();
    }

    public Observable<List<Badge>> updateMyBadges() {
        return mReactivePersistanceEngine.update(BADGES_LIST);
    }

    public Observable<List<AbstractTimeLineContentItem>> getTimelineUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(TIMELINE);
    }

    /**
     * rev, gap and limit are wrapped into a LoadAction and handed to the timeline streamer's
     * Updatable registered in the constructor.
     */
    public Observable<List<AbstractTimeLineContentItem>> updateTimeline(final String rev, final String gap, final int limit) {
        return mReactivePersistanceEngine.update(TIMELINE, new ItemStreamer.LoadAction(rev, gap, limit));
    }

    public Observable<List<Message>> getConversationUpdates(final String badgeId) {

        // clearedId observable holds notification about last chatClear briefcase in the chat
        // messages older that clear date should be removed from the chat list
        final Observable<String> clearedIdObservable = mBriefcaseHelper.getBriefcaseObservable()
                .flatMap(briefcases -> findClearedId(badgeId, briefcases));

        // chat updates are follow by all messages for all possible conversations (with all badges)
        // when it changes - only one conversation is selected and filtered for clear id
        final Observable<Observable<Message>> conversationMessages = getChatUpdates()
                .map(allBadgesConv -> findConversationMessages(badgeId, allBadgesConv));

        // combineLatest emits only once both sources have emitted, then again whenever either
        // changes. Each time it keeps messages whose id compares above clearedId as a string, and
        // flatMap with identity flattens the inner list observable. Example: clearedId "m5" with
        // message ids "m3" and "m7" keeps only "m7".
        return Observable.combineLatest(clearedIdObservable, conversationMessages,
                (clearedId, messagesObs) -> messagesObs.filter(item -> clearedId.compareTo(item.id) < 0).toList())
                .flatMap(UtilityFunctions.identity());
    }

    /**
     * Takes the version of the first ChatClearBriefcase for this badge; "0" is emitted when there
     * is none, so messages are filtered only by ids that compare above "0".
     */
    private static Observable findClearedId(final String badgeId, final List<?> briefcases) {
        return Observable.from(briefcases)
                .ofType(ChatClearBriefcase.class)
                .filter(chatClearBriefcase -> chatClearBriefcase.getBadgeId().equals(badgeId))
                .map(clearCab -> ((ChatClearBriefcase.ChatClearAttrs) clearCab.attrs).version)
                .firstOrDefault("0");
    }

    /**
     * A message belongs to the conversation when the badge is either its sender or its recipient.
     */
    private static Observable findConversationMessages(final String badgeId, final List<Message> chatMessages) {
        return Observable.from(chatMessages)
                .filter(chatMessage -> chatMessage.entry.fromBadge.id.equals(badgeId) || chatMessage.entry.toBadge.id.equals(badgeId));
    }

    public Observable<List<Message>> getChatUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(CHAT);
    }

    public Observable<List<Message>> updateChat(final String rev, final String gap, final int limit) {
        return mReactivePersistanceEngine.update(CHAT, new ItemStreamer.LoadAction(rev, gap, limit));
    }

    /**
     * first(predicate) signals NoSuchElementException when no attendee in an emitted list has the
     * id, and that ends the returned stream.
     */
    public Observable<Attendee> getAttendeeUpdates(final String attendeeId) {
        return getAttendeeAllUpdates()
                .flatMap(list -> Observable.from(list)
                        .first(attendee -> attendee.id.equals(attendeeId)));
    }

    public Observable<List<Attendee>> getAttendeeAllUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(ATTENDEE_ALL);
    }

    public Observable<List<Attendee>> updateAttendeeAll() {
        return mReactivePersistanceEngine.update(ATTENDEE_ALL);
    }

    public Observable<List<Advertisement>> getAdsAllUpdates() {
        return mReactivePersistanceEngine.getUpdatesFor(SPONSOR_ADS);
    }

    public Observable<List<Advertisement>> updateAdsAll() {
        return mReactivePersistanceEngine.update(SPONSOR_ADS);
    }

    public Observable<List<Notification>> getNotifications() {
        return mReactivePersistanceEngine.getUpdatesFor(NOTIFICATIONS);
    }

    public Observable<List<Notification>> updateNotifications() {
        return mReactivePersistanceEngine.update(NOTIFICATIONS);
    }

    public Observable<SocialSettings> getSocialSettings() {
        return mReactivePersistanceEngine.getUpdatesFor(SOCIAL_SETTINGS);
    }

    public Observable<SocialSettings> updateSocialSettings() {
        return mReactivePersistanceEngine.update(SOCIAL_SETTINGS);
    }

    public Observable<CommonSettings> getCommonSettings() {
        return mReactivePersistanceEngine.getUpdatesFor(COMMON_SETTINGS);
    }

    public Observable<CommonSettings> updateCommonSettings() {
        return mReactivePersistanceEngine.update(COMMON_SETTINGS);
    }

    /**
     * With a null or empty list it returns an empty list and makes no request. Otherwise each
     * event id is sent with version 0. Only responses with code 200 and non-null data become
     * tuples, so events without a successful card are dropped. The result follows the response
     * map's key order, not the input order.
     */
    public Observable<List<EventCardTuple>> eventCards(final List<Event> events) {
        final Observable<List<EventCardTuple>> observable;
        if (events != null && !events.isEmpty()) {
            final HashMap<String, Integer> eventWithVersionMap = new HashMap<>();
            // events by id, to pair them with the returned cards
            final HashMap<String, Event> eventMap = new HashMap<>();
            for (final Event event : events) {
                // With duplicate ids, the later event overwrites the earlier one in both maps.
                eventWithVersionMap.put(event.id, 0);
                eventMap.put(event.id, event);
            }

            observable = mHoustonProvider.eventCards(eventWithVersionMap)
                    .map(cardsResponses -> {
                        final List<EventCardTuple> eventCards = new ArrayList<>();
                        for (final String eventId : cardsResponses.keySet()) {
                            final EventCardResponse cardResponse = cardsResponses.get(eventId);
                            if (cardResponse.code == 200 && cardResponse.data != null) {
                                eventCards.add(new EventCardTuple(eventMap.get(eventId), cardsResponses.get(eventId).data));
                            }
                        }
                        return eventCards;
                    });
        } else {
            observable = Observable.just(Collections.emptyList());
        }

        return observable;
    }

    // private-purpose methods
    private JavaType getSimpleType(final Class<?> clazz) {
        // A non-generic type with an empty type-parameter array, used for single-object items.
        return mTypeFactory.constructSimpleType(clazz, new JavaType[0]);
    }

    /**
     * Passes the rev resume point, a page fetcher and a rev extractor to
     * RxUtils.loadAllfromLastRev, which supplies the attendees newer than lastRev.
     */
    private Observable<Attendee> loadAllAttendee(final String lastRev) {
        return RxUtils.loadAllfromLastRev(lastRev, this::fetchAttendeePage, (Attendee attendee) -> attendee.rev);
    }

    /**
     * Each page call passes the rev to the server and keeps only the response items.
     */
    private Observable fetchAttendeePage(final String rev) {
        return mSocialProvider.attendeeAll(rev)
                .map(response -> response.items);
    }

    private Observable<Advertisement> loadAllAds(final String lastRev) {
        // Same paging setup as loadAllAttendee, with the ad page fetch inlined as a lambda.
        return RxUtils.loadAllfromLastRev(lastRev, rev -> mSocialProvider.adsAll(rev).map(response -> response.items), ad -> ad.rev);
    }

}
