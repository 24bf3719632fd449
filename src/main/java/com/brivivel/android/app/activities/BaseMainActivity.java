package com.brivivel.android.app.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.ConverstationsFragment;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.bookmarks.BookmarkEventFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardListFragment;
import com.brivivel.android.app.fragments.slidingmenu.LeftMenuFragment;
import com.brivivel.android.app.fragments.slidingmenu.NotificationCenterFragment;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.ui.Source;

import rx.Subscription;

import timber.log.Timber;

/**
 * Action bar, the left menu in a drawer, and the content. The content starts with the first
 * feature of the menu: the timeline for an event or a single-event app, else the events list.
 * The options menu opens the notifications, the conversations, the bookmarks and, where the
 * config is the application's, the guide dashboards.
 */
public abstract class BaseMainActivity extends BaseAppActivity {

    @InjectView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;

    private ActionBarDrawerToggle mDrawerToggle;
    private LeftMenuFragment mLeftMenuFragment;
    private Subscription mFirstFeatureSubscription;
    /**
     * The guide dashboards read the application's config; an event's config has none of theirs.
     */
    private boolean mIsAppConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.inject(this);

        mLeftMenuFragment = (LeftMenuFragment) getSupportFragmentManager().findFragmentById(R.id.left_menu);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mFirstFeatureSubscription = getHoustonProvider().getApplicationConfig()
                .first()
                .subscribe(config -> {
                    mIsAppConfig = config.data instanceof AppConfigDetails;
                    supportInvalidateOptionsMenu();
                    if (savedInstanceState == null) {
                        openFirstFeature(config);
                    }
                }, ex -> Timber.e(ex, "can not open the first feature"));
    }

    private void openFirstFeature(AppStageConfig config) {
        if (config.data.isEventOrSingleEvent()) {
            mLeftMenuFragment.openTimeline();
        } else {
            switchContent(EventsListFragment.newInstance(), true, false);
        }
    }

    @Override
    public void switchContent(BaseFragment fragment, Source source, boolean clearBackStack, boolean addToBackStack) {
        super.switchContent(fragment, source, clearBackStack, addToBackStack);
        if (source == Source.LEFT_MENU) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.main_content);
        menu.findItem(R.id.menu_notifications).setVisible(
                content instanceof BaseFragment && ((BaseFragment) content).isNotificationMenuVisible());
        menu.findItem(R.id.menu_guide_dashboard).setVisible(mIsAppConfig);
        menu.findItem(R.id.menu_guide_dashboard_list).setVisible(mIsAppConfig);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.menu_notifications) {
            switchContent(new NotificationCenterFragment());
            return true;
        }
        if (item.getItemId() == R.id.menu_conversations) {
            switchContent(ConverstationsFragment.newInstance());
            return true;
        }
        if (item.getItemId() == R.id.menu_bookmarks) {
            switchContent(BookmarkEventFragment.newInstance());
            return true;
        }
        if (item.getItemId() == R.id.menu_guide_dashboard) {
            switchContent(new GuideDashboardFragment());
            return true;
        }
        if (item.getItemId() == R.id.menu_guide_dashboard_list) {
            switchContent(GuideDashboardListFragment.newInstance());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0 || canExit()) {
            super.onBackPressed();
        }
    }

    /**
     * Asked when back is pressed on the root content; true lets the activity finish.
     */
    protected boolean canExit() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFirstFeatureSubscription != null) {
            mFirstFeatureSubscription.unsubscribe();
        }
    }
}
