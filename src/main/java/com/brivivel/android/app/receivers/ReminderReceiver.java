/*
 * Schedules, cancels and delivers session reminder notifications through AlarmManager. setAlarm
 * packs the app, event and session data into a broadcast aimed at this receiver and sets a wake-up
 * alarm a given number of minutes before the session, and cancel rebuilds the same intent to drop
 * it. When the alarm fires, onReceive reads the extras back, builds a tap target that opens the
 * session screen, and posts the notification through notify. Both scheduling methods go through
 * createReminderIntent so that their intents match.
 */
package com.brivivel.android.app.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.fragments.schedule.SessionFragment;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ReminderReceiver extends BroadcastReceiver {

    private static final String BRIVIVEL_REMINDER_ACTION = "BRIVIVEL.REMINDER_ACTION";

    private static final String REMINDER_MIN = "reminder_in_minutes";

    private static final String SESSION_ID = "sessionId";
    private static final String SESSION_NAME = "sessionName";
    private static final String APP_ID = "appId";
    private static final String EVENT_ID = "eventId";
    private static final int REMINDER_ID = 465;

    @Override
    public void onReceive(Context context, Intent intent) {
        String appId = intent.getStringExtra(APP_ID);
        String eventId = intent.getStringExtra(EVENT_ID);

        String sessionId = intent.getStringExtra(SESSION_ID);
        String sessionName = intent.getStringExtra(SESSION_NAME);

        // A broadcast without this extra reports a 10-minute lead time in its text.
        int reminderMin = intent.getIntExtra(REMINDER_MIN, 10);

        //should be null for standalone events
        if (eventId != null && eventId.equals("s_"+appId)) {
            eventId = null;
        }

        SessionFragment sessionFragment = SessionFragment.newInstance(sessionId);

        Intent sessionIntent = ModalEventActivity.intent(context, appId, eventId, sessionFragment);
        // Using the session id's hash as the request code gives each session its own
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras of an earlier one for the
        // same session.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, sessionId.hashCode(),
                        sessionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String text = String.format("%s in %d minutes.", sessionName, reminderMin);
        notify(context, sessionId, text, text, pendingIntent);
    }


    private void notify(Context context, String uuid, String text, String bigText, PendingIntent pendingIntent){
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification notification = new NotificationCompat.Builder(context)
                .setSound(alarmSound)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The tag is built from the session id while the numeric id stays fixed, so each session
        // has its own notification and a repeated reminder for the same session replaces it.
        notificationManager.notify("reminder_" + uuid, REMINDER_ID, notification);
    }

    public static void setAlarm(Context context,
                                String appId,
                                String eventId,
                                String sessionId,
                                String sessionName,
                                Date date,
                                int reminderMin) {

        // Example: a session at 10:00 with reminderMin 15 fires at 9:45; if 9:45 has already
        // passed, no alarm is set at all.
        long exactTime = date.getTime() - TimeUnit.MINUTES.toMillis(reminderMin);
        if (exactTime > System.currentTimeMillis()) {
            Intent intent = createReminderIntent(context, sessionId);

            intent.putExtra(SESSION_ID, sessionId);
            intent.putExtra(SESSION_NAME, sessionName);
            intent.putExtra(APP_ID, appId);
            intent.putExtra(EVENT_ID, eventId);
            intent.putExtra(REMINDER_MIN, reminderMin);
            // Every reminder uses request code 0, so sessions are told apart only by the category
            // that createReminderIntent adds; a second call for the same session replaces that
            // session's pending alarm and its extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));
            am.set(AlarmManager.RTC_WAKEUP, exactTime, pendingIntent);
        }
    }

    public static void cancel(Context context, String sessionId) {
        Intent intent = createReminderIntent(context, sessionId);
        // Extras are ignored when PendingIntents are matched, so this intent without extras finds
        // the alarm made by setAlarm for the same session.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    // intent that fires ReminderReceiver, action and category used to make alarm unique
    private static Intent createReminderIntent(Context context, String sessionId) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(BRIVIVEL_REMINDER_ACTION);
        intent.addCategory(sessionId);
        return intent;
    }
}
