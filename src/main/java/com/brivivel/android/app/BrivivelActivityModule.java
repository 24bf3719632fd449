package com.brivivel.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.annotations.ApiKey;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.AppStageId;
import com.brivivel.android.app.annotations.BriefcaseEventId;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.annotations.EventKey;
import com.brivivel.android.app.annotations.IsSingle;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.AttendeeFragment;
import com.brivivel.android.app.fragments.BadgesListFragment;
import com.brivivel.android.app.fragments.ChatFragment;
import com.brivivel.android.app.fragments.ConverstationsFragment;
import com.brivivel.android.app.fragments.EditMessageFragment;
import com.brivivel.android.app.fragments.EventCardFragment;
import com.brivivel.android.app.fragments.EventCodeFragment;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.LikesListFragment;
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.PhotoDetailsFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.fragments.RequestADemoFragment;
import com.brivivel.android.app.fragments.SendMessageFragment;
import com.brivivel.android.app.fragments.SocialButtonsFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.WebViewFeatureFragment;
import com.brivivel.android.app.fragments.bookmarks.BookmarkEventFragment;
import com.brivivel.android.app.fragments.bookmarks.BookmarksFragment;
import com.brivivel.android.app.fragments.eventbrite.BarcodeScannerFragment;
import com.brivivel.android.app.fragments.eventbrite.EventbriteLoginFragment;
import com.brivivel.android.app.fragments.eventbrite.EventbriteOrderFragment;
import com.brivivel.android.app.fragments.guide.AboutListFragment;
import com.brivivel.android.app.fragments.guide.ExhibitorsFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardListFragment;
import com.brivivel.android.app.fragments.guide.GuildeDashboardGridFragment;
import com.brivivel.android.app.fragments.guide.MapListFragment;
import com.brivivel.android.app.fragments.guide.NewsQueryFragment;
import com.brivivel.android.app.fragments.guide.SpeakersFragment;
import com.brivivel.android.app.fragments.guide.SpeakersInSessionFragment;
import com.brivivel.android.app.fragments.guide.SponsorsFragment;
import com.brivivel.android.app.fragments.profile.ResetPasswordStep1Fragment;
import com.brivivel.android.app.fragments.profile.ResetPasswordStep2Fragment;
import com.brivivel.android.app.fragments.profile.SignupFragment;
import com.brivivel.android.app.fragments.schedule.ScheduleFilteredByTracksFragment;
import com.brivivel.android.app.fragments.settings.BadgePanelFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.fragments.settings.ProfileSettingsFragment;
import com.brivivel.android.app.fragments.settings.SocialPanelFragment;
import com.brivivel.android.app.fragments.slidingmenu.LeftMenuFragment;
import com.brivivel.android.app.fragments.slidingmenu.NotificationCenterFragment;
import com.brivivel.android.app.fragments.slidingmenu.SearchFragment;
import com.brivivel.android.app.gcm.GcmIntentService;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.utils.AppMetadataHelper;

import dagger.Module;
import dagger.Provides;

/**
 * Plussed onto the app graph for one activity (or service). A null event id means the app level:
 * there the event key and briefcase event id are the app stage id ("s_" + app id). The unqualified
 * SharedPreferences belong to that event key.
 */
@Module(
        addsTo = BrivivelAppModule.class,
        injects = {
                MainActivity.class,
                ModalEventActivity.class,
                SplashActivity.class,
                AttendeeActivityFragment.class,
                AttendeeFragment.class,
                BadgesListFragment.class,
                ChatFragment.class,
                ConverstationsFragment.class,
                EditMessageFragment.class,
                EventCardFragment.class,
                EventCodeFragment.class,
                EventsListFragment.class,
                LikesListFragment.class,
                LoginFragment.class,
                PhotoDetailsFragment.class,
                PostDetailsFragment.class,
                RequestADemoFragment.class,
                SendMessageFragment.class,
                SocialButtonsFragment.class,
                TimeLineFragment.class,
                WebViewFeatureFragment.class,
                BookmarkEventFragment.class,
                BookmarksFragment.class,
                BarcodeScannerFragment.class,
                EventbriteLoginFragment.class,
                EventbriteOrderFragment.class,
                AboutListFragment.class,
                ExhibitorsFragment.class,
                GuideDashboardFragment.class,
                GuideDashboardListFragment.class,
                GuildeDashboardGridFragment.class,
                MapListFragment.class,
                NewsQueryFragment.class,
                SpeakersFragment.class,
                SpeakersInSessionFragment.class,
                SponsorsFragment.class,
                ResetPasswordStep1Fragment.class,
                ResetPasswordStep2Fragment.class,
                SignupFragment.class,
                ScheduleFilteredByTracksFragment.class,
                BadgePanelFragment.class,
                EventBadgeSettings.class,
                ProfileSettingsFragment.class,
                SocialPanelFragment.class,
                LeftMenuFragment.class,
                NotificationCenterFragment.class,
                SearchFragment.class,
                GcmIntentService.class,
                HoustonProvider.class
        },
        library = true
)
public class BrivivelActivityModule {

    private final String mEventId;

    public BrivivelActivityModule(String eventId) {
        mEventId = eventId;
    }

    @Provides
    @EventId
    String provideEventId() {
        return mEventId;
    }

    @Provides
    @EventKey
    String provideEventKey(@AppStageId String appStageId) {
        return mEventId != null ? mEventId : appStageId;
    }

    @Provides
    @BriefcaseEventId
    String provideBriefcaseEventId(@AppStageId String appStageId) {
        return mEventId != null ? mEventId : appStageId;
    }

    @Provides
    @ApiKey
    String provideApiKey(@AppId String appId) {
        return appId;
    }

    @Provides
    @IsSingle
    boolean provideIsSingle(AppMetadataHelper appMetadataHelper) {
        return appMetadataHelper.isSingle();
    }

    @Provides
    SharedPreferences provideEventPreferences(Context context, @AppId String appId, @EventId String eventId) {
        return context.getSharedPreferences(String.format("storate_%s_%s", appId, eventId), Context.MODE_PRIVATE);
    }
}
