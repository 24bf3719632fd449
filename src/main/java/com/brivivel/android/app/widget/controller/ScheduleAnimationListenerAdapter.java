/*
 * Finishes the reminder animation that ScheduleBookmarkController starts when an alert option is
 * picked. After the first crossfade it waits one second and fades back to the main view, and only
 * then saves the reminder and signals bookmark invalidation through the controller.
 */
package com.brivivel.android.app.widget.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.utils.Utils;

class ScheduleAnimationListenerAdapter extends AnimatorListenerAdapter {

    final ScheduleBookmarkController controller;
    final View mainView;
    final View reminderAddedView;
    Session session;
    int time;

    ScheduleAnimationListenerAdapter(ScheduleBookmarkController controller, Session session, int time, View mainView, View reminderAddedView) {
        this.controller = controller;
        this.mainView = mainView;
        this.reminderAddedView = reminderAddedView;
        this.session = session;
        this.time = time;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Posted on the controller's handler, so a later removeCallbacksAndMessages(null) there
        // drops this pending return.
        controller.mHandler.postDelayed(() -> finishReminderAnimation(mainView, reminderAddedView), 1000);
    }

    private void finishReminderAnimation(View shownView, View hiddenView) {
        Utils.crossfade(shownView, hiddenView, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Saving waits until the fade back has ended; time is the chosen minute count,
                // e.g. 30, always saved with active true.
                controller.setReminder(session.id, time, true);

                Utils.nullSafe(() -> controller.mOnBookmarksNeedInvalidateListener.onBookmarksNeedInvalidate());
            }
        });
    }

}
