/*
 * Adds a long-press bookmark toggle to an item view. The press reads the item's current bookmark
 * state and crossfades a confirmation panel against the main content. One second after that
 * crossfade ends, the opposite state is saved through the briefcase helper, the listener is asked
 * to invalidate bookmarks, and the views fade back. The view given to the constructor must contain
 * the main, added_to_bookmarks and removed_from_bookmarks views.
 */
package com.brivivel.android.app.widget.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivivel.android.app.R;
import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.briefcase.FollowBriefcase;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;

import timber.log.Timber;

public class GeneralBookmarkController extends BaseBookmarkController {
    /**
     * This method inflates the bookmarkable container layout with the given content layout inside
     * and puts it into parent
     *
     * @return parent
     */
    public static View initializeRootView(Context context, FrameLayout parent, int contentLayout) {
        LayoutInflater inflater = LayoutInflater.from(context);
        Timber.d("add view");
        // Inflating with attachToRoot false gives the container the parent's layout params without
        // adding it yet; the content then goes into its main child before the parent's old
        // children are cleared.
        View generalRootView = inflater.inflate(R.layout.adapter_item_bookmarkable_container, parent, false);
        ViewGroup main = (ViewGroup) generalRootView.findViewById(R.id.main);
        View inflate = inflater.inflate(contentLayout, main, false);
        main.addView(inflate);
        parent.removeAllViews();
        parent.addView(generalRootView);
        return parent;
    }

    public GeneralBookmarkController(BriefcaseHelper briefcaseHelper, String eventID, final Bookmarkable item, final View view) {
        super(briefcaseHelper, eventID);

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A non-null mBackView means an earlier press chose a panel, so that pair is
                // crossfaded again before the new views are picked.
                if (mBackView != null) {
                    Utils.crossfade(mFrontView, mBackView);
                }

                mFrontView = view.findViewById(R.id.main);
                mFrontView.setVisibility(View.VISIBLE);
                mFrontView.setAlpha(1);

                final boolean bookmark;

                // The state is read at press time and inverted: an item that is already bookmarked
                // shows the removal panel and will be saved as not bookmarked.
                if (mBriefcaseHelper.isBookmarked(item)) {
                    mBackView = view.findViewById(R.id.removed_from_bookmarks);
                    bookmark = false;
                } else {
                    mBackView = view.findViewById(R.id.added_to_bookmarks);
                    bookmark = true;
                }

                Utils.crossfade(mBackView, mFrontView, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // mHandler delays the save and the fade-back by 1000 ms, counted from the
                        // end of the first crossfade.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBriefcaseHelper.saveLocal(new FollowBriefcase(mEventID, item.getId(), item.getBookmarkType(), bookmark));
                                Utils.nullSafe(new Runnable() {
                                    @Override
                                    public void run() {
                                        mOnBookmarksNeedInvalidateListener.onBookmarksNeedInvalidate();
                                    }
                                });
                                Utils.crossfade(mFrontView, mBackView);
                            }
                        }, 1000);
                    }
                });


                // Returning false leaves the long press unconsumed, so other long-click handling
                // on the view can still run.
                return false;
            }
        });
    }
}
