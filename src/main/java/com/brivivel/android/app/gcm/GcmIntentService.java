/*
 * Turns cloud-messaging pushes into system notifications on a background worker thread. Every data
 * push goes through the same checks in a fixed order. First come item notifications under the
 * "notify" key, then chat messages under the "chat" key, then announcements under the
 * "announcement" key. One push carrying several of these keys triggers each matching branch. Each
 * branch fetches its data by blocking on RxJava streams from the injected facade and helpers, then
 * posts one notification per tag. Item and announcement pushes share one numeric id, and chat
 * pushes use another, so a later push with the same tag replaces the earlier notification.
 */
package com.brivivel.android.app.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.BaseBrivivelApplication;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.ChatFragment;
import com.brivivel.android.app.fragments.slidingmenu.NotificationCenterFragment;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.briefcase.ChatReadBriefcase;
import com.brivivel.android.app.model.chat.Message;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.transformation.CropSquareTransformation;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.squareup.picasso.Picasso;

import dagger.ObjectGraph;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;

/**
 * Work runs on the IntentService worker thread, one intent at a time, so the blocking toBlocking()
 * calls and the synchronous image load below do not stall the main thread.
 */
public class GcmIntentService extends IntentService {

    /**
     * Message key from the GCM server, format 1.
     */
    private static final String MESSAGE_KEY_FROM_GCM_SERVER_FORMAT1 = "default";

    /**
     * Message key from the GCM server, format 2.
     */
    private static final String MESSAGE_KEY_FROM_GCM_SERVER_FORMAT2 = "message";

    /**
     * Extra key holding the pushed item id in the local broadcast sent by checkNotifications.
     */
    public static final String ITEM_ID = "itemId";

    /**
     * The three injected fields stay null until a check method calls og.inject(this), so each
     * check that uses them injects first.
     */
    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    BriefcaseHelper mBriefcaseHelper;

    @Inject
    AppMetadataHelper mAppMetadataHelper;

    /**
     * Action of the in-process broadcast sent for every "notify" push, before the matching story
     * is fetched.
     */
    public static final String ACTION_NOTIFICATION = "COM.BRIVIVEL.LIKE_REPLY_UPDATE";

    /**
     * Item and announcement notifications share this id; the tag passed to notify() separates
     * them, so only a repeat of the same tag replaces one.
     */
    public static final int ANNOUNCEMENT_NOTIFICATION_ID = 98;
    public static final int CHAT_NOTIFICATION_ID = 99;

    /**
     * Both are set in onCreate, which runs before any onHandleIntent call.
     */
    LocalBroadcastManager mLocalBroadcastManager;
    NotificationManager mNotificationManager;

    /**
     * The name passed to super names the worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * The wakeful intent is completed whether or not the push was processed, so pushes with empty
     * extras or other message types still release the wake lock.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        Timber.d("push intent: %s", intent.getExtras().toString());

        Timber.d("message type = %s", messageType);

        if (!extras.isEmpty()) {

            // Filter messages based on message type; any other message types are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                processMessage(intent);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void processMessage(Intent intent) {
        Bundle extra = intent.getExtras();
        String message = extra.getString(MESSAGE_KEY_FROM_GCM_SERVER_FORMAT1);
        // An empty or missing "default" entry falls back to "message"; if both are absent the
        // message stays null.
        if (TextUtils.isEmpty(message)) {
            message = extra.getString(MESSAGE_KEY_FROM_GCM_SERVER_FORMAT2);

        }
        Timber.d("message = %s", message);
        // Return values are ignored and no branch stops the others, so a push carrying several
        // keys raises several notifications.
        checkNotifications(extra, message);
        checkChat(extra, message);
        checkAnnouncement(extra, message);
    }

    /**
     * Checks if this is an announcement message and processes it
     * if so
     *
     * @param extra   extras from gcm message
     * @param message message text
     */
    private void checkAnnouncement(Bundle extra, String message) {
        // Only pushes that carry an "announcement" id are handled here; the id also becomes the
        // notification tag.
        String announcementId = extra.getString("announcement");
        if (announcementId != null) {
            BaseBrivivelApplication app = BaseBrivivelApplication.getApp(this);
            BrivivelActivityModule module = new BrivivelActivityModule(null);
            ObjectGraph og = app.getObjectGraph(null).plus(module);
            // Injection must happen before mAppMetadataHelper and mReactiveDataFacade are read
            // below.
            og.inject(this);

            String appName = mAppMetadataHelper.getApplicationName();
            Intent intent = new Intent(this, MainActivity.class);
            // REORDER_TO_FRONT brings an existing MainActivity forward rather than stacking a new
            // one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            BaseAppActivity.putArgs(intent, getString(R.string.builder_app_id), null);
            showSimpleNotification(appName, message, intent, announcementId);
            // refresh the stored notifications
            try {
                // The notification is already posted, so a failed refresh is only logged;
                // firstOrDefault(null) waits for the first emission and returns null if none
                // arrives.
                mReactiveDataFacade.updateNotifications().toBlocking().firstOrDefault(null);
            } catch (Exception ex) {
                Timber.e(ex, "fail to update notifications");
            }
        }
    }


    /**
     * builds and sends a notification with the specified title and message
     * for the supplied intent
     *
     * @param title   title
     * @param message message
     * @param intent  intent with action to create
     * @param tag     tag to identify the notification
     */
    private void showSimpleNotification(String title, String message, Intent intent, String tag) {
        // The request code follows the tag: FLAG_UPDATE_CURRENT rewrites the extras of an existing
        // PendingIntent whose intent is equal apart from extras, so only a same-tag one is rewritten.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                tag.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The default notification sound is set explicitly, and DEFAULT_ALL also turns on the
        // default sound, vibration and lights.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_launcher)
                .setSound(alarmSound)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notifications are keyed by tag plus id, so a second push with the same tag replaces the
        // visible one instead of adding another.
        notificationManager.notify(tag, ANNOUNCEMENT_NOTIFICATION_ID, notification);
    }

    /**
     * checks if this is a notification message and processes it
     * if so
     *
     * @param extra   extras from gcm message
     * @param message message text
     * @return whether this was a notification message
     */
    private boolean checkNotifications(Bundle extra, String message) {
        // Set to true as soon as a "notify" id is present, so the result stays true even when
        // fetching the story later fails.
        boolean ok = false;
        try {
            String itemId = extra.getString("notify");
            if (itemId != null) {
                ok = true;
                BaseBrivivelApplication app = BaseBrivivelApplication.getApp(this);
                BrivivelActivityModule module = new BrivivelActivityModule(null);
                ObjectGraph og = app.getObjectGraph(null).plus(module);
                og.inject(this);

                // Listeners in the app process get the item id right away, even if no system
                // notification follows.
                Intent broadcastIntent = new Intent(ACTION_NOTIFICATION);
                broadcastIntent.putExtra(ITEM_ID, itemId);
                mLocalBroadcastManager.sendBroadcast(broadcastIntent);

                // The first story whose id matches wins. If the stream completes with no match,
                // first() signals an error, the catch below logs it, and no notification is shown.
                AbstractStory item = mReactiveDataFacade.updateNotifications().flatMap(
                        filterStoriesById(itemId)
                ).first().toBlocking().firstOrDefault(null);

                // The tap intent comes from the same click handling the notification center uses,
                // so tapping opens what an in-app tap on that story would open.
                if (item != null) {
                    Intent intent = NotificationCenterFragment.handleAbstractStoryClick(
                            this, item, getString(R.string.builder_app_id));

                    String title = mAppMetadataHelper.getApplicationName();

                    showSimpleNotification(title, message, intent, itemId);
                }
            }
        } catch (Exception ex) {
            Timber.e(ex, "error while processing push (notifications)");
        }

        return ok;
    }

    /**
     * The list is raw, so ofType drops any element that is not an AbstractStory before ids are
     * compared; each emitted list can yield zero or more matches.
     */
    private static Func1<List, Observable<AbstractStory>> filterStoriesById(final String itemId) {
        return new Func1<List, Observable<AbstractStory>>() {
            @Override
            public Observable<AbstractStory> call(List list) {
                return Observable.from(list).ofType(AbstractStory.class)
                        .filter(new Func1<AbstractStory, Boolean>() {
                            @Override
                            public Boolean call(AbstractStory abstractStory) {
                                // Compares against the id of the story's entry object, not an id
                                // on the story itself.
                                return itemId.equals(abstractStory.entry.object.id);
                            }
                        });
            }
        };
    }

    /**
     * checks if this is a chat message and processes it
     * if so
     *
     * @param bundle  extras from gcm message
     * @param message message text
     * @return false if messaging is disabled, otherwise whether this was a chat message
     */
    private boolean checkChat(Bundle bundle, String message) {
        // Only a non-empty "chat" id marks a chat push; it is used for logging and the return
        // value, while the conversation is looked up by sender.
        final String messageId = bundle.getString("chat");
        if (!TextUtils.isEmpty(messageId)) {
            // The sender id "f" selects the conversation and the read marker, and serves as tag
            // and request code for the notification.
            final String fromId = bundle.getString("f");
            // Expects the text as "sender: body", split at the first separator only, so
            // "Ann: hi: there" gives sender "Ann" and body "hi: there". A push with no text has
            // neither.
            String[] split = (message != null ? message : "").split(": ", 2);
            String senderName = split[0];
            String messageBody = "";
            if (split.length > 1) {
                messageBody = split[1];
            }


            BaseBrivivelApplication app = BaseBrivivelApplication.getApp(this);
            BrivivelActivityModule module = new BrivivelActivityModule(null);
            ObjectGraph og = app.getObjectGraph(null).plus(module);
            // Injected fields must be set before the profile, chat and briefcase streams below are
            // read.
            og.inject(this);

            Timber.d("message Id = %s", messageId);

            try {
                // checking if the user has disabled the messaging
                boolean isMessagingDisabled = mReactiveDataFacade.getProfileUpdates()
                        .map(
                                new Func1<Profile, Boolean>() {
                                    @Override
                                    public Boolean call(Profile profile) {
                                        boolean isMessagingDisabled;
                                        try {
                                            String msg = profile.settings.get("disable_messaging");
                                            // parseBoolean gives true only for "true" in any
                                            // letter case. A missing entry gives null and
                                            // therefore false, and a failure reading the settings
                                            // also counts as enabled.
                                            isMessagingDisabled = Boolean.parseBoolean(msg);
                                        } catch (Exception ex) {
                                            isMessagingDisabled = false;
                                        }
                                        return isMessagingDisabled;
                                    }
                                })
                        .onErrorReturn(
                                new Func1<Throwable, Boolean>() {
                                    @Override
                                    public Boolean call(Throwable throwable) {
                                        // A failing profile stream also counts as enabled, so an
                                        // error there does not suppress the notification.
                                        return false;
                                    }
                                }
                        ).toBlocking().first();

                // With messaging disabled the push is dropped without a notification, and false is
                // returned even though it was a chat push.
                if (isMessagingDisabled) {
                    return false;
                }

                // refresh the chat, then take the unread messages of the sender's conversation
                final List<Message> newMessages = mReactiveDataFacade.updateChat(null, null, 20)
                        .flatMap(
                                new Func1<List<Message>, Observable<List<Message>>>() {
                                    @Override
                                    public Observable<List<Message>> call(List<Message> refreshedChat) {
                                        // After the refresh only the first conversation snapshot
                                        // for this sender is taken; updateChat's own list is
                                        // ignored.
                                        return mReactiveDataFacade.getConversationUpdates(fromId).first();
                                    }
                                }
                        ).flatMap(new Func1<List<Message>, Observable<Message>>() {
                    @Override
                    public Observable<Message> call(final List<Message> messages) {

                        // The last-read marker is the "last" value of the first ChatReadBriefcase
                        // whose badge equals the sender id. With no such briefcase it defaults to
                        // "0".
                        Observable<String> lastReadObs = mBriefcaseHelper.getBriefcaseObservable().first()
                                .lift(new FlattenOperator<>())
                                .ofType(ChatReadBriefcase.class)
                                .filter(new Func1<ChatReadBriefcase, Boolean>() {
                                    @Override
                                    public Boolean call(ChatReadBriefcase chatReadBriefcase) {
                                        return ((ChatReadBriefcase.ChatReadAttrs) chatReadBriefcase.attrs).badge.equals(fromId);
                                    }
                                }).map(new Func1<ChatReadBriefcase, String>() {
                                    @Override
                                    public String call(ChatReadBriefcase chatReadBriefcase) {
                                        return ((ChatReadBriefcase.ChatReadAttrs) chatReadBriefcase.attrs).last;
                                    }
                                }).firstOrDefault("0");

                        return lastReadObs.flatMap(new Func1<String, Observable<Message>>() {
                            @Override
                            public Observable<Message> call(final String last) {
                                return Observable.from(messages).filter(new Func1<Message, Boolean>() {
                                    @Override
                                    public Boolean call(Message message) {
                                        // Ids are compared as strings. With last "105", a message
                                        // "107" is kept because "105" sorts before it, and "105"
                                        // itself is dropped as already read.
                                        return last.compareTo(message.id) < 0;
                                    }
                                });
                            }
                        });

                    }
                }).take(6).toList().toBlocking().single();

                // take(6) above caps the collected unread messages at six, so the inbox style
                // shows at most six lines.
                Timber.d("Chat notificaiton loaded, count = %d", newMessages.size());

                // The conversation order is reversed to oldest first for the inbox lines, so the
                // last element is the latest message. Its sender icon and toBadge id are used for
                // the notification.
                Collections.reverse(newMessages);


                // An empty result means nothing is unread for this sender, so no notification is
                // posted, but the push still counts as a chat message.
                if (newMessages.size() == 0) {
                    return true;
                }

                // After the reversal the last element is the newest message; exactly one unread
                // message switches the body to the text from the push.
                Message lastMsg = newMessages.get(newMessages.size() - 1);
                boolean singleMessage = newMessages.size() == 1;

                Bitmap userIcon = null;
                String iconUrl = lastMsg.entry.fromBadge.attrs.icon;


                // Picasso's get() loads synchronously, which is allowed on this worker thread. The
                // square crop and equal width and height give a square large icon, and a load
                // error throws into the catch below, so no notification is posted.
                userIcon = Picasso.with(this).load(iconUrl).transform(new CropSquareTransformation()).resizeDimen(android.R.dimen.notification_large_icon_width, android.R.dimen.notification_large_icon_width).get();
                if (userIcon == null) {
                    userIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                }

                Timber.d("icon loaded");

                // With three unread messages the summary reads "3 new messages", and the same text
                // becomes the body when there is more than one.
                String nNewMessages = String.format("%d new messages", newMessages.size());
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                for (Message msg : newMessages) {
                    inboxStyle.addLine(msg.entry.text);
                }
                inboxStyle.setSummaryText(nNewMessages);

                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // The chat screen is opened for the sender, with the recipient badge taken from
                // the newest message.
                ChatFragment fragment = ChatFragment.newInstance(fromId, lastMsg.entry.toBadge.id, senderName);
                Intent intent = ModalEventActivity.intent(this, getString(R.string.builder_app_id), null, fragment);

                // Using the sender id as request code keeps one PendingIntent per sender, so
                // FLAG_UPDATE_CURRENT refreshes the extras only for that sender's chat.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this,
                        fromId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Timber.d("cooking notification");
                Notification notification = new NotificationCompat.Builder(this)
                        .setContentTitle(senderName)
                        .setLargeIcon(userIcon)
                        .setSmallIcon(R.drawable.ic_stat_notify_messages)
                        .setContentText(singleMessage ? messageBody : nNewMessages)
                        .setStyle(inboxStyle)
                        .setSound(sound)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(pendingIntent)
                        .build();


                // Tagging by sender keeps one chat notification per sender, each replaced by the
                // next push from that sender.
                mNotificationManager.notify(fromId, CHAT_NOTIFICATION_ID, notification);

                Timber.d("Chat notificaiton for %s", newMessages.toString());

            } catch (Exception ex) {
                Timber.e(ex, "message push processing failed");
            }
        }
        // True for any chat push that reaches this line, including ones whose processing failed in
        // the catch above; only the disabled-messaging path returns false.
        return !TextUtils.isEmpty(messageId);
    }


}
