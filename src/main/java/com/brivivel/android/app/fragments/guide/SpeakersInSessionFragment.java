package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.BriefcaseEventId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import javax.inject.Inject;

/**
 * Speakers tab of the session details. The config callback that fills the list is
 * SpeakersInSessionFragment$1, so this class must not declare an anonymous class of its own.
 */
public class SpeakersInSessionFragment extends BaseAppFragment implements Injectable {
    private static final String PARAM_SESSION_ID = "SpeakersInSessionFragment.PARAM_SESSION_ID";

    @InjectView(R.id.list) protected ListView mListView;

    @Inject protected HelperRepository mHelperRepository;
    @Inject @BriefcaseEventId protected String mAppStageID;

    public static SpeakersInSessionFragment newInstance(String sessionId) {
        final SpeakersInSessionFragment fragment = new SpeakersInSessionFragment();
        fragment.setArguments(Utils.fromStringPair(PARAM_SESSION_ID, sessionId));
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.list_with_dividers;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String sessionId = getArguments().getString(PARAM_SESSION_ID);
        unsubscribeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig()
                .subscribe(new SpeakersInSessionFragment$1(this, sessionId)));
    }
}
