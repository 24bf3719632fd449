/*
 * Lets the user write and post a tweet. When the view is created it hides the photo and
 * social-button areas, pre-fills the message from an optional argument, shows a live
 * remaining-character count and raises the soft keyboard. Choosing the send menu item shows a
 * progress state and chains two observables: one that checks whether Twitter is connected, then
 * one that posts the text. Each waits for the social network manager to finish initializing if it
 * is not ready yet. Success shows a toast and closes the fragment, and any error restores the
 * content view and shows an alert.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkException;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.listener.OnPostingCompleteListener;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.brivivel.android.app.widget.ProgressLayout;

import rx.Observable;
import rx.android.observables.ViewObservable;

public class NewTweetFragment extends BaseAppFragment {

    private static final String PARAM_BASE_TEXT = "NewTweetFragment.PARAM_BASE_TEXT";
    /**
     * Only feeds the counter; nothing here blocks longer text, so 150 typed characters simply show
     * -10.
     */
    private static final int MAX_TWEET_LENGTH = 140;

    @InjectView(R.id.photo_image_view)
    View mPhotoImageView;
    @InjectView(R.id.chars_left_text_view)
    TextView mCharLeftTextView;
    @InjectView(R.id.message_edit_text)
    EditText mMessage;
    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;
    @InjectView(R.id.social_buttons_container)
    View mSocialButtonContainer;

    public static NewTweetFragment newInstance() {
        return new NewTweetFragment();
    }

    public static NewTweetFragment newInstance(String baseText) {
        final NewTweetFragment fragment = new NewTweetFragment();
        // Builds the arguments bundle that onViewCreated reads back; the no-argument factory sets
        // no arguments at all.
        final Bundle args = Utils.fromStringPair(PARAM_BASE_TEXT, baseText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the send item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_send_message;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSocialButtonContainer.setVisibility(View.GONE);
        mPhotoImageView.setVisibility(View.GONE);

        // After the no-argument factory getArguments() is null, so the lookup goes through
        // Utils.nullSafe with null as the fallback, and pre-filling is skipped.
        final String baseText = Utils.nullSafe(() -> getArguments().getString(PARAM_BASE_TEXT), null);
        if (baseText != null) {
            mMessage.setText(baseText);
            // Puts the cursor after the pre-filled text so typing appends to it.
            mMessage.setSelection(baseText.length());
        }

        // Passing true makes the observable emit the current text at once, so a 20-character base
        // text shows 120 before any typing. The subscription is released with the view, so no
        // updates reach destroyed views.
        unsubscribeOnDestroyView(ViewObservable
            .text(mMessage, true)
            .subscribe(event -> {
                final int lettersLeft = MAX_TWEET_LENGTH - event.text.length();
                mCharLeftTextView.setText(String.valueOf(lettersLeft));
            })
        );

        mMessage.requestFocus();

        final InputMethodManager inputMgr = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.showSoftInput(mMessage, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_send_message, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.send_send_send:
                sendMessage();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void sendMessage() {
        // Stays in progress until the success handler closes the fragment or the error handler
        // switches back to content.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
        // Released on pause, so a result that arrives after the fragment pauses is not delivered.
        unsubscribeOnPause(
            isUserConnectedTwitter()
            .map(aBoolean -> {
                // Turns "not connected" into a SocialNetworkException, which the error handler
                // shows as the connect-Twitter prompt. Posting failures arrive as RuntimeException
                // and show "Unknown error".
                if (!aBoolean) {
                    throw new SocialNetworkException("not connected");
                }
                return true;
            })
            .flatMap(ignored -> sendTweet(mMessage.getText().toString()))
            .subscribe(ignored -> {
                    Toast.makeText(getBaseActivity(), "Successfully posted", Toast.LENGTH_LONG).show();
                    closeFragment();
                },
                ex -> {
                    mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                    if (ex instanceof SocialNetworkException) {
                        Utils.showAlert(getBaseActivity(), "Please connect a twitter in your settings.");
                    } else {
                        Utils.showAlert(getBaseActivity(), "Unknown error");
                    }
            })
        );
    }

    /**
     * Emits a single value and never completes. It emits at once if the manager is already
     * initialized, and otherwise from the initialization-complete listener.
     */
    private Observable<Boolean> isUserConnectedTwitter() {
        return Observable.create(subscriber -> {
            if (SocialManagerUtils.isSocialNetworkManagerInitialized(this)) {
                final SocialNetwork twitter = SocialManagerUtils.initializeSocialManager(this).getTwitterSocialNetwork();
                subscriber.onNext(twitter.isConnected());
            } else {
                final SocialNetworkManager manager = SocialManagerUtils.initializeSocialManager(this);
                manager.setOnInitializationCompleteListener(() ->
                    subscriber.onNext(manager.getTwitterSocialNetwork().isConnected()));
            }
        });
    }

    /**
     * Emits true and completes on success, or fails with a RuntimeException carrying the network's
     * error message. The two branches post the same way and differ only in whether posting waits
     * for initialization.
     */
    private Observable<Boolean> sendTweet(String message) {
        return Observable.create(subscriber -> {
            if (SocialManagerUtils.isSocialNetworkManagerInitialized(this)) {
                final SocialNetwork twitter = SocialManagerUtils.initializeSocialManager(this).getTwitterSocialNetwork();
                twitter.requestPostMessage(message, new OnPostingCompleteListener() {
                    @Override
                    public void onPostSuccessfully(int socialNetworkID) {
                        subscriber.onNext(true);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                        subscriber.onError(new RuntimeException(errorMessage));
                    }
                });
            } else {
                final SocialNetworkManager manager = SocialManagerUtils.initializeSocialManager(this);
                // Posting is deferred until the manager reports that initialization is complete.
                manager.setOnInitializationCompleteListener(() ->
                    manager.getTwitterSocialNetwork().requestPostMessage(message, new OnPostingCompleteListener() {
                        @Override
                        public void onPostSuccessfully(int socialNetworkID) {
                            subscriber.onNext(true);
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                            subscriber.onError(new RuntimeException(errorMessage));
                        }
                    }));
            }
        });
    }
}
