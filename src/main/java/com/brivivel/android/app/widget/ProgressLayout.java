package com.brivivel.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivivel.android.app.R;

/**
 * Frame around a screen's content. PROGRESS and ERROR cover the content with an opaque panel that
 * shows a spinner or a message; CONTENT removes the panel. The content children are never touched.
 */
public class ProgressLayout extends FrameLayout {

    public enum State {
        CONTENT,
        PROGRESS,
        ERROR
    }

    private View mPanel;
    private ProgressBar mProgressBar;
    private TextView mErrorTextView;

    public ProgressLayout(Context context) {
        super(context);
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addPanel();
    }

    /**
     * The panel is added after the inflated children, so it is drawn above them.
     */
    private void addPanel() {
        FrameLayout panel = new FrameLayout(getContext());
        panel.setBackgroundColor(getResources().getColor(R.color.progress_layout_background));
        // Clickable, so touches do not reach the covered content.
        panel.setClickable(true);

        mProgressBar = new ProgressBar(getContext());
        panel.addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mErrorTextView = new TextView(getContext());
        mErrorTextView.setGravity(Gravity.CENTER);
        mErrorTextView.setTextColor(getResources().getColor(R.color.progress_layout_error_text));
        panel.addView(mErrorTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        panel.setVisibility(View.GONE);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mPanel = panel;
    }

    public void switchState(State state) {
        switchState(state, null);
    }

    /**
     * @param message shown only in the ERROR state
     */
    public void switchState(State state, String message) {
        if (mPanel == null) {
            addPanel();
        }
        mPanel.setVisibility(state == State.CONTENT ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(state == State.PROGRESS ? View.VISIBLE : View.GONE);
        mErrorTextView.setVisibility(state == State.ERROR ? View.VISIBLE : View.GONE);
        mErrorTextView.setText(message);
    }
}
