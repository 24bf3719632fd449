/*
 * Renders one sponsored advertisement in the timeline, in one of three layouts chosen by the entry
 * type given at construction: gallery, session or simple. inflateView picks the layout, and
 * bindView fills the shared sponsor header, the caption and either a banner image or a paged
 * gallery. bindView then adds either an action button that opens a URL or an embedded session row
 * filled by fillSession. The pager adapter and the session holder are created on first use and
 * reused across rebinds. The icon chosen for the ad type is kept in adIcon and returned by
 * getTypeIconResource.
 */
package com.brivivel.android.app.adapters.timeline.ads;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseActivity;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.adapters.timeline.BaseSocialContentAdapter;
import com.brivivel.android.app.adapters.timeline.TimelineViewHolder;
import com.brivivel.android.app.fragments.guide.ExhibitorDetailsFragment;
import com.brivivel.android.app.fragments.guide.SpeakerDetailsFragment;
import com.brivivel.android.app.fragments.guide.SponsorDetailsFragment;
import com.brivivel.android.app.fragments.schedule.SessionFragment;
import com.brivivel.android.app.model.ads.AdsTarget;
import com.brivivel.android.app.model.ads.Advertisement;
import com.brivivel.android.app.model.briefcase.AdsHideBriefcase;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.BrivivelButton;
import com.brivivel.android.app.widget.BannerImageView;
import com.brivivel.android.app.widget.controller.ScheduleBookmarkController;
import com.squareup.picasso.Picasso;

/**
 * One instance serves a single layout for its whole life, because adsType is fixed in the
 * constructor and decides both inflation and binding.
 */
public class AdsViewHolder extends TimelineViewHolder {

    /**
     * Marked optional so injection can leave it null in layouts without this view; bindView
     * touches it only when adsType is not SPONSOR_ADS_SESSION.
     */
    @InjectView(R.id.button)
    @Optional
    BrivivelButton mButton;
    @InjectView(R.id.caption_text_view)
    TextView mCaptionTextView;
    /**
     * Optional; bindView loads into it only when adsType is not SPONSOR_ADS_GALLERY.
     */
    @InjectView(R.id.banner_image_view)
    @Optional
    BannerImageView mBannerImageView;

    @InjectView(R.id.sponsor_layout)
    View mSponsorLayout;
    @InjectView(R.id.photo_image_view)
    ImageView mTargetImageView;
    @InjectView(R.id.text1)
    TextView mTargetName;
    @InjectView(R.id.text2)
    TextView mTargetSubtitleTextView;
    @InjectView(R.id.text3)
    TextView mTargetSubsubtitleTextView;

    /**
     * Optional; used only for SPONSOR_ADS_GALLERY, where it replaces the banner.
     */
    @InjectView(R.id.pager)
    @Optional
    ViewPager mPager;
    /**
     * Null until the first gallery bind, then kept, so later binds only swap the image list.
     */
    AdsGalleryPagerAdapter mPagerAdapter;

    @InjectView(R.id.session_container)
    @Optional
    FrameLayout mSessionContainer;
    /**
     * Injected into mSessionContainer on the first session bind and reused after that.
     */
    SessionsAdapter.SessionViewHolder mSessionViewHolder;

    @InjectView(R.id.moreButton)
    View mMoreButton;
    @InjectView(R.id.time_text_view)
    TextView mTimeTextView;

    /**
     * Starts as the generic sponsored-post icon and is replaced on every bind by getAdIcon.
     */
    int adIcon = R.drawable.ic_sponsored_post;
    private final TimeLineItem.EntryType adsType;

    public AdsViewHolder(BaseSocialContentAdapter socialContentAdapter, TimeLineItem.EntryType adsType) {
        super(socialContentAdapter);
        this.adsType = adsType;
    }

    @Override
    protected void bindView(TimeLineItem entry, final Context context) {
        final Advertisement advertisement = (Advertisement) entry;
        // Stores the icon before the rest of binding, so getTypeIconResource reflects this entry.
        adIcon = getAdIcon(advertisement.type);

        mTimeTextView.setText(Utils.getRelativeTimeSpanString(advertisement.getTimeStamp().getTime()));

        // The title is always set, while the two subtitles go through setValueOrHide and can be
        // hidden.
        mTargetName.setText(Utils.nullSafe(() -> advertisement.entities.target.getTitle()));
        Utils.setValueOrHide(Utils.nullSafe(() -> advertisement.entities.target.getSubtitle()), mTargetSubtitleTextView);
        Utils.setValueOrHide(Utils.nullSafe(() -> advertisement.entities.target.getSubsubtitle()), mTargetSubsubtitleTextView);
        final AdsTarget target = advertisement.entities.target;
        // Speaker photos get a 62dp wide slot and every other target gets 90dp; invalidate makes
        // the new width take effect.
        mTargetImageView.getLayoutParams().width = Utils.dipToPixels(context, target instanceof Speaker ? 62 : 90);
        mTargetImageView.invalidate();
        // Opens the detail fragment that matches the target class; a target that is not a Speaker,
        // Sponsor or Exhibitor gets a listener that does nothing.
        mSponsorLayout.setOnClickListener(view -> {
            BaseActivity baseActivity = getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity();
            final String targetId = advertisement.targetId;
            if (target instanceof Speaker) {
                baseActivity.switchContent(SpeakerDetailsFragment.newInstance(targetId, (Speaker) target));
            } else if (target instanceof Sponsor) {
                baseActivity.switchContent(SponsorDetailsFragment.newInstance(targetId, (Sponsor) target));
            } else if (target instanceof Exhibitor) {
                baseActivity.switchContent(ExhibitorDetailsFragment.newInstance(targetId, (Exhibitor) target));
            }
        });

        // Sponsors and any unmatched target keep the sponsor placeholder; only speakers and
        // exhibitors get their own.
        int placeHolder = R.drawable.placeholder_sponsors;
        if (target instanceof Speaker) {
            placeHolder = R.drawable.placeholder_speakers;
        } else if (target instanceof Exhibitor) {
            placeHolder = R.drawable.placeholder_exhibitors;

        }

        // The same placeholder is shown while loading and when the load fails; fit and
        // centerInside scale the icon within the resized slot.
        Picasso.with(context).load(Utils.nullSafe(() -> advertisement.entities.target.getIconUrl()))
                .error(placeHolder)
                .placeholder(placeHolder)
                .fit().centerInside().into(mTargetImageView);


        final Advertisement.AdAttrs attrs = advertisement.attrs;
        mCaptionTextView.setText(attrs.caption);

        // Every type except gallery shows a single banner loaded from the image's crop URL.
        if (adsType != TimeLineItem.EntryType.SPONSOR_ADS_GALLERY) {
            Picasso.with(context).load(Utils.nullSafe(() -> attrs.image.origin.cropUrl))
                    .into(mBannerImageView);
        } else {
            // Pager setup runs only once per holder, so margins and the adapter are not rebuilt on
            // rebind.
            if (mPagerAdapter == null) {
                mPager.setOffscreenPageLimit(2); //TODO extract this value
                mPager.setPageMargin(context.getResources().getDimensionPixelSize(R.dimen.small_margin));
                mPagerAdapter = new AdsGalleryPagerAdapter();
                mPager.setAdapter(mPagerAdapter);
            }
            mPagerAdapter.setImages(advertisement.attrs.images);
        }

        // Session ads get an embedded session row instead of the action button.
        if (adsType != TimeLineItem.EntryType.SPONSOR_ADS_SESSION) {
            String openUrl = attrs.url;
            // The URL depends on the ad type: "ads.app" uses the Google Play link, and
            // "ads.document" uses fileurl when it is non-empty. Anything else keeps attrs.url; for
            // example, a document ad with an empty fileurl still opens attrs.url.
            if ("ads.app".equals(advertisement.type)) {
                openUrl = attrs.googlePlay;

            } else if ("ads.document".equals(advertisement.type) && !TextUtils.isEmpty(attrs.fileurl)) {
                openUrl = attrs.fileurl;
            }

            // The lambda below needs an effectively final copy of the chosen URL.
            final String finalOpenUrl = openUrl;
            mButton.setText(attrs.button);
            // Reports the ad action for the current attendee before opening the browser.
            mButton.setOnClickListener(view -> {
                getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity().getKeenHelper().reportAdsAction(advertisement, getBaseSocialContentAdapter().getMyAttendeeId());
                Utils.openBrowser(context, finalOpenUrl);
            });
        } else {
            if (mSessionViewHolder == null) {
                mSessionViewHolder = new SessionsAdapter.SessionViewHolder();
                // Binds the session row's views inside the container once; fillSession relies on
                // these fields.
                ButterKnife.inject(mSessionViewHolder, mSessionContainer);
            }
            fillSession(advertisement);
        }

        // Each tap builds a fresh popup with a single "Hide" item.
        mMoreButton.setOnClickListener(view -> {
            final PopupMenu popupMenu = new PopupMenu(view.getContext(), view);

            final MenuItem hideMenu = popupMenu.getMenu().add("Hide");
            hideMenu.setOnMenuItemClickListener(item -> {
                // Saves a hide record keyed by the ad id to the local briefcase; returning true
                // consumes the click.
                getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity().getBriefcaseHelper()
                        .saveLocal(new AdsHideBriefcase(advertisement.id));
                return true;
            });

            popupMenu.show();
        });
    }

    /**
     * Fills the embedded session row with title, bookmark marker, time range, location and track
     * colour. It then attaches a bookmark controller whose invalidate callback re-runs this
     * method, so the row redraws when the bookmark state changes.
     */
    private void fillSession(final Advertisement advertisement) {
        final Context ctx = getBaseSocialContentAdapter().getContext();
        Session session = advertisement.attrs.session;
        // FORMAT_UTC formats the start and end instants as UTC wall-clock times, not in the
        // device's time zone.
        String startHours = DateUtils.formatDateTime(ctx, session.startTime.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC);
        String endHours = DateUtils.formatDateTime(ctx, session.endTime.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC);
        Utils.setValueOrHide(session.title, mSessionViewHolder.titleTextView);
        if (getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity().getBriefcaseHelper().isInMySchedule(session)) {
            // Bookmarked sessions show an icon left of the title, with a small gap between them.
            mSessionViewHolder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_bookmarked), null, null, null);
            mSessionViewHolder.titleTextView.setCompoundDrawablePadding(ctx.getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            // Clears any icon left from an earlier bind of this reused row.
            mSessionViewHolder.titleTextView.setCompoundDrawables(null, null, null, null);
        }
        // The range reads "start - end" using the two formatted times above.
        Utils.setValueOrHide(String.format("%s - %s", startHours, endHours), mSessionViewHolder.timeTextView);
        Utils.setValueOrHide(session.location, mSessionViewHolder.locationTextView);
        // -1 marks a session with no track; its strip is fully transparent.
        if (session.trackColor == -1) {
            mSessionViewHolder.trackView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            mSessionViewHolder.trackView.setBackgroundColor(session.trackColor);
        }
        // A new controller is built on every fill, including the refills triggered by its own
        // invalidate callback.
        ScheduleBookmarkController scheduleBookmarkController = new ScheduleBookmarkController(getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity().getHelperRepository(),
                getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity().getBriefcaseEventId(),
                mSessionContainer,
                session);
        scheduleBookmarkController.setOnBookmarksNeedInvalidateListener(() -> fillSession(advertisement));
        // A tap on the session reports the ad action, then opens that session's detail fragment by
        // its id.
        scheduleBookmarkController.setOnItemClickListener((item) -> {
            getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity().getKeenHelper().reportAdsAction(advertisement, getBaseSocialContentAdapter().getMyAttendeeId());
            getBaseSocialContentAdapter().getSocialAdapterContainer().getBaseActivity().switchContent(SessionFragment.newInstance(item.id));
        });
    }


    /**
     * Chooses gallery, session or simple layout from adsType; any type other than the two special
     * ones falls back to the simple layout.
     */
    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        int layout;
        if (adsType == TimeLineItem.EntryType.SPONSOR_ADS_GALLERY) {
            layout = R.layout.adapter_item_sponsored_ad_gallery;
        } else if (adsType == TimeLineItem.EntryType.SPONSOR_ADS_SESSION) {
            layout = R.layout.adapter_item_sponsored_ad_session;
        } else {
            layout = R.layout.adapter_item_sponsored_ad_simple;
        }
        return inflater.inflate(layout, parent, false);
    }

    /**
     * Returns the icon set by the most recent bindView, or the sponsored-post default before any
     * bind.
     */
    @Override
    protected int getTypeIconResource() {
        return adIcon;
    }

    /**
     * Maps ad type strings to icons; "ads.banner" and any unrecognised type keep the
     * sponsored-post icon.
     */
    private int getAdIcon(String adType) {
        int icon = R.drawable.ic_sponsored_post;
        switch (adType) {
            case "ads.app":
                icon = R.drawable.ic_sponsored_app;
                break;
            case "ads.gallery":
                icon = R.drawable.ic_sponsored_gallery;
                break;
            case "ads.ecommerce":
                icon = R.drawable.ic_sponsored_ecommerce;
                break;
            case "ads.document":
                icon = R.drawable.ic_sponsored_document;
                break;
            case "ads.session":
                icon = R.drawable.ic_sponsored_session;
                break;
            case "ads.banner":
            default:
                break;
        }
        return icon;
    }
}
