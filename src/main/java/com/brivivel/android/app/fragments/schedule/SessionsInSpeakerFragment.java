/*
 * Collects every session, across all schedule features, whose speakers list holds the speaker id.
 * It sorts them by start time and shows them in a list. Tapping a row opens SessionFragment for
 * that session.
 */
package com.brivivel.android.app.fragments.schedule;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sessions tab of the speaker details: every session whose speakers list holds the speaker id,
 * by start time.
 */
public class SessionsInSpeakerFragment extends BaseAppFragment {
    /**
     * Argument key under which newInstance stores the speaker id.
     */
    private static final String PARAM_SPEAKER_ID = "SessionsInSpeakerFragment.PARAM_SPEAKER_ID";

    @InjectView(R.id.list) protected ListView mListView;

    public static SessionsInSpeakerFragment newInstance(String speakerId) {
        final SessionsInSpeakerFragment fragment = new SessionsInSpeakerFragment();
        fragment.setArguments(Utils.fromStringPair(PARAM_SPEAKER_ID, speakerId));
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.list_with_dividers;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String speakerId = getArguments().getString(PARAM_SPEAKER_ID);
        // Each config emission rebuilds the list with a new adapter.
        unsubscribeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig()
                .subscribe(config -> showSessions(speakerId, config)));
    }

    private void showSessions(String speakerId, AppStageConfig config) {
        final List<Session> sessions = new ArrayList<>();
        // No break here: every schedule feature and day is searched, so every matching session is
        // collected.
        for (ScheduleFeature feature : config.data.getFeaturesByClass(ScheduleFeature.class)) {
            if (feature.days != null) {
                for (Day day : feature.days) {
                    if (day.sessions != null) {
                        for (Session session : day.sessions) {
                            // Sessions with a null speakers list are skipped.
                            if (session.speakers != null && session.speakers.contains(speakerId)) {
                                sessions.add(session);
                            }
                        }
                    }
                }
            }
        }
        // Ascending Date order, so the earliest session comes first.
        Collections.sort(sessions, (lhs, rhs) -> lhs.startTime.compareTo(rhs.startTime));

        // SESSIONS_IN_SPEAKER mode, together with the briefcase event id and helper repository, is
        // passed to the shared session adapter.
        final SessionsAdapter adapter = new SessionsAdapter(getActivity(), sessions,
                getBaseActivity().getBriefcaseEventId(), SessionsAdapter.Mode.SESSIONS_IN_SPEAKER,
                getBaseActivity().getHelperRepository());
        adapter.setOnItemClickListener(this::openSession);
        mListView.setAdapter(adapter);
    }

    private void openSession(Session session) {
        // Only the id is passed, and SessionFragment looks the session up again in the config.
        getBaseActivity().switchContent(SessionFragment.newInstance(session.id));
    }
}
