package com.brivivel.android.app.fragments.guide;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

public class TweetDetailsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final TweetDetailsFragment target, Object source) {
    View view;
    // findRequiredView fails if the id is absent. The description string names the field or method
    // in that failure.
    view = finder.findRequiredView(source, R.id.tweet_text, "field 'mTweetText'");
    target.mTweetText = (TextView) view;
    view = finder.findRequiredView(source, R.id.time, "field 'mTime'");
    target.mTime = (TextView) view;
    // One view serves as both a field and a click target, so the listener is attached right after
    // the assignment.
    view = finder.findRequiredView(source, R.id.retweet, "field 'mRetweet' and method 'onRetweetClick'");
    target.mRetweet = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onRetweetClick();
        }
      });
    view = finder.findRequiredView(source, R.id.star, "field 'mStar' and method 'onStarClick'");
    target.mStar = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onStarClick();
        }
      });
    view = finder.findRequiredView(source, R.id.location, "field 'mLocation'");
    target.mLocation = (TextView) view;
    view = finder.findRequiredView(source, R.id.web_site, "field 'mWebSite'");
    target.mWebSite = (TextView) view;
    view = finder.findRequiredView(source, R.id.icon, "field 'mIcon'");
    target.mIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.username, "field 'mUsername'");
    target.mUsername = (TextView) view;
    view = finder.findRequiredView(source, R.id.source, "field 'mSource'");
    target.mSource = (TextView) view;
    // reply has only a click handler and no field, so reset has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.reply, "method 'onReplyClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onReplyClick();
        }
      });
  }

  /**
   * Drops the view references so the fragment stops holding views after its view is gone. The
   * listeners stay on the views.
   */
  public static void reset(TweetDetailsFragment target) {
    target.mTweetText = null;
    target.mTime = null;
    target.mRetweet = null;
    target.mStar = null;
    target.mLocation = null;
    target.mWebSite = null;
    target.mIcon = null;
    target.mUsername = null;
    target.mSource = null;
  }
}
