package com.brivivel.android.app.fragments.base;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.brivivel.android.app.R;
import com.brivivel.android.app.widget.SearchWidget;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * Has a search field in the action bar. searchObs emits the query as typed, null while no search
 * is open; mSearchClosedObservable emits when the search is closed.
 */
public abstract class SearchableFragment extends BaseAppFragment {

    private final BehaviorSubject<String> mQuerySubject = BehaviorSubject.create((String) null);
    private final PublishSubject<Void> mSearchClosedSubject = PublishSubject.create();

    public final Observable<String> searchObs = mQuerySubject.asObservable();
    protected final Observable<Void> mSearchClosedObservable = mSearchClosedSubject.asObservable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A page whose parent page is off screen (a schedule day while My Schedule is shown) still
        // gets this call; it adds no search item of its own.
        if (getParentFragment() != null && !getParentFragment().isMenuVisible()) {
            return;
        }
        inflater.inflate(R.menu.search, menu);
        SearchWidget searchWidget = SearchWidget.from(getActivity(), menu);
        searchWidget.setVisible(true);
        searchWidget.setOnSearchQuerryChangedListener(new SearchWidget.OnSearchQuerryChangedListener() {
            @Override
            public void onSearchQueryChanged(String query) {
                mQuerySubject.onNext(query);
            }

            @Override
            public void onSearchClosed() {
                mQuerySubject.onNext(null);
                mSearchClosedSubject.onNext(null);
            }
        });
    }
}
