/*
 * Binds one user-generated timeline item into a shared layout showing the author badge, a relative
 * time, like and reply state with counts, and a "more" menu. Like and menu actions run inside a
 * callback passed to the adapter's loginedAction. They call the adapter's social provider, observe
 * results on the Android main thread, and on success ask the adapter to refresh through
 * requestUpdate. Reply and badge taps replace the activity content with a post-details or author
 * fragment. Subclasses supply the item id used by menu actions and the edit fragment, and bindView
 * must run before any click handler, since the handlers read the item it stores.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.EditMessageFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.utils.Utils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Parent class for every type of user generated content
 */
public abstract class ContentViewHolder extends TimelineViewHolder {

    @InjectView(R.id.badge_icon)
    ImageView badgeIcon;
    @InjectView(R.id.name_text_view)
    TextView badgeName;
    @InjectView(R.id.position_text_view)
    TextView badgePosition;
    @InjectView(R.id.company_text_view)
    TextView badgeCompany;

    @InjectView(R.id.time_text_view)
    TextView time;
    @InjectView(R.id.badge_layout)
    View badgeLayout;

    @InjectView(R.id.replyButton)
    View replyButton;
    @InjectView(R.id.iconReplied)
    ImageView replied;
    @InjectView(R.id.likeButton)
    View likeButton;
    @InjectView(R.id.iconLiked)
    ImageView liked;
    @InjectView(R.id.moreButton)
    View moreButton;

    @InjectView(R.id.comments_count_text_view)
    TextView commentsCountTextView;
    @InjectView(R.id.likes_count_text_view)
    TextView likesCountTextView;

    /**
     * Set by each bindView call. The reply, badge and like handlers read it when clicked, so they
     * act on whichever item was most recently bound to this holder.
     */
    private AbstractTimeLineContentItem mItem;

    public ContentViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
        
    }

    @Override
    public void bindView(TimeLineItem timeLineItem, Context context) {
        // The cast requires that only AbstractTimeLineContentItem instances reach this holder; any
        // other TimeLineItem throws ClassCastException here.
        mItem = (AbstractTimeLineContentItem) timeLineItem;


        AbstractTimeLineContentEntry content = mItem.getContent();

        time.setText(Utils.getRelativeTimeSpanString(mItem.getTimeStamp().getTime()));

        // The owner, badge and attrs links are dereferenced without checks, so every link must be
        // non-null for binding to succeed.
        String badgeIconUrl = content.owner.badge.attrs.icon;

        Utils.loadAvatarOrDefault(context, badgeIconUrl, badgeIcon);

        badgeName.setText(content.owner.badge.attrs.name);
        Utils.setValueOrHide(content.owner.badge.attrs.position, badgePosition);
        Utils.setValueOrHide(content.owner.badge.attrs.company, badgeCompany);

        liked.setImageResource(content.isLiked ? R.drawable.ic_timeline_icon_like_active : R.drawable.ic_timeline_icon_like_normal);
        replied.setImageResource(content.isReplied ? R.drawable.ic_timeline_icon_comment_active : R.drawable.ic_timeline_icon_comment_normal);

        // A count is shown only when positive: likes of 3 shows "3", while 0 hides the view. The
        // explicit GONE matters because holders are reused, and a view left visible by an earlier
        // item would otherwise keep its old number.
        if (content.likes > 0) {
            likesCountTextView.setVisibility(View.VISIBLE);
            likesCountTextView.setText("" + content.likes);
        } else {
            likesCountTextView.setVisibility(View.GONE);
        }
        if (content.replies > 0) {
            commentsCountTextView.setVisibility(View.VISIBLE);
            commentsCountTextView.setText("" + content.replies);

        } else {
            commentsCountTextView.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind, so a reused holder drops lambdas that captured
        // the previous context and content. The more button keeps the content from this bind,
        // while the other handlers look up mItem when clicked.
        likeButton.setClickable(true);
        likeButton.setOnClickListener(v -> onLikeClick(context, v));
        replyButton.setOnClickListener(this::openPostDetails);
        badgeLayout.setOnClickListener(this::openAuthorProfile);
        moreButton.setOnClickListener(v -> onMoreClick(content, v));
    }

    /**
     * Runs the like toggle only through the adapter's login gate, with the context captured at
     * bind time used for error messages.
     */
    private void onLikeClick(Context context, View v) {
        getBaseSocialContentAdapter().loginedAction(() -> {
            // The item and its state are read inside the login callback, when the user is known to
            // be logged in. The state picks unlike or like, and on success the flag of this captured
            // item is set to the opposite of the captured value, even if the holder was rebound.
            final AbstractTimeLineContentItem item = mItem;
            boolean liked = item.getContent().isLiked;

            Observable<String> launch = liked
                    ? getBaseSocialContentAdapter().mSocialProvider.unlike(item.id)
                    : getBaseSocialContentAdapter().mSocialProvider.like(item.id);

            launch.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            status -> {
                                // Only the local flag flips on success; the like count field is
                                // left unchanged, and the adapter refresh redraws the row.
                                item.getContent().isLiked = !liked;
                                mBaseSocialContentAdapter.requestUpdate();
                            },
                            e -> Utils.userError(context, e, "Network error", "like/dislike error")
                    );
        });
    }

    private void openPostDetails(View v) {
        // The detail screen is told whether the post is an image purely from the concrete holder
        // type; PhotosViewHolder gives true and all others give false.
        boolean isImage = this instanceof PhotosViewHolder;
        getBaseSocialContentAdapter().getSocialAdapterContainer()
                .getBaseActivity()
                .switchContent(PostDetailsFragment.newInstance(mItem.id, isImage));

    }

    private void openAuthorProfile(View v) {
        getBaseSocialContentAdapter().getSocialAdapterContainer()
                .getBaseActivity()
                .switchContent(AttendeeActivityFragment.newInstance(mItem.getContent().owner.id));
    }

    /**
     * The entry captured at bind time is passed on, so the menu reflects that entry rather than
     * whatever is bound when the login callback fires.
     */
    private void onMoreClick(AbstractTimeLineContentEntry entry, View v) {
        getBaseSocialContentAdapter().loginedAction(
                () -> showMoreMenu(v, entry)
        );
    }


    private void showMoreMenu(View v, AbstractTimeLineContentEntry entry) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);

        // The owner of the entry gets Hide or Unhide plus Edit, and any other user gets only "Mark
        // as Inappropriate". owner.id must be non-null for equals to be called.
        if (entry.owner.id.equals(getBaseSocialContentAdapter().getMyId())) {


            // Unhide appears only when the content is hidden and hidden.by is "owner". Content
            // that is not hidden, or hidden by anyone else, shows Hide instead.
            if (entry.hidden.status && entry.hidden.by.equals("owner") && entry.owner.id.equals(getBaseSocialContentAdapter().getMyId())) {

                MenuItem unhide = popup.getMenu().add("Unhide");
                unhide.setOnMenuItemClickListener(this::onUnhideMenuClick);
            } else {
                MenuItem hide = popup.getMenu().add("Hide");
                hide.setOnMenuItemClickListener(this::onHideMenuClick);
            }

            MenuItem edit = popup.getMenu().add("Edit");
            edit.setOnMenuItemClickListener(this::onEditMenuClick);
        } else {
            MenuItem report = popup.getMenu().add("Mark as Inappropriate");
            report.setOnMenuItemClickListener(item -> {
                // Reporting uses the id from the subclass's getCurrentItemId, not mItem.id, and on
                // success only triggers a refresh.
                mBaseSocialContentAdapter.mSocialProvider.contentMarkInappropriate(getCurrentItemId())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                ok -> getBaseSocialContentAdapter().requestUpdate(),
                                e -> {
                                    Timber.e(e, "unable to mark as inaproppriate");
                                    Utils.showAlert(getBaseSocialContentAdapter().getContext(), "Can not mark as inappropriate");
                                }
                        );
                // Returning true tells the popup menu that the click was handled.
                return true;
            }
            );
        }

        popup.show();
    }

    /**
     * Unhide refreshes the adapter on success. On failure it logs the error and shows an alert,
     * leaving the item unchanged.
     */
    private boolean onUnhideMenuClick(MenuItem item) {
        mBaseSocialContentAdapter.mSocialProvider.contentUnhide(getCurrentItemId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        ok -> {
                            getBaseSocialContentAdapter().requestUpdate();
                        },
                        e -> {
                            Timber.e(e, "unable to unhide content");
                            Utils.showAlert(getBaseSocialContentAdapter().getContext(), "Can not unhide");
                        }
                );
        return true;
    }

    /**
     * Unlike unhide, a successful hide first shows an explanatory alert and then refreshes the
     * adapter.
     */
    private boolean onHideMenuClick(MenuItem item) {
        mBaseSocialContentAdapter.mSocialProvider.contentHide(getCurrentItemId())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        ok -> {
                            Utils.showAlert(getBaseSocialContentAdapter().getContext(), "Content Hidden", "This content is hidden and no longer visible to other users.");
                            getBaseSocialContentAdapter().requestUpdate();
                        },
                        e -> {
                            Timber.e(e, "unable to hide content");
                            Utils.showAlert(getBaseSocialContentAdapter().getContext(), "Can not hide");
                        }
                );
        return true;
    }

    /**
     * Edit makes no network call: the subclass builds the fragment, and the activity switches to
     * it.
     */
    private boolean onEditMenuClick(MenuItem item) {
        EditMessageFragment editMessageFragment = buildEditFragment();
        getBaseSocialContentAdapter().getSocialAdapterContainer()
                .getBaseActivity()
                .switchContent(editMessageFragment);
        return true;
    }

    /**
     * Each content subtype supplies an edit screen suited to its own data.
     */
    abstract protected EditMessageFragment buildEditFragment();

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup parent) {
        // The parent is passed only for layout parameters; attachToRoot is false, so attaching the
        // view is left to the caller.
        return inflater.inflate(R.layout.timeline_content, parent, false);
    }

    /**
     * The id used by the hide, unhide and report actions on the popup menu.
     */
    abstract protected String getCurrentItemId();

}
