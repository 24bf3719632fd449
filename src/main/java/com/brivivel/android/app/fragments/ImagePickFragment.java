/*
 * Lets the user take an image from the camera, the gallery or the avatar of a linked social
 * network, and hands the resulting Uri to the parent fragment, which is cast to
 * ImagePickerReceiver. selectImage builds the choice dialog. Camera and gallery start an activity
 * whose result arrives in onActivityResult, while a social choice logs in, fetches the person and
 * emits the avatar Uri through uriObserver. mPhotoPath records the camera output file and is saved
 * in the instance state, so the result can be resolved after the fragment is recreated.
 */
package com.brivivel.android.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.SocialPerson;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class ImagePickFragment extends Fragment {
    public static final String PHOTO_PATH = "photo_path";
    public static final int IMAGE_PICK_REQUEST = 3;

    private String mPhotoPath;
    private Subscription mSocialPersonSubscription;
    /**
     * Forwards social-network results to the parent on the main thread. Completion needs no action
     * because onNext has already delivered the Uri.
     */
    private Observer<Uri> uriObserver = new Observer<Uri>() {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            getReceiver().onImagePickError(e);
        }

        @Override
        public void onNext(Uri uri) {
            getReceiver().onImageReceived(uri);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera result is read from this file, not from the returned intent, so the path must
        // be saved here and restored in onCreate.
        outState.putString(PHOTO_PATH, mPhotoPath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString(PHOTO_PATH, null);
        }
    }

    public void requestImage(Context context) {
        requestImage(null, null, context);
    }

    /**
     * With a null profile or manager, only the camera and gallery choices are offered.
     */
    public void requestImage(Profile profile, SocialNetworkManager socialNetworkManager, Context context) {
        selectImage(context, profile, socialNetworkManager);
    }

    protected void selectImage(final Context context, final Profile profile, final SocialNetworkManager socialNetworkManager) {
        List<Pair<String, Integer>> items = new ArrayList<>();
        items.add(Pair.create("Camera", android.R.drawable.ic_menu_camera));
        items.add(Pair.create("Gallery", android.R.drawable.ic_menu_gallery));
        // Maps a dialog position to its social key. Positions 0 and 1 are always camera and
        // gallery. If the profile has two non-empty networks other than "brivivel", they take
        // positions 2 and 3 in the map's key order.
        final SparseArrayCompat<String> keys = new SparseArrayCompat<>();
        if (profile != null && socialNetworkManager != null) {
            for (String key : profile.social.keySet()) {
                String value = profile.social.get(key);
                if (!key.equals("brivivel") && !TextUtils.isEmpty(value)) {
                    items.add(Pair.create(Utils.getSocialNetworkName(key, context), Utils.getSocialNetworkIconResource(key)));
                    keys.append(items.size() - 1, key);
                }
            }
        }

        new AlertDialog.Builder(context)
                .setAdapter(
                        new ArrayAdapterWithIcon(context, items),
                        (dialog, which) -> {
                            if (which == 0) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra("outputX", 2048);
                                intent.putExtra("outputY", 2048);

                                // The camera writes to a fresh temporary file; its path is kept so
                                // onActivityResult can build the Uri from it.
                                File file = Utils.cretateTmpFile(context);
                                mPhotoPath = file.getAbsolutePath();

                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                                startActivityForResult(intent, IMAGE_PICK_REQUEST);

                            } else if (which == 1) {
                                Intent intent = new Intent();
                                // Clearing the path tells onActivityResult to take the Uri from
                                // the returned intent instead.
                                mPhotoPath = null;
                                intent.putExtra("outputX", 2048);
                                intent.putExtra("outputY", 2048);

                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(Intent.createChooser(intent, "Select Picture"), IMAGE_PICK_REQUEST);

                            } else {
                                // The stored key must equal a constant name of the app's
                                // SocialNetwork enum, since valueOf throws for any other string.
                                final String snKey = keys.get(which);
                                final SocialNetwork socialNetwork = Utils.getSocialNetworkByBrivivelSn(
                                        socialNetworkManager,
                                        com.brivivel.android.app.model.SocialNetwork.valueOf(snKey)
                                );

                                // Login must finish before the person request. Its result is
                                // ignored; only the returned person's avatar URL is turned into a
                                // Uri.
                                Observable<SocialPerson> socialPerson =
                                        SocialManagerUtils
                                                .loginObservable(socialNetwork)
                                                .flatMap(
                                                        id -> SocialManagerUtils.requestPersonObservable(socialNetwork)
                                                );

                                mSocialPersonSubscription = socialPerson
                                        .map(
                                                person -> Uri.parse(person.avatarURL)
                                        )
                                        .observeOn(
                                                AndroidSchedulers.mainThread()
                                        )
                                        .subscribe(
                                                uriObserver
                                        );
                            }
                        }
                )
                .setOnCancelListener(
                        dialog -> getReceiver().onImagePickError(new RuntimeException("Canceled"))
                )
                .setTitle("Get image from ...")
                .create().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ending the subscription keeps a late social response from calling the parent after this
        // fragment is destroyed.
        if (mSocialPersonSubscription != null) mSocialPersonSubscription.unsubscribe();
    }

    /**
     * The parent fragment must implement ImagePickerReceiver, or the cast fails when a result or
     * error arrives.
     */
    private ImagePickerReceiver getReceiver() {
        return (ImagePickerReceiver) getParentFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult");
        // Only the low seven bits are compared, so a request code with higher bits set while
        // routed through the activity still matches 3.
        if ((requestCode & 0x7f) == IMAGE_PICK_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri;
                // A non-null path means the camera was used. Otherwise the gallery's result intent
                // supplies the Uri.
                if (mPhotoPath != null) {
                    uri = Uri.fromFile(new File(mPhotoPath));
                } else {
                    uri = data.getData();
                }
                getReceiver().onImageReceived(uri);
            } else {
                // Any non-OK result clears the path and is reported to the parent as a "Canceled"
                // error.
                mPhotoPath = null;
                getReceiver().onImagePickError(new RuntimeException("Canceled"));
            }
        }
    }

    public interface ImagePickerReceiver {
        void onImageReceived(Uri uri);

        void onImagePickError(Throwable t);
    }


    /**
     * Dialog row adapter that shows each label with its icon drawn to the left of the text.
     */
    private static class ArrayAdapterWithIcon extends ArrayAdapter<Pair<String, Integer>> {

        public ArrayAdapterWithIcon(Context context, List<Pair<String, Integer>> objects) {
            super(context, android.R.layout.select_dialog_item, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Pair<String, Integer> pair = getItem(position);
            View itemView = super.getView(position, convertView, parent);
            TextView textView = (TextView) itemView.findViewById(android.R.id.text1);
            textView.setText(pair.first);
            textView.setCompoundDrawablesWithIntrinsicBounds(pair.second, 0, 0, 0);
            // 12dp of spacing between icon and text is converted to pixels for the current screen,
            // e.g. 24 pixels at a density of 2.0.
            textView.setCompoundDrawablePadding(
                    (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            12, getContext().getResources().getDisplayMetrics()
                    )
            );
            return itemView;
        }
    }
}
