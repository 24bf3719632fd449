/*
 * Static helpers for the app's screens: calls that tolerate NullPointerException, HMAC signing,
 * alert dialogs, view visibility and crossfades, Parcel encoding of priority maps, intents for
 * browser, mail and dialer, avatar loading, clickable text, static map URLs and detail screens for
 * list items. Outside its nested builder and span classes it keeps no mutable state, only
 * constants. saveMapToParcel and readMapFromParcel form a pair whose writes and reads must line up
 * on the same Parcel. The social helpers translate between the app's SocialNetwork values and the
 * library's numeric ids in both directions, and profileConnectAndFill chains a connect call with
 * saving the person's metadata.
 */
package com.brivivel.android.app.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.androidsocialnetworks.lib.SocialPerson;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.guide.ExhibitorDetailsFragment;
import com.brivivel.android.app.fragments.guide.NewsDetailsFragment;
import com.brivivel.android.app.fragments.guide.PlaceFragment;
import com.brivivel.android.app.fragments.guide.SpeakerDetailsFragment;
import com.brivivel.android.app.fragments.guide.SponsorDetailsFragment;
import com.brivivel.android.app.fragments.schedule.SessionFragment;
import com.brivivel.android.app.model.SocialNetwork;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.exceptions.ExplainedException;
import com.brivivel.android.app.model.features.items.AboutItem;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.brivivel.android.app.widget.BrivivelButton;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import butterknife.ButterKnife;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;
import rx.Observable;
import rx.functions.Func0;
import timber.log.Timber;

public class Utils {

    // The real signing key is not part of the sources.
    private static final String SIGNING_KEY = "<SIGNING_KEY>";

    // Ids of the social-network library's networks.
    private static final int TWITTER_ID = 1;
    private static final int LINKEDIN_ID = 2;
    private static final int GOOGLE_PLUS_ID = 3;
    private static final int FACEBOOK_ID = 4;

    /**
     * Milliseconds, used for both halves of crossfade so the two views fade in step.
     */
    private static final int CROSSFADE_DURATION = 300;

    /**
     * Returns the function's value, or defaultValue when it throws a NullPointerException.
     */
    public static <T> T nullSafe(Func0<T> function, T defaultValue) {
        // A NullPointerException thrown anywhere inside the call, even deep in a callee, yields
        // the default; any other exception still propagates.
        try {
            return function.call();
        } catch (NullPointerException e) {
            return defaultValue;
        }
    }

    /**
     * A null result can mean either a null value or a caught NullPointerException; callers cannot
     * tell the two apart.
     */
    public static <T> T nullSafe(Func0<T> function) {
        return nullSafe(function, null);
    }

    /**
     * Runs the action and ignores a NullPointerException thrown by it.
     */
    public static void nullSafe(Runnable action) {
        try {
            action.run();
        } catch (NullPointerException e) {
            // ignored
        }
    }

    /**
     * Hex HMAC-SHA256 of the data under the app's signing key.
     */
    public static String sign(String data) {
        try {
            // A new Mac is made on each call, so concurrent callers never share its state.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY.getBytes("UTF-8"), "HmacSHA256"));
            // SHA-256 gives 32 bytes, so the result is a 64-character lowercase hex string.
            return ByteString.of(mac.doFinal(data.getBytes("UTF-8"))).hex();
        } catch (Exception e) {
            // Any failure, a null data string included, reaches the caller wrapped as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static void showAlert(Context context, String message) {
        // The OK button has no listener and only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Logs the error under logMessage (a format for args) and shows the user an alert: the
     * explanation of an ExplainedException, or userMessage for any other error.
     */
    public static void userError(Context context, Throwable ex, String userMessage, String logMessage, Object... args) {
        // Timber formats logMessage with args only for the log; the user sees none of it.
        Timber.e(ex, logMessage, args);
        // For an ExplainedException its own message replaces userMessage.
        showAlert(context, ex instanceof ExplainedException ? ex.getMessage() : userMessage);
    }

    /**
     * Shows the text, or hides the view when the text is empty.
     */
    public static void setValueOrHide(CharSequence value, TextView textView) {
        // isEmpty is true for null as well as "".
        if (TextUtils.isEmpty(value)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(value);
            // Made visible again because a reused view may have been hidden on an earlier call.
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bookmarked icon before the text, or clears it, because a recycled row may still
     * carry it; clearing keeps the drawable padding.
     */
    public static void setBookmarkedIcon(TextView textView, boolean bookmarked) {
        if (bookmarked) {
            // The intrinsic-bounds variant sizes the drawable itself, which setCompoundDrawables
            // would leave to the caller.
            textView.setCompoundDrawablesWithIntrinsicBounds(textView.getResources().getDrawable(R.drawable.ic_bookmarked), null, null, null);
            textView.setCompoundDrawablePadding(textView.getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            textView.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * A null or empty value hides the button. Unlike setValueOrHide, nothing here makes a hidden
     * button visible again.
     */
    public static void setButtonTextOrHide(BrivivelButton button, String str) {
        if (TextUtils.isEmpty(str)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(str);
        }
    }

    public static void crossfade(View shownView, View hiddenView) {
        crossfade(shownView, hiddenView, null);
    }

    /**
     * Fades shownView in and hiddenView out, which ends GONE. The listener hears the fade-in.
     */
    public static void crossfade(View shownView, View hiddenView, Animator.AnimatorListener listener) {
        // Alpha goes to 0 before the view is made visible, so it never shows fully opaque for a
        // frame.
        shownView.setAlpha(0f);
        shownView.setVisibility(View.VISIBLE);
        shownView.animate()
                .alpha(1f)
                .setDuration(CROSSFADE_DURATION)
                .setListener(listener);

        hiddenView.animate()
                .alpha(0f)
                .setDuration(CROSSFADE_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // GONE at the end removes the view from layout and touch handling; its
                        // alpha stays 0 until another crossfade resets it.
                        hiddenView.setVisibility(View.GONE);
                    }
                });
    }

    public static String loadAssetTextAsString(Context context, String fileName) {
        // try-with-resources closes the buffered source and the asset stream even when reading
        // fails.
        try (BufferedSource source = Okio.buffer(Okio.source(context.getAssets().open(fileName)))) {
            return source.readUtf8();
        } catch (IOException e) {
            // A missing asset surfaces as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public static Bundle fromStringPair(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /**
     * Formats relative to the current time, for example "5 minutes ago".
     */
    public static CharSequence getRelativeTimeSpanString(long time) {
        return DateUtils.getRelativeTimeSpanString(time);
    }

    /**
     * Sets the background without losing the view's padding.
     */
    public static void setupBackgroundResource(View view, int resId) {
        // Setting a background resource can replace the padding with the drawable's own, so the
        // four values are saved first and restored after.
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setBackgroundResource(resId);
        view.setPadding(left, top, right, bottom);
    }

    public static <T> List<T> emptyIfNull(List<T> list) {
        // The shared empty list is immutable; adding to it throws UnsupportedOperationException.
        return list == null ? Collections.<T>emptyList() : list;
    }

    /**
     * Paints the image in the given color, keeping its shape.
     */
    public static void setImageViewOverrideColor(ImageView imageView, int color) {
        // SRC_IN keeps the image's alpha and replaces its colors, so a black icon on a transparent
        // background becomes a solid icon in the given color.
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A null map is written as size -1 and read back as null.
     */
    public static void saveMapToParcel(Map<String, Double> map, Parcel dest) {
        if (map == null) {
            // -1 keeps a null map apart from an empty one, which writes 0.
            dest.writeInt(-1);
            return;
        }
        dest.writeInt(map.size());
        for (Map.Entry<String, Double> entry : map.entrySet()) {
            dest.writeString(entry.getKey());
            // writeValue records the type with the value, so a null Double round-trips as null.
            dest.writeValue(entry.getValue());
        }
    }

    public static Map<String, Double> readMapFromParcel(Parcel in) {
        // Must be read at the same Parcel position saveMapToParcel wrote to, then key and value
        // alternately.
        int size = in.readInt();
        if (size < 0) {
            return null;
        }
        Map<String, Double> map = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            map.put(key, (Double) in.readValue(Double.class.getClassLoader()));
        }
        return map;
    }

    public static void openEventbriteBuyTicketsPage(Context context, String eventbriteEventId) {
        openBrowser(context, "https://www.eventbrite.com/e/" + eventbriteEventId);
    }

    public static void openBrowser(Context context, String url) {
        // An ActivityNotFoundException from startActivity is not caught here, unlike in sendMail
        // and dial, and reaches the caller.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens a chooser of mail apps writing to email, or says that none is installed.
     */
    public static void sendMail(Fragment fragment, String email) {
        final Intent i = new Intent(Intent.ACTION_SEND);
        // The rfc822 type narrows the chooser to apps that handle mail messages.
        i.setType("message/rfc822");
        // EXTRA_EMAIL takes an array of recipient addresses, here just one.
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        try {
            // The chooser throws ActivityNotFoundException when no installed app can handle the
            // intent.
            fragment.startActivity(Intent.createChooser(i, "Send mail"));
        } catch (ActivityNotFoundException e) {
            showAlert(fragment.getActivity(), "There are no email clients installed.");
        }
    }

    /**
     * Opens the dialer with phone filled in, or says that no app can dial.
     */
    public static void dial(Fragment fragment, String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        try {
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            showAlert(fragment.getActivity(), "Can't find app to call.");
        }
    }

    /**
     * An empty url shows the default avatar without loading anything.
     */
    public static void loadAvatarOrDefault(Context context, String url, ImageView imageView) {
        // TextUtils.isEmpty also covers a null url.
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(R.drawable.no_avatar);
        } else {
            // Picasso shows no_avatar while loading and on failure too, so the view is never left
            // empty.
            Picasso.with(context)
                    .load(url)
                    .placeholder(R.drawable.no_avatar)
                    .error(R.drawable.no_avatar)
                    .into(imageView);
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the window token is used, so any view attached to the window works.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int dipToPixels(Context context, float dip) {
        // The int cast truncates: 10dp at density 1.5 gives 15px, 0.5dp gives 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    /**
     * Makes the first occurrence of clickableText in the view's text clickable.
     */
    public static void clickify(TextView view, String clickableText, ClickSpan.OnClickListener listener) {
        CharSequence text = view.getText();
        // The search is case-sensitive and finds only the first match; text without a match is
        // left unchanged.
        int start = text.toString().indexOf(clickableText);
        if (start == -1) {
            return;
        }
        int end = start + clickableText.length();

        ClickSpan span = new ClickSpan(listener);
        // Text that is already Spannable gets the span in place; other text is copied into a
        // SpannableString and set back on the view.
        if (text instanceof Spannable) {
            ((Spannable) text).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            SpannableString spannable = SpannableString.valueOf(text);
            spannable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(spannable);
        }

        // ClickableSpans only receive taps under LinkMovementMethod; an existing one is kept
        // rather than replaced.
        if (!(view.getMovementMethod() instanceof LinkMovementMethod)) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Adapts ClickableSpan to a listener with no arguments; the tapped view is not passed on.
     */
    public static class ClickSpan extends ClickableSpan {

        public interface OnClickListener {
            void onClick();
        }

        private final OnClickListener mListener;

        public ClickSpan(OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            mListener.onClick();
        }
    }

    /**
     * Builds a static map image url; scale 2 doubles the pixels for dense screens.
     */
    public static class StatiGoogleMapBuilder {
        private final StringBuilder url;
        private final StringBuilder markers = new StringBuilder();

        /**
         * Private, so instances come from create.
         */
        private StatiGoogleMapBuilder(int width, int height, int scale) {
            url = new StringBuilder("https://maps.googleapis.com/maps/api/staticmap?size=")
                    .append(width).append('x').append(height)
                    .append("&scale=").append(scale);
        }

        public static StatiGoogleMapBuilder create(int width, int height, int scale) {
            return new StatiGoogleMapBuilder(width, height, scale);
        }

        public StatiGoogleMapBuilder zoom(int zoom) {
            url.append("&zoom=").append(zoom);
            return this;
        }

        public StatiGoogleMapBuilder center(double lat, double lng) {
            url.append("&center=").append(latLng(lat, lng));
            return this;
        }

        public StatiGoogleMapBuilder addMarker(double lat, double lng) {
            // Each marker is prefixed with '|', and build drops the first one.
            markers.append('|').append(latLng(lat, lng));
            return this;
        }

        public String build() {
            // Two markers (1,2) and (3,4) give "&markers=1.000000,2.000000|3.000000,4.000000";
            // with no markers the parameter is left out.
            return markers.length() == 0 ? url.toString() : url + "&markers=" + markers.substring(1);
        }

        private static String latLng(double lat, double lng) {
            // Locale.US keeps '.' as the decimal separator; a comma there would break the lat,lng
            // pairs.
            return String.format(Locale.US, "%f,%f", lat, lng);
        }
    }

    public static ButterKnife.Action<View> visibilityAction(final int visibility) {
        // Passed to ButterKnife.apply it sets one visibility on every view in a list; the index is
        // ignored.
        return (view, index) -> view.setVisibility(visibility);
    }

    /**
     * Marks a fragment as opened from the guide, in the arguments it already has.
     */
    public static void launchedFromGuide(Fragment fragment) {
        // Precondition: the fragment must already have an arguments Bundle, because a null
        // getArguments() throws NullPointerException here.
        fragment.getArguments().putBoolean(BaseAppFragment.PARAM_IS_LAUNCHED_FROM_GUIDE, true);
    }

    /**
     * The details screen for a list item, or null for items that have none.
     */
    public static BaseAppFragment getItemDetailsFragment(Object item) {
        // Speakers, sponsors and exhibitors pass the item along with its id; sessions, places and
        // attendees pass only the id; an AboutItem opens as a news screen built from its title and
        // content.
        BaseAppFragment fragment = null;
        if (item instanceof Speaker) {
            fragment = SpeakerDetailsFragment.newInstance(((Speaker) item).id, (Speaker) item);
        } else if (item instanceof Sponsor) {
            fragment = SponsorDetailsFragment.newInstance(((Sponsor) item).id, (Sponsor) item);
        } else if (item instanceof Exhibitor) {
            fragment = ExhibitorDetailsFragment.newInstance(((Exhibitor) item).id, (Exhibitor) item);
        } else if (item instanceof Session) {
            fragment = SessionFragment.newInstance(((Session) item).id);
        } else if (item instanceof Place) {
            fragment = PlaceFragment.newInstance(((Place) item).id);
        } else if (item instanceof Attendee) {
            fragment = AttendeeActivityFragment.newInstance(((Attendee) item).id);
        } else if (item instanceof AboutItem) {
            fragment = NewsDetailsFragment.newInstance(((AboutItem) item).title, null, ((AboutItem) item).content);
        }
        return fragment;
    }

    /**
     * An empty file in the external cache dir, e.g. for the camera to write a photo into.
     */
    public static File cretateTmpFile(Context context) {
        try {
            // The name is "image", then random digits, then ".jpg". When getExternalCacheDir
            // returns null, createTempFile falls back to the system temp directory.
            return File.createTempFile("image", ".jpg", context.getExternalCacheDir());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static SocialNetwork getBrivivelSocialNetworkById(int socialNetworkId) {
        // Inverse of getSocialNetworkByBrivivelSn; an id with no case gives null.
        switch (socialNetworkId) {
            case TWITTER_ID:
                return SocialNetwork.twitter;
            case LINKEDIN_ID:
                return SocialNetwork.linkedin;
            case GOOGLE_PLUS_ID:
                return SocialNetwork.google;
            case FACEBOOK_ID:
                return SocialNetwork.facebook;
            default:
                return null;
        }
    }

    /**
     * The library network for an app network, or null for brivivel, which has none.
     */
    public static com.androidsocialnetworks.lib.SocialNetwork getSocialNetworkByBrivivelSn(SocialNetworkManager manager, SocialNetwork sn) {
        // A null sn throws NullPointerException, since switching on an enum calls ordinal().
        switch (sn) {
            case twitter:
                return manager.getSocialNetwork(TWITTER_ID);
            case linkedin:
                return manager.getSocialNetwork(LINKEDIN_ID);
            case google:
                return manager.getSocialNetwork(GOOGLE_PLUS_ID);
            case facebook:
                return manager.getSocialNetwork(FACEBOOK_ID);
            default:
                return null;
        }
    }

    /**
     * key is a SocialNetwork name, as used in the profile's social map.
     */
    public static String getSocialNetworkName(String key, Context context) {
        // valueOf throws IllegalArgumentException for a name that is no SocialNetwork constant,
        // and NullPointerException for null; the default returns the key for constants without a
        // case.
        switch (SocialNetwork.valueOf(key)) {
            case twitter:
                return "Twitter";
            case linkedin:
                return "LinkedIn";
            case google:
                return "Google+";
            case facebook:
                return "Facebook";
            default:
                return key;
        }
    }

    public static int getSocialNetworkIconResource(String key) {
        // Same lookup and the same exceptions as getSocialNetworkName; unlisted constants get the
        // launcher icon.
        switch (SocialNetwork.valueOf(key)) {
            case twitter:
                return R.drawable.ic_friending_twitter;
            case linkedin:
                return R.drawable.ic_profile_linkedin;
            case google:
                return R.drawable.ic_social_google;
            case facebook:
                return R.drawable.ic_social_facebook;
            default:
                return R.drawable.ic_launcher;
        }
    }

    /**
     * Links the person's account to the profile, then saves the person's metadata.
     */
    public static Observable<String> profileConnectAndFill(SocialPerson person,
                                                           com.androidsocialnetworks.lib.SocialNetwork socialNetwork,
                                                           SocialProvider socialProvider,
                                                           ObjectMapper mapper) {
        // The library id is read once and used both to pick the app network and for the metadata
        // save.
        final int snId = socialNetwork.getID();
        // flatMap starts the save only after the connect emits, and ignores that value; a connect
        // error skips the save and goes straight to the subscriber.
        return socialProvider.profileConnect(getBrivivelSocialNetworkById(snId), person.id)
                .flatMap(ok -> RxUtils.saveSocialMetadata(person, snId, socialProvider, mapper));
    }
}
