package com.brivivel.android.app.fragments;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.briefcase.Briefcase;
import com.brivivel.android.app.model.briefcase.ChatClearBriefcase;
import com.brivivel.android.app.model.briefcase.ChatReadBriefcase;
import com.brivivel.android.app.model.chat.Message;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.transformation.RoundedTransformation;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.observables.GroupedObservable;

import timber.log.Timber;

public class ConverstationsFragment extends BaseAppFragment implements Injectable, SwipeRefreshLayout.OnRefreshListener {

    private ConversationsAdapter mAdapter;

    @InjectView(R.id.list) protected ListView mListView;
    @InjectView(R.id.swipe_layout) protected SwipeRefreshLayout mSwipeRefreshLayout;
    @InjectView(R.id.empty) View mEmptyView;

    @Inject ReactiveDataFacade mReactiveDataFacade;

    private Observable<List<String>> myBadgeIds;

    public static ConverstationsFragment newInstance() {
        return new ConverstationsFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_conversations;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ids of the user's own badges, taken from the first badge list only and cached. They
        // decide which side of each message is the opponent, and later badge updates do not change
        // them.
        myBadgeIds = mReactiveDataFacade.getMyBadgesUpdates().first().lift(new FlattenOperator<>()).map(badge -> badge.id).toList().cache();
    }

    /**
     * Uses only the first ChatClearBriefcase for this opponent. The conversation counts as cleared
     * only while its recorded version equals the id of the latest message, so any newer message
     * makes it visible again. Returns false when no clear entry exists.
     */
    private boolean isCleared(String oponentId, String lastMessageId, List<Briefcase> briefcaseList) {

        String lastCleared = null;

        for (Briefcase briefcase : briefcaseList) {
            if (briefcase instanceof ChatClearBriefcase) {
                if (((ChatClearBriefcase) briefcase).getBadgeId().equals(oponentId)) {
                    lastCleared = ((ChatClearBriefcase.ChatClearAttrs)briefcase.attrs).version;
                    break;
                }
            }
        }

        return lastCleared != null && lastCleared.equals(lastMessageId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue, R.color.appearance_green,
                R.color.appearance_yellow, R.color.appearance_red);

        unsubscribeOnDestroyView(myBadgeIds.first()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(myIds -> {
                    mAdapter = new ConversationsAdapter(getActivity(), myIds, getBaseActivity().getBriefcaseHelper());
                    mListView.setAdapter(mAdapter);
                    mListView.setEmptyView(mEmptyView);
                    // Toggles the empty view and the list on every data change, alongside
                    // setEmptyView.
                    mAdapter.registerDataSetObserver(new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            super.onChanged();
                            if (mAdapter.getCount() == 0) {
                                mEmptyView.setVisibility(View.VISIBLE);
                                mListView.setVisibility(View.GONE);
                            } else {
                                mEmptyView.setVisibility(View.GONE);
                                mListView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }, ex -> {
                    Timber.e(ex, "Error while badges");
                }));

        // Recomputes when the badge ids or the briefcases change. The outer switchMap drops the
        // previous chat subscription, and the inner one drops the previous computation when a new
        // message vector arrives.
        Observable<List<Message>> latestMessages =
                Observable
                        .combineLatest(myBadgeIds, getBaseActivity().getBriefcaseHelper().getBriefcaseObservable(), Pair::create)
                        .switchMap(pair -> {
                                    List<String> myBadgesIdList = pair.first;

                                    List<Briefcase> briefcaseList = pair.second;
                                    return mReactiveDataFacade.getChatUpdates().switchMap(
                                            messagesVector -> Observable.from(messagesVector)
                                                    .groupBy(message -> getOponent(message, myBadgesIdList).id)
                                                    // keep only the latest message of each conversation
                                                    .map(actorMessages -> actorMessages
                                                                    .reduce((m1, m2) ->
                                                                                    m1.entry.createdAt.getTime() <= m2.entry.createdAt.getTime() ? m2 : m1
                                                                    )
                                                    )
                                                    .concatMap(x -> x)
                                                    .filter(msg -> {
                                                        // Drops conversations whose latest message is the
                                                        // one marked cleared.
                                                        return !isCleared(getOponent(msg, myBadgesIdList).id, msg.id, briefcaseList);
                                                    })
                                                    .toList()
                                    );
                        });

        unsubscribeOnDestroyView(latestMessages
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                latest -> {
                                    mAdapter.swap(latest);
                                    mListView.setOnItemClickListener((parent, view1, position, id) -> {

                                        Message m = mAdapter.getItem(position);
                                        String oponentId = mAdapter.getOponent(m).id;

                                        // My badge is whichever side of the message is not the
                                        // opponent.
                                        String myId = m.entry.fromBadge.id.equals(oponentId) ?
                                                m.entry.toBadge.id : m.entry.fromBadge.id;

                                        String hisName = mAdapter.getOponent(m).attrs.name;
                                        getBaseActivity().switchContent(
                                                ChatFragment.newInstance(oponentId, myId, hisName));
                                            }
                                    );
                                }, ex -> {
                                    Utils.showAlert(getActivity(), ex.getLocalizedMessage());
                                    Timber.e(ex, "conversations error");
                                }
                        ));
    }

    /**
     * If the recipient is one of my badges, the opponent is the sender; otherwise it is the
     * recipient. A message between two of my own badges yields the sender.
     */
    public static Badge getOponent(Message message, List<String> myBadges) {
        return myBadges.contains(message.entry.toBadge.id)
                ? message.entry.fromBadge : message.entry.toBadge;
    }

    @Override
    public String getTitle(Context context) {
        return "Private Messages";
    }

    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        // zip waits for one result from both the chat update and the badge update. An error in
        // either one stops the spinner through the error branch.
        unsubscribeOnDestroyView(Observable
                .zip(mReactiveDataFacade.updateChat(null, null, -1), mReactiveDataFacade.updateMyBadges(), Pair::create)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }, ex -> {
                    mSwipeRefreshLayout.setRefreshing(false);

                            Utils.showAlert(getActivity(), "Error: Can not load conversations");
                            Timber.e(ex, "conversation update error");
                        }
                ));
    }

    @Override
    public boolean isNotificationMenuVisible() {
        return true;
    }

    public static class ConversationsAdapter extends ImmutableListCustomViewAdapter<Message, ConversationsAdapter.ViewHolder> {

        private Set<String> myIds;
        private Map<String, String> lastReadIds;

        /**
         * Maps an opponent badge id to the id of the last read message. A later ChatReadBriefcase
         * for the same badge overwrites an earlier one.
         */
        public ConversationsAdapter(Context context, List<String> myIds, BriefcaseHelper briefcaseHelper) {
            super(context, R.layout.adapter_item_chat, ViewHolder.class);
            this.myIds = new HashSet<>(myIds);

            lastReadIds = new HashMap<>();

            briefcaseHelper.forEach(ChatReadBriefcase.class, bf -> {
                lastReadIds.put(bf.attrs.badge,
                        bf.attrs.last);
            });
        }


        @Override
        protected void bindView(ViewHolder holder, Message item, int position, View view, ViewGroup viewGroup) {
            // Every occurrence of the separator marker becomes a line break. The marker has no
            // regex-special characters, so replaceAll matches it literally.
            holder.message.setText(item.entry.text.replaceAll("<!-- next message --!>", "\n"));
            holder.author.setText(getOponent(item).attrs.name);
            holder.date.setText(Utils.getRelativeTimeSpanString(item.entry.createdAt.getTime()));

            String lastMsg = lastReadIds.get(getOponent(item).id);

            // A conversation is new when it has no read marker or the marker sorts before the
            // message id. This is lexicographic String order: "m5" before "m7" is new, but "9"
            // sorts after "10".
            boolean hasNew = (lastMsg == null || lastMsg.compareTo(item.id) < 0);
            holder.newMessagesView.setVisibility(hasNew ? View.VISIBLE : View.GONE);

            if (!TextUtils.isEmpty(getOponent(item).attrs.icon)) {

                // The rounding radius is the round radius minus the border width, so the rounded
                // image fits inside the border.
                Picasso.with(getContext())
                        .load(getOponent(item).attrs.icon)
                        .fit()
                        .transform(new RoundedTransformation(getContext().getResources().getDimensionPixelSize(R.dimen.round_radius)
                                        -
                                        getContext().getResources().getDimensionPixelSize(R.dimen.event_icon_border),
                                getContext().getResources().getDimensionPixelSize(R.dimen.event_icon_border)))
                        .error(R.drawable.no_avatar)
                        .placeholder(R.drawable.no_avatar)
                        .into(holder.iconView);
            } else {
                // a recycled row drops the previous opponent's avatar and its pending load
                Picasso.with(getContext()).cancelRequest(holder.iconView);
                holder.iconView.setImageResource(R.drawable.no_avatar);
            }
        }

        /**
         * Same rule as the static getOponent, using the set built in the constructor.
         */
        public Badge getOponent(Message message) {
            return myIds.contains(message.entry.toBadge.id)
                    ? message.entry.fromBadge : message.entry.toBadge;
        }

        public static class ViewHolder {
            @InjectView(R.id.name) TextView author;
            @InjectView(R.id.message) TextView message;
            @InjectView(R.id.date) TextView date;
            @InjectView(R.id.icon_image_view) ImageView iconView;
            @InjectView(R.id.new_messages) View newMessagesView;
        }
    }
}
