package com.brivivel.android.app.fragments.guide;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.widget.ProgressLayout;

/**
 * Binds the fragment's view fields by id. Each lookup is required, so a layout without one of
 * these ids fails here, and each cast must match the view type in the layout.
 */
public class NewTweetFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final NewTweetFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.social_buttons_container, "field 'mSocialButtonContainer'");
    target.mSocialButtonContainer = view;
    view = finder.findRequiredView(source, R.id.photo_image_view, "field 'mPhotoImageView'");
    target.mPhotoImageView = view;
    view = finder.findRequiredView(source, R.id.message_edit_text, "field 'mMessage'");
    target.mMessage = (EditText) view;
    view = finder.findRequiredView(source, R.id.chars_left_text_view, "field 'mCharLeftTextView'");
    target.mCharLeftTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.progress_layout, "field 'mProgressLayout'");
    target.mProgressLayout = (ProgressLayout) view;
  }

  /**
   * Clears every bound field so the fragment holds no views after its view is gone.
   */
  public static void reset(NewTweetFragment target) {
    target.mSocialButtonContainer = null;
    target.mPhotoImageView = null;
    target.mMessage = null;
    target.mCharLeftTextView = null;
    target.mProgressLayout = null;
  }
}
