package com.brivivel.android.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.brivivel.android.app.R;

/**
 * Row for one social network: its icon and name, the connected account name, and an optional
 * on/off switch. In layouts the name comes from android:text and the icon from android:src.
 * Clicking the row (outside the switch) runs the connect listener.
 */
public class SocialSwitch extends LinearLayout {

    /**
     * Sorted by attribute id, as obtainStyledAttributes requires.
     */
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};

    private ImageView mIconImageView;
    private TextView mAccountNameTextView;
    private Switch mSwitch;

    public SocialSwitch(Context context) {
        this(context, null);
    }

    public SocialSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mIconImageView = new ImageView(context);
        addView(mIconImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.social_switch_text_padding);
        texts.setPadding(padding, 0, padding, 0);
        TextView nameTextView = new TextView(context);
        nameTextView.setTextColor(getResources().getColor(R.color.social_switch_name));
        texts.addView(nameTextView);
        mAccountNameTextView = new TextView(context);
        mAccountNameTextView.setTextColor(getResources().getColor(R.color.social_switch_account));
        mAccountNameTextView.setVisibility(View.GONE);
        texts.addView(mAccountNameTextView);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mSwitch = new Switch(context);
        addView(mSwitch, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mIconImageView.setImageDrawable(a.getDrawable(0));
        nameTextView.setText(a.getText(1));
        a.recycle();
    }

    public void setSwitchListener(CompoundButton.OnCheckedChangeListener listener) {
        mSwitch.setOnCheckedChangeListener(listener);
    }

    /**
     * An empty or null name hides the account line.
     */
    public void setAccountName(String accountName) {
        mAccountNameTextView.setText(accountName);
        mAccountNameTextView.setVisibility(TextUtils.isEmpty(accountName) ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the switch and dims the icon when inactive.
     */
    public void setActive(boolean active) {
        mSwitch.setChecked(active);
        mIconImageView.setAlpha(active ? 1f : 0.4f);
    }

    public void showSwitch(boolean show) {
        mSwitch.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setConnectOnClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }
}
