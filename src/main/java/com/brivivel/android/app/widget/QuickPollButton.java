package com.brivivel.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * One option of a quick poll. The poll card checks and unchecks the options itself, so they do
 * not need a RadioGroup.
 */
public class QuickPollButton extends RadioButton {

    public QuickPollButton(Context context) {
        super(context);
    }

    public QuickPollButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
