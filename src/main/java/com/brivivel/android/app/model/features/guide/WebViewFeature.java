/*
 * A "webview" feature; its nested webview object carries a single url.
 */
package com.brivivel.android.app.model.features.guide;

import com.brivivel.android.app.model.features.base.Feature;

public class WebViewFeature extends Feature {

    public static class Webview {
        public String url;
    }

    public Webview webview;
}
