/*
 * Shows one exhibitor's details. Each config delivery looks the exhibitor up by id across every
 * ExhibitorsFeature. If none matches, it falls back to the exhibitor passed in the arguments, and
 * failing that it shows an alert and goes back. Once an exhibitor is found, it fills the header
 * row (logo, company name, bookmark icon) and the HTML profile, and sets the website, email and
 * phone buttons, whose click handlers read the same mExhibitor. The config subscription is
 * released with the view.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BrivivelButton;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Exhibitor details page, laid out like the sponsor details page.
 */
public class ExhibitorDetailsFragment extends BaseAppFragment {
    /**
     * The id is always put by newInstance. The full exhibitor may be null and is only a fallback
     * for the lookup.
     */
    public static final String PARAM_EXHIBITOR_ID = "ExhibitorDetailsFragment.PARAM_EXHIBITOR_ID";
    public static final String PARAM_EXHIBITOR_FULL = "ExhibitorDetailsFragment.PARAM_EXHIBITOR_FULL";

    @InjectView(R.id.header_container) protected FrameLayout mHeaderContainer;
    @InjectView(R.id.description_web_view) protected WebView mWebView;
    @InjectView(R.id.website_button) protected BrivivelButton mWebSiteButton;
    @InjectView(R.id.email_button) protected BrivivelButton mEmailButton;
    @InjectView(R.id.phone_button) protected BrivivelButton mPhoneButton;

    /**
     * Set only after a successful lookup. The click handlers and invalidateBookmarkStatus read it.
     */
    private Exhibitor mExhibitor;
    /**
     * The name view inside the header row, which also carries the bookmark icon.
     */
    private TextView mNameTextView;

    /**
     * exhibitor may be null; it is used when the id is not found in any ExhibitorsFeature of the
     * config.
     */
    public static ExhibitorDetailsFragment newInstance(String exhibitorId, Exhibitor exhibitor) {
        final ExhibitorDetailsFragment fragment = new ExhibitorDetailsFragment();
        // The capacity of 2 matches the two keys put below.
        final Bundle args = new Bundle(2);
        args.putString(PARAM_EXHIBITOR_ID, exhibitorId);
        args.putParcelable(PARAM_EXHIBITOR_FULL, exhibitor);
        fragment.setArguments(args);
        return fragment;
    }

    public static ExhibitorDetailsFragment newInstance(String exhibitorId) {
        return newInstance(exhibitorId, null);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_sponsor_details;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read once, outside the callback, so every config delivery searches for the same id.
        final String exhibitorId = getArguments().getString(PARAM_EXHIBITOR_ID);
        // Tied to the view's lifetime, so no config delivery reaches views after they are
        // destroyed.
        unsubscribeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig()
                .subscribe(config -> onApplicationConfigLoaded(exhibitorId, config)));
    }

    private void onApplicationConfigLoaded(String exhibitorId, AppStageConfig config) {
        Exhibitor exhibitor = null;
        final List<ExhibitorsFeature> features = config.data.getFeaturesByClass(ExhibitorsFeature.class);
        // The labeled break leaves both loops at the first match. If the same id appears in two
        // features, the one earlier in config order wins. Features with null items are skipped.
        search:
        for (ExhibitorsFeature feature : features) {
            if (feature.getItems() == null) {
                continue;
            }
            for (Exhibitor e : feature.getItems()) {
                // exhibitorId must not be null here. An item whose id is null simply never
                // matches.
                if (exhibitorId.equals(e.id)) {
                    exhibitor = e;
                    break search;
                }
            }
        }
        // A copy found in the config always takes precedence over the argument copy.
        if (exhibitor == null) {
            exhibitor = getArguments().getParcelable(PARAM_EXHIBITOR_FULL);
        }
        // With neither copy, the view is left unfilled: the return skips all the binding below.
        if (exhibitor == null) {
            Utils.showAlert(getActivity(), "No such exhibitor");
            getBaseActivity().onBackPressed();
            return;
        }
        mExhibitor = exhibitor;

        // A null base URL with the given MIME type and encoding renders the profile as standalone
        // HTML.
        mWebView.loadDataWithBaseURL(null, mExhibitor.profile, "text/html", "utf-8", null);
        final View v = GeneralBookmarkController.initializeRootView(getActivity(), mHeaderContainer,
                R.layout.adapter_item_exhibitor);
        final GeneralBookmarkController bookmarkController = new GeneralBookmarkController(
                getBaseActivity().getBriefcaseHelper(), getBaseActivity().getBriefcaseEventId(), mExhibitor, v);
        bookmarkController.setOnBookmarksNeedInvalidateListener(this::invalidateBookmarkStatus);
        Utils.setupBackgroundResource(v, R.drawable.border);
        final ImageView photoImageView = (ImageView) v.findViewById(R.id.photo_image_view);
        mNameTextView = (TextView) v.findViewById(R.id.name_text_view);
        // Without a logo, a null path is loaded, which shows the placeholder image. fit() defers
        // the load until the view is measured, and centerInside keeps the whole logo within the
        // view.
        Picasso.with(getActivity())
                .load(mExhibitor.logo != null ? mExhibitor.logo.origin.cropUrl : null)
                .noFade()
                .fit()
                .centerInside()
                .error(R.drawable.placeholder_exhibitors)
                .placeholder(R.drawable.placeholder_exhibitors)
                .into(photoImageView);
        mNameTextView.setText(mExhibitor.company);
        Utils.setButtonTextOrHide(mWebSiteButton, mExhibitor.website);
        Utils.setButtonTextOrHide(mEmailButton, mExhibitor.email);
        Utils.setButtonTextOrHide(mPhoneButton, mExhibitor.phone);
        // Sets the initial icon; the controller's listener calls this again whenever bookmarks
        // change.
        invalidateBookmarkStatus();
    }

    /**
     * Asks the briefcase helper on every call instead of caching, so the icon follows the current
     * state.
     */
    private void invalidateBookmarkStatus() {
        Utils.setBookmarkedIcon(mNameTextView, getBaseActivity().getBriefcaseHelper().isBookmarked(mExhibitor));
    }

    @OnClick(R.id.website_button)
    public void onWebsiteClick() {
        Utils.openBrowser(getActivity(), mExhibitor.website);
    }

    @OnClick(R.id.email_button)
    public void onEmailClick() {
        Utils.sendMail(this, mExhibitor.email);
    }

    @OnClick(R.id.phone_button)
    public void onPhoneClick() {
        Utils.dial(this, mExhibitor.phone);
    }
}
