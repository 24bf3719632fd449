/*
 * A form for creating a new badge or editing an existing one: name, company, position, objective
 * and an avatar image. onCreate builds a cached observable for the badge being edited. It emits
 * null for a new badge, or the badge whose id matches the argument. onViewCreated fills the fields
 * from that badge or from a passed ProfileDataBundle, and it shows the avatar. Tapping the avatar
 * asks a child ImagePickFragment for an image. Local picks go through a square crop, then the
 * bytes are uploaded and the public URL becomes the current image source. save() combines the
 * field text, the latest image URL and the cached badge into a create call or a save call.
 */
package com.brivivel.android.app.fragments.settings;

import amazon.AmazonS3Tool;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.InjectView;

import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.ImagePickFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.ProfileDataBundle;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.exceptions.ExplainedException;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.soundcloud.android.crop.Crop;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import okio.Okio;

import rx.Observable;
import rx.android.observables.ViewObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

public class BadgePanelFragment extends BaseAppFragment implements Injectable, ImagePickFragment.ImagePickerReceiver {
    /**
     * Argument key for a ProfileDataBundle whose name, position, company and icon prefill a new
     * badge.
     */
    public static final String DATA = "data";

    @Inject
    SocialProvider mSocialProvider;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    HoustonProvider mHoustonProvider;

    @InjectView(R.id.name_edit_text)
    protected EditText mNameEditText;

    @InjectView(R.id.company_edit_text)
    protected EditText mCompanyEditText;

    @InjectView(R.id.position_edit_text)
    protected EditText mPositionEditText;

    @InjectView(R.id.objective_edit_text)
    protected EditText mObjectiveEditText;

    @InjectView(R.id.avatar_image_view)
    ImageView mAvatarImageView;

    @Inject
    OkHttpClient mOkHttpClient;

    /**
     * True when no BADGE_ID argument was given; selects badgeCreate over badgeSave only
     * indirectly, through the null badge it causes badgeForId to emit.
     */
    private boolean mIsNewBadge;
    /**
     * Read from the "isSingle" argument; neither factory method puts it, so instances made by them
     * read false.
     */
    private boolean mIsSingle;
    private SocialNetworkManager mSocialNetworkManager;

    protected static final String BADGE_ID = "badgeId";
    private static final String IMAGE_PICKER_TAG = "IMAGE_PICKER_TAG";
    private static final String SAVE_STATE_COMPANY = "BadgePanelFragment.SAVE_STATE_COMPANY";
    private static final String SAVE_STATE_NAME = "BadgePanelFragment.SAVE_STATE_NAME";
    private static final String SAVE_STATE_OBJECTIVE = "BadgePanelFragment.SAVE_STATE_OBJECTIVE";
    private static final String SAVE_STATE_POSITION = "BadgePanelFragment.SAVE_STATE_POSITION";

    /**
     * One badge lookup, reduced to a single item by first() and shared by cache() between the view
     * binding in onViewCreated and save(), so the badge list is fetched once.
     */
    private Observable<Badge> mBadgeObservable;
    /**
     * Each item is an observable yielding one image URL; the most recent item is the current image
     * source. save() reads only this subject, so it never sees the preview URIs.
     */
    private BehaviorSubject<Observable<String>> imageObservables;
    /**
     * Carries local or remote URIs used only to show a picked image at once, before its upload
     * finishes.
     */
    private BehaviorSubject<Observable<String>> previewImageObservables = BehaviorSubject.create();

    public static BadgePanelFragment newInstance(String badgeId) {
        BadgePanelFragment badgePanelFragment = new BadgePanelFragment();
        Bundle b = new Bundle();
        b.putString(BADGE_ID, badgeId);
        badgePanelFragment.setArguments(b);
        return badgePanelFragment;
    }

    /**
     * Gives no BADGE_ID, so onCreate treats the result as a new badge and prefills it from the
     * bundle.
     */
    public static BadgePanelFragment newInstance(ProfileDataBundle bundle) {
        BadgePanelFragment badgePanelFragment = new BadgePanelFragment();
        Bundle b = new Bundle();
        b.putParcelable(DATA, bundle);
        badgePanelFragment.setArguments(b);
        return badgePanelFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSocialNetworkManager = SocialManagerUtils.initializeSocialManager(this);

        // After recreation the fragment manager restores the child picker itself; adding it again
        // would put a second fragment under the same tag.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(new ImagePickFragment(), IMAGE_PICKER_TAG)
                    .commit();
        }

        final String badgeId = getArguments().getString(BADGE_ID);
        mIsNewBadge = badgeId == null;
        mIsSingle = getArguments().getBoolean("isSingle");
        // If no badge matches the id, first() ends with an error instead of completing empty;
        // onViewCreated's error handler then reports it and closes the fragment.
        mBadgeObservable = mHoustonProvider.getApplicationConfig().flatMap(config -> badgeForId(badgeId, config))
                .first()
                .cache()
                .observeOn(AndroidSchedulers.mainThread());

        // Yields the badge's stored icon, or null when it is empty. For example, a badge with icon
        // "" passes nothing through the filter, and singleOrDefault emits null. Seeding the
        // subject with this means save() has a URL to use even when the user never picks a new
        // image.
        Observable<String> initialImageUrl = mBadgeObservable.map(this::badgeIcon)
                .filter(BadgePanelFragment::isNotEmpty)
                .singleOrDefault(null);

        this.imageObservables = BehaviorSubject.create(initialImageUrl);
    }

    private Observable<Badge> badgeForId(String badgeId, AppStageConfig config) {
        // For an existing badge, the refreshed badge list is flattened into single badges and
        // filtered by id; for a new badge a single null stands in for "nothing to update".
        return !mIsNewBadge
                ? mReactiveDataFacade.updateMyBadges().first().lift(new FlattenOperator<>())
                .filter(badge -> badge.id.equals(badgeId)
                ) : Observable.just(null);
    }

    private String badgeIcon(Badge badge) {
        String icon;
        // When the badge is new, the icon comes from the DATA bundle (null without one). Otherwise
        // the fetched badge supplies it.
        if ((badge == null || mIsSingle) && mIsNewBadge) {
            ProfileDataBundle d = getArguments().getParcelable(DATA);
            icon = d != null ? d.iconUrl : null;
        } else {
            icon = badge.attrs.icon;
        }
        return icon;
    }

    private static Boolean isNotEmpty(String url) {
        return !TextUtils.isEmpty(url);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the four text fields are saved; the chosen image is not restored from this bundle.
        Utils.nullSafe(() -> outState.putString(SAVE_STATE_NAME, mNameEditText.getText().toString()));
        Utils.nullSafe(() -> outState.putString(SAVE_STATE_COMPANY, mCompanyEditText.getText().toString()));
        Utils.nullSafe(() -> outState.putString(SAVE_STATE_POSITION, mPositionEditText.getText().toString()));
        Utils.nullSafe(() -> outState.putString(SAVE_STATE_OBJECTIVE, mObjectiveEditText.getText().toString()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            mNameEditText.setText(savedInstanceState.getString(SAVE_STATE_NAME));
            mCompanyEditText.setText(savedInstanceState.getString(SAVE_STATE_COMPANY));
            mPositionEditText.setText(savedInstanceState.getString(SAVE_STATE_POSITION));
            mObjectiveEditText.setText(savedInstanceState.getString(SAVE_STATE_OBJECTIVE));
        }

        // The badge fields are bound in the subscriber, so the form fills only once the lookup
        // finishes. The objective is not set from the bundle, since it carries only name,
        // position, company and icon.
        unsubscribeOnDestroyView(
                mBadgeObservable.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(badge -> {
                                    if ((badge == null || mIsSingle) && mIsNewBadge) {
                                        ProfileDataBundle d = getArguments().getParcelable(DATA);
                                        if (d != null) {
                                            mNameEditText.setText(d.name);
                                            mPositionEditText.setText(d.position);
                                            mCompanyEditText.setText(d.company);
                                            // Replaces the seeded icon source with the bundle's
                                            // URL so display and save() both follow it.
                                            imageObservables.onNext(Observable.just(d.iconUrl));
                                        }
                                    } else {
                                        Attributes attrs = badge.attrs;
                                        mNameEditText.setText(attrs.name);
                                        mCompanyEditText.setText(attrs.company);
                                        mPositionEditText.setText(attrs.position);
                                        mObjectiveEditText.setText(attrs.objective);
                                    }
                                },
                                ex -> {
                                    Utils.userError(getActivity(), ex, "Can not load badge now", "badge fetching error");
                                    closeFragment();
                                }
                        )
        );

        // switchMap re-binds avatar clicks on each profile update, so a click always passes the
        // latest profile to the picker and older click streams are dropped.
        unsubscribeOnDestroyView(
                mReactiveDataFacade.getProfileUpdates()
                        .switchMap(profile -> ViewObservable.clicks(mAvatarImageView, false)
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .map(any -> profile))
                        .subscribe(
                                profile -> {
                                    getImagePickFragment().requestImage(profile, mSocialNetworkManager, getActivity());
                                },
                                ex -> {
                                    Utils.userError(getActivity(), ex, "Can not fetch profile", "profile loading error");
                                })
        );

        // switchOnNext shows whichever image source arrived last in either subject. In
        // showAndUploadImage the preview URI is drawn first and is then replaced by the uploaded
        // URL. A failing source becomes null instead of ending the chain, so later picks still
        // display.
        unsubscribeOnDestroyView(

                Observable.switchOnNext(imageObservables.mergeWith(previewImageObservables)
                        //prevent image loading error from breaking the chain
                        .map(obs -> obs.onErrorReturn(ex -> null)))
                        .map(url -> TextUtils.isEmpty(url) ? null : url)
                        .subscribe(url -> {
                                    Timber.d("image upladed and url=%s", url);

                                    // Using the current drawable as placeholder keeps the old
                                    // avatar visible while the new one loads. The rounding values
                                    // are two dimensions and their difference; with 8px and 2px
                                    // margins the first argument would be 6.
                                    Picasso.with(getActivity())
                                            .load(url)
                                            .placeholder(mAvatarImageView.getDrawable())
                                            .error(R.drawable.badge_settings_add_photo)
                                            .fit()
                                            .transform(new RoundedTransformation(getActivity().getResources()
                                                    .getDimensionPixelSize(R.dimen.extra_small_margin)
                                                    - getActivity().getResources().getDimensionPixelSize(R.dimen.extra_extra_small_margin),
                                                    getActivity().getResources().getDimensionPixelSize(R.dimen.extra_extra_small_margin)))
                                            .into(mAvatarImageView);
                                }
                        )

        );


    }

    private ImagePickFragment getImagePickFragment() {
        return (ImagePickFragment) getChildFragmentManager().findFragmentByTag(IMAGE_PICKER_TAG);
    }

    /**
     * Must run on the main thread, as both subjects feed views; it is called from the picker and
     * activity-result callbacks.
     */
    private void showAndUploadImage(Uri imageUri) {

        previewImageObservables.onNext(Observable.just(imageUri.toString()));

        // cache() lets the display subscription and save() share one download and upload, and one
        // alert; without it, each subscriber would repeat them. After the alert, a failure yields a
        // null URL, which save() passes on.
        imageObservables.onNext(downloadImage(imageUri)
                .flatMap(bytes -> AmazonS3Tool.upload(bytes, mOkHttpClient))
                .map(AmazonS3Tool.publicGetUrl())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(ex -> {
                    Utils.showAlert(getActivity(), "Sorry, error happened durin image loading");
                })
                .onErrorReturn(ex -> null)
                .cache()
        );

    }

    private Observable<byte[]> downloadImage(Uri imageUri) {
        // startsWith("http") matches both http and https, so such URIs are fetched over the
        // network and all others are read through the content resolver.
        boolean isRemoteResource = imageUri.getScheme().startsWith("http");
        if (isRemoteResource) {
            return RxUtils.fromOkCall(mOkHttpClient.newCall(new Request.Builder().url(imageUri.toString()).build()))
                    .map((Response response) -> {
                        try {
                            // The whole body is read into memory before closing; IOException is
                            // wrapped so it reaches subscribers as onError.
                            byte[] bytes = response.body().bytes();
                            //close HTTP channel immediately
                            response.body().close();
                            return bytes;
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                    });
        } else {
            return RxUtils.async(() -> {
                        try {
                            InputStream inputStream = getActivity().getContentResolver().openInputStream(imageUri);
                            // Reads the entire stream into a byte array; crop output is capped at
                            // 1024 by 1024, which bounds the local case.
                            byte[] content = Okio.buffer(Okio.source(inputStream)).readByteArray();
                            inputStream.close();
                            return content;
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                    }
            );
        }
    }

    /**
     * Fails with ExplainedException when the name is empty or only whitespace; for example "  "
     * trims to "" and is refused. Otherwise it waits for the first URL from the current image
     * source, so a pending upload delays the save. A failed upload gives a null URL. A null badge
     * means create, or else the existing id and rev are sent with the new values.
     */
    protected Observable<String[]> save() {

        final String name = mNameEditText.getText().toString();
        final String company = mCompanyEditText.getText().toString();
        final String position = mPositionEditText.getText().toString();
        final String objective = mObjectiveEditText.getText().toString();

        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(name.trim())
                ? Observable.switchOnNext(imageObservables)
                .first()
                .flatMap(imageUrl -> mBadgeObservable
                        .flatMap(badge -> badge == null
                                ? mSocialProvider.badgeCreate(name, imageUrl, company, position, objective)
                                : mSocialProvider.badgeSave(badge.id, badge.rev, name, imageUrl, company, position, objective)))
                : Observable.error(new ExplainedException("Profile is empty"));

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_badge_settings;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful crop is uploaded here. A cancelled crop and all other request codes go
        // to the picker, which handles its own requests.
        if (resultCode == Activity.RESULT_OK && requestCode == Crop.REQUEST_CROP) {
            showAndUploadImage(Crop.getOutput(data));
            Timber.d("image from crop tool received");
        } else {
            getImagePickFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onImageReceived(Uri imageUri) {
        // A stale crop output is deleted first so the crop tool writes into an empty file.
        File cropped = new File(getBaseActivity().getCacheDir(), "cropped");
        if (cropped.exists()) {
            cropped.delete();
        }

        // Remote images are uploaded as they are, with no cropping; local images are cropped into
        // the cache file first.
        boolean isRemoteResource = imageUri.getScheme().contains("http");
        if (isRemoteResource) {
            showAndUploadImage(imageUri);
        } else {

            openCropActivity(imageUri, cropped);
        }
    }

    private void openCropActivity(Uri imageUri, File dstFile) {
        // The crop starts from the hosting activity, and its result is expected back in
        // onActivityResult under Crop.REQUEST_CROP.
        new Crop(imageUri)
                .output(Uri.fromFile(dstFile))
                .withMaxSize(1024, 1024)
                .asSquare()
                .start(getBaseActivity());
    }

    @Override
    public void onImagePickError(Throwable ex) {
        String message = ex.getMessage();
        // Errors whose message contains "cancel" in any case are treated as the user backing out,
        // so "User Cancelled" shows nothing; a null message is always reported.
        if (message == null || !message.toLowerCase().contains("cancel")) {
            Utils.userError(getActivity(), ex, "Sorry, image processing error", "Image uploading failed");
        }
    }
}
