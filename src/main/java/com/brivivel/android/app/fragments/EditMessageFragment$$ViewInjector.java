package com.brivivel.android.app.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;

/**
 * findRequiredView fails when an id is missing. So the layout must contain every view here,
 * including the checkboxes this screen hides.
 */
public class EditMessageFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.brivivel.android.app.fragments.EditMessageFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.photo_image_view, "field 'mPhotoImageView'");
    target.mPhotoImageView = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.message_edit_text, "field 'mEditText'");
    target.mEditText = (android.widget.EditText) view;
    view = finder.findRequiredView(source, R.id.chars_left_text_view, "field 'mCharLeftTextView'");
    target.mCharLeftTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.progress_layout, "field 'mProgressLayout'");
    target.mProgressLayout = (com.brivivel.android.app.widget.ProgressLayout) view;
    // List order follows the @InjectViews declaration: twitter, facebook, linked-in.
    target.mSocialCheckboxes = ButterKnife.Finder.listOf(
        (android.widget.CheckBox) finder.findRequiredView(source, R.id.twitter_checkbox, "mSocialCheckboxes"),
        (android.widget.CheckBox) finder.findRequiredView(source, R.id.facebook_checkbox, "mSocialCheckboxes"),
        (android.widget.CheckBox) finder.findRequiredView(source, R.id.linked_in_checkbox, "mSocialCheckboxes")
    );
  }

  /**
   * Drops view references so the destroyed view can be freed. The fields stay null until the next
   * inject.
   */
  public static void reset(com.brivivel.android.app.fragments.EditMessageFragment target) {
    target.mPhotoImageView = null;
    target.mEditText = null;
    target.mCharLeftTextView = null;
    target.mProgressLayout = null;
    target.mSocialCheckboxes = null;
  }
}
