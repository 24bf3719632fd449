package com.brivivel.android.app.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

public class PostDetailsFragment$$ViewInjector {
  /**
   * Binds views by id from source. Required views fail with the quoted field name when missing.
   * Optional views, which are the header's, are left null when absent.
   */
  public static void inject(ButterKnife.Finder finder, final PostDetailsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'mListView'");
    target.mListView = (android.widget.ListView) view;
    view = finder.findRequiredView(source, R.id.sendButton, "field 'sendButton' and method 'comment'");
    target.sendButton = (android.widget.TextView) view;
    // A tap on the send button calls comment().
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View p0) {
          target.comment();
        }
      });
    view = finder.findOptionalView(source, R.id.post_time_text_view);
    target.mPostTimeTextView = (android.widget.TextView) view;
    view = finder.findOptionalView(source, R.id.message_text_view);
    target.messageTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.comment_edit_text, "field 'commentEditText'");
    target.commentEditText = (android.widget.EditText) view;
    view = finder.findOptionalView(source, R.id.likeBadgesLayout);
    target.likesLinearLayout = (android.widget.LinearLayout) view;
    view = finder.findOptionalView(source, R.id.likeButton);
    target.likeButton = (android.widget.TextView) view;
    view = finder.findOptionalView(source, R.id.badge_layout);
    target.badgeLayout = view;
    view = finder.findOptionalView(source, R.id.photo_image_view);
    target.badgeIconImageView = (android.widget.ImageView) view;
    view = finder.findOptionalView(source, R.id.name_text_view);
    target.badgeNameTextView = (android.widget.TextView) view;
    view = finder.findOptionalView(source, R.id.company_text_view);
    target.badgeCompanyTextView = (android.widget.TextView) view;
    view = finder.findOptionalView(source, R.id.position_text_view);
    target.badgePositionTextView = (android.widget.TextView) view;
  }

  /**
   * Nulls every view reference so the fragment does not hold views after they are torn down.
   */
  public static void reset(PostDetailsFragment target) {
    target.mListView = null;
    target.sendButton = null;
    target.mPostTimeTextView = null;
    target.messageTextView = null;
    target.commentEditText = null;
    target.likesLinearLayout = null;
    target.likeButton = null;
    target.badgeLayout = null;
    target.badgeIconImageView = null;
    target.badgeNameTextView = null;
    target.badgeCompanyTextView = null;
    target.badgePositionTextView = null;
  }
}
