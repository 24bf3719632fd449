/*
 * Shows one speaker's detail screen once the application config arrives. It looks the speaker up
 * by id across all speakers features and falls back to a Speaker passed in the arguments. It then
 * fills a bookmarkable header and builds a pager with a description page, plus a sessions page
 * only when some schedule session lists the speaker. Tab clicks and page swipes both go through
 * onDescriptionClick and onSessionsClick, which recolor the tabs and select the page. The bookmark
 * icon on the name is redrawn whenever the bookmark controller reports a change.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.schedule.SessionsInSpeakerFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.picasso.Picasso;

import java.util.List;

import javax.inject.Inject;

public class SpeakerDetailsFragment extends BaseAppFragment {

    /**
     * Argument keys: the speaker id is always stored, while the full Speaker may be null and is
     * only a fallback.
     */
    private static final String PARAM_SPEAKER = "PARAM_SPEAKER";
    private static final String PARAM_SPEAKER_FULL = "PARAM_SPEAKER_FULL";
    /**
     * Page indexes are shared by the adapter's getItem, the page listener and the tab handlers, so
     * they must match the pager's positions.
     */
    private static final int PAGE_DESCRIPTION = 0;
    private static final int PAGE_SESSIONS = 1;

    @InjectView(R.id.sessions_button) protected View mSessionsButton;
    @InjectView(R.id.description_button) protected View mDescriptionButton;
    @InjectView(R.id.view_pager) protected ViewPager mViewPager;
    @InjectView(R.id.header_container) protected FrameLayout mHeaderContainer;

    /**
     * Set only after a speaker is resolved; the bookmark check and the pager pages read it, so
     * they are wired up only after this assignment.
     */
    private Speaker mSpeaker;

    /**
     * Stays null when the speaker is not found in any speakers feature, so getTitle then returns
     * null.
     */
    private String mTitle;

    @Inject protected ObjectMapper mMapper;
    /**
     * Assigned in onApplicationConfigLoaded before invalidateBookmarkStatus first runs, which
     * dereferences it.
     */
    private TextView mNameTextView;

    /**
     * The passed Speaker is used only when the id is not found in the loaded config.
     */
    public static SpeakerDetailsFragment newInstance(String speakerId, Speaker speaker) {
        Bundle params = new Bundle();
        params.putString(PARAM_SPEAKER, speakerId);
        params.putParcelable(PARAM_SPEAKER_FULL, speaker);

        SpeakerDetailsFragment fragment = new SpeakerDetailsFragment();
        fragment.setArguments(params);

        return fragment;
    }

    public static SpeakerDetailsFragment newInstance(String speakerId) {
        return newInstance(speakerId, null);
    }


    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_speaker_details;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The id is read here so the config lambda can capture it, and the subscription is
        // released when the view is destroyed.
        final String speakerId = getArguments().getString(PARAM_SPEAKER);
        unsubscribeOnDestroyView(getBaseActivity()
                .getHoustonProvider()
                .getApplicationConfig()
                .subscribe(appConfig -> onApplicationConfigLoaded(speakerId, appConfig)));
    }

    /**
     * The lookup stops at the first speaker whose id matches and takes the title from that
     * speaker's feature. With features A and B both holding id "7", A's speaker and name win.
     */
    private void onApplicationConfigLoaded(String speakerId, AppStageConfig appConfig) {
        Speaker speaker = null;
        List<SpeakersFeature> speakersFeatureList = appConfig.data.getFeaturesByClass(SpeakersFeature.class);
        // the first matching speaker across all features wins
        search:
        for (SpeakersFeature speakersFeature : speakersFeatureList) {
            for (Speaker sp : speakersFeature.speakers) {
                if (sp.id.equals(speakerId)) {
                    speaker = sp;
                    mTitle = speakersFeature.name;
                    break search;
                }
            }
        }

        // The title is refreshed right after the search, so mTitle is applied even if the screen
        // then closes for a missing speaker.
        getBaseActivity().setupTitle(this);

        if (speaker == null) {
            speaker = getArguments().getParcelable(PARAM_SPEAKER_FULL);
        }

        // If neither the config nor the arguments yield a speaker, the user is alerted and the
        // fragment is popped without building any views.
        if (speaker == null) {
            Utils.showAlert(getActivity(), "No such speaker");
            getBaseActivity().onBackPressed();
        } else {
            mSpeaker = speaker;

            getBaseActivity().setupTitle(this);
            // The speaker list item layout is inflated into the header container and reused here
            // as the header.
            final View v = GeneralBookmarkController.initializeRootView(getActivity(), mHeaderContainer, R.layout.adapter_item_speaker);
            final GeneralBookmarkController generalBookmarkController = new GeneralBookmarkController(getBaseActivity().getBriefcaseHelper(), getBaseActivity().getBriefcaseEventId(), mSpeaker, v);
            // Bookmark toggles from the header call back into this fragment to redraw the name
            // icon.
            generalBookmarkController.setOnBookmarksNeedInvalidateListener(this::onBookmarksChanged);
            Utils.setupBackgroundResource(v, R.drawable.border);

            final ImageView photoImageView = (ImageView) v.findViewById(R.id.photo_image_view);
            mNameTextView = (TextView) v.findViewById(R.id.name_text_view);
            final TextView positionTextView = (TextView) v.findViewById(R.id.position_text_view);
            final TextView companyTextView = (TextView) v.findViewById(R.id.company_text_view);


            // This must run after mNameTextView is assigned above.
            invalidateBookmarkStatus();

            mNameTextView.setText(String.format("%s %s", speaker.firstName, speaker.lastName));
            Utils.setValueOrHide(speaker.position, positionTextView);
            Utils.setValueOrHide(speaker.company, companyTextView);



            // A missing photo passes null, so Picasso shows the speaker placeholder instead of an
            // image.
            Picasso.with(getActivity()).load(speaker.photo == null ? null : speaker.photo.getURL())
                    .noFade()
                    .fit()
                    .centerInside()
                    .error(R.drawable.placeholder_speakers)
                    .placeholder(R.drawable.placeholder_speakers)
                    .into(photoImageView);

            // The sessions tab is hidden when no schedule session references this speaker.
            final boolean hasSessions = hasSessions(appConfig, mSpeaker);
            if (!hasSessions) {
                mSessionsButton.setVisibility(View.GONE);
            }

            // Gives one page (description only) or two. For example, with no sessions the count is
            // 1, so PAGE_SESSIONS is never created.
            final int numberOfPages = 1 + (hasSessions ? 1 : 0);

            // Child fragments are built lazily by position from mSpeaker's fields.
            mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public Fragment getItem(final int position) {
                    BaseAppFragment fragment = null;
                    switch (position) {
                        case PAGE_DESCRIPTION:
                            fragment = SpeakerDescriptionFragment.newInstance(
                                    mSpeaker.description, mSpeaker.email, mSpeaker.phone
                            );
                            break;
                        case PAGE_SESSIONS:
                            fragment = SessionsInSpeakerFragment.newInstance(mSpeaker.id);
                            break;
                        default:
                            throw new RuntimeException("Impossible...");
                    }
                    return fragment;
                }

                @Override
                public int getCount() {
                    return numberOfPages;
                }
            });

            // Swiping between pages calls the same handlers as the tab buttons, so tab colors
            // follow the visible page.
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(final int position) {
                    switch (position) {
                        case PAGE_DESCRIPTION:
                            onDescriptionClick();
                            break;
                        case PAGE_SESSIONS:
                            onSessionsClick();
                            break;
                        default:
                            throw new RuntimeException("Impossible...");
                    }
                }

                @Override
                public void onPageScrollStateChanged(final int state) {
                }
            });
        }
    }

    private void onBookmarksChanged() {
        invalidateBookmarkStatus();
    }

    /**
     * Shows the bookmarked icon to the left of the name, with a small gap, when the briefcase
     * holds this speaker; otherwise it removes every compound drawable.
     */
    private void invalidateBookmarkStatus() {
        final boolean itemIsBookmarked = getBaseActivity().getBriefcaseHelper().isBookmarked(mSpeaker);
        if (itemIsBookmarked) {
            final Drawable bookmarkedIcon = getResources().getDrawable(R.drawable.ic_bookmarked);
            mNameTextView.setCompoundDrawablesWithIntrinsicBounds(bookmarkedIcon, null, null, null);
            mNameTextView.setCompoundDrawablePadding(
                    getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            mNameTextView.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Scans every schedule feature, day and session, skipping null lists, and returns true on the
     * first session whose speaker id list contains this speaker's id.
     */
    private boolean hasSessions(final AppStageConfig appStageConfig, final Speaker speaker) {
        final List<ScheduleFeature> scheduleFeatureList = appStageConfig.data.getFeaturesByClass(ScheduleFeature.class);

        for (ScheduleFeature feature : scheduleFeatureList) {
            if (feature.days != null) {
                for (Day day : feature.days) {
                    if (day.sessions != null) {
                        for (Session session : day.sessions) {
                            if (session.speakers != null && session.speakers.contains(speaker.id)) {
                                return true;
                            }
                        }

                    }
                }
            }
        }
        return false;
    }

    /**
     * Marks the description tab active and the sessions tab normal, then shows page 0.
     */
    @OnClick(R.id.description_button)
    public void onDescriptionClick() {
        mDescriptionButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_active));
        mSessionsButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_normal));

        mViewPager.setCurrentItem(PAGE_DESCRIPTION);
    }

    /**
     * Marks the sessions tab active and the description tab normal, then shows page 1.
     */
    @OnClick(R.id.sessions_button)
    public void onSessionsClick() {
        mSessionsButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_active));
        mDescriptionButton.setBackgroundColor(getResources().getColor(R.color.speaker_detailer_tab_normal));

        // PAGE_SESSIONS exists only when the sessions tab is visible.
        mViewPager.setCurrentItem(PAGE_SESSIONS);
    }

    @Override
    public String getTitle(Context context) {
        return mTitle;
    }

    @Override
    public void onResume(){
        super.onResume();
        getBaseActivity().setupTitle(this);
    }
}
