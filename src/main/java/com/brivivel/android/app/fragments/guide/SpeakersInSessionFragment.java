/*
 * Lists, in the speakers tab of a session's details, the speakers whose scheduled sessions include
 * the session id given to newInstance. onViewCreated reads that id back from the arguments and
 * subscribes to the application config from the activity's provider, handing the subscription to
 * unsubscribeOnDestroyView. Each delivered config goes to a static callback holding the fragment
 * and the id, which scans every speakers feature and sets a new adapter on the list. A tap on a
 * row opens that speaker's details.
 */
package com.brivivel.android.app.fragments.guide;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SpeakersAdapter;
import com.brivivel.android.app.annotations.BriefcaseEventId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import rx.functions.Action1;

/**
 * Speakers tab of the session details. The list is filled by SessionSpeakersCallback each time
 * the config is delivered.
 */
public class SpeakersInSessionFragment extends BaseAppFragment implements Injectable {
    /**
     * Argument key under which newInstance stores the session id and onViewCreated reads it.
     */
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
        // The callback reaches mListView through the fragment, so it relies on the view being
        // created before the subscription starts.
        unsubscribeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig()
                .subscribe(new SessionSpeakersCallback(this, sessionId)));
    }

    /**
     * Config callback that lists the speakers of one session.
     */
    private static class SessionSpeakersCallback implements Action1<AppStageConfig> {
        final SpeakersInSessionFragment fragment;
        final String sessionId;

        SessionSpeakersCallback(SpeakersInSessionFragment fragment, String sessionId) {
            this.fragment = fragment;
            this.sessionId = sessionId;
        }

        @Override
        public void call(AppStageConfig config) {
            // A fresh list per delivery, so a new config replaces the shown speakers instead of
            // adding to them.
            List<Speaker> speakers = new ArrayList<>();
            for (SpeakersFeature speakersFeature : config.data.getFeaturesByClass(SpeakersFeature.class)) {
                // A feature with no speakers, or a speaker with no sessions, is skipped rather
                // than failing.
                if (speakersFeature.speakers != null) {
                    for (Speaker s : speakersFeature.speakers) {
                        // The match is by exact id: a speaker with sessions "s1" and "s2" shows in
                        // both tabs, and a speaker present in two speakers features is added once
                        // for each.
                        if (s.scheduleSessions != null && s.scheduleSessions.contains(this.sessionId)) {
                            speakers.add(s);
                        }
                    }
                }
            }
            // Clears whatever padding the list layout set, so the rows fill the list's full width.
            this.fragment.mListView.setPadding(0, 0, 0, 0);
            // White, with a matching cache colour hint so the scrolling list does not draw
            // a different colour.
            this.fragment.mListView.setBackgroundColor(Color.WHITE);
            this.fragment.mListView.setCacheColorHint(Color.WHITE);
            SpeakersAdapter speakersAdapter = new SpeakersAdapter(this.fragment.getActivity(), speakers, this.fragment.mHelperRepository, this.fragment.mAppStageID);
            speakersAdapter.setDontSetBackground(true);
            // The details screen is opened by speaker id, not with the speaker object itself.
            speakersAdapter.setOnItemClickListener(this::onSpeakerSelected);
            this.fragment.mListView.setAdapter(speakersAdapter);
        }

        private void onSpeakerSelected(Speaker speaker) {
            this.fragment.getBaseActivity().switchContent(SpeakerDetailsFragment.newInstance(speaker.id));
        }
    }
}
