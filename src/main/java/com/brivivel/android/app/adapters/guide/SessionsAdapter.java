/*
 * Lists conference sessions under sticky time headers, with a bookmark icon, time text and track
 * colour that depend on Mode. The constructor works out, from the current item list, which
 * sessions are bookmarked and which ones open a header group. Headers group by start time of day,
 * or by date in MY_SCHEDULE, and getHeaderId mirrors getHeaderTime so that rows with the same
 * header text share an id. Each bound row gets a new ScheduleBookmarkController, which calls back
 * onBookmarksNeedInvalidate to rebuild the bookmark list and redraw.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.ScheduleBookmarkController;
import com.brivivel.android.app.widget.controller.base.BaseBookmarkController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SessionsAdapter extends ImmutableListCustomViewAdapter<Session, SessionsAdapter.SessionViewHolder> implements BaseBookmarkController.OnBookmarksNeedInvalidateListener, StickyListHeadersAdapter {

    /**
     * Shared scratch calendar that both getHeaderId and getHeaderTime mutate; each sets the fields
     * it reads before using it.
     */
    private Calendar mCalendar = Calendar.getInstance();
    /**
     * Sessions that are in the user's schedule right now, rebuilt by onBookmarksNeedInvalidate.
     * bindSession checks this list with contains, so Session equality decides what matches.
     */
    private final List<Session> mBookmarked = new ArrayList<>();

    public enum Mode {
        SCHEDULE_FEATURE,
        SESSIONS_IN_SPEAKER,
        MY_SCHEDULE,
        BOOKMARKS;
    }

    private HelperRepository mHelperRepository;

    private final String appStageId;
    private BaseBookmarkController.OnBookmarksNeedInvalidateListener mOnBookmarksNeedInvalidateListener;
    private OnItemClickListener<Session> mClickListener;
    private Mode mMode;
    /**
     * First session of each header group, which lets bindView give that row a top border.
     */
    private List<Session> mFirstItemsInSections = new ArrayList<>();

    public SessionsAdapter(Context context, List<Session> sessions, String appStageId, Mode mode,
                           HelperRepository helperRepository) {
        super(context, R.layout.adapter_item_session, sessions, SessionViewHolder.class);
        this.appStageId = appStageId;
        mMode = mode;
        mHelperRepository = helperRepository;
        onBookmarksNeedInvalidate();
        initializeFirstItemsInSections();
    }

    /**
     * Walks the items in order and records each session whose header text differs from the one
     * before it. For example, start times 9:00, 9:00 and 9:30 record the first and third sessions.
     * A header text that comes back after a different one starts a new group again. On an empty
     * list, the previous list is kept.
     */
    public void initializeFirstItemsInSections() {
        if (!getItems().isEmpty()) {
            String time = getHeaderTime(getItem(0));
            mFirstItemsInSections = new ArrayList<>();
            mFirstItemsInSections.add(getItem(0));
            for (Session item : getItems()) {
                String headerTime = getHeaderTime(item);
                if (!time.equals(headerTime)) {
                    mFirstItemsInSections.add(item);
                    time = headerTime;
                }
            }

        }
    }

    @Override
    protected void bindView(SessionViewHolder holder, final Session item, int position, View convertView, ViewGroup parent) {
        // Rows of speaker sessions keep whatever background the layout gives them.
        if (mMode != Mode.SESSIONS_IN_SPEAKER) {
            // Because && binds tighter than ||, BOOKMARKS borders only row 0, while the other
            // modes border the first row of each header group.
            if (mMode == Mode.BOOKMARKS && position == 0 || mMode != Mode.BOOKMARKS && mFirstItemsInSections.contains(item)) {
                Utils.setupBackgroundResource(convertView, R.drawable.border);
            } else {
                Utils.setupBackgroundResource(convertView, R.drawable.border_without_top);
            }
        }
        bindSession(holder, item, convertView);
    }

    private void bindSession(SessionViewHolder holder, final Session item, View convertView) {
        // FORMAT_UTC shows the stored time as UTC wall-clock time, so row times line up with the
        // UTC-based headers whatever the device time zone.
        String startHours = DateUtils.formatDateTime(getContext(), item.startTime.getTime(), DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_TIME);
        String endHours = DateUtils.formatDateTime(getContext(), item.endTime.getTime(), DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_TIME);

        Utils.setValueOrHide(item.title, holder.titleTextView);
        // Bookmarked titles get a leading icon padded by the small-margin dimension; other titles
        // clear it, so a recycled row loses a stale icon.
        if (mBookmarked.contains(item)) {
            holder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.ic_bookmarked), null, null, null);
            holder.titleTextView.setCompoundDrawablePadding(getContext().getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            holder.titleTextView.setCompoundDrawables(null, null, null, null);
        }
        // Schedule modes show a range such as 9:00 - 10:00; the other modes show the numeric start
        // date followed by the start time.
        if (mMode == Mode.SCHEDULE_FEATURE || mMode == Mode.MY_SCHEDULE) {
            Utils.setValueOrHide(String.format("%s - %s", startHours, endHours), holder.timeTextView);
        } else {
            Utils.setValueOrHide(String.format("%s, %s",
                    DateUtils.formatDateTime(getContext(), item.startTime.getTime(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_UTC),
                    DateUtils.formatDateTime(getContext(), item.startTime.getTime(), DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_TIME)), holder.timeTextView);
        }
        Utils.setValueOrHide(item.location, holder.locationTextView);
        // -1 marks a session without a track colour, and such a session is drawn transparent.
        if (item.trackColor == -1) {
            holder.trackView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder.trackView.setBackgroundColor(item.trackColor);
        }

        // Created anew on every bind for this row's view and session; it reports bookmark changes
        // back to this adapter and receives the stored click listener.
        ScheduleBookmarkController scheduleBookmarkController = new ScheduleBookmarkController(mHelperRepository, appStageId,
                convertView, item);
        scheduleBookmarkController.setOnBookmarksNeedInvalidateListener(this);
        scheduleBookmarkController.setOnItemClickListener(mClickListener);
    }

    @Override
    public void onBookmarksNeedInvalidate() {
        // Rebuilt from scratch against the repository so that bookmark changes made elsewhere show
        // up. After that, the outer listener is told and every row redraws.
        mBookmarked.clear();
        for (Session session : getItems()) {
            if (mHelperRepository.briefcaseHelper.isInMySchedule(session)) {
                mBookmarked.add(session);
            }
        }
        Utils.nullSafe(() -> mOnBookmarksNeedInvalidateListener.onBookmarksNeedInvalidate());
        notifyDataSetChanged();
    }

    public void setOnBookmarksNeedInvalidateListener(BaseBookmarkController.OnBookmarksNeedInvalidateListener onBookmarksNeedInvalidateListener) {
        mOnBookmarksNeedInvalidateListener = onBookmarksNeedInvalidateListener;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener<Session> mClickListener) {
        // Stored here rather than in the base field, so the base getView attaches no row click;
        // the listener reaches rows only through ScheduleBookmarkController.
        this.mClickListener = mClickListener;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView header;
        if(convertView == null) {
            // Inflated with no parent, so layout params on the header layout's root are ignored.
            header = (TextView)mLayoutInflater.inflate(R.layout.title_text_view, null);
        } else {
            header = (TextView) convertView;
        }
        header.setText(getHeaderTime(getItem(position)));
        return header;
    }

    @Override
    public long getHeaderId(int position) {
        // Ids must match the header text grouping: MY_SCHEDULE groups by UTC day of year, other
        // modes by minutes since midnight UTC, e.g. 9:30 gives 570.
        switch (mMode) {
            case MY_SCHEDULE:
                mCalendar.setTime(getItem(position).startTime);
                // DAY_OF_YEAR is read after the zone is set to UTC, so the id follows the UTC date
                // shown in the header text.
                mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                return mCalendar.get(Calendar.DAY_OF_YEAR);
            default:
                return getItem(position).startTime.getTime() / DateUtils.MINUTE_IN_MILLIS % (24 * 60);
        }
    }

    private String getHeaderTime(Session session) {
        switch (mMode) {
            case MY_SCHEDULE:
                return DateUtils.formatDateTime(getContext(), session.startTime.getTime(), DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            default:
                // Clearing seconds and milliseconds gives a start time such as 9:30:45 the same
                // header value as 9:30:00.
                mCalendar.setTimeInMillis(session.startTime.getTime());
                mCalendar.set(Calendar.MILLISECOND, 0);
                mCalendar.set(Calendar.SECOND, 0);
                return DateUtils.formatDateTime(getContext(), mCalendar.getTimeInMillis(), DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_TIME);
        }
    }

    public static class SessionViewHolder {
        @InjectView(R.id.title_text_view)
        public TextView titleTextView;
        @InjectView(R.id.time_text_view)
        public TextView timeTextView;
        @InjectView(R.id.location_text_view)
        public TextView locationTextView;
        @InjectView(R.id.track_view)
        public View trackView;
    }

}
