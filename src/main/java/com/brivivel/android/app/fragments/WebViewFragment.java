/*
 * Shows either a web address or an inline HTML string in a WebView, and newInstance's arguments
 * choose which. In URL mode a WebViewClient keeps navigation inside the view, switches the
 * progress layout while pages load and passes each finished page's URL to the onOpenWebLink hook.
 * In HTML mode the markup is loaded directly and the content state is shown at once.
 */
package com.brivivel.android.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.widget.ProgressLayout;

public class WebViewFragment extends BaseAppFragment {
    protected static final String PARAM_URL_CONTENT = "WebViewFragment.PARAM_URL_CONTENT";
    protected static final String PARAM_IS_URL = "WebViewFragment.PARAM_IS_URL";
    protected static final String PARAM_TITLE = "WebViewFragment.PARAM_TITLE";

    @InjectView(R.id.web_view) WebView mWebView;
    @InjectView(R.id.progress_layout) ProgressLayout mProgressLayout;

    /**
     * Packs the title, the address or markup, and the mode flag into the arguments that
     * onViewCreated and getTitle read back.
     */
    public static WebViewFragment newInstance(String title, String urlOrHtml, boolean isUrl) {
        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_URL_CONTENT, urlOrHtml);
        args.putBoolean(PARAM_IS_URL, isUrl);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.web_view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle args = getArguments();
        // A missing flag reads as false, so arguments without it are treated as HTML.
        boolean isURL = args.getBoolean(PARAM_IS_URL);
        String urlContent = args.getString(PARAM_URL_CONTENT);
        // prepend a scheme when the URL has none
        if (isURL && urlContent != null && !(urlContent.startsWith("http") || urlContent.startsWith("file"))) {
            urlContent = "http://" + urlContent;
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        if (isURL) {
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load clicked links itself instead of
                    // handing them elsewhere.
                    return false;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                    // Runs for each page that finishes loading in this view, with that page's URL.
                    onOpenWebLink(url);
                }
            });
            mWebView.loadUrl(urlContent);
        } else {
            mWebView.getSettings().setDefaultTextEncodingName("utf-8");
            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
            // With no base URL the markup is rendered as UTF-8 HTML, and the progress state is
            // never shown in this branch.
            mWebView.loadDataWithBaseURL(null, urlContent, "text/html", "utf-8", null);
        }
    }

    /**
     * Empty hook for subclasses, called from onPageFinished in URL mode only.
     */
    protected void onOpenWebLink(String url) {

    }

    @Override
    public String getTitle(Context context) {
        return getArguments().getString(PARAM_TITLE);
    }
}
