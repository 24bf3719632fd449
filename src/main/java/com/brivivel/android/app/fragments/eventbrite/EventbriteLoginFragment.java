/*
 * Signs an attendee in to an Eventbrite event, either with an email and order id or through a
 * barcode scan in BarcodeScannerFragment. Both paths, plus a demo shortcut, end in
 * onEventbriteResponse. It saves the attendee to SharedPreferences and then picks a route by
 * context. Inside ModalEventActivity it starts MainActivity and finishes. In single mode it
 * switches to the fragment chosen by FlowUtils. Otherwise it closes and forwards the attendee to
 * its target fragment. The scan option appears only on devices that report a camera.
 */
package com.brivivel.android.app.fragments.eventbrite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.annotations.IsSingle;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

public class EventbriteLoginFragment extends BaseAppFragment implements EventbriteAttendeeReceiver, Injectable {
    public static final String EVENT_ID = "event_id";
    public static final String EVENTBRITE_EVENT_ID = "eventbriteEventId";

    @InjectView(R.id.email_edit_text)
    EditText mEmailEditText;

    @InjectView(R.id.order_id_edit_text)
    EditText mOrderIdEditText;

    @EventId
    @Inject
    String mCurrentEventId;

    @AppId
    @Inject
    String mAppId;

    @InjectViews({R.id.scan_button, R.id.or})
    List<View> mCameraViews;

    @Inject
    SocialProvider mSocialProvider;

    @IsSingle
    @Inject
    boolean isSingle;

    @Inject
    FlowUtils mFlowUtils;

    @ForApplication
    @Inject
    SharedPreferences mSharedPreferences;

    @Inject
    ObjectMapper mMapper;

    /**
     * Set in onCreate and read in onViewCreated, which runs later, to show or hide the scan
     * controls.
     */
    private boolean mHasCamera;
    private String mEventId;
    private String mEventbriteEventId;

    public static EventbriteLoginFragment newInstance(String eventId, String eventbriteEventId) {
        EventbriteLoginFragment fragment = new EventbriteLoginFragment();
        Bundle b = Utils.fromStringPair(EVENT_ID, eventId);
        b.putString(EVENTBRITE_EVENT_ID, eventbriteEventId);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventId = getArguments().getString(EVENT_ID);
        mEventbriteEventId = getArguments().getString(EVENTBRITE_EVENT_ID);
        mHasCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_eventbrite_login;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the scan button and the "or" label together, so no separator is left over when
        // there is no camera.
        ButterKnife.apply(mCameraViews, Utils.<View>visibilityAction(mHasCamera ? View.VISIBLE : View.GONE));
    }

    @Override
    public void onEventbriteResponse(EventbriteAttendee attendee) {
        // Saved before any branch, so each of the three routes finds the attendee already stored.
        attendee.saveToPrefs(mSharedPreferences, mMapper);
        if (getActivity() instanceof ModalEventActivity) {
            Intent mainActivity = new Intent(getBaseActivity(), MainActivity.class);
            // Passes the injected app id and current event id, not the argument event id, into the
            // new MainActivity.
            BaseAppActivity.putArgs(mainActivity, mAppId, mCurrentEventId);
            startActivity(mainActivity);
            // Finishing the modal host keeps Back from returning to the sign-in screen.
            getActivity().finish();
        } else if (isSingle) {
            // The next fragment is chosen asynchronously, so the switch is moved onto the main
            // thread; this subscription is not tied to unsubscribeOnDestroyView.
            mFlowUtils.loginOrCompleteProfileFragment()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(f -> getBaseActivity().switchContent(f, true, true));
        } else {
            // Closes before forwarding; the target fragment must implement
            // EventbriteAttendeeReceiver, or the cast throws.
            closeFragment();
            ((EventbriteAttendeeReceiver) getTargetFragment()).onEventbriteResponse(attendee);
        }
    }

    @OnClick(R.id.scan_button)
    protected void scan() {
        BarcodeScannerFragment fragment = BarcodeScannerFragment.newInstance(mEventId);
        // Making this fragment the target means the scanner's receiver is this fragment, so scan
        // results come back through onEventbriteResponse; request code 98 is not read here.
        fragment.setTargetFragment(this, 98);
        getBaseActivity().switchContent(fragment);
    }

    @OnClick(R.id.login_button)
    protected void login() {
        String email = mEmailEditText.getText().toString();
        String order = mOrderIdEditText.getText().toString();

        // Demo credentials skip the network: the order id must be the app id followed by "demo",
        // for example app id "42" needs order "42demo". The attendee built here has only its name
        // set.
        if (email.equals("demo@demo.example") && order.equals(mAppId + "demo")) {
            final EventbriteAttendee demoAttendee = new EventbriteAttendee();
            demoAttendee.name = "Demo";
            onEventbriteResponse(demoAttendee);
        } else {

            // Errors are shown to the user with the exception's own message, unlike the scanner's
            // fixed "Ticket not found".
            unsubscribeOnDestroyView(
                    mSocialProvider.eventbriteVerifyOrder(email, order, mEventId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(attendee -> onEventbriteResponse(attendee),
                                    ex -> Utils.userError(getActivity(), ex, ex.getMessage(),
                                            "order id verify error")));
        }
    }

    @OnClick(R.id.buy_tickets_button)
    protected void buyTickets() {
        // Uses the Eventbrite event id from the arguments, not the app's event id used for
        // verification.
        Utils.openEventbriteBuyTicketsPage(getActivity(), mEventbriteEventId);
    }
}
