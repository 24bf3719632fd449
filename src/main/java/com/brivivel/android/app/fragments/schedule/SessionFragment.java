/*
 * Finds a session by id in the application config, then fills a header row, the track names, and a
 * pager whose pages depend on which content the session has. mPages maps pager positions to PAGE_
 * constants, and the pager adapter, the tab buttons, the page listener and selectTab all read it.
 * bindHeader inflates a new header row on every call, and the bookmark controller calls it again
 * when bookmarks change. The config subscription is handed to unsubscribeOnDestroyView, which ties
 * it to the view.
 */
package com.brivivel.android.app.fragments.schedule;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.guide.DocumentsFragment;
import com.brivivel.android.app.fragments.guide.SpeakerDescriptionFragment;
import com.brivivel.android.app.fragments.guide.SpeakersInSessionFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.ScheduleBookmarkController;

import java.util.ArrayList;
import java.util.List;

/**
 * Session details: the session row (time, place, track colour, bookmark and reminder), the track
 * names, and tabs for the description, the speakers and the files.
 */
public class SessionFragment extends BaseAppFragment {
    /**
     * Argument key under which newInstance stores the session id.
     */
    private static final String PARAM_SESSION_ID = "SessionFragment.PARAM_SESSION_ID";
    /**
     * PAGE_ values name a page whatever its position; the position comes from its index in mPages.
     */
    private static final int PAGE_DESCRIPTION = 0;
    private static final int PAGE_SPEAKERS = 1;
    private static final int PAGE_FILES = 2;

    @InjectView(R.id.header_container) protected FrameLayout mHeaderContainer;
    @InjectView(R.id.track_text_view) protected TextView mTrackTextView;
    @InjectView(R.id.description_button) protected View mDescriptionButton;
    @InjectView(R.id.speakers_button) protected View mSpeakersButton;
    @InjectView(R.id.files_button) protected View mFilesButton;
    @InjectView(R.id.view_pager) protected ViewPager mViewPager;

    private Session mSession;
    private String mTitle;
    /**
     * PAGE_ constants of the pages shown, in pager order.
     */
    private final List<Integer> mPages = new ArrayList<>();

    /**
     * The id goes into the fragment arguments, which Android keeps when it recreates the fragment.
     */
    public static SessionFragment newInstance(String sessionId) {
        final SessionFragment fragment = new SessionFragment();
        fragment.setArguments(Utils.fromStringPair(PARAM_SESSION_ID, sessionId));
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_session;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String sessionId = getArguments().getString(PARAM_SESSION_ID);
        // Every emission of the config runs the lookup and rebinds the whole screen.
        unsubscribeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig()
                .subscribe(config -> onApplicationConfigLoaded(sessionId, config)));
    }

    private void onApplicationConfigLoaded(String sessionId, AppStageConfig config) {
        Session session = null;
        ScheduleFeature sessionFeature = null;
        // The label lets break search leave all three loops at the first match, so the first
        // schedule feature holding the id wins. Features or days with null lists are skipped.
        search:
        for (ScheduleFeature feature : config.data.getFeaturesByClass(ScheduleFeature.class)) {
            if (feature.days != null) {
                for (Day day : feature.days) {
                    if (day.sessions != null) {
                        for (Session s : day.sessions) {
                            if (s.id.equals(sessionId)) {
                                session = s;
                                sessionFeature = feature;
                                break search;
                            }
                        }
                    }
                }
            }
        }

        // Without a match the user is alerted and sent back, and the return keeps the code below
        // from using a null session.
        if (session == null) {
            Utils.showAlert(getActivity(), "No such session");
            getBaseActivity().onBackPressed();
            return;
        }
        mSession = session;
        // The title is the name of the schedule feature holding the session, and getTitle returns
        // it, so it is set before setupTitle is given this fragment.
        mTitle = sessionFeature.name;
        getBaseActivity().setupTitle(this);

        bindHeader();

        // Track ids of the session are shown by their titles.
        final List<String> trackTitles = new ArrayList<>();
        // Titles follow the order of the feature's tracks, not the order of session.track. For
        // example, with tracks [A, B] and session.track [B, A], the text is "A, B" in title form.
        // With no match the joined string is empty.
        if (session.track != null && sessionFeature.tracks != null) {
            for (Track track : sessionFeature.tracks) {
                if (session.track.contains(track.id)) {
                    trackTitles.add(track.title);
                }
            }
        }
        Utils.setValueOrHide(TextUtils.join(", ", trackTitles), mTrackTextView);

        // Cleared first because a new config emission rebuilds the page list.
        mPages.clear();
        // The order of these adds fixes the pager order. For example, a session with a description
        // and files but no speakers gives mPages [0, 2], so position 1 shows the files page.
        if (!TextUtils.isEmpty(session.description)) mPages.add(PAGE_DESCRIPTION);
        if (session.speakers != null && !session.speakers.isEmpty()) mPages.add(PAGE_SPEAKERS);
        if (session.files != null && !session.files.isEmpty()) mPages.add(PAGE_FILES);
        mDescriptionButton.setVisibility(mPages.contains(PAGE_DESCRIPTION) ? View.VISIBLE : View.GONE);
        mSpeakersButton.setVisibility(mPages.contains(PAGE_SPEAKERS) ? View.VISIBLE : View.GONE);
        mFilesButton.setVisibility(mPages.contains(PAGE_FILES) ? View.VISIBLE : View.GONE);

        // getItem turns the position into a PAGE_ value through mPages, and getCount is its size.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (mPages.get(position)) {
                    case PAGE_DESCRIPTION:
                        return SpeakerDescriptionFragment.newInstance(mSession.description, null, null);
                    case PAGE_SPEAKERS:
                        return SpeakersInSessionFragment.newInstance(mSession.id);
                    // Only PAGE_FILES reaches the default branch, since mPages holds no other
                    // value.
                    default:
                        return DocumentsFragment.newInstance(mSession.id);
                }
            }

            @Override
            public int getCount() {
                return mPages.size();
            }
        });
        // Keeps the tab highlight in step with swipes.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(mPages.get(position));
            }
        });
        // ViewPager does not call onPageSelected for the page shown at start, so the first tab is
        // highlighted here. With no pages, no tab is highlighted.
        if (!mPages.isEmpty()) {
            selectTab(mPages.get(0));
        }
    }

    /**
     * Fills the session row like a schedule row. Runs again when the bookmark changes, so the
     * bookmark icon follows the schedule.
     */
    private void bindHeader() {
        // The new row is inflated without attaching. Then the old row is removed and the new one
        // added, so repeated calls replace the header instead of stacking rows.
        final Context ctx = getActivity();
        final View v = LayoutInflater.from(ctx).inflate(R.layout.adapter_item_session, mHeaderContainer, false);
        mHeaderContainer.removeAllViews();
        mHeaderContainer.addView(v);
        Utils.setupBackgroundResource(v, R.drawable.border);

        final SessionsAdapter.SessionViewHolder holder = new SessionsAdapter.SessionViewHolder();
        ButterKnife.inject(holder, v);
        // FORMAT_UTC prints the times as UTC, not in the device's time zone. For example, a start
        // stored as 09:00 UTC shows 09:00 everywhere.
        final String day = DateUtils.formatDateTime(ctx, mSession.startTime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_UTC);
        final String startHours = DateUtils.formatDateTime(ctx, mSession.startTime.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC);
        final String endHours = DateUtils.formatDateTime(ctx, mSession.endTime.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_UTC);
        Utils.setValueOrHide(mSession.title, holder.titleTextView);
        Utils.setBookmarkedIcon(holder.titleTextView, getBaseActivity().getBriefcaseHelper().isInMySchedule(mSession));
        // Gives text such as "<date>, <start> - <end>". The date comes from startTime only.
        Utils.setValueOrHide(String.format("%s, %s - %s", day, startHours, endHours), holder.timeTextView);
        Utils.setValueOrHide(mSession.location, holder.locationTextView);
        // A track colour of -1 shows no colour. Because -1 is also the int value of opaque white
        // (0xFFFFFFFF), that colour shows as transparent too.
        holder.trackView.setBackgroundColor(mSession.trackColor == -1 ? Color.TRANSPARENT : mSession.trackColor);

        // Long press offers the reminder choices; the choice is saved by the controller.
        final ScheduleBookmarkController controller = new ScheduleBookmarkController(
                getBaseActivity().getHelperRepository(), getBaseActivity().getBriefcaseEventId(), v, mSession);
        // On invalidation the header is rebuilt, with a new row view and a new controller for it.
        controller.setOnBookmarksNeedInvalidateListener(this::bindHeader);
    }

    /**
     * All three buttons are recoloured on each call, so only the button for page is active.
     */
    private void selectTab(int page) {
        final int active = getResources().getColor(R.color.speaker_detailer_tab_active);
        final int normal = getResources().getColor(R.color.speaker_detailer_tab_normal);
        mDescriptionButton.setBackgroundColor(page == PAGE_DESCRIPTION ? active : normal);
        mSpeakersButton.setBackgroundColor(page == PAGE_SPEAKERS ? active : normal);
        mFilesButton.setBackgroundColor(page == PAGE_FILES ? active : normal);
    }

    @OnClick(R.id.description_button)
    public void onDescriptionClick() {
        // The button is visible only when its page is in mPages, so indexOf gives the page's
        // position.
        mViewPager.setCurrentItem(mPages.indexOf(PAGE_DESCRIPTION));
    }

    @OnClick(R.id.speakers_button)
    public void onSpeakersClick() {
        mViewPager.setCurrentItem(mPages.indexOf(PAGE_SPEAKERS));
    }

    @OnClick(R.id.files_button)
    public void onFilesClick() {
        mViewPager.setCurrentItem(mPages.indexOf(PAGE_FILES));
    }

    @Override
    public String getTitle(Context context) {
        return mTitle;
    }
}
