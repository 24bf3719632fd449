/*
 * Finds an event from a code the user types by searching the current event list once per click. On
 * a match it switches to the events list and then to that event's card and hides the keyboard.
 * With no match it shows "Nothing found". Errors are logged and shown as a generic alert.
 */
package com.brivivel.android.app.fragments;

import android.text.TextUtils;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.ReactiveDataFacade.EventCardTuple;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class EventCodeFragment extends BaseAppFragment implements Injectable {

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @InjectView(R.id.enter_code)
    EditText mEnterCode;

    public static EventCodeFragment newInstance() {
        return new EventCodeFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_enter_code;
    }

    @OnClick(R.id.find_event)
    public void onFindEventClick() {
        final String paramCode = mEnterCode.getText().toString();

        // Empty input alerts the user and skips the search entirely.
        if (TextUtils.isEmpty(paramCode)) {
            Utils.showAlert(getActivity(), "Please enter code");
            return;
        }

        // Each click searches the current list once.
        unsubscribeOnDestroyView(mReactiveDataFacade.getEventTuplesListUpdates()
                .first()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tuples -> {
                    boolean found = false;
                    // Cards with no code are skipped, and codes must match exactly. Only the first
                    // matching event is opened because of the break.
                    for (EventCardTuple eventCardTuple : tuples) {
                        if (!TextUtils.isEmpty(eventCardTuple.second.eventCode)
                                &&
                                eventCardTuple.second.eventCode.equals(paramCode)) {
                            // The events list is switched in first and the card on top of it. The
                            // two calls pass opposite boolean flags to switchContent.
                            getBaseActivity().switchContent(EventsListFragment.newInstance(), true, false);
                            getBaseActivity().switchContent(EventCardFragment.newInstance(eventCardTuple.first.id), false, true);
                            found = true;
                            Utils.hideKeyboard(getBaseActivity(), mEnterCode);
                            break;
                        }
                    }
                    // Reached with found still false when no card's code matched, including when
                    // the list is empty.
                    if (!found) {
                        Utils.showAlert(getActivity(), "Nothing found");
                    }
                },
                ex -> {
                    // Any error from the list stream is logged and shown as "Unknown error".
                    Timber.e(ex, "ERROR");
                    Utils.showAlert(getActivity(), "Unknown error");
                }));

    }

}
