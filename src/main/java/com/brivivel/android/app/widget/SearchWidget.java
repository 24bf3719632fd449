/*
 * Configures the SearchView held by a menu's search item and relays its events to one optional
 * listener. Every text change is sent on as onSearchQueryChanged, and both the close button and
 * the collapse of the action item are sent on as onSearchClosed, so either path reports the search
 * as closed. The constructor also restyles the field with white text, an icon hint and custom
 * drawables.
 */
package com.brivivel.android.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.brivivel.android.app.R;

public class SearchWidget {

    public interface OnSearchQuerryChangedListener {
        public void onSearchQueryChanged(String query);

        public void onSearchClosed();
    }

    private MenuItem mMenuItem;
    private SearchWidget.OnSearchQuerryChangedListener mOnSearchQuerryChangedListener;

    /**
     * The menu must contain an action_search item whose action view is a support SearchView,
     * because the cast and all of the listener wiring below depend on it.
     */
    private SearchWidget(final Context context, Menu menu) {
        mMenuItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(mMenuItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d("Search", "onQueryTextSubmit: " + query);
                // Returning true marks the submission as handled, so SearchView takes no default
                // submit action; only live text changes reach the listener.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                Log.d("Search", "onQueryTextChange: " + query);
                if (mOnSearchQuerryChangedListener != null) {
                    mOnSearchQuerryChangedListener.onSearchQueryChanged(query);
                }
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (mOnSearchQuerryChangedListener != null) {
                    mOnSearchQuerryChangedListener.onSearchClosed();
                }
                // Returning true overrides SearchView's default close behaviour of clearing and
                // dismissing the field.
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(mMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                if (mOnSearchQuerryChangedListener != null) {
                    mOnSearchQuerryChangedListener.onSearchClosed();
                }
                return true;
            }
        });

        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

        // The leading spaces reserve room for an icon: the span over index 1 to 2 replaces the
        // second space with the search drawable, leaving one space before it and one after it.
        SpannableStringBuilder ssb = new SpannableStringBuilder("   Search");

        Drawable searchIcon = context.getResources().getDrawable(R.drawable.ic_action_search);
        // The icon is drawn a quarter larger than the text; at a 40 px text size its bounds become
        // 50 by 50.
        int textSize = (int) (searchAutoComplete.getTextSize() * 1.25);
        searchIcon.setBounds(0, 0, textSize, textSize);

        ssb.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        searchAutoComplete.setHint(ssb);
        searchAutoComplete.setHintTextColor(Color.WHITE);
        searchAutoComplete.setTextColor(Color.WHITE);
        // This keeps the IME from opening its full-screen extract editor, as it would for example
        // in landscape.
        searchAutoComplete.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.textfield_searchview);

        ((ImageView) searchView.findViewById(R.id.search_close_btn)).setImageResource(R.drawable.ic_action_remove);

    }

    /**
     * The constructor is private, so instances come only from this factory.
     */
    public static SearchWidget from(Context context, Menu menu) {
        return new SearchWidget(context, menu);
    }

    public void setOnSearchQuerryChangedListener(SearchWidget.OnSearchQuerryChangedListener onSearchQuerryChangedListener) {
        mOnSearchQuerryChangedListener = onSearchQuerryChangedListener;
    }

    public void setVisible(boolean visible) {
        mMenuItem.setVisible(visible);
    }
}
