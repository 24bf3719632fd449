/*
 * Extends WebViewFragment to show a URL with a navigation bar of back, forward, share and refresh
 * controls. The bar is tinted with the colour stored under "app_color" in the application
 * SharedPreferences, and zoom controls are enabled. Each time the base class reports a link
 * through onOpenWebLink, the back and forward buttons are refreshed from the WebView's history.
 * Share hands the current URL to another app through an ACTION_VIEW intent.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import javax.inject.Inject;

public class WebViewFeatureFragment extends WebViewFragment implements Injectable {

    @ForApplication @Inject SharedPreferences mAppSharedPreferences;

    @InjectView(R.id.navigation_bar) View mNavigationBarContainer;
    @InjectView(R.id.go_back) ImageButton mGoBack;
    @InjectView(R.id.go_forward) ImageButton mGoForward;

    /**
     * Puts the title and URL in the arguments and sets PARAM_IS_URL to true for the base class;
     * getTitle later reads the title back from these arguments.
     */
    public static WebViewFeatureFragment newInstance(String contentTitle, String urlContent) {

        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, contentTitle);
        args.putString(PARAM_URL_CONTENT, urlContent);
        args.putBoolean(PARAM_IS_URL, true);

        WebViewFeatureFragment webViewFragment = new WebViewFeatureFragment();
        webViewFragment.setArguments(args);

        return webViewFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_web_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Falls back to the fixed default -14377763 when no "app_color" value is stored.
        int color = mAppSharedPreferences.getInt("app_color", -14377763);
        // add navbar
        mNavigationBarContainer.setBackgroundColor(color);
        mNavigationBarContainer.setVisibility(View.VISIBLE);

        // Turns on pinch zoom with the built-in controls. The overlay scroll bar style draws
        // scroll bars over the page edge instead of reserving space for them.
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    @Override
    public String getTitle(Context context) {
        return getArguments().getString(PARAM_TITLE);
    }

    @Override
    protected void onOpenWebLink(String link) {
        // Each button's drawable and enabled state come from the same canGoBack or canGoForward
        // check, so a button that cannot act is both disabled and shown with its disabled icon.
        if (mWebView.canGoBack()) {
            mGoBack.setImageResource(R.drawable.ic_web_view_back);
        } else {
            mGoBack.setImageResource(R.drawable.ic_web_view_back_disabled);
        }
        mGoBack.setEnabled(mWebView.canGoBack());

        if (mWebView.canGoForward()) {
            mGoForward.setImageResource(R.drawable.ic_web_view_forward);
        } else {
            mGoForward.setImageResource(R.drawable.ic_web_view_forward_disabled);
        }
        mGoForward.setEnabled(mWebView.canGoForward());
    }

    @OnClick(R.id.go_back)
    public void onBackClick() {
        mWebView.goBack();
    }

    @OnClick(R.id.go_forward)
    public void onForwardClick() {
        mWebView.goForward();
    }

    @OnClick(R.id.go_share)
    public void onShareClick() {
        // Returns early when the WebView has no current URL, so no intent is built from null.
        if (mWebView.getUrl() == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(mWebView.getUrl()));

        // startActivity throws when no installed app handles the VIEW intent. The exception is
        // logged and the user sees an alert instead of the fragment crashing.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showAlert(getActivity(), "Can't find app to open link");
        }
    }

    /**
     * Reloads the page the WebView is currently showing.
     */
    @OnClick(R.id.go_refresh)
    public void onRefreshClick() {
        mWebView.reload();
    }
}
