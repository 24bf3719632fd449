/*
 * Edits the text of an existing timeline post, or the caption of a photo post, identified by a
 * post id and revision. newInstance packs the arguments into a Bundle, onCreate reads them back
 * into fields, and onViewCreated fills the editor, shows the photo if there is one and keeps a
 * live count of characters left. The send menu item calls sendMessage, which picks the photo or
 * post edit call on SocialProvider, shows progress and closes the screen on success. The
 * sendEnabled flag blocks further sends while one is in flight, and both subscriptions are
 * released with the view through unsubscribeOnDestroyView.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;
import com.squareup.picasso.Picasso;

import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.events.OnTextChangeEvent;
import rx.android.observables.ViewObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

public class EditMessageFragment extends BaseAppFragment implements Injectable {

    /**
     * Bundle keys written by newInstance and read by onCreate, so both sides must use these same
     * constants.
     */
    private static final String PARAM_PHOTO_URI = "SendMessageFragment.PARAM_PHOTO_URI";
    private static final String PARAM_POST_ID = "SendMessageFragment.PARAM_POST_ID";
    private static final String PARAM_POST_REV = "SendMessageFragment.PARAM_POST_REV";
    private static final String PARAM_INITIAL_TEXT = "SendMessageFragment.PARAM_INITIAL_TEXT";

    /**
     * Only feeds the counter, and sendMessage does not check length: 150 typed characters display
     * as -10 and can still be sent.
     */
    private static final int MAX_CHARS = 140;

    @InjectView(R.id.photo_image_view) ImageView mPhotoImageView;
    @InjectView(R.id.message_edit_text) EditText mEditText;
    @InjectView(R.id.chars_left_text_view) TextView mCharLeftTextView;
    @InjectView(R.id.progress_layout) ProgressLayout mProgressLayout;

    /**
     * These checkboxes are bound but hidden in onViewCreated, and nothing in this class reads
     * them.
     */
    @InjectViews({
            R.id.twitter_checkbox,
            R.id.facebook_checkbox,
            R.id.linked_in_checkbox}) List<CheckBox> mSocialCheckboxes;

    @Inject SocialProvider mSocialProvider;
    @Inject ReactiveDataFacade mReactiveDataFacade;

    private Uri mPhotoUri;
    private String mPostId;
    private String mPostRev;
    private String mInitialText;

    /**
     * Cleared when a send starts and set back only in the error handler, so after a success
     * further taps are ignored while the screen closes.
     */
    private boolean sendEnabled = true;

    public EditMessageFragment() {}

    public static EditMessageFragment newInstance(Uri photoUri,
                                               String postId,
                                               String postRev,
                                               String initialText) {
        Bundle args = new Bundle();
        args.putParcelable(PARAM_PHOTO_URI, photoUri);
        args.putString(PARAM_POST_ID, postId);
        args.putString(PARAM_POST_REV, postRev);
        args.putString(PARAM_INITIAL_TEXT, initialText);
        EditMessageFragment fragment = new EditMessageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle(Context context) {
        // Relies on mPhotoUri, which onCreate assigns before it calls setupTitle.
        return mPhotoUri != null ? "Edit Caption" : "Edit Post";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mPhotoUri = getArguments().getParcelable(PARAM_PHOTO_URI);
        mPostId = getArguments().getString(PARAM_POST_ID);
        mPostRev = getArguments().getString(PARAM_POST_REV);
        mInitialText = getArguments().getString(PARAM_INITIAL_TEXT);

        // Must come after the arguments are read, because setupTitle calls getTitle, which reads
        // mPhotoUri.
        getBaseActivity().setupTitle(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_send_message, menu);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_send_message;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only on first creation; after a restore the EditText keeps its own saved text, so the
        // user's edits are not overwritten by the initial text.
        if (savedInstanceState == null) {
            mEditText.setText(mInitialText);
        }

        ButterKnife.apply(mSocialCheckboxes, Utils.visibilityAction(View.GONE));

        // Without a photo this is a plain text post, so the image view is removed from the layout.
        if (mPhotoUri == null) {
            mPhotoImageView.setVisibility(View.GONE);
        } else {
            Picasso.with(getActivity())
                    .load(mPhotoUri)
                    .fit()
                    .into(mPhotoImageView);
        }


        // Passing true emits the current text at once, so the counter is right before any typing:
        // an initial text of 40 characters shows 100.
        unsubscribeOnDestroyView(
                ViewObservable.text(mEditText, true)
                        .subscribe(new Action1<OnTextChangeEvent>() {
                            @Override
                            public void call(OnTextChangeEvent rxTextEvent) {
                                mCharLeftTextView.setText(String.valueOf(MAX_CHARS - rxTextEvent.text.length()));
                            }
                        }));

        // show keyboard
        mEditText.requestFocus();

        // Asks for the soft keyboard only after the edit text has taken focus just above.
        InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.send_send_send:
                sendMessage();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    public void sendMessage() {
        String message = mEditText.getText().toString();

        // Blank text is rejected only for text posts, and whitespace such as "   " counts as
        // blank. A photo caption may be empty because the photo remains.
        if (mPhotoUri == null && TextUtils.isEmpty(message.trim())) {
            Toast.makeText(getActivity(), "Message is empty", Toast.LENGTH_SHORT).show();
        } else if (sendEnabled) {
            sendEnabled = false;

            Toast.makeText(getActivity(), "Sending", Toast.LENGTH_SHORT).show();
            mProgressLayout.switchState(ProgressLayout.State.PROGRESS);


            Observable<String[]> sendingEvent;

            // The photo flag picks the endpoint. The untrimmed message is sent with the id and
            // revision taken from the arguments.
            if (mPhotoUri != null) {
                sendingEvent = mSocialProvider.timelineEditPhoto(mPostId, mPostRev, message);
            } else {
                sendingEvent = mSocialProvider.timelineEditPost(mPostId, mPostRev, message);
            }

            unsubscribeOnDestroyView(
                    sendingEvent
                            .observeOn(AndroidSchedulers.mainThread())
                            .finallyDo(new Action0() {
                                @Override
                                public void call() {
                                    mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                                }
                            })
                            .subscribe(new Action1<String[]>() {
                                @Override
                                public void call(String[] response) {
                                    Toast.makeText(getActivity(), "Message edited!", Toast.LENGTH_SHORT).show();

                                    // hide keyboard
                                    InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                                    // Leaves the screen. sendEnabled stays false, so no second
                                    // edit can start.
                                    getBaseActivity().onBackPressed();
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // Reopens sending so the user can retry after the error is
                                    // shown.
                                    sendEnabled = true;
                                    Utils.userError(getActivity(), throwable, "Can not create post", "photo send error");

                                    // After a failure this also asks the facade to reload profile
                                    // and attendee data.
                                    mReactiveDataFacade.updateProfile();
                                    mReactiveDataFacade.updateMyAttendee();
                                }
                            }));
        }
    }
}
