/*
 * Verifies an Eventbrite order from an email and order id typed into a form. It checks them
 * against the event id passed in the arguments. While the injected SocialProvider checks them, a
 * progress state covers the form, and it returns to the content state whether or not the check
 * succeeds. On success the fragment closes and passes the attendee to its target fragment, which
 * must implement EventbriteAttendeeReceiver.
 */
package com.brivivel.android.app.fragments.eventbrite;

import android.os.Bundle;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

public class EventbriteOrderFragment extends BaseAppFragment implements Injectable {
    public EventbriteOrderFragment() {
    }

    @InjectView(R.id.email_edit_text)
    EditText emailEditText;

    @InjectView(R.id.order_id_edit_text)
    EditText orderEditText;

    @Inject
    SocialProvider mSocialProvider;

    /**
     * Private, so newInstance is the only way to supply the event id that onCreate reads.
     */
    private static final String EVENT_ID = "eventId";
    private String mEventId;
    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    public static EventbriteOrderFragment newInstance(String eventId) {
        EventbriteOrderFragment fragment = new EventbriteOrderFragment();
        fragment.setArguments(Utils.fromStringPair(EVENT_ID, eventId));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventId = getArguments().getString(EVENT_ID);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_eventbrite_order;
    }

    @OnClick(2131230963)
    protected void onCheckin() {

        // Progress is shown first, so the form is covered during the whole request.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

        String email = emailEditText.getText().toString();
        String order = orderEditText.getText().toString();

        // The subscription is disposed when the view is destroyed, so no callback touches views
        // that are gone.
        unsubscribeOnDestroyView(
                mSocialProvider.eventbriteVerifyOrder(email, order, mEventId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .finallyDo(() -> mProgressLayout.switchState(ProgressLayout.State.CONTENT))
                        .subscribe(eResponse -> {
                            // Unlike the scanner, the target is cast only here, at call time; a
                            // missing target or one that does not implement the receiver fails
                            // only after a successful check.
                            closeFragment();
                            ((EventbriteAttendeeReceiver) getTargetFragment()).onEventbriteResponse(eResponse);
                        }, ex -> Utils.userError(getActivity(), ex, ex.getMessage(), "order id verify error")));
    }
}
