/*
 * Composes a timeline post, either text alone or a caption for a photo passed in through the
 * fragment arguments, and publishes it through SocialProvider. When there is a photo, its bytes
 * are read from the content resolver and uploaded, and the resulting public URL is sent along with
 * the text. Ticking a network checkbox first logs in to that network. After the timeline post
 * succeeds, the text (and photo) is cross-posted to each ticked network. Server social settings
 * decide which checkboxes are visible, and most subscriptions are tied to the view or fragment
 * lifecycle through the base fragment.
 */
package com.brivivel.android.app.fragments;

import amazon.AmazonS3Tool;

import android.content.ContentResolver;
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

import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnCheckedChanged;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.requestademo.SocialSettings;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.brivivel.android.app.widget.ProgressLayout;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import okio.BufferedSource;
import okio.Okio;

import rx.Observable;
import rx.android.events.OnTextChangeEvent;
import rx.android.observables.ViewObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class SendMessageFragment extends BaseAppFragment implements Injectable {

    /**
     * Key under which newInstance stores the photo Uri and onCreate reads it back; a null value
     * means a text-only post.
     */
    private static final String PARAM_PHOTO_URI = "SendMessageFragment.PARAM_PHOTO_URI";

    @InjectView(R.id.message_edit_text) EditText mEditText;
    @InjectView(R.id.photo_image_view) ImageView mPhotoImageView;
    @InjectView(R.id.chars_left_text_view) TextView mCharLeftTextView;
    /**
     * Checkbox order is significant: index 0, 1 and 2 must match onSocialSettingsChanged and
     * getSocialNetworkByIndex (Twitter, Facebook, LinkedIn).
     */
    @InjectViews({R.id.twitter_checkbox, R.id.facebook_checkbox, R.id.linked_in_checkbox}) List<CheckBox> mSocialCheckboxes;
    @InjectView(R.id.progress_layout) ProgressLayout mProgressLayout;

    @Inject SocialProvider mSocialProvider;
    @Inject ObjectMapper mObjectMapper;
    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject KeenHelper mKeenHelper;
    @Inject FlowUtils mFlowUtils;
    @Inject OkHttpClient mOkHttpClient;

    private SocialNetworkManager mSocialNetworkManager;

    private Uri photoUri;

    /**
     * Blocks a second send while one is in flight. A send clears it, and only the error handlers
     * set it back; on success the fragment leaves through onBackPressed with it still false.
     */
    private boolean sendEnabled = true;
    /** The box being checked again after its login, which its listener lets stay checked. */
    private CheckBox mLoggedInCheckbox;

    /**
     * Both are assigned only in onViewCreated when a photo Uri exists and stay null otherwise;
     * only the photo branch of sendMessage reads them.
     */
    private Observable<byte[]> mRawImageBytes;
    private Observable<String> imageUploadUrlObservable;

    public static SendMessageFragment newInstance(Uri photoUri) {

        final Bundle args = new Bundle();
        args.putParcelable(PARAM_PHOTO_URI, photoUri);

        final SendMessageFragment sendMessageFragment = new SendMessageFragment();
        sendMessageFragment.setArguments(args);

        return sendMessageFragment;
    }

    @Override
    public String getTitle(Context context) {
        // The title depends only on whether a photo came in the arguments.
        return photoUri != null ? "Add Caption" : "Create Post";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Requires creation through newInstance, because getArguments() would otherwise be null
        // and this line would throw.
        photoUri = getArguments().getParcelable(PARAM_PHOTO_URI);
        getBaseActivity().setupTitle(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_send_message, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Settings are observed on the main thread because the callback changes view visibility,
        // and null emissions are dropped before they reach onSocialSettingsChanged.
        unsubscribeOnDestroyView(mReactiveDataFacade.getSocialSettings()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(RxUtils.notNull)
                .subscribe(this::onSocialSettingsChanged));

        // Must exist before any checkbox change or crossShare, since getSocialNetworkByIndex reads
        // this manager.
        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);

        if (photoUri != null) {
            // Reads the whole photo into memory on the io scheduler rather than on the main
            // thread.
            mRawImageBytes = RxUtils
                    .async(this::readPhotoBytes, Schedulers.io());

            // The bytes are uploaded with the shared OkHttpClient and mapped to a public GET URL
            // string, which timelineCreatePhoto later receives as imageUrl.
            imageUploadUrlObservable =
                    mRawImageBytes.flatMap(bytes -> AmazonS3Tool.upload(bytes, mOkHttpClient))
                    .map(AmazonS3Tool.publicGetUrl());
        }

        if (photoUri == null) {
            mPhotoImageView.setVisibility(View.GONE);
        } else {
            // fit() scales the image to the view's size, and skipMemoryCache() keeps the full
            // photo out of Picasso's memory cache.
            Picasso.with(getActivity())
                    .load(photoUri)
                    .fit()
                    .skipMemoryCache()
                    .into(mPhotoImageView);
        }

        // Show how many of the 140 allowed characters are left
        unsubscribeOnDestroyView(
                ViewObservable.text(mEditText, true)
                        .subscribe(onTextChangeEvent -> mCharLeftTextView
                                .setText(String.valueOf(140 - onTextChangeEvent.text.length())))
        );

        // Focuses the editor and asks for the soft keyboard, so the user can type straight away.
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getBaseActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void onSocialSettingsChanged(SocialSettings socialSettings) {
        // A false flag only hides the box (GONE); a box that is already checked stays checked and
        // crossShare still uses it.
        mSocialCheckboxes.get(0).setVisibility(socialSettings.twitterSharing ? View.VISIBLE : View.GONE);
        mSocialCheckboxes.get(1).setVisibility(socialSettings.facebookSharing ? View.VISIBLE : View.GONE);
        mSocialCheckboxes.get(2).setVisibility(!socialSettings.linkedinSharing ? View.GONE : View.VISIBLE);
    }

    /**
     * Loads the entire stream into one array. Any exception while opening or reading is rethrown
     * inside a RuntimeException, and try-with-resources closes both the stream and the Okio
     * buffer.
     */
    private byte[] readPhotoBytes() {
        ContentResolver contentResolver = getActivity().getContentResolver();
        try (final InputStream is = contentResolver.openInputStream(photoUri);
             final BufferedSource source = Okio.buffer(Okio.source(is))) {
            return source.readByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
            // The send menu item is consumed here; every other item goes to the superclass.
            case R.id.send_send_send:
                sendMessage();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void sendMessage() {
        // The whole send body is passed to mFlowUtils.loginedAction together with the activity,
        // and the returned subscription is released with the view.
        unsubscribeOnDestroyView(mFlowUtils.loginedAction(() -> {

            final String text = mEditText.getText().toString();

            // A text-only post needs non-blank text, while a photo may go with an empty caption.
            // For example, "   " with no photo only shows a toast and leaves sendEnabled
            // untouched.
            if (photoUri == null && TextUtils.isEmpty(text.trim())) {
                Toast.makeText(getActivity(), "Message is empty", Toast.LENGTH_SHORT).show();
            } else {

                // A tap while a send is in flight returns silently.
                if (!sendEnabled) {
                    return;
                }
                sendEnabled = false;

                Toast.makeText(getActivity(), "Sending", Toast.LENGTH_SHORT).show();

                // finallyDo in both branches switches the layout back to CONTENT on success and on
                // error.
                mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

                if (this.photoUri == null) {

                    unsubscribeOnDestroyView(mSocialProvider.timelineCreatePost(text)
                            .observeOn(AndroidSchedulers.mainThread())
                            .finallyDo(() -> mProgressLayout.switchState(ProgressLayout.State.CONTENT))
                            .subscribe(idAndRev -> {

                                // A null image makes crossShare send text only. idAndRev[0] is the
                                // new post's id, which is passed to analytics.
                                crossShare(null, text);
                                mKeenHelper.reportMadePost(idAndRev[0]);
                                Toast.makeText(getActivity(), "Message sent!", Toast.LENGTH_SHORT).show();

                                InputMethodManager imm = (InputMethodManager) getBaseActivity()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

                                // Leaves the screen after success, so sendEnabled is never
                                // restored here.
                                getBaseActivity().onBackPressed();
                            }, throwable -> {
                                // On failure the send is re-enabled, the error is shown, and
                                // profile and attendee data are refreshed.
                                sendEnabled = true;
                                Utils.userError(getActivity(), throwable, "Can not create post",
                                        "photo send error");

                                mReactiveDataFacade.updateProfile();
                                mReactiveDataFacade.updateMyAttendee();
                            })
                    );

                } else {

                    // Subscribing here yields the upload URL, which is then posted to the timeline
                    // together with the caption.
                    unsubscribeOnDestroyView(imageUploadUrlObservable
                            .flatMap(imageUrl -> mSocialProvider.timelineCreatePhoto(text, imageUrl))
                            .observeOn(AndroidSchedulers.mainThread())
                            .finallyDo(() -> mProgressLayout.switchState(ProgressLayout.State.CONTENT))
                            .subscribe(idAndRev -> {
                                mKeenHelper.reportMadePhoto(idAndRev[0]);
                                // Networks receive the raw bytes rather than the uploaded URL,
                                // fetched with a blocking single() on the main thread.
                                crossShare(mRawImageBytes.toBlocking().single(), text);

                                Toast.makeText(getActivity(), "Photo sent!", Toast.LENGTH_SHORT).show();
                                Utils.hideKeyboard(getBaseActivity(), mEditText);

                                getBaseActivity().onBackPressed();
                            }, throwable -> {

                                sendEnabled = true;
                                Utils.userError(getActivity(), throwable, "Can not post photo",
                                        "photo send error");

                                mReactiveDataFacade.updateProfile();
                                mReactiveDataFacade.updateMyAttendee();
                            })
                    );
                }
            }
        }, getBaseActivity()));
    }

    private void crossShare(final byte[] rawImage, final String text) {
        // The index i maps each checkbox to its network through getSocialNetworkByIndex.
        for (int i = 0; i < mSocialCheckboxes.size(); i++) {
            final CheckBox cbx = mSocialCheckboxes.get(i);
            if (cbx.isChecked()) {
                final SocialNetwork socialNetwork = getSocialNetworkByIndex(i);
                // With an image, the bytes are written to a temp file. Otherwise just(null) makes
                // the flatMap below take the text-only route.
                final Observable<File> fileObservable = rawImage != null ? RxUtils
                        .saveTempFile(rawImage, getActivity()) : Observable.just(null);

                // Fire-and-forget: this subscription is not tied to any lifecycle, each network
                // gets at most one minute, and outcomes are only logged, so a failure here never
                // affects the timeline post.
                fileObservable
                        .flatMap(file -> {
                            if (file == null) {
                                return SocialManagerUtils
                                        .sendMessageObservable(socialNetwork, text);
                            } else {
                                return SocialManagerUtils
                                        .sendPhotoObservable(socialNetwork, text, file);
                            }
                        })
                        .timeout(1, TimeUnit.MINUTES)
                        .subscribe(
                                ok -> Timber.d("Message send to SN %s", socialNetwork.toString()),
                                ex -> Timber.e(ex, "Message NOT send to SN %s", socialNetwork.toString())
                        );
            }
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_send_message;
    }

    /**
     * Ticking a box unchecks it straight away. It is checked again only after login to that
     * network succeeds, and that check starts no second login. Unchecking needs no action here.
     */
    @OnCheckedChanged({R.id.twitter_checkbox, R.id.facebook_checkbox, R.id.linked_in_checkbox})
    protected void socialButtonChanged(CheckBox checkbox, boolean isChecked) {
        // Index order follows mSocialCheckboxes, so for example Facebook gives 1.
        if (isChecked && checkbox != mLoggedInCheckbox) {
            final int buttonIndex = mSocialCheckboxes.indexOf(checkbox);
            final SocialNetwork socialNetwork = getSocialNetworkByIndex(buttonIndex);

            mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
            // Unchecking fires this listener again with isChecked false, which does nothing, so
            // the box stays unchecked until login succeeds.
            checkbox.setChecked(false);

            unsubscribeOnDestroyView(SocialManagerUtils.loginObservable(socialNetwork)
                    .finallyDo(() -> mProgressLayout.switchState(ProgressLayout.State.CONTENT))
                    .subscribe(ok -> {
                        // Setting the marker before setChecked(true) makes the listener call it
                        // triggers skip the login branch. Clearing it afterwards lets later ticks
                        // log in again.
                        mLoggedInCheckbox = checkbox;
                        checkbox.setChecked(true);
                        mLoggedInCheckbox = null;

                        // Tied to onDestroy rather than onDestroyView, so the check routine can
                        // outlive the current view.
                        unsubscribeOnDestroy(SocialManagerUtils
                                .startSNcheckRoutine(getActivity(), socialNetwork,
                                        mReactiveDataFacade, mSocialProvider, mObjectMapper));

                    }, ex -> {
                        // On failure the box stays unchecked and the user sees a toast.
                        Toast.makeText(getActivity(), "Can not connect to social network", Toast.LENGTH_SHORT).show();
                        Timber.e(ex, "Can not connect to social network");
                    }));
        }
    }

    /**
     * Maps 0, 1 and 2 to Twitter, Facebook and LinkedIn; any other index, including -1 from
     * indexOf, yields null.
     */
    private SocialNetwork getSocialNetworkByIndex(int buttonIndex) {
        final SocialNetwork socialNetwork;
        switch (buttonIndex) {
            case 0:
                socialNetwork = mSocialNetworkManager
                        .getTwitterSocialNetwork();
                break;

            case 1:
                socialNetwork = mSocialNetworkManager
                        .getFacebookSocialNetwork();
                break;

            case 2:
                socialNetwork = mSocialNetworkManager
                        .getLinkedInSocialNetwork();
                break;

            default:
                socialNetwork = null;
        }
        return socialNetwork;
    }
}
