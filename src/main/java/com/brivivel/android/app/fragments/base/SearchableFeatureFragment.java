/*
 * Binds a feature's items to the list, filtered by the current search text, and keeps the list's
 * scroll position across rebinds and resumes. Queries are filtered on an I/O thread and the
 * results are bound on the main thread through the subclass's bindList. A scroll listener records
 * the first visible row and its offset, and restoreListPosition reapplies them.
 */
package com.brivivel.android.app.fragments.base;

import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import com.brivivel.android.app.fragments.slidingmenu.SearchFragment;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.HasPriority;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.SearchableItem;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public abstract class SearchableFeatureFragment<Z extends SearchableItem & HasPriority, T extends Feature & HasItems<Z>> extends AbstractFeatureFragment<T> {
    /**
     * An index of -1 means no position has been saved yet.
     */
    private int mSavedIndex = -1, mSavedTop = 0;

    @Override
    protected void bindView(T feature) {
        // Repeated identical queries are dropped. Matching runs off the main thread and binding
        // runs on it, and the subscription ends with the view.
        unsubscribeOnDestroyView(searchObs
                .distinctUntilChanged()
                .observeOn(Schedulers.io())
                .map(s -> {
                    Timber.d("search query = %s", s);
                    List<Z> list;

                    if (feature.getItems() == null) {
                        list = null;
                    } else if (TextUtils.isEmpty(s)) {
                        list = feature.getItems();
                    } else {
                        list = new ArrayList<>();
                        for (Z val : feature.getItems()) {
                            if (SearchFragment.match(s.toLowerCase(), val)) {
                                list.add(val);
                            }
                        }
                    }

                    return list;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        items -> {
                            // Null items become an empty list, so bindList always gets a list.
                            bindList(items == null ? new ArrayList<Z>() : items, feature);
                            restoreListPosition();
                            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(AbsListView view, int scrollState) {

                                }

                                @Override
                                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                    mSavedIndex = mListView.getFirstVisiblePosition();
                                    View v = mListView.getChildAt(0);
                                    // For example, if row 12 is first and sits 30 pixels above the
                                    // top, this saves 12 and -30, which are later restored by
                                    // setSelectionFromTop(12, -30).
                                    mSavedTop = (v == null) ? 0 : v.getTop();
                                }
                            });
                        },
                        e -> Timber.e("ERROR", e)));
    }

    private void restoreListPosition() {
        if (mSavedIndex >= 0)
            mListView.setSelectionFromTop(mSavedIndex, mSavedTop);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the last saved scroll position when the fragment comes back to the foreground.
        restoreListPosition();
    }

    public abstract void bindList(List<Z> list, T feature);
}
