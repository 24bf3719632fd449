/*
 * Reads the current app config and reconciles reminder alarms with it. Sessions from every
 * schedule feature are first indexed by id. Each schedule briefcase then either cancels its
 * session's alarm or sets one from the session's title and start time.
 */
package com.brivivel.android.app.repository;

import android.content.Context;

import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.model.briefcase.ScheduleBriefcase;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.receivers.ReminderReceiver;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Keeps the ReminderReceiver alarms in line with the schedule briefcases.
 */
public class ReminderHelper {

    @Inject Context mContext;
    @Inject BriefcaseHelper mBriefcaseHelper;
    @Inject HoustonProvider mHoustonProvider;
    @AppId @Inject String mAppId;

    /**
     * Sets an alarm for each shown schedule briefcase with a reminder whose session is in the
     * current config, and cancels the alarm of every hidden one or one without a reminder.
     */
    public void updateReminderNotifications() {
        // first() takes one config and completes, so each call reconciles once; an error is only
        // logged.
        mHoustonProvider.getApplicationConfig()
                .first()
                .subscribe(this::updateReminders, ex -> Timber.e(ex, "can not update reminders"));
    }

    private void updateReminders(AppStageConfig config) {
        // Keyed by id, so a session listed in several schedule features keeps the last one seen.
        Map<String, Session> sessions = new HashMap<>();
        for (ScheduleFeature feature : config.data.getFeaturesByClass(ScheduleFeature.class)) {
            for (Session session : feature.getBookmarkableItems()) {
                sessions.put(session.id, session);
            }
        }

        for (ScheduleBriefcase briefcase : mBriefcaseHelper.getBriefcasesByType(ScheduleBriefcase.class)) {
            String sessionId = briefcase.attrs.session;
            Session session = sessions.get(sessionId);
            // The cancel check comes before the session check. A hidden briefcase, or one whose
            // reminder is 0 or negative, loses its alarm even when its session is gone from the
            // config.
            if (briefcase.isBriefcaseHidden() || briefcase.attrs.reminder <= 0) {
                ReminderReceiver.cancel(mContext, sessionId);
            } else if (session != null) {
                // A shown briefcase with a reminder but no session in the config gets no alarm set
                // and none cancelled.
                ReminderReceiver.setAlarm(mContext, mAppId, briefcase.event, sessionId,
                        session.title, session.startTime, briefcase.attrs.reminder);
            }
        }
    }
}
