/*
 * Shows a recent-items card of attendees who joined, giving BaseRecentItemViewHolder a title with
 * the count, a "Show All" action that opens the attendee list, and badge views for each attendee.
 * createItemView builds a padded, bordered badge with its time label hidden. bindRecentView fills
 * name, company, position and avatar, and makes the badge open that attendee's activity.
 */
package com.brivivel.android.app.adapters.timeline;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.AttendeeFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.timeline.recent.RecentItem;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

public class RecentAttendeesViewHolder extends BaseRecentItemViewHolder<Attendee> {

    public RecentAttendeesViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    public String getTitle(final RecentItem<Attendee> recentItem) {
        // For example, one item gives "1 Person Joined" and three give "3 People Joined".
        final int size = recentItem.getItems().size();
        final String word = size == 1 ? "Person" : "People";
        return String.format("%d %s Joined", size, word);
    }

    @Override
    public String getBottomButtonText() {
        return "Show All";
    }

    @Override
    public int getMoreLayoutResource() {
        return R.layout.social2_item_recent_badges_last_page;
    }

    @Override
    public void handleMoreItemsClick() {
        getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity()
                .switchContent(AttendeeFragment.newInstance());
    }

    @Override
    public View createItemView(ViewGroup parent, int index) {
        final View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_timeline_badge, parent, false);
        int padding = parent.getContext().getResources().getDimensionPixelSize(R.dimen.small_margin);
        item.setPadding(padding, padding, padding, padding);
        Utils.setupBackgroundResource(item, R.drawable.border);
        View time = item.findViewById(R.id.time_text_view);
        // INVISIBLE hides the label but keeps its space in the layout.
        time.setVisibility(View.INVISIBLE);
        return item;
    }

    @Override
    public void bindRecentView(final View view, final Attendee attendee) {
        final TextView nameTv = (TextView) view.findViewById(R.id.name_text_view);
        final TextView posTv = (TextView) view.findViewById(R.id.position_text_view);
        final TextView compTv = (TextView) view.findViewById(R.id.company_text_view);
        final ImageView icon = (ImageView) view.findViewById(R.id.badge_icon);
        // Without badge attributes nothing is filled and no click listener is set.
        if (attendee != null && attendee.badge != null && attendee.badge.attrs != null) {
            final Attributes attrs = attendee.badge.attrs;
            Utils.setValueOrHide(attrs.name, nameTv);
            Utils.setValueOrHide(attrs.company, compTv);
            Utils.setValueOrHide(attrs.position, posTv);
            // An empty icon becomes null, because Picasso shows the placeholder for a null path
            // but throws on an empty one.
            String iconUrl = TextUtils.isEmpty(attrs.icon) ? null : attrs.icon;
            Picasso.with(view.getContext())
                    .load(iconUrl)
                    .placeholder(R.drawable.no_avatar)
                    .error(R.drawable.no_avatar)
                    .into(icon);
            // Opens the activity screen for this attendee's id.
            view.setOnClickListener(v -> mBaseSocialContentAdapter.getSocialAdapterContainer().getBaseActivity()
                    .switchContent(AttendeeActivityFragment.newInstance(attendee.id)));
        }
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_recent_people;
    }
}
