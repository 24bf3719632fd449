/*
 * Shows tweets for a fixed query from the fragment arguments: a user timeline when the query
 * starts with "@", a keyword search otherwise. onCreate builds an authenticated Twitter client and
 * reads the query. onViewCreated sets up an Rx chain in which the first emission and each
 * swipe-to-refresh start a background fetch. The latest fetched list is combined with the parent
 * pager's search text, filtered locally, and handed to the adapter on the main thread. Tapping a
 * tweet opens its details, and the menu item opens a new-tweet screen prefilled with the query.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.TwitterAdapter;
import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.widget.ProgressLayout;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

import timber.log.Timber;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterQueryFragment extends BaseQueryFragment {

  /**
   * Built in onCreate from string-resource keys and access token; fetchTweets uses it on the io
   * scheduler.
   */
  private Twitter mTwitter;
  /**
   * Fixed query for this fragment; a leading "@" selects a user timeline instead of a search.
   */
  private String mQuery;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);

    // The REST base URL can be replaced through a JVM system property, and the built-in default is
    // used otherwise.
    final Configuration configuration = new ConfigurationBuilder()
            .setOAuthConsumerKey(getString(R.string.twitter_key))
            .setOAuthConsumerSecret(getString(R.string.twitter_secret))
            .setRestBaseURL(System.getProperty("twitter.url", "https://api.twitter.com/1.1/"))
            .build();
    final TwitterFactory factory = new TwitterFactory(configuration);
    mTwitter = factory.getInstance();

    final AccessToken accessToken = new AccessToken(
            getString(R.string.twitter_access_token),
            getString(R.string.twitter_access_secret)
    );
    mTwitter.setOAuthAccessToken(accessToken);

    // fetchTweets calls startsWith on this value, so the argument must be present.
    mQuery = getArguments().getString("BaseQueryFragment.PARAM_ARG");
  }

  @Override
  protected int getLayoutResource() {
    return R.layout.fragment_twitter_query;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Progress stays on screen until showTweets or showSearchError replaces it.
    mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

    final TwitterAdapter adapter = new TwitterAdapter(getActivity(), new ArrayList<Status>());
    mListView.setAdapter(adapter);

    // Emits once right away, then again on every swipe-to-refresh
    final Observable<Void> refreshable = Observable.concat(
            Observable.just(null),
            Observable.<Void>create(this::bindRefreshListener)
    );

    // switchMap drops an in-flight fetch when a new refresh arrives, so only the newest request
    // reaches the list.
    final Observable<List<Status>> searchResults = refreshable
            .switchMap(this::searchOnUpdate);

    // The cast requires this fragment to be hosted by a PagerFragment, whose searchObs supplies
    // the filter text.
    final Observable<String> searchObs = ((PagerFragment)getParentFragment()).searchObs;

    // combineLatest waits until both sources have emitted once, then re-filters when either
    // changes, so typing filters the list without a new network call.
    final Observable<List<Status>> filteredStatuses = Observable.combineLatest(searchResults, searchObs, Pair::create)
            .flatMap(TwitterQueryFragment::filterTweets)
            .observeOn(AndroidSchedulers.mainThread());

    // An error ends this subscription, so later refreshes no longer fetch until the view is
    // recreated.
    unsubscribeOnDestroyView(
            filteredStatuses.subscribe(statusList -> showTweets(adapter, statusList),
                    this::showSearchError)
    );
  }

  private void bindRefreshListener(Subscriber<? super Void> subscriber) {
    // Each pull pushes a new trigger into the subscriber that Observable.create handed in.
    mSwipeRefreshLayout.setOnRefreshListener(() -> refreshAndNotify(subscriber));
  }

  private void refreshAndNotify(Subscriber<? super Void> subscriber) {
    getBaseActivity().getHoustonProvider().refresh();
    subscriber.onNext(null);
  }

  /**
   * The trigger value is ignored; every refresh reloads the newest page with no since-id.
   */
  private Observable<List<Status>> searchOnUpdate(Void any) {
    return search(mQuery, null);
  }

  private static Observable<List<Status>> filterTweets(Pair<List<Status>,String> tweetsWithQuery) {
    return Observable.from(tweetsWithQuery.first)
            .filter(status -> matchesQuery(tweetsWithQuery, status))
            .toList();
  }

  private static Boolean matchesQuery(Pair<List<Status>, String> tweetsWithQuery, Status status) {
    // An empty or null filter keeps every tweet; otherwise the test is a case-insensitive
    // substring, e.g. filter "Java" keeps "learning java".
    return TextUtils.isEmpty(tweetsWithQuery.second)
            || status.getText().toLowerCase()
              .contains(tweetsWithQuery.second.toLowerCase());
  }

  private void showTweets(TwitterAdapter adapter, List<Status> statusList) {
    mProgressLayout.switchState(ProgressLayout.State.CONTENT);
    mSwipeRefreshLayout.setRefreshing(false);

    adapter.swap(statusList);
  }

  private void showSearchError(Throwable throwable) {
    mProgressLayout.switchState(ProgressLayout.State.ERROR, "No internet connection");
    Timber.e(throwable, "twitter search");
  }

  public Observable<List<Status>> search(final String queryStr, final Long lastId) {
    // Async.start runs fetchTweets once on the io scheduler and emits its single list, or the
    // exception as an error.
    return Async.start(() -> fetchTweets(queryStr, lastId), Schedulers.io());
  }

  private List fetchTweets(String queryStr, Long lastId) {
    try {
      final List<Status> statuses;

      // For "@name" the timeline of "name" is fetched; any other text goes to search.
      if (queryStr.startsWith("@")) {
        final String username = queryStr.substring(1);
        final Paging paging = new Paging();
        // Both branches ask for at most 50 tweets.
        paging.setCount(50);
        if (lastId != null) {
          paging.setSinceId(lastId);
        }
        statuses = mTwitter.getUserTimeline(username, paging);
      } else {
        final Query query = new Query(queryStr);
        query.setCount(50);
        if (lastId != null) {
          query.setSinceId(lastId);
        }
        QueryResult result = mTwitter.search(query);
        statuses = result.getTweets();
      }
      return statuses;
    } catch (Exception ex) {
      // Checked exceptions are wrapped so the chain delivers them to showSearchError.
      throw new RuntimeException(ex);
    }
  }

  @OnItemClick(R.id.list)
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    final Status status = (Status)adapterView.getAdapter().getItem(position);
    getBaseActivity().switchContent(TweetDetailsFragment.newInstance(String.valueOf(status.getId())));
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Id 1 is matched in onOptionsItemSelected; setHasOptionsMenu in onCreate makes this callback
    // run.
    final MenuItem newTweetItem = menu.add(Menu.NONE, 1, Menu.NONE, "New Tweet");
    newTweetItem.setIcon(R.drawable.ic_action_new_tweet);
    newTweetItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case 1:
        // Prefills the query plus a space, e.g. "#event" becomes "#event ", so the user types
        // after it.
        getBaseActivity().switchContent(NewTweetFragment.newInstance(mQuery + " "));
        return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
