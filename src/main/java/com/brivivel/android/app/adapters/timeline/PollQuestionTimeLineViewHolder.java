/*
 * Shows a quick poll question with up to five option buttons and a vote button, with at most one
 * option checked. bindView fills the buttons from the poll's options and restores the choice kept
 * in the adapter's custom store under "poll:" plus the poll id. itemClicked checks the tapped
 * button and writes its index back there. submit sends the selected index through the social
 * provider inside loginedAction. On success it marks the entry voted, stores the vote time under
 * PollThanksTimeLineViewHolder.PREFIX and requests an adapter update.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollEntry;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.QuickPollButton;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class PollQuestionTimeLineViewHolder extends TimelineViewHolder {

    /**
     * Prefix for the custom store key holding the chosen option per poll.
     */
    protected static final String POLL = "poll:";
    @InjectView(R.id.question) TextView mQuestionTextView;
    @InjectView(R.id.time_text_view) TextView mTimeTextView;
    @InjectViews({
            R.id.item_1,
            R.id.item_2,
            R.id.item_3,
            R.id.item_4,
            R.id.item_5
    }) List<QuickPollButton> mButtons;
    private QuickPollEntry mQuickPollEntry;
    /**
     * Index in mButtons of the checked option, or -1 when none is checked.
     */
    private int selected = -1;

    protected PollQuestionTimeLineViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    protected void bindView(TimeLineItem entry, Context context) {
        QuickPollTimeLineItem quickPollEntry = (QuickPollTimeLineItem) entry;
        mQuickPollEntry = quickPollEntry.entry;

        mQuestionTextView.setText(quickPollEntry.entry.question);
        List<String> options = quickPollEntry.entry.options;

        // set variable items from options
        for(int i = 0 ; i < 5 ; ++i) {
            final QuickPollButton button = mButtons.get(i);
            if (i < options.size()) {
                button.setVisibility(View.VISIBLE);
                button.setText(options.get(i));
            } else {
                mButtons.get(i).setVisibility(View.GONE);
            }
            // Clears checks left over from a poll previously bound to this holder.
            button.setChecked(false);
        }

        // Reset before restoring, so a poll with no stored choice starts unselected.
        selected = -1;
        final Integer pos = (Integer) getBaseSocialContentAdapter().getCustomStore().get(POLL + mQuickPollEntry.id);
        if(pos != null) {
            // Goes through the click path, which sets selected and the checked state.
            itemClicked(mButtons.get(pos));
        }
        mTimeTextView.setText(Utils.getRelativeTimeSpanString(quickPollEntry.entry.createdAt.getTime()));
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.timeline_poll_question, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.polls_icon;
    }

    @OnClick({
            R.id.item_1,
            R.id.item_2,
            R.id.item_3,
            R.id.item_4,
            R.id.item_5
    })
    protected void itemClicked(View view) {
        for(int i = 0; i < mButtons.size() ; ++i){
            final QuickPollButton button = mButtons.get(i);
            if(view == button) {
                selected = i;
                button.setChecked(true);
                // Saved per poll id so the choice survives rebinding.
                getBaseSocialContentAdapter().getCustomStore().put(POLL + mQuickPollEntry.id, i);
            } else {
                button.setChecked(false);
            }
        }
    }

    @OnClick(R.id.vote_button)
    protected void submit() {
        getBaseSocialContentAdapter().loginedAction(() -> {
            // Captured at tap time, so the callbacks update the poll that was voted on even if the
            // holder is rebound before the response arrives.
            final QuickPollEntry capturedEntry = mQuickPollEntry;
            final int capturedSelected = selected;
            getBaseSocialContentAdapter().mSocialProvider.vote(mQuickPollEntry.id, selected)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                                // Stored one-based: choosing the first option (index 0) records 1.
                                capturedEntry.voted = capturedSelected + 1;
                                final long time = System.currentTimeMillis();
                                capturedEntry.votedAt = time;
                                // PollThanksTimeLineViewHolder removes this key when its results
                                // button is pressed.
                                getBaseSocialContentAdapter().getCustomStore().put(PollThanksTimeLineViewHolder.PREFIX + capturedEntry.id, time);
                                getBaseSocialContentAdapter().requestUpdate();
                                Timber.d("Submited quick poll item %d for %s", capturedSelected, capturedEntry.id);
                            }
                            , ex -> {
                                Timber.e(ex, "Error while voting for %s with selected item %d", capturedEntry.id, capturedSelected);
                                // On failure the entry is left unmarked; only a log line and an
                                // alert result.
                                Utils.showAlert(getBaseSocialContentAdapter().getContext(), "Failed");
                            }
                    );
        });
    }

}
