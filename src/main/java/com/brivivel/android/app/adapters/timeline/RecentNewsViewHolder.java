/*
 * Renders the timeline card for recent news entries, supplying the card title, the layout and text
 * for the trailing "more" page, and the view for each entry. Each entry view is inflated once with
 * a ViewHolder stored as its tag, so bindRecentView expects a view made by createItemView.
 * Clicking an entry opens a details fragment with a locale-formatted publish date. Clicking the
 * bottom button reads the application config once and opens a pager for the first news feature it
 * lists.
 */
package com.brivivel.android.app.adapters.timeline;

import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.guide.NewsDetailsFragment;
import com.brivivel.android.app.fragments.guide.PagerFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.page.NewsFeature;
import com.brivivel.android.app.model.timeline.recent.RecentItem;
import com.brivivel.android.app.model.timeline.recent.RecentNewsEntry;

import java.util.List;

import rx.functions.Action1;

public class RecentNewsViewHolder extends BaseRecentItemViewHolder<RecentNewsEntry> {

    public RecentNewsViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    public String getTitle(RecentItem<RecentNewsEntry> item) {
        // The count is the size of the item's entry list, so three entries give "3 new Stories"
        // and an empty list gives "0 new Stories".
        return String.format("%d new Stories", item.getItems().size());
    }

    @Override
    public String getBottomButtonText() {
        return "See the News stream";
    }

    @Override
    public int getMoreLayoutResource() {
        return R.layout.social2_item_recent_news_last_page;
    }

    @Override
    public void handleMoreItemsClick() {
        final BaseAppActivity baseAppActivity = getBaseSocialContentAdapter()
                .getSocialAdapterContainer().getBaseActivity();
        // first() takes only the first config emission, so one click leads to at most one content
        // switch even if the config is emitted again later.
        baseAppActivity.getHoustonProvider()
                .getApplicationConfig()
                .first()
                .subscribe(new Action1<AppStageConfig>() {
                    @Override
                    public void call(AppStageConfig conf) {
                        List<NewsFeature> features = conf.data.getFeaturesByClass(NewsFeature.class);
                        // If the config has no NewsFeature the click does nothing; if it has
                        // several, only the first is opened.
                        if (features.size() > 0) {
                            baseAppActivity
                                    .switchContent(PagerFragment.newInstance(features.get(0)));
                        }
                    }
                });
    }

    @Override
    public View createItemView(ViewGroup parent, int pos) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_item_news, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // Keeping the holder as the tag lets bindRecentView reach the injected TextViews without a
        // second lookup; a view not created here would fail the cast there.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindRecentView(View view, final RecentNewsEntry item) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // The snippet is parsed as HTML, so its markup shows as styled text rather than as literal
        // tags.
        holder.mText.setText(Html.fromHtml(item.entry.contentSnippet));
        holder.mTitle.setText(item.entry.title);

        // A fresh listener replaces the previous one on every bind, so a recycled view always
        // opens the entry it currently shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity activity = getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity();
                // Date and time are formatted separately with the user's date and time format
                // settings and joined with a space. Title, this string and the full content then
                // go to the details fragment.
                String publishDate = String.format(
                        "%s %s",
                        DateFormat.getDateFormat(activity).format(item.entry.publishedDate),
                        DateFormat.getTimeFormat(activity).format(item.entry.publishedDate));
                activity.switchContent(NewsDetailsFragment.newInstance(item.entry.title, publishDate, item.entry.content));
            }
        });
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_recent_news;
    }

    /**
     * The constructor has ButterKnife fill both fields from the inflated layout by id.
     */
    static class ViewHolder {
        @InjectView(R.id.title)
        TextView mTitle;
        @InjectView(R.id.text)
        TextView mText;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
