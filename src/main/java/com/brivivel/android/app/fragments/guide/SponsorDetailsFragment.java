/*
 * Shows one sponsor's details: its HTML profile, a header row with logo, name and bookmark icon,
 * and website, email and phone buttons. The sponsor is resolved inside a subscription to the
 * application config. It is first looked up by id among all sponsors features, and the full
 * sponsor passed in the arguments is the fallback. Once a sponsor is found, the header is built
 * around a bookmark controller whose invalidation callback refreshes the icon on the name view.
 * The click handlers read the same mSponsor field that the config callback sets.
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
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BrivivelButton;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;
import com.squareup.picasso.Picasso;

import java.util.List;

import rx.functions.Action1;

/**
 * Sponsor details page.
 */
public class SponsorDetailsFragment extends BaseAppFragment {
    /**
     * Argument keys: the id is always written by newInstance, while the full sponsor is null when
     * the one-argument overload is used.
     */
    public static final String PARAM_SPONSOR_ID = "SponsorDetailsFragment.PARAM_SPONSOR_ID";
    public static final String PARAM_SPONSOR_FULL = "SponsorDetailsFragment.PARAM_SPONSOR_FULL";

    @InjectView(R.id.header_container)
    protected FrameLayout mHeaderContainer;

    @InjectView(R.id.description_web_view)
    protected WebView mWebView;
    @InjectView(R.id.website_button)
    protected BrivivelButton mWebSiteButton;
    @InjectView(R.id.email_button)
    protected BrivivelButton mEmailButton;
    @InjectView(R.id.phone_button)
    protected BrivivelButton mPhoneButton;

    /**
     * Stays null until the config callback runs and stays null if neither lookup finds a sponsor;
     * the click handlers and invalidateBookmarkStatus read it.
     */
    private Sponsor mSponsor;
    /**
     * Assigned only inside the found-sponsor branch, so invalidateBookmarkStatus can only run
     * after that branch has set it.
     */
    private TextView mNameTextView;

    public static SponsorDetailsFragment newInstance(String sponsorId, Sponsor sponsor) {
        final SponsorDetailsFragment fragment = new SponsorDetailsFragment();
        // Capacity 2 matches the two keys written below.
        final Bundle args = new Bundle(2);
        args.putString(PARAM_SPONSOR_ID, sponsorId);
        args.putParcelable(PARAM_SPONSOR_FULL, sponsor);
        fragment.setArguments(args);
        return fragment;
    }

    public static SponsorDetailsFragment newInstance(String sponsorId) {
        return newInstance(sponsorId, null);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_sponsor_details;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read once, before subscribing; the callback compares it with each sponsor's id.
        final String sponsorId = getArguments().getString(PARAM_SPONSOR_ID);
        unsubscribeOnDestroyView(
            getBaseActivity().getHoustonProvider().getApplicationConfig()
                .subscribe(new Action1<AppStageConfig>() {
                    @Override
                    public void call(AppStageConfig config) {
                        final List<SponsorsFeature> features =
                            config.data.getFeaturesByClass(SponsorsFeature.class);

                        // The labelled break leaves both loops at the first match, so when an id
                        // appears in several features the earliest feature in list order wins;
                        // features whose sponsors list is null are skipped.
                        search:
                        for (SponsorsFeature feature : features) {
                            if (feature.sponsors == null) {
                                continue;
                            }
                            for (Sponsor sponsor : feature.sponsors) {
                                if (sponsorId.equals(sponsor.id)) {
                                    mSponsor = sponsor;
                                    break search;
                                }
                            }
                        }
                        // A sponsor not found in the config is taken from the arguments. Either one
                        // fills the views below.
                        if (mSponsor == null) {
                            // loading sponsor without config
                            mSponsor =
                                getArguments().<Sponsor>getParcelable(PARAM_SPONSOR_FULL);
                        }
                        // When both lookups fail, the else branch hides the three buttons so their
                        // handlers cannot be tapped.
                        if (mSponsor != null) {
                            // The profile is treated as an HTML string with a null base URL, so it
                            // is rendered as data rather than fetched.
                            mWebView.loadDataWithBaseURL(null, mSponsor.profile, "text/html",
                                "utf-8", null);
                            // The header reuses the sponsor list row layout inside
                            // mHeaderContainer, and the bookmark controller is bound to that row
                            // view.
                            final View v = GeneralBookmarkController.initializeRootView(getActivity(),
                                mHeaderContainer, R.layout.adapter_item_sponsor);

                            final GeneralBookmarkController bookmarksController =
                                new GeneralBookmarkController(
                                    getBaseActivity().getBriefcaseHelper(),
                                    getBaseActivity().getBriefcaseEventId(),
                                    mSponsor, v);
                            // Each time the controller reports a change, the bookmark icon on the
                            // name view is recomputed from the briefcase helper.
                            bookmarksController.setOnBookmarksNeedInvalidateListener(
                                new GeneralBookmarkController.OnBookmarksNeedInvalidateListener() {
                                    @Override
                                    public void onBookmarksNeedInvalidate() {
                                        invalidateBookmarkStatus();
                                    }
                                });
                            Utils.setupBackgroundResource(v, R.drawable.border);
                            final ImageView photoImageView =
                                (ImageView) v.findViewById(R.id.photo_image_view);
                            mNameTextView = (TextView) v.findViewById(R.id.name_text_view);
                            // With no logo the URL is null and Picasso shows the placeholder; the
                            // same drawable is used when loading fails.
                            final String logoUrl =
                                mSponsor.logo != null ? mSponsor.logo.origin.cropUrl : null;
                            Picasso.with(getActivity())
                                .load(logoUrl)
                                .noFade()
                                .fit()
                                .centerInside()
                                .error(R.drawable.placeholder_sponsors)
                                .placeholder(R.drawable.placeholder_sponsors)
                                .into(photoImageView);
                            mNameTextView.setText(mSponsor.company);
                            // The contact buttons are filled from the sponsor's own website, email
                            // and phone, the same fields the click handlers pass on.
                            Utils.setButtonTextOrHide(mWebSiteButton, mSponsor.website);
                            Utils.setButtonTextOrHide(mEmailButton, mSponsor.email);
                            Utils.setButtonTextOrHide(mPhoneButton, mSponsor.phone);
                            // Runs after mNameTextView is assigned above, which gives the icon its
                            // first state; later updates come through the controller listener.
                            invalidateBookmarkStatus();
                        } else {
                            // With no sponsor at all, its buttons have nothing to open.
                            mWebSiteButton.setVisibility(View.GONE);
                            mEmailButton.setVisibility(View.GONE);
                            mPhoneButton.setVisibility(View.GONE);
                        }
                    }
                })
        );
    }

    /**
     * Requires mSponsor and mNameTextView to be set, which happens once onViewCreated() has a
     * sponsor.
     */
    private void invalidateBookmarkStatus() {
        Utils.setBookmarkedIcon(mNameTextView, getBaseActivity().getBriefcaseHelper().isBookmarked(mSponsor));
    }

    /**
     * The click handlers read mSponsor without a null check; they rely on the buttons being hidden
     * when no sponsor was resolved.
     */
    @OnClick(R.id.website_button)
    public void onWebsiteClick(){
        Utils.openBrowser(getActivity(), mSponsor.website);
    }

    @OnClick(R.id.email_button)
    public void onEmailClick(){
        Utils.sendMail(this, mSponsor.email);
    }

    @OnClick(R.id.phone_button)
    public void onPhoneClick(){
        Utils.dial(this, mSponsor.phone);
    }
}
