/*
 * Shows one place looked up by id in the config's MapFeatures. The feature that holds the first
 * match also supplies the action bar title. Each config delivery repeats the lookup, then fills
 * the bookmarkable header row, the address and the HTML description. A place that is not found
 * gives an alert and a step back.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;

/**
 * Place details: the place row (long press bookmarks it), its address and its description.
 */
public class PlaceFragment extends BaseAppFragment {
    /**
     * The only argument. The title is not passed in but taken from the feature where the place is
     * found.
     */
    private static final String PARAM_PLACE_ID = "PlaceFragment.PARAM_PLACE_ID";

    @InjectView(R.id.header_container) protected FrameLayout mHeaderContainer;
    @InjectView(R.id.address_text_view) protected TextView mAddressTextView;
    @InjectView(R.id.description_web_view) protected WebView mWebView;

    private Place mPlace;
    private TextView mNameTextView;
    /**
     * Null until a place is found, so getTitle returns null before the first config delivery.
     */
    private String mTitle;

    public static PlaceFragment newInstance(String placeId) {
        final PlaceFragment fragment = new PlaceFragment();
        fragment.setArguments(Utils.fromStringPair(PARAM_PLACE_ID, placeId));
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_place;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String placeId = getArguments().getString(PARAM_PLACE_ID);
        unsubscribeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig()
                .subscribe(config -> onApplicationConfigLoaded(placeId, config)));
    }

    private void onApplicationConfigLoaded(String placeId, AppStageConfig config) {
        Place place = null;
        search:
        for (MapFeature feature : config.data.getFeaturesByClass(MapFeature.class)) {
            if (feature.places != null) {
                for (Place p : feature.places) {
                    if (p.id.equals(placeId)) {
                        place = p;
                        mTitle = feature.name;
                        break search;
                    }
                }
            }
        }
        // Returning skips all the binding below, so the view stays empty while the back navigation
        // runs.
        if (place == null) {
            Utils.showAlert(getActivity(), "No such place");
            getBaseActivity().onBackPressed();
            return;
        }
        mPlace = place;
        // Repeated here because BaseFragment.onResume may already have set the title while mTitle
        // was still null.
        getBaseActivity().setupTitle(this);

        final View v = GeneralBookmarkController.initializeRootView(getActivity(), mHeaderContainer,
                R.layout.adapter_item_place);
        final GeneralBookmarkController bookmarkController = new GeneralBookmarkController(
                getBaseActivity().getBriefcaseHelper(), getBaseActivity().getBriefcaseEventId(), mPlace, v);
        // Bookmark changes reported by the controller refresh the name's icon.
        bookmarkController.setOnBookmarksNeedInvalidateListener(this::invalidateBookmarkStatus);
        Utils.setupBackgroundResource(v, R.drawable.border);
        mNameTextView = (TextView) v.findViewById(R.id.name_text_view);
        mNameTextView.setText(mPlace.name);
        invalidateBookmarkStatus();

        Utils.setValueOrHide(mPlace.address, mAddressTextView);
        // A null base URL renders the description as standalone HTML.
        mWebView.loadDataWithBaseURL(null, mPlace.description, "text/html", "utf-8", null);
    }

    /**
     * Reads the briefcase state on every call, so the icon matches the current bookmarks.
     */
    private void invalidateBookmarkStatus() {
        Utils.setBookmarkedIcon(mNameTextView, getBaseActivity().getBriefcaseHelper().isBookmarked(mPlace));
    }

    @Override
    public String getTitle(Context context) {
        return mTitle;
    }
}
