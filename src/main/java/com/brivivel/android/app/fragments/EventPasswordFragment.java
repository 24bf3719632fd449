/*
 * Asks for an event's access code and checks it against the code passed in when the fragment was
 * created. newInstance stores the expected code, event id and Eventbrite flag as arguments.
 * onViewCreated masks the field and raises the keyboard. The submit click compares the typed text
 * with the stored code, then either returns and notifies the target fragment or shows an error
 * dialog.
 */
package com.brivivel.android.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;

public class EventPasswordFragment extends BaseAppFragment {
    private static final String PARAM_CODE = "EventPasswordFragment.PARAM_CODE";
    private static final String PARAM_EVENT_ID = "EventPasswordFragment.PARAM_EVENT_ID";
    private static final String PARAM_IS_EVENTBRITE = "EventPasswordFragment.PARAM_IS_EVENTBRITE";

    @InjectView(R.id.access_code)
    EditText accessCode;

    /**
     * The values travel in the arguments bundle rather than in fields, so they are kept when the
     * system recreates the fragment; the submit handler reads them back from it.
     */
    public static EventPasswordFragment newInstance( String code, boolean isEventbrite, String eventID) {
        Bundle args = new Bundle();

        args.putString(PARAM_CODE, code);
        args.putString(PARAM_EVENT_ID, eventID);
        args.putBoolean(PARAM_IS_EVENTBRITE, isEventbrite);

        EventPasswordFragment event_password_fragment = new EventPasswordFragment();

        event_password_fragment.setArguments(args);


        return event_password_fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_event_password;
    }

    @Override
    public String getTitle(Context context) {

        return "Event Password";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        accessCode.setTypeface(Typeface.DEFAULT);
        // Masking is applied after the typeface is set. Focus plus showSoftInput open the keyboard
        // on the code field as soon as the view appears.
        accessCode.setTransformationMethod(new PasswordTransformationMethod());

        accessCode.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(accessCode, 0);

    }





    @OnClick(R.id.submit)
    public void onCheckInClick() {

        final String paramAccessCode = getArguments().getString(PARAM_CODE);
        final String paramEventID = getArguments().getString(PARAM_EVENT_ID);
        final boolean paramIsEventbrite = getArguments().getBoolean(PARAM_IS_EVENTBRITE);
        final String code = accessCode.getText().toString();


        // The match is exact and case-sensitive: typing "ABC" when "abc" is expected falls to the
        // error dialog and leaves the typed text in place.
        if (paramAccessCode.equals(code)) {
            // Back navigation runs first. Then the target fragment gets the Eventbrite flag and
            // event id; it must have been set and be an EventCardFragment, or the cast fails.
            getBaseActivity().onBackPressed();
            ((EventCardFragment) getTargetFragment()).onEnterAccessCode(paramIsEventbrite, paramEventID);
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Invalid Password")
                    .setMessage("The password you entered is invalid, please try again.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    }
