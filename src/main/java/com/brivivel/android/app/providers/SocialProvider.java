/*
 * Sends the app's backend calls as remote procedure calls and returns each result as an RxJava
 * Observable. Each public method builds an RpcRequest from a method name and positional
 * parameters, then hands it to registeredRequest or registeredEventRequest. Those wait on one
 * cached device id, read from SharedPreferences or obtained once through device.register and
 * saved. Every call also carries the injected API key, an event id (the injected default or one
 * passed in) and the signature key. The inTransaction helpers wrap work between beginBatch and
 * commitBatch on the same RpcApiClient.
 */
package com.brivivel.android.app.providers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.brivivel.android.app.annotations.ApiKey;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.EventKey;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.SocialNetwork;
import com.brivivel.android.app.model.ads.AdsListResponse;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.attendee.AttendeeActivityItemsResponse;
import com.brivivel.android.app.model.attendee.AttendeeListResponse;
import com.brivivel.android.app.model.briefcase.Briefcase;
import com.brivivel.android.app.model.briefcase.BriefcaseListResponse;
import com.brivivel.android.app.model.chat.ChatMessagesResponse;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.model.events.EventResponse;
import com.brivivel.android.app.model.notifications.NotificationListResponse;
import com.brivivel.android.app.model.profile.BadgeListResponse;
import com.brivivel.android.app.model.profile.LoginResponse;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.timeline.TimeLineResponse;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.model.timeline.recent.RecentNewsListResponse;
import com.brivivel.android.app.model.timeline.recent.RecentTweetsListResponse;
import com.brivivel.android.app.rpc.RpcApiClient;
import com.brivivel.android.app.rpc.RpcRequest;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func0;
import rx.internal.operators.OperatorMap;
import rx.util.async.Async;

import timber.log.Timber;

/**
 * Kept as a single instance so all callers share one cached device-id stream and one preferences
 * editor, rather than each copy registering the device on its own.
 */
@Singleton
public class SocialProvider {

    @Inject
    Context mContext;

    @Inject
    ObjectMapper mMapper;

    /**
     * Default event id sent by registeredRequest; calls that take an explicit event id bypass it
     * through registeredEventRequest.
     */
    @EventKey
    @Inject
    protected String mEventId;

    @Inject
    AppMetadataHelper mAppMetadataHelper;

    /**
     * Sent with every call, including device.register, which runs before any device id exists.
     */
    @ApiKey
    @Inject
    protected String mApiKey;

    /**
     * Receives analytics reports after a like or a reply succeeds.
     */
    @Inject
    KeenHelper mKeenHelper;

    // cached device id
    private final Observable<String> deviceIDObservable;

    /**
     * Preferences key under which the registered device id persists between app runs.
     */
    public static final String DEVICE_ID = "deviceId";

    private final RpcApiClient mRpcClient;

    private final SharedPreferences mSharedPreferences;

    /**
     * One editor obtained at construction and reused; apply() writes asynchronously, so the
     * in-memory preferences update at once but the disk write may lag.
     */
    private final SharedPreferences.Editor mEditor;

    /**
     * Passed as the last argument of every call; for an app id of "demo" it is "app.demo".
     */
    private final String signatureKey;

    /**
     * Field-injected members such as mContext and mApiKey are not read here; only the flatMap
     * branch uses them, and that runs after subscription.
     */
    @Inject
    public SocialProvider(@AppId String appId, RpcApiClient rpcApiClient, @ForApplication SharedPreferences sharedPreferences) {
        this.mSharedPreferences = sharedPreferences;
        this.mEditor = sharedPreferences.edit();
        this.mRpcClient = rpcApiClient;
        this.signatureKey = "app." + appId;
        // Async.start begins the preferences read immediately, and cache() makes the first
        // subscriber trigger the lookup or registration while later and concurrent subscribers
        // replay the same id, so registration runs at most once per instance.
        deviceIDObservable =
                Async.start(
                        () -> mSharedPreferences.getString(DEVICE_ID, null))
                        .flatMap(id -> {
                            // getString returns the null default when the key was never written,
                            // which is the only case that reaches registration.
                            if (id != null) {
                                Log.d("social provider", "device id readed from prefs = " + id);
                                return Observable.just(id);
                            } else {
                                Log.d("social provider", "registering device");
                                return registerDevice()
                                        .doOnNext(loadedId -> Log.d("social provider", "device id registered = " + loadedId))
                                        .doOnNext(loadedID -> {
                                            // Saving the id means later app starts take the
                                            // preferences branch and skip device.register.
                                            mEditor.putString(DEVICE_ID, loadedID).apply();
                                        });
                            }
                        })
                        .cache();
    }

    /**
     * Registers this device with the hardware id from TelephonyManager. The event id and device id
     * arguments are null because no device id exists yet, and the id returned by the server
     * becomes the cached device id.
     */
    private Observable<String> registerDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        @SuppressLint("HardwareIds") final String androidId = telephonyManager.getDeviceId();

        return mRpcClient.call(new RpcRequest("device.register",
                        Arrays.asList(new Object[]{"android", "1", "1", androidId})),
                mApiKey, null, null, String.class, signatureKey);
    }

    /**
     * Every request waits on the cached device id, so only the very first call waits for
     * registration. Each subscription to the returned Observable sends a fresh call with the API
     * key, event id, device id, result class and signature key.
     */
    private <T> Observable<T> registeredEventRequest(final RpcRequest request, final String eventID, final Class<T> resultClazz) {
        return deviceIDObservable
                .flatMap(deviceId -> mRpcClient.call(
                        request,
                        mApiKey, normalizeEventId(eventID),
                        deviceId, resultClazz, signatureKey));
    }

    /**
     * Same as registeredEventRequest, but with the injected default event id.
     */
    private <T> Observable<T> registeredRequest(final RpcRequest request, final Class<T> resultClazz) {
        return registeredEventRequest(request, mEventId, resultClazz);
    }

    /**
     * Parameters are the literal "gcm" followed by the registration token.
     */
    public Observable<String> deviceSubscribe(String registrationId) {
        return registeredRequest(
                new RpcRequest("device.subscribe",
                        "gcm", registrationId), String.class
        );
    }

    public Observable<EventResponse> eventList() {
        return registeredRequest(
                new RpcRequest("event.list"), EventResponse.class
        );
    }

    public Observable<LoginResponse> login(SocialNetwork network, String socialNetworkId) {
        return registeredRequest(
                new RpcRequest("device.login", network, socialNetworkId), LoginResponse.class
        );
    }

    /**
     * The literal "brivivel" comes first as the provider, then email and password; register and
     * the email form of profileConnect use the same layout.
     */
    public Observable<LoginResponse> login(String email, String password) {
        return registeredRequest(
                new RpcRequest("device.loginIntoProfile", "brivivel", email, password), LoginResponse.class
        );
    }

    public Observable<LoginResponse> register(String email, String password) {
        return registeredRequest(
                new RpcRequest("device.createProfile", "brivivel", email, password), LoginResponse.class
        );
    }

    public Observable<String> profileConnect(SocialNetwork socialNetwork, String key) {
        return registeredRequest(
                new RpcRequest("profile.connect", socialNetwork.toString(), key), String.class
        );
    }

    public Observable<String> profileConnect(String email, String password) {
        return registeredRequest(
                new RpcRequest("profile.connect", "brivivel", email, password), String.class
        );
    }

    public Observable<String> profileDisconnect(SocialNetwork socialNetwork, String key) {
        return registeredRequest(
                new RpcRequest("profile.disconnect", socialNetwork.toString(), key), String.class
        );
    }

    public Observable<String> profileSettings(String key, String value) {
        return registeredRequest(
                new RpcRequest("profile.settings", key, value), String.class);
    }

    /**
     * The boolean value goes into the request as a boolean parameter, not a string.
     */
    public Observable<String> badgeSettings(String badgeId, String key, boolean value) {
        return registeredRequest(
                new RpcRequest("badge.settings", badgeId, key, value),
                String.class);
    }

    public Observable<String> logout() {
        return registeredRequest(new RpcRequest("device.logout"), String.class);
    }

    public Observable<Profile> myProfile() {
        return registeredRequest(new RpcRequest("profile.me"), Profile.class);

    }

    public Observable<BadgeListResponse> badgesList() {
        return registeredRequest(
                new RpcRequest("badge.list"), BadgeListResponse.class
        );
    }

    public Observable<String[]> badgeCreate(String name, String icon, String company, String position, String objective) {
        return registeredRequest(
                new RpcRequest("badge.new", name, icon, company, position, objective),
                String[].class
        );
    }

    public Observable<String[]> badgeSave(String badgeId, String badgeRev, String name, String icon, String company, String position, String objective) {
        return registeredRequest(
                new RpcRequest("badge.save", badgeId, badgeRev, name, icon, company, position, objective),
                String[].class
        );
    }

    /**
     * Takes an explicit event id, so the checkin targets that event rather than the injected
     * default; checkout and the eventbrite calls do the same.
     */
    public Observable<String[]> checkin(String eventID, String badgeId) {
        return registeredEventRequest(
                new RpcRequest("event.checkin", badgeId),
                eventID,
                String[].class
        );
    }

    /**
     * Returns the id unchanged; every event-scoped call still passes through here, so any change
     * applies to them all.
     */
    private String normalizeEventId(String eventid) {
        return eventid;
    }

    public Observable<String> checkout(final String eventID) {
        return registeredEventRequest(
                new RpcRequest("event.checkout"),
                eventID,
                String.class
        );
    }

    /**
     * TextUtils.isEmpty treats both null and "" as no revision and requests the whole list without
     * a parameter; any other value is sent as the revision to fetch from.
     */
    public Observable<AttendeeListResponse> attendeeAll(final String lastRev) {
        return (TextUtils.isEmpty(lastRev)) ?
                registeredRequest(new RpcRequest("attendee.all"), AttendeeListResponse.class)
                :
                registeredRequest(new RpcRequest("attendee.all", lastRev), AttendeeListResponse.class);
    }

    public Observable<Attendee> attendeeMe() {
        return registeredRequest(new RpcRequest("attendee.me"), Attendee.class);
    }

    public Observable<String[]> chatSend(String badgeIdFrom, String badgeIdTo, String message) {
        return registeredRequest(new RpcRequest("chat.send", badgeIdFrom, badgeIdTo, message),
                String[].class);
    }

    public Observable<ChatMessagesResponse> chatFetch() {
        return registeredRequest(new RpcRequest("chat.fetch"), ChatMessagesResponse.class);
    }

    /**
     * Only null selects the parameterless fetch; an empty string is sent as a cursor, unlike the
     * isEmpty check in attendeeAll.
     */
    public Observable<ChatMessagesResponse> chatFetch(String cursor) {
        return (cursor == null) ?
                chatFetch() :
                registeredRequest(new RpcRequest("chat.fetch", cursor), ChatMessagesResponse.class);
    }

    public Observable<String[]> timelineCreatePost(String message) {
        return registeredRequest(new RpcRequest("content.post.create", message), String[].class);
    }

    public Observable<String[]> timelineCreatePhoto(String message, String photoUrl) {
        return registeredRequest(new RpcRequest("content.photo.create", message, photoUrl), String[].class);
    }

    public Observable<String[]> timelineEditPost(String postId, String postRev, String message) {
        return registeredRequest(new RpcRequest("content.post.edit", postId, postRev, message), String[].class);
    }

    public Observable<String[]> timelineEditPhoto(String postId, String postRev, String message) {
        return registeredRequest(new RpcRequest("content.photo.edit", postId, postRev, message), String[].class);
    }

    /**
     * A null cursor fetches from the start; any other value, including "", is sent as the only
     * parameter.
     */
    public Observable<TimeLineResponse> timelineFetch(String cursor) {
        return (cursor == null) ?
                registeredRequest(new RpcRequest("timeline.fetch"), TimeLineResponse.class) :
                registeredRequest(new RpcRequest("timeline.fetch", cursor), TimeLineResponse.class);
    }

    public Observable<AttendeeListResponse> recentAttendees() {
        return registeredRequest(new RpcRequest("recent.attendees"), AttendeeListResponse.class);
    }

    /**
     * The Keen report runs on each emitted result, so a failed call reports nothing.
     */
    public Observable<String> like(String postId) {
        return registeredRequest(new RpcRequest("content.like", postId), String.class)
                .doOnNext(mKeenHelper::reportLike);
    }

    public Observable<String> unlike(String postId) {
        return registeredRequest(new RpcRequest("content.unlike", postId), String.class);
    }

    public Observable<TimelineDetails> fetchTimelinePostThread(String postId) {
        return registeredRequest(new RpcRequest("content.post.fetchThread", postId),
                TimelineDetails.class);
    }

    public Observable<TimelineDetails> fetchTimelinePhotoThread(String postId) {
        return registeredRequest(new RpcRequest("content.photo.fetchThread", postId),
                TimelineDetails.class);
    }

    /**
     * The first element of the returned array is what goes to the reply report.
     */
    public Observable<String[]> replyTo(String replyToId, String message) {
        return registeredRequest(new RpcRequest("content.replyTo", replyToId, message), String[].class)
                .doOnNext(response -> mKeenHelper.reportReply(response[0]));
    }

    public Observable<String[]> editReply(String replyId, String replyRev, String message) {
        return registeredRequest(new RpcRequest("content.editReply", replyId, replyRev, message), String[].class);
    }

    public Observable<String> contentHide(String contentId) {
        return registeredRequest(new RpcRequest("content.hide", contentId), String.class);
    }

    public Observable<String> contentUnhide(String contentId) {
        return registeredRequest(new RpcRequest("content.unhide", contentId), String.class);
    }

    public Observable<String> contentMarkInappropriate(String contentId) {
        return registeredRequest(new RpcRequest("content.markAsInappropriate", contentId), String.class);
    }

    /**
     * The attendee id is always the first parameter; the cursor follows it only when non-null,
     * giving ("id") or ("id", "cursor").
     */
    public Observable<AttendeeActivityItemsResponse> activityFetch(String cursor, String attendeeId) {
        return (cursor == null) ?
                registeredRequest(new RpcRequest("activity.fetch", attendeeId), AttendeeActivityItemsResponse.class) :
                registeredRequest(new RpcRequest("activity.fetch", attendeeId, cursor), AttendeeActivityItemsResponse.class);
    }

    public Observable<Attendee> attendeeFetch(String id) {
        return registeredRequest(new RpcRequest("attendee.fetch", id), Attendee.class);
    }

    /**
     * Same cursor rule as timelineFetch: null sends no parameter.
     */
    public Observable<NotificationListResponse> notifyFetch(String cursor) {
        return (cursor == null) ?
                registeredRequest(new RpcRequest("notify.fetch"),
                        NotificationListResponse.class) :
                registeredRequest(new RpcRequest("notify.fetch", cursor),
                        NotificationListResponse.class);
    }

    public Observable<String[]> briefcaseSave(Briefcase briefcase) {
        return registeredRequest(
                new RpcRequest("briefcase.save", briefcase),
                String[].class);
    }

    /**
     * Same cursor rule: null syncs from the start, otherwise the cursor is the only parameter.
     */
    public Observable<BriefcaseListResponse> briefcaseSync(String cursor) {
        return (cursor == null) ?
                registeredRequest(
                        new RpcRequest("briefcase.sync"),
                        BriefcaseListResponse.class
                ) :
                registeredRequest(
                        new RpcRequest("briefcase.sync", cursor),
                        BriefcaseListResponse.class);
    }

    public Observable<RecentTweetsListResponse> recentTweets() {
        return registeredRequest(
                new RpcRequest("recent.tweets"),
                RecentTweetsListResponse.class
        );
    }

    public Observable<RecentNewsListResponse> recentNews() {
        return registeredRequest(
                new RpcRequest("recent.news"),
                RecentNewsListResponse.class);
    }

    /**
     * The caller's position is zero-based and the server receives it one-based: position 0 sends
     * 1, position 2 sends 3. A negative position throws at call time, before any Observable
     * exists, rather than through onError.
     */
    public Observable<String[]> vote(String quickPollId, int answerPosition) {
        if (answerPosition < 0) {
            throw new IllegalArgumentException("position should >= 0");
        }
        return registeredRequest(
                new RpcRequest("poll.vote", quickPollId, answerPosition + 1),
                String[].class
        );
    }

    /**
     * The raw result is requested as an ArrayNode so eventbriteTransformer can check its status
     * before mapping it to an attendee.
     */
    public Observable<EventbriteAttendee> eventbriteVerifyBarcode(String barcode, String eventId) {
        return registeredEventRequest(
                new RpcRequest("eventbrite.verifyBarcode", barcode),
                eventId, ArrayNode.class).lift(eventbriteTransformer());
    }

    /**
     * Shares eventbriteTransformer with the barcode check, so both accept and reject the same
     * statuses.
     */
    public Observable<EventbriteAttendee> eventbriteVerifyOrder(String eventbriteEmail, String orderId, String eventId) {
        return registeredEventRequest(
                new RpcRequest("eventbrite.verifyOrder", eventbriteEmail, orderId),
                eventId, ArrayNode.class).lift(eventbriteTransformer());
    }

    /**
     * The lifted operator gets two pairs of error text and user-facing message, followed by one
     * more message.
     */
    public Observable<String[]> eventbriteCheckin(String badgeId, String email, String order, String code, String eventId) {
        return registeredEventRequest(
                new RpcRequest("eventbrite.checkin", badgeId, email, order, code),
                eventId, String[].class).lift(
                RxUtils.explainRpcErrors(
                        "already used", "Ticket already used.\nPlease contact event organiser",
                        "not found", "Ticket not found",
                        "Could not proceed at that moment.\nPlease retry later"));
    }

    public Observable<String> profileForgotPassword(String email) {
        return registeredRequest(new RpcRequest("account.forgotPassword", email), String.class);
    }

    public Observable<String> profileResetPassword(String email, String pin, String newPass) {
        return registeredRequest(new RpcRequest("account.resetPassword", email, pin, newPass), String.class);
    }

    /**
     * Same revision rule as attendeeAll: null or "" fetches everything, otherwise the revision is
     * sent.
     */
    public Observable<AdsListResponse> adsAll(final String lastRev) {
        return TextUtils.isEmpty(lastRev) ?
                registeredRequest(new RpcRequest("ads.all"), AdsListResponse.class)
                :
                registeredRequest(new RpcRequest("ads.all", lastRev), AdsListResponse.class);
    }

    /**
     * Maps a [status, attendee] array to an EventbriteAttendee or an error. The statuses
     * "verified" and "exists" pass; "used" passes only when mAppMetadataHelper.isSingle() is true.
     * With isSingle true, ["used", {...}] emits an attendee; with it false, the same input ends in
     * onError with the message "used".
     */
    private Observable.Operator<EventbriteAttendee, ArrayNode>
    eventbriteTransformer() {
        return new OperatorMap<>(arrayNode -> {
            // path(0) on an empty array yields a missing node whose text is "", so an empty
            // response fails the status check instead of throwing on access.
            final String status = arrayNode.path(0).asText();
            if ("verified".equals(status) || "exists".equals(status) ||
                    (mAppMetadataHelper.isSingle() && "used".equals(status))) {
                EventbriteAttendee attendee;
                // A parse failure is logged and replaced by an empty EventbriteAttendee, so an
                // accepted status always emits a value rather than an error.
                try {
                    attendee = mMapper.treeToValue(arrayNode.get(1), EventbriteAttendee.class);
                } catch (Exception e) {
                    Timber.e(e, "eventbrite parse error");
                    attendee = new EventbriteAttendee();
                }
                return attendee;
            } else {
                // Throwing inside the map operator turns the status into an onError whose message
                // is the status text.
                throw new RuntimeException(status);
            }
        });
    }

    /**
     * Runs the action between beginBatch and commitBatch; the finally block commits even when the
     * action throws, so the client never stays in batch mode.
     */
    public <T> T inTransaction(Func0<T> action) {
        try {
            mRpcClient.beginBatch();
            return action.call();
        } finally {
            mRpcClient.commitBatch();
        }
    }

    /**
     * For each subscription this begins a batch, subscribes the source synchronously, then commits
     * in finally. Only work the source starts during that subscribe call falls inside the batch.
     * The commitBatch result is added to the subscriber, so it is released when the subscriber
     * unsubscribes.
     */
    public <T> Observable<T> inTransaction(Observable<T> source) {
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                mRpcClient.beginBatch();
                try {
                    subscriber.add(source.subscribe(subscriber));
                } finally {
                    subscriber.add(mRpcClient.commitBatch());
                }
            }
        });
    }
}
