/*
 * Shows and sends the private chat between the badge myBadgeId and the badge oponentBadgeId given
 * in the arguments. onCreate asks for a chat update. onViewCreated subscribes to the conversation
 * updates for the other badge; each emission is reversed into the adapter, scrolled to the end,
 * and its newest message is marked read. Sending posts through SocialProvider, then asks for
 * another chat update before clearing the input. The clear menu item stores a ChatClearBriefcase
 * for the newest shown message.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.briefcase.ChatClearBriefcase;
import com.brivivel.android.app.model.briefcase.ChatReadBriefcase;
import com.brivivel.android.app.model.chat.Message;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Private messages between one of my badges and one other badge, oldest first. Shown messages are
 * marked read (ChatReadBriefcase); the menu clears the conversation (ChatClearBriefcase).
 */
public class ChatFragment extends BaseAppFragment implements Injectable {
    /**
     * These are argument keys; newInstance writes them, and onCreate and getTitle read them.
     */
    private static final String PARAM_OPONENT_ID = "ChatFragment.PARAM_OPONENT_ID";
    private static final String PARAM_MY_ID = "ChatFragment.PARAM_MY_ID";
    private static final String PARAM_OPONENT_NAME = "ChatFragment.PARAM_OPONENT_NAME";
    /**
     * Id of the only menu item this fragment adds.
     */
    private static final int ITEM_CLEAR = 1;

    @Inject ReactiveDataFacade mReactiveDataFacade;
    @Inject SocialProvider mSocialProvider;
    @Inject BriefcaseHelper mBriefcaseHelper;
    @Inject KeenHelper mKeenHelper;

    @InjectView(R.id.list) ListView mListView;
    @InjectView(R.id.message_edit_text) EditText mMessageEditText;
    @InjectView(R.id.send_button) View mSendButton;

    private String mOponentId;
    private String mMyId;
    private ChatAdapter mAdapter;

    /**
     * oponentBadgeId is the other person's badge, myBadgeId the badge messages are sent from.
     */
    public static ChatFragment newInstance(String oponentBadgeId, String myBadgeId, String oponentName) {
        final Bundle args = new Bundle();
        args.putString(PARAM_OPONENT_ID, oponentBadgeId);
        args.putString(PARAM_MY_ID, myBadgeId);
        args.putString(PARAM_OPONENT_NAME, oponentName);
        final ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_chat;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mOponentId = getArguments().getString(PARAM_OPONENT_ID);
        mMyId = getArguments().getString(PARAM_MY_ID);
        // This subscription is tied to the fragment's life and its emissions are dropped; the list
        // is fed only by getConversationUpdates in onViewCreated.
        unsubscribeOnDestroy(mReactiveDataFacade.updateChat(null, null, -1).subscribe(RxUtils.nop()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new ChatAdapter(getActivity(), mMyId);
        mListView.setAdapter(mAdapter);

        // Subscribed per view, so a rebuilt view gets a new adapter and a new subscription.
        unsubscribeOnDestroyView(mReactiveDataFacade.getConversationUpdates(mOponentId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showMessages, ex -> Timber.e(ex, "chat error")));
    }

    private void showMessages(List<Message> messages) {
        // The chat list comes newest first; the screen shows it oldest first.
        final List<Message> sorted = new ArrayList<>(messages);
        Collections.reverse(sorted);
        mAdapter.swap(sorted);
        // Scrolls to the newest message, which is now last.
        mListView.setSelection(sorted.size() - 1);
        if (!sorted.isEmpty()) {
            // After the reverse, the newest message is last; e.g. ids newest-first [m3, m2, m1]
            // become [m1, m2, m3], and m3 is marked.
            markRead(sorted.get(sorted.size() - 1).id);
        }
    }

    /**
     * Saves a read marker only when the message is newer than the stored one, so saving it (which
     * re-emits the conversation) does not save again.
     */
    private void markRead(String lastMessageId) {
        // A one-element array lets the lambda set a result, since captured locals must be
        // effectively final.
        final String[] last = new String[1];
        // If several read markers match the other badge, the last one visited wins.
        mBriefcaseHelper.forEach(ChatReadBriefcase.class, bf -> {
            if (bf.attrs.badge.equals(mOponentId)) {
                last[0] = bf.attrs.last;
            }
        });
        // The ids are compared as strings, lexicographically: with "m2" stored, "m3" is saved,
        // while "m2" or "m1" is not.
        if (last[0] == null || last[0].compareTo(lastMessageId) < 0) {
            mBriefcaseHelper.saveLocal(new ChatReadBriefcase(mOponentId, lastMessageId));
        }
    }

    @OnClick(R.id.send_button)
    public void onSendClick() {
        // The text is sent as typed; only empty or all-whitespace text is rejected.
        final String text = mMessageEditText.getText().toString();
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        // The button stays disabled until finallyDo re-enables it on success or failure, so a
        // second tap cannot send the same text again meanwhile.
        mSendButton.setEnabled(false);
        // The chain reports the first returned id to mKeenHelper, then waits for a chat update and
        // clears the input only after that update emits; an error leaves the text in place and
        // shows a user message.
        unsubscribeOnDestroyView(mSocialProvider.chatSend(mMyId, mOponentId, text)
                .doOnNext(ids -> mKeenHelper.reportChatSend(ids[0]))
                .flatMap(ids -> mReactiveDataFacade.updateChat(null, null, -1))
                .observeOn(AndroidSchedulers.mainThread())
                .finallyDo(() -> mSendButton.setEnabled(true))
                .subscribe(messages -> mMessageEditText.setText(""),
                        ex -> Utils.userError(getActivity(), ex, "Can not send message", "chat send error")));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, ITEM_CLEAR, Menu.NONE, "Clear conversation");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ITEM_CLEAR) {
            // Messages up to the latest shown one are hidden from now on.
            if (mAdapter.getCount() > 0) {
                // The adapter holds messages oldest first, so the last row is the newest one
                // shown; an empty chat stores nothing.
                final Message last = mAdapter.getItem(mAdapter.getCount() - 1);
                mBriefcaseHelper.saveLocal(new ChatClearBriefcase(mOponentId, last.id));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getTitle(Context context) {
        // The title is the other person's name passed to newInstance.
        return getArguments().getString(PARAM_OPONENT_NAME);
    }

    /**
     * One row per message; my messages are aligned to the right.
     */
    public static class ChatAdapter extends ImmutableListCustomViewAdapter<Message, ChatAdapter.ViewHolder> {
        private final String myId;

        public ChatAdapter(Context context, String myId) {
            super(context, R.layout.adapter_item_chat_message, ViewHolder.class);
            this.myId = myId;
        }

        @Override
        protected void bindView(ViewHolder holder, Message item, int position, View view, ViewGroup viewGroup) {
            // A message is mine when it came from the badge this chat sends from.
            final boolean mine = item.entry.fromBadge.id.equals(myId);
            ((LinearLayout) view).setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
            holder.author.setText(item.entry.fromBadge.attrs.name);
            // Each occurrence of the marker string becomes a line break.
            holder.message.setText(item.entry.text.replaceAll("<!-- next message --!>", "\n"));
            // Shown relative to now, from the message's creation time.
            holder.date.setText(Utils.getRelativeTimeSpanString(item.entry.createdAt.getTime()));
        }

        public static class ViewHolder {
            @InjectView(R.id.name) TextView author;
            @InjectView(R.id.message) TextView message;
            @InjectView(R.id.date) TextView date;
        }
    }
}
