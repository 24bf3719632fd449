/*
 * Shows a news item: the title and time go into text views, and the content is substituted into
 * the base.html asset template and rendered in the WebView.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.utils.Utils;

/**
 * Shows a news item's title, time and HTML content.
 */
public class NewsDetailsFragment extends BaseAppFragment {

    /**
     * newInstance writes and onViewCreated reads these keys, so the two must stay in step.
     */
    private static final String PARAM_TITLE = "AboutDetailsFragment.PARAM_TITLE";
    private static final String PARAM_TIME = "AboutDetailsFragment.PARAM_TIME";
    private static final String PARAM_CONTENT = "AboutDetailsFragment.PARAM_CONTENT";

    @InjectView(R.id.time_text_view)
    TextView mTime;
    @InjectView(R.id.title_text_view)
    TextView mTitle;
    @InjectView(R.id.web_view)
    WebView mWebView;

    public static NewsDetailsFragment newInstance(final String title, final String time, final String content) {
        final Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_TIME, time);
        args.putString(PARAM_CONTENT, content);
        NewsDetailsFragment fragment = new NewsDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_news_details;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getArguments() must be non-null, so the fragment has to be created through newInstance.
        final String textContent = getArguments().getString(PARAM_CONTENT);
        final String title = getArguments().getString(PARAM_TITLE);
        final String time = getArguments().getString(PARAM_TIME);
        mTime.setText(time);
        mTitle.setText(title);

        final WebSettings settings = mWebView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // The content replaces the placeholder in the template; it must be non-null, because
        // String.replace throws NullPointerException on a null replacement.
        final String htmlContent = Utils
                .loadAssetTextAsString(getBaseActivity(), "base.html")
                .replace("###CONTENT###", textContent);

        // With a null base URL, relative links in the content have nothing to resolve against; the
        // utf-8 encoding matches the default set above.
        mWebView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
    }

    @Override
    public String getTitle(Context context) {
        // The same fixed title is used for every news item.
        return "News";
    }
}
