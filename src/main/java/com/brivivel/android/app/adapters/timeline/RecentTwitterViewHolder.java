/*
 * Renders the timeline card for recent tweets in the same role as the news card, using twitter4j
 * Status items. Each tweet view shows the author's avatar, loaded by Picasso, next to one text
 * block that starts with the author's name in bold. The first two lines of that block are indented
 * by iconMargin to leave room for the avatar. iconMargin is converted from dp once in the
 * constructor and reused on every bind. Clicking a tweet opens its details by id; the bottom
 * button reads the application config once and opens a pager for the first Twitter feature.
 */
package com.brivivel.android.app.adapters.timeline;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.guide.PagerFragment;
import com.brivivel.android.app.fragments.guide.TweetDetailsFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.page.TwitterFeature;
import com.brivivel.android.app.model.timeline.recent.RecentItem;
import com.brivivel.android.app.utils.Truss;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

import rx.functions.Action1;
import twitter4j.Status;

public class RecentTwitterViewHolder extends BaseRecentItemViewHolder<Status> {

    /**
     * Pixel width of 40dp on the adapter's context, used as the indent that clears the avatar.
     */
    private final int iconMargin;

    public RecentTwitterViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
        iconMargin = Utils.dipToPixels(baseSocialContentAdapter.getContext(), 40);
    }

    @Override
    public String getTitle(RecentItem<Status> item) {
        return String.format("%d new Tweets", item.getItems().size());
    }

    @Override
    public String getBottomButtonText() {
        // Unlike the title, which is a hard-coded format, this text comes from string resources.
        return getBaseSocialContentAdapter().getContext().getString(R.string.see_the_full_twitter_stream);
    }

    @Override
    public int getMoreLayoutResource() {
        return R.layout.social2_item_recent_tweets_last_page;
    }

    @Override
    public void handleMoreItemsClick() {
        final BaseAppActivity baseAppActivity = getBaseSocialContentAdapter()
                .getSocialAdapterContainer().getBaseActivity();
        // first() limits the subscription to one config emission, so a click causes at most one
        // navigation.
        baseAppActivity.getHoustonProvider()
                .getApplicationConfig()
                .first()
                .subscribe(new Action1<AppStageConfig>() {
                    @Override
                    public void call(AppStageConfig conf) {
                        List<TwitterFeature> features = conf.data.getFeaturesByClass(TwitterFeature.class);
                        // With no TwitterFeature in the config nothing happens; with several, only
                        // the first is used.
                        if (features.size() > 0) {
                            baseAppActivity
                                    .switchContent(PagerFragment.newInstance(features.get(0)));
                        }
                    }
                });
    }

    @Override
    public View createItemView(ViewGroup parent, int pos) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_item_twitter, parent, false);
        ViewHolder holder = new ViewHolder();
        // Injection happens here rather than in a ViewHolder constructor, and the holder is stored
        // as the tag for bindRecentView to cast back.
        ButterKnife.inject(holder, view);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindRecentView(View view, final Status item) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // fit() resizes the downloaded avatar to the ImageView's own size.
        Picasso.with(view.getContext())
                .load(item.getUser().getBiggerProfileImageURL())
                .fit()
                .into(holder.imageView);

        String userName = item.getUser().getName();
        String text = item.getText();

        // As a LeadingMarginSpan2, this indents the first getLeadingMarginLineCount() lines, here
        // 2, by getLeadingMargin(true), which is iconMargin. Later lines get 0 and run the full
        // width under the avatar. drawLeadingMargin draws nothing, so the margin stays empty space
        // for the icon.
        LeadingMarginSpan iconPlaceSpan = new LeadingMarginSpan.LeadingMarginSpan2() {
            @Override
            public int getLeadingMarginLineCount() {
                return 2;
            }

            @Override
            public int getLeadingMargin(boolean first) {
                return (first ? iconMargin : 0);
            }

            @Override
            public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {

            }
        };


        // The bold span is popped right after the user name, so only the name is bold. The newline
        // puts the tweet text on the second line, which is still inside the two indented lines.
        CharSequence spannedString = new Truss()
                .pushSpan(iconPlaceSpan)
                .pushSpan(new StyleSpan(Typeface.BOLD))
                .append(userName)
                .popSpan()
                .append('\n')
                .append(text)
                .build();

        holder.text.setText(spannedString);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The numeric tweet id is passed to the details fragment as a string.
                getBaseSocialContentAdapter().getSocialAdapterContainer()
                        .getBaseActivity().switchContent(
                        TweetDetailsFragment.newInstance(String.valueOf(item.getId())));
            }
        });
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_twitter;
    }

    /**
     * The public fields are filled by ButterKnife in createItemView.
     */
    public static class ViewHolder {

        @InjectView(R.id.icon)
        public ImageView imageView;

        @InjectView(R.id.text)
        public TextView text;
    }
}
