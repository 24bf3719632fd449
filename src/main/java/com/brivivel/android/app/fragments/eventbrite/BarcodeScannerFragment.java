/*
 * Lets the user scan a ticket barcode with the camera and verifies it for the event id passed in
 * the arguments. A decoded barcode goes to the injected SocialProvider, and the verified attendee
 * goes to the target fragment. The camera runs only between onResume and onPause. After every
 * verification attempt it is started again, so the user can keep scanning until one succeeds. The
 * target fragment must implement EventbriteAttendeeReceiver, because onCreate casts it.
 */
package com.brivivel.android.app.fragments.eventbrite;

import android.os.Bundle;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;
import com.google.zxing.Result;

import javax.inject.Inject;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import rx.android.schedulers.AndroidSchedulers;

public class BarcodeScannerFragment extends BaseAppFragment implements
        EventbriteAttendeeReceiver, ZXingScannerView.ResultHandler, Injectable {
    public BarcodeScannerFragment() {
    }

    public static final String EVENT_ID = "eventId";
    @InjectView(R.id.scanner_view)
    ZXingScannerView mScannerView;
    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;
    @Inject
    SocialProvider mSocialProvider;

    public static BarcodeScannerFragment newInstance(String eventId) {
        BarcodeScannerFragment fragment = new BarcodeScannerFragment();
        fragment.setArguments(Utils.fromStringPair(EVENT_ID, eventId));
        return fragment;
    }

    private String mEventId;
    /**
     * Taken from getTargetFragment() in onCreate, so the caller must call setTargetFragment before
     * the fragment is created; otherwise this is null, or the cast throws.
     */
    private EventbriteAttendeeReceiver mReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventId = getArguments().getString(EVENT_ID);
        mReceiver = (EventbriteAttendeeReceiver) getTargetFragment();
    }

    @Override
    public void handleResult(Result result) {
        String barcode = result.getText();
        // The progress state covers the scanner while the network call runs; finallyDo switches
        // back to content on both success and error.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
        unsubscribeOnDestroyView(
                mSocialProvider.eventbriteVerifyBarcode(barcode, mEventId)
                .observeOn(AndroidSchedulers.mainThread())
                .finallyDo(() -> {
                    mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                    // Restarts the camera after every attempt, so after a "Ticket not found" error
                    // the user can scan again without leaving.
                    mScannerView.startCamera();
                })
                .subscribe(
                        eResponse -> {
                            // The fragment closes before the result is handed on, so the receiver
                            // acts on the attendee only once the scanner is gone.
                            closeFragment();
                            mReceiver.onEventbriteResponse(eResponse);
                        },
                        ex -> Utils.userError(getActivity(), ex,
                                "Ticket not found", "barcode verify error")
                )
        );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered once the injected view exists; without it decoded barcodes would never reach
        // handleResult.
        mScannerView.setResultHandler(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is hidden only while scanning and shown again in onPause, keeping the two
        // calls paired.
        getBaseActivity().getSupportActionBar().hide();
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        getBaseActivity().getSupportActionBar().show();
        mScannerView.stopCamera();
        super.onPause();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_barcode_scanner;
    }

    /**
     * Takes the same route as a successful scan: close this fragment, then forward to the
     * receiver.
     */
    @Override
    public void onEventbriteResponse(EventbriteAttendee response) {
        closeFragment();
        mReceiver.onEventbriteResponse(response);
    }
}
