/*
 * Binds one schedule row so a tap reports its session and a long press swaps the row for an alert
 * panel. Sessions already in the schedule get a Yes/No remove panel, and others get 15, 30 or 60
 * minute buttons plus a no-alert button. Each choice crossfades to a confirmation text, holds it
 * one second, fades back to the main view and then persists through setReminder. All timing runs
 * on the inherited mHandler, whose pending callbacks each option handler clears first.
 */
package com.brivivel.android.app.widget.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.AbstractCustomViewAdapter;
import com.brivivel.android.app.model.briefcase.ScheduleBriefcase;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;

public class ScheduleBookmarkController extends BaseBookmarkController {
    
    /**
     * Source of the briefcase helper passed to super, and of the keenHelper and reminderHelper
     * used in setReminder.
     */
    private HelperRepository mHelperRepository;
    
    /**
     * Assigned only through setOnItemClickListener, so it can still be null when the main view is
     * tapped.
     */
    private AbstractCustomViewAdapter.OnItemClickListener<Session> mOnItemClickListener;

    public ScheduleBookmarkController(HelperRepository helperRepository, String eventID, final View rootView, final Session session) {

        super(helperRepository.briefcaseHelper, eventID);
        mHelperRepository = helperRepository;

        View main = rootView.findViewById(R.id.main);

        View reminderAddedView = rootView.findViewById(R.id.reminder_added_text_view);
        View reminderRemovedView = rootView.findViewById(R.id.reminder_removed_text_view);
        View remindIn15MinView = rootView.findViewById(R.id.remind_in_15_min_button);
        View remindIn30MinView = rootView.findViewById(R.id.remind_in_30_min_button);
        View remindIn60MinView = rootView.findViewById(R.id.remind_in_60_min_button);

        View remindRemoveYes = rootView.findViewById(R.id.remind_remove_yes);
        View remindRemoveNo = rootView.findViewById(R.id.remind_remove_no);
        View remindNoAlert = rootView.findViewById(R.id.remind_cancel_button);

        View setAlert = rootView.findViewById(R.id.set_alert);
        View removeAlert = rootView.findViewById(R.id.remove_alert);

        main.setOnClickListener(v -> onMainClick(session, v));

        main.setOnLongClickListener(v -> onMainLongClick(session, removeAlert, setAlert, main, v));

        // Puts the row in its resting state before any listener can fire: only main is shown, at
        // full opacity, and all four overlay views are gone.
        main.setVisibility(View.VISIBLE);
        main.setAlpha(1);
        removeAlert.setVisibility(View.GONE);
        setAlert.setVisibility(View.GONE);
        reminderRemovedView.setVisibility(View.GONE);
        reminderAddedView.setVisibility(View.GONE);

        remindIn15MinView.setOnClickListener(v -> onRemindIn15MinClick(reminderAddedView, setAlert, main, session, v));

        remindIn30MinView.setOnClickListener(v -> onRemindIn30MinClick(reminderAddedView, setAlert, main, session, v));

        remindIn60MinView.setOnClickListener(v -> onRemindIn60MinClick(reminderAddedView, setAlert, main, session, v));

        remindNoAlert.setOnClickListener(v -> onRemindCancelClick(reminderAddedView, setAlert, main, session, v));

        remindRemoveYes.setOnClickListener(v -> onRemindRemoveYesClick(reminderRemovedView, removeAlert, main, session, v));

        remindRemoveNo.setOnClickListener(v -> onRemindRemoveNoClick(main, removeAlert, v));

    }

    private void onMainClick(Session session, View v) {

        // Wrapped in Utils.nullSafe because mOnItemClickListener may never have been set.
        Utils.nullSafe(() -> notifyItemClick(session));

    }

    private void notifyItemClick(Session session) {
        mOnItemClickListener.onItemClick(session);
    }

    private boolean onMainLongClick(Session session, View removeAlertView, View setAlertView, View frontView, View v) {
        // The back panel follows current membership: a session already in My Schedule offers
        // removal, and any other session offers the timed alert buttons.
        if (mBriefcaseHelper.isInMySchedule(session)) {
            mBackView = removeAlertView;
        } else {
            mBackView = setAlertView;
        }
        // Stored in inherited fields so the delayed restoreFrontView reverses exactly this pair of
        // views.
        mFrontView = frontView;
        
        Utils.crossfade(mBackView, mFrontView);
        
        // Flip back to the front view automatically if the user doesn't pick an option
        mHandler.postDelayed(this::restoreFrontView, 3000L);
                
        // Returning true consumes the long press, so Android does not also deliver a click to
        // onMainClick.
        return true;
    }
    
    private void restoreFrontView() {
        if (mFrontView.getVisibility() != View.VISIBLE) {
            Utils.crossfade(mFrontView, mBackView);
        }
    }
    
    private void onRemindIn15MinClick(View reminderAddedView, View setAlertView, View mainView, Session session, View v) {
        // Clears every callback pending on mHandler, including the three-second restoreFrontView,
        // so the panel cannot flip back during the confirmation; the other option handlers start
        // the same way.
        mHandler.removeCallbacksAndMessages(null);
        // Crossfades from the set-alert panel to the reminder-added text; the adapter then waits
        // one second, returns to main and saves 15 minutes as active.
        Utils.crossfade(reminderAddedView, setAlertView, new ScheduleAnimationListenerAdapter(this, session, 15, mainView, reminderAddedView));
    }

    private void onRemindIn30MinClick(View reminderAddedView, View setAlertView, View mainView, Session session, View v) {
        mHandler.removeCallbacksAndMessages(null);
        Utils.crossfade(reminderAddedView, setAlertView, new ScheduleAnimationListenerAdapter(this, session, 30, mainView, reminderAddedView));
    }

    private void onRemindIn60MinClick(View reminderAddedView, View setAlertView, View mainView, Session session, View v) {
        mHandler.removeCallbacksAndMessages(null);
        Utils.crossfade(reminderAddedView, setAlertView, new ScheduleAnimationListenerAdapter(this, session, 60, mainView, reminderAddedView));
    }

    private void onRemindCancelClick(View reminderAddedView, View setAlertView, View mainView, Session session, View v) {
        mHandler.removeCallbacksAndMessages(null);
        // Passing 0 still saves the session as active, and setReminder still reports it to
        // keenHelper with reminder 0.
        Utils.crossfade(reminderAddedView, setAlertView, new ScheduleAnimationListenerAdapter(this, session, 0, mainView, reminderAddedView));
    }

    private void onRemindRemoveYesClick(View reminderRemovedView, View removeAlertView, View mainView, Session session, View v) {
        mHandler.removeCallbacksAndMessages(null);
        // Mirrors the add flow: show the reminder-removed text, wait one second on mHandler, fade
        // back to main, then save.
        Utils.crossfade(reminderRemovedView, removeAlertView, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mHandler.postDelayed(() -> hideReminderRemoved(mainView, reminderRemovedView, session), 1000);
            }

            private void hideReminderRemoved(View shownView, View hiddenView, Session session) {
                Utils.crossfade(shownView, hiddenView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Saved with reminder 0 and active false, so setReminder skips
                        // reportFavorite but still refreshes notifications.
                        setReminder(session.id, 0, false);
                        Utils.nullSafe(this::notifyBookmarksNeedInvalidate);
                    }

                    private void notifyBookmarksNeedInvalidate() {
                        mOnBookmarksNeedInvalidateListener.onBookmarksNeedInvalidate();
                    }
                });
            }
        });
    }

    private void onRemindRemoveNoClick(View mainView, View removeAlertView, View v) {
        mHandler.removeCallbacksAndMessages(null);
        // Returns straight to main without saving; because the callbacks were cleared, the timed
        // restore will not run afterwards.
        Utils.crossfade(mainView, removeAlertView);
    }

    public void setOnItemClickListener(AbstractCustomViewAdapter.OnItemClickListener<Session> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Package-private, which lets ScheduleAnimationListenerAdapter call it. It stores a
     * ScheduleBriefcase locally, reports to keenHelper only when active, then always refreshes
     * reminder notifications; e.g. (id, 60, true) does all three steps, while (id, 0, false) skips
     * the report.
     */
    final void setReminder(String sessionId, int reminder, boolean active) {
        mBriefcaseHelper.saveLocal(new ScheduleBriefcase(mEventID, sessionId, reminder, active));

        if (active) {
            mHelperRepository.keenHelper.reportFavorite(sessionId, reminder);
        }

        mHelperRepository.reminderHelper.updateReminderNotifications();
    }
    
}
