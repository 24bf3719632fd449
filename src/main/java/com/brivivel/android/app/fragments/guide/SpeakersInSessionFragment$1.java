package com.brivivel.android.app.fragments.guide;

import com.brivivel.android.app.adapters.guide.SpeakersAdapter;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.items.Speaker;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/**
 * Config callback that lists the speakers of one session, captured as val$sessionId.
 */
class SpeakersInSessionFragment$1 implements Action1<AppStageConfig> {
    final SpeakersInSessionFragment this$0;
    final String val$sessionId;

    SpeakersInSessionFragment$1(SpeakersInSessionFragment this$0, String sessionId) {
        this.this$0 = this$0;
        this.val$sessionId = sessionId;
    }

    @Override
    public void call(AppStageConfig config) {
        // A speaker listed in several speakers features is added once per feature.
        List<Speaker> speakers = new ArrayList<>();
        for (SpeakersFeature speakersFeature : config.data.getFeaturesByClass(SpeakersFeature.class)) {
            if (speakersFeature.speakers != null) {
                for (Speaker s : speakersFeature.speakers) {
                    // Membership is decided by the speaker's own scheduleSessions ids, not by the
                    // session's speaker list.
                    if (s.scheduleSessions != null && s.scheduleSessions.contains(this.val$sessionId)) {
                        speakers.add(s);
                    }
                }
            }
        }
        this.this$0.mListView.setPadding(0, 0, 0, 0);
        // -1 is the colour int 0xFFFFFFFF, opaque white. The matching cache colour hint keeps the
        // scrolling list from drawing a different colour.
        this.this$0.mListView.setBackgroundColor(-1);
        this.this$0.mListView.setCacheColorHint(-1);
        SpeakersAdapter speakersAdapter = new SpeakersAdapter(this.this$0.getActivity(), speakers, this.this$0.mHelperRepository, this.this$0.mAppStageID);
        speakersAdapter.setDontSetBackground(true);
        speakersAdapter.setOnItemClickListener(this::onSpeakerSelected);
        this.this$0.mListView.setAdapter(speakersAdapter);
    }

    private void onSpeakerSelected(Speaker speaker) {
        // Only the id is passed, so the details screen looks the speaker up again in the config.
        this.this$0.getBaseActivity().switchContent(SpeakerDetailsFragment.newInstance(speaker.id));
    }
}
