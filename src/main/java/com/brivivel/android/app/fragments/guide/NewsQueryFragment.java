/*
 * Loads an RSS feed, takes the first image URL out of each entry's HTML, filters the entries by
 * the search text from the parent pager and lists them. Tapping an entry opens its details.
 * onCreate builds a chain driven by a PublishSubject, in which each emission fetches the feed,
 * extracts images and moves the result to the main thread. onViewCreated subscribes to that chain,
 * adding progress and refresh handling and retrying after errors, and combines it with the
 * parent's search stream. Only then does it call onRefresh, because a PublishSubject drops
 * emissions that arrive before anyone subscribes.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.NewsAdapter;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.model.rss.RssFeed;
import com.brivivel.android.app.model.rss.RssFeedResponse;
import com.brivivel.android.app.rest.RssClient;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import rx.Notification;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class NewsQueryFragment extends BaseQueryFragment implements
        SwipeRefreshLayout.OnRefreshListener, Injectable {

    /**
     * Captures the src value of an img tag, in single or double quotes. For example, <img
     * class="a" src="x.png"> yields x.png in group 1.
     */
    private static final Pattern FIND_IMAGE_SRC_PATTERN = Pattern.compile("<img.+?src=[\\\"'](.+?)[\\\"'].*?>");

    private String mFeedUrl;
    /**
     * Each onNext on this subject is one reload request, whether from the initial load or from
     * pull-to-refresh.
     */
    private PublishSubject<Void> updateRequests = PublishSubject.create();
    private Observable<RssFeed> mRssFeedObservable;

    @Inject RssClient mRssClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFeedUrl = getArguments().getString("BaseQueryFragment.PARAM_ARG");

        // The chain is only assembled here and starts working once onViewCreated subscribes.
        // switchMap discards a fetch that is still running when a newer refresh request arrives.
        mRssFeedObservable = updateRequests.switchMap(this::fetchFeed)
                .doOnNext(NewsQueryFragment::findImageUrls)
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Observable<RssFeed> fetchFeed(Void any) {
        return mRssClient.getRssFeed(mFeedUrl, 50)
                .map(NewsQueryFragment::extractFeed);
    }

    private static RssFeed extractFeed(RssFeedResponse resp) {
        return resp.responseData.feed;
    }

    private static void findImageUrls(RssFeed feed) {
        // Only the first match in each entry is used, and entries without an img tag keep their
        // previous imageURL.
        for (RssFeed.RssEntry entry : feed.entries) {
            final Matcher matcher = FIND_IMAGE_SRC_PATTERN.matcher(entry.content);
            if (matcher.find()) {
                entry.imageURL = matcher.group(1);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Timber.d("getParentFragment()" + getParentFragment());
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        // The progress indicator stays until the first notification arrives from the feed chain.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

        final NewsAdapter newsAdapter = new NewsAdapter(getActivity());
        mListView.setAdapter(newsAdapter);

        // doOnEach also fires on errors, so the spinner and refresh indicator are cleared on
        // success and on failure. retry then resubscribes to the subject, so the next refresh can
        // try again, and every failed load shows the alert again.
        final Observable<RssFeed> rssFeedObservable = mRssFeedObservable
                .doOnEach(this::onFeedLoadFinished)
                .doOnError(this::onFeedLoadError)
                .retry();

        // The parent fragment must be a PagerFragment, or this cast throws ClassCastException.
        final Observable<String> searchObs = ((PagerFragment) getParentFragment()).searchObs;

        unsubscribeOnDestroyView(
                Observable.combineLatest(rssFeedObservable, searchObs, Pair::new)
                .flatMap(NewsQueryFragment::filterEntries)
                .subscribe(entries -> swapEntries(newsAdapter, entries))
        );

        // This runs after the subscription exists, so the first request reaches the fetch chain.
        onRefresh();
    }

    private void onFeedLoadFinished(Notification any) {
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private void onFeedLoadError(Throwable ex) {
        Timber.e(ex, "Error while loading News from %s", mFeedUrl);
        Utils.showAlert(getActivity(), "Incorrect news feed url");
    }

    private static Observable<List<RssFeed.RssEntry>> filterEntries(Pair<RssFeed, String> pair) {
        return Observable.from(pair.first.entries)
                .filter(entry -> matchesSearch(pair, entry))
                .toList();
    }

    private static Boolean matchesSearch(Pair<RssFeed, String> pair, RssFeed.RssEntry entry) {
        // An empty or null query matches every entry. Otherwise the match is a case-insensitive
        // substring of the title or the snippet, so the query "App" matches the title "New app
        // release".
        return TextUtils.isEmpty(pair.second)
                || entry.title.toLowerCase().contains(pair.second.toLowerCase())
                || entry.contentSnippet.toLowerCase().contains(pair.second.toLowerCase());
    }

    private static void swapEntries(NewsAdapter adapter, List entries) {
        adapter.swap(entries);
    }

    @Override
    public void onRefresh() {
        // null is the only value a Void subject can carry, and each call starts one fetch.
        updateRequests.onNext(null);
    }

    @OnItemClick(R.id.list) public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RssFeed.RssEntry entry = (RssFeed.RssEntry) parent.getAdapter().getItem(position);

        // The date and time use the device's locale-dependent formats, joined by a single space.
        String time = String.format(
                "%s %s",
                DateFormat.getDateFormat(getBaseActivity()).format(entry.publishedDate),
                DateFormat.getTimeFormat(getBaseActivity()).format(entry.publishedDate)
        );
        BaseFragment newsDetailsFragment = NewsDetailsFragment.newInstance(entry.title, time, entry.content);

        getBaseActivity().switchContent(newsDetailsFragment);
    }
}
