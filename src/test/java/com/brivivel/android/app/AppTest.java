package com.brivivel.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.SplashActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.profile.SignupFragment;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import host.PlayServicesShadow;
import host.StartApp;
import stubserver.ReplacementServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the app as its start does: the replacement server up, the app from SplashActivity on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadow.class)
public abstract class AppTest {

    protected final ReplacementServer server = SharedServer.get();

    /** Lets network answers (background threads) and delayed posts reach the main thread. */
    public static void settle() {
        for (int i = 0; i < 8; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
    }

    /** SplashActivity, then the activity it opens. */
    protected Activity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle();
        return next(splash);
    }

    /** The activity that activity started, created and shown. */
    protected static Activity next(Activity activity) {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        try {
            Activity started = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            settle();
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MainActivity of an event, as the app opens it. */
    protected static MainActivity openEvent(String eventId) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        BaseAppActivity.putArgs(intent, "demoapp", eventId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return main;
    }

    protected static List<String> texts(Activity activity) {
        return StartApp.visibleTexts(activity.getWindow().getDecorView());
    }

    protected static Fragment content(Activity activity) {
        return ((BaseAppActivity) activity).getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    protected static void openLeftMenu(Activity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        slideDrawer(activity.getWindow().getDecorView());
    }

    /** A drawer's slide goes on in computeScroll, which a drawn frame would call. */
    private static void slideDrawer(View anyView) {
        View drawer = anyView.getRootView().findViewById(R.id.drawer_layout);
        for (int i = 0; drawer != null && i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        settle();
    }

    /** Clicks the shown view holding text (a list row or its clickable parent). */
    protected static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) fail("no \"" + text + "\" in " + texts(activity));
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
            if (v.isClickable()) {
                v.performClick();
                break;
            }
        }
        slideDrawer(view);
    }

    /** Logs in with email and password as a user does: left menu, then Log In. */
    protected static void loginAs(Activity main, String email, String password) {
        openLeftMenu(main);
        click(main, "Log in or create an account");
        await(() -> content(main) instanceof SignupFragment);
        Shadows.shadowOf(main).clickMenuItem(R.id.login_menu_item);
        await(() -> content(main) instanceof LoginFragment);
        ((EditText) main.findViewById(R.id.email_edit_text)).setText(email);
        ((EditText) main.findViewById(R.id.password_edit_text)).setText(password);
        main.findViewById(R.id.sign_up_button).performClick();
        await(() -> !(content(main) instanceof LoginFragment));
    }

    protected static void login(Activity main) {
        loginAs(main, "alice@example.com", "alice-secret");
    }

    /** Rows of the content's list, -1 while there is none. */
    protected static int rows(Activity main) {
        View list = main.findViewById(R.id.list);
        return list instanceof ListView ? ((ListView) list).getCount() : -1;
    }

    /** settle() until done holds, for at most about 20 s. */
    protected static void await(BooleanSupplier done) {
        for (int i = 0; i < 8 && !done.getAsBoolean(); i++) settle();
    }

    /** A pull down on the list; the spinner's finished animation (a drawn frame) calls the listener. */
    protected static void pullToRefresh(View swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 810; y += 50) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 810, 0));
        assertTrue(((SwipeRefreshLayout) swipe).isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        settle();
    }

    /** Clicks a row of a list, scrolled to or not, as a tap on it would. */
    protected static void clickRow(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        slideDrawer(list);
    }

    protected static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Runs what a test left posted: ButterKnife's click debouncer, shared by the JVM, re-enables clicks in a post,
     * and a list's fling goes on in frame callbacks, which would otherwise run in the next test.
     */
    @org.junit.After
    public void runPostedWork() {
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    }
}
