/*
 * Shows the thank-you card after a quick poll vote, with the poll's time and a results button only
 * for public polls. Pressing the button clears the entry's votedAt and removes the PREFIX key that
 * PollQuestionTimeLineViewHolder stores after a successful vote, then asks the adapter to update.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollEntry;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.brivivel.android.app.utils.Utils;

public class PollThanksTimeLineViewHolder extends TimelineViewHolder {

    /**
     * Public so the question holder can build the same store key.
     */
    public static final String PREFIX = "showCongratsFor:";
    @InjectView(R.id.time_text_view) TextView mTimeTextView;
    @InjectView(R.id.show_results) Button showResultsButton;
    private QuickPollEntry mQuickPollEntry;

    protected PollThanksTimeLineViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    protected void bindView(TimeLineItem entry, Context context) {
        QuickPollTimeLineItem quickPollEntry = (QuickPollTimeLineItem) entry;
        mQuickPollEntry = quickPollEntry.entry;
        // Shows the poll's creation time, not the vote time.
        mTimeTextView.setText(Utils.getRelativeTimeSpanString(quickPollEntry.entry.createdAt.getTime()));
        showResultsButton.setVisibility(mQuickPollEntry.isPublic ? View.VISIBLE : View.GONE);
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.timeline_poll_thanks, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.polls_icon;
    }

    @OnClick(R.id.show_results)
    protected void showResults() {
        // Undoes both markers set on a successful vote before requesting the update.
        mQuickPollEntry.votedAt = 0;
        getBaseSocialContentAdapter().getCustomStore().remove(PREFIX + mQuickPollEntry.id);
        getBaseSocialContentAdapter().requestUpdate();
    }
}
