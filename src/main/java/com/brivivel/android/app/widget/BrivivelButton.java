package com.brivivel.android.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivel.android.app.R;

/**
 * Button made of an icon followed by a label. In layouts the label comes from android:text, the
 * icon from android:src and the label colour from android:textColor (white when not given). Without
 * an android:background the button is brivivel blue, so the white label stays readable.
 */
public class BrivivelButton extends LinearLayout {

    /**
     * Sorted by attribute id, as obtainStyledAttributes requires.
     */
    private static final int[] ATTRS = {android.R.attr.textColor, android.R.attr.src, android.R.attr.text};

    private ImageView mImageView;
    private TextView mTextView;

    public BrivivelButton(Context context) {
        this(context, null);
    }

    public BrivivelButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        if (getBackground() == null) {
            setBackgroundColor(getResources().getColor(R.color.brivivel_blue));
            int padding = getResources().getDimensionPixelSize(R.dimen.small_margin);
            setPadding(padding, padding, padding, padding);
        }

        mImageView = new ImageView(context);
        addView(mImageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mTextView = new TextView(context);
        mTextView.setPadding(getResources().getDimensionPixelSize(R.dimen.brivivel_button_text_padding), 0, 0, 0);
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mTextView.setTextColor(a.getColor(0, getResources().getColor(R.color.brivivel_button_text)));
        mImageView.setImageDrawable(a.getDrawable(1));
        mTextView.setText(a.getText(2));
        a.recycle();
    }

    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    public void setImageDrawable(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }

    /**
     * A disabled button is drawn half transparent.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    public void setBackgroundDrawableColor(int color) {
        setBackgroundColor(color);
    }
}
