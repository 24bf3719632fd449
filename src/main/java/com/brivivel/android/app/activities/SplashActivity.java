/*
 * Startup screen that shows a splash image, starts loading the app config, registers for push
 * messages, reports install and session events, and then hands off to the next screen. onResume
 * checks Play Services and schedules run after two seconds; onPause cancels that schedule and
 * dismisses any dialog that onResume opened. run reschedules itself every 100 ms until the config
 * subscription has ended. It then shows an access dialog if password protection is on and no
 * matching password is stored. openNextActivity opens either a ticketing login or MainActivity,
 * depending on a flag the config callback sets, and closes the splash.
 */
package com.brivivel.android.app.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.BrivivelApplication;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.fragments.eventbrite.EventbriteLoginFragment;
import com.brivivel.android.app.gcm.GcmUtils;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.AppInfo;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import dagger.ObjectGraph;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

import timber.log.Timber;

/**
 * Implements Runnable so the activity itself is the delayed task posted to mHandler, which lets
 * removeCallbacksAndMessages(null) in onPause drop every pending post of it.
 */
public class SplashActivity extends ActionBarActivity implements Runnable {

    private static final int SPLASH_SCREEN_TIMEOUT = 2000; // in ms
    protected static final String FIRST_RUN = "firstRun";
    /**
     * Preference key for the last password accepted in the access dialog; run compares it with the
     * configured password.
     */
    private static final String PREF_PASS = "password_for_app";
    /**
     * The %s is filled with the application name for the body of the Help email.
     */
    private static final String MESSAGE_BODY = "I'm having trouble logging in, please help me get access to the %s app";

    @Inject
    @ForApplication
    SharedPreferences mPreferences;
    @Inject HoustonProvider mHoustonProvider;
    @Inject KeenHelper mKeenHelper;
    @Inject SocialProvider mSocialProvider;
    @Inject AppMetadataHelper mAppMetadataHelper;

    @InjectView(R.id.splash_image_view)
    ImageView splashImageView;

    private String mAppId;

    /**
     * Created during construction on the main thread, so every posted run executes on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds what must be torn down on pause. It is rebuilt on each resume because an unsubscribed
     * CompositeSubscription would immediately unsubscribe anything added to it later.
     */
    private CompositeSubscription resumeSubscribtion;
    private Subscription subscription;
    /**
     * Set only by the config callback and read in openNextActivity, which run reaches only after
     * the config subscription has ended.
     */
    private boolean eventbriteRequired;
    private String eventbriteEventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ButterKnife.inject(this);


        mAppId = getString(R.string.builder_app_id);
        // The graph is looked up for this build's app id and extended with an activity module
        // before injection; every @Inject field stays null until this line runs.
        ObjectGraph objectGraph = BrivivelApplication.getApp(this).getObjectGraph(mAppId).plus(new BrivivelActivityModule(null));
        objectGraph.inject(this);

        String splashUrl = mAppMetadataHelper.getSplashUrl();

        Timber.d("splash url = %s", splashUrl);


        // Without a remote URL the bundled splash drawable is shown; with one, the same drawable
        // covers both loading and failure.
        if (splashUrl == null) {
            Picasso.with(this)
                    .load(R.drawable.splash)
                    .fit()
                    .centerInside()
                    .into(splashImageView);
        } else {
            // OutOfMemoryError is caught so that a failed splash image is only logged and startup
            // continues.
            try {
                Picasso.with(this)
                        .load(splashUrl)
                        .fit()
                        .centerInside()
                        .placeholder(R.drawable.splash)
                        .error(R.drawable.splash)
                        .into(splashImageView);
            } catch (OutOfMemoryError e) {
                Timber.e(e, "OOM while showing splash screen");
            }
        }


        // The 20 second timeout turns a stalled pull into an error, so the subscription ends and
        // run stops polling.
        subscription = mHoustonProvider.pullAndCache()
                .timeout(20, TimeUnit.SECONDS)
                .subscribe((AppStageConfig conf) -> {
                    // Ticketing login is required only for a single-event config in a social app
                    // whose ticketing block asks for login. For example, settingsRequireLogin
                    // false, or an error or timeout, leaves the flag false, so MainActivity opens.
                    if (conf.data.isSingle() && mAppMetadataHelper.isSocial() &&
                            ((AppConfigDetails) conf.data).ticketing != null
                            && ((AppConfigDetails) conf.data).ticketing.settingsRequireLogin) {
                        eventbriteRequired = true;
                        eventbriteEventId = ((AppConfigDetails) conf.data).ticketing.eventId;
                    }
                    Log.d("splash activity", "config loaded");
                }, ex -> Timber.e(ex, "can not cache config on splash screen"));

        GcmUtils.attemptToRegisterGCM(this, mSocialProvider);
        attemptReportInstall();
        // A null bundle means a fresh start rather than a recreation, so the session is not
        // reported again when the activity is rebuilt.
        if (savedInstanceState == null) {
            mKeenHelper.reportSession();
        }
    }

    /**
     * Reads FIRST_RUN from the default preferences, defaulting to true, so the install event is
     * sent only while the flag is unset; the flag is then written as false with apply.
     */
    private void attemptReportInstall() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        boolean firstRun = sharedPreferences.getBoolean(FIRST_RUN, true);

        if (firstRun) {
            mKeenHelper.reportInstall();
            sharedPreferences.edit().putBoolean(FIRST_RUN, false).apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops anything left over from an earlier resume before creating a fresh container.
        if (resumeSubscribtion != null) resumeSubscribtion.unsubscribe();
        resumeSubscribtion = new CompositeSubscription();

        GcmUtils.GcmError gcmError = GcmUtils.checkPlayServices(this);
        if (gcmError == null) {
            mHandler.postDelayed(this, SPLASH_SCREEN_TIMEOUT);
        } else {
            // Only an error with a recovery intent gets a dialog; any other error continues after
            // the usual delay.
            if (gcmError.recoverPendingIntent != null) {
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(gcmError.errorMessage)
                        .setMessage("Some features as Maps and Push Notifications may not work")
                        .setNegativeButton(android.R.string.cancel, (d, which) -> mHandler.postDelayed(this, SPLASH_SCREEN_TIMEOUT))
                        .setPositiveButton(gcmError.recoverActionString, (d, which) -> {
                            // The positive button sends the recovery intent without scheduling
                            // run. When the user comes back, onResume runs again and repeats the
                            // check.
                            try {
                                gcmError.recoverPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                Timber.e(e, "can not launch play services pending intent");
                            }
                        })
                        .setOnCancelListener(d -> mHandler.postDelayed(this, SPLASH_SCREEN_TIMEOUT))
                        .create();
                dialog.show();
                // Registering dismiss here lets onPause close the dialog when the activity leaves
                // the screen.
                resumeSubscribtion.add(Subscriptions.create(() -> dialog.dismiss()));
            } else {
                mHandler.postDelayed(this, SPLASH_SCREEN_TIMEOUT);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Relies on onResume having set resumeSubscribtion; unsubscribing also dismisses a Play
        // Services dialog.
        resumeSubscribtion.unsubscribe();
        // Removes every pending run, including a 100 ms poll, so nothing opens the next screen
        // while paused; onResume schedules it again.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void run() {
        // the config decides whether the ticketing login comes first, so wait until it has
        // arrived or failed (20 seconds at most)
        if (!subscription.isUnsubscribed()) {
            mHandler.postDelayed(this, 100);
            return;
        }
        // Example: passwordProtection is true, the password is "abc" and nothing is stored yet, so
        // the stored default "" differs and the dialog shows. After a successful login "abc" is
        // stored, and later launches skip the dialog.
        AppInfo.Settings settings = mAppMetadataHelper.getAppSettings();
        if (settings != null && settings.passwordProtection) {
            if (!TextUtils.equals(settings.password, mPreferences.getString(PREF_PASS, ""))) {
                showAccessCodeDialog(settings);
            } else {
                openNextActivity();
            }
        } else {
            openNextActivity();
        }
    }

    /**
     * Builds the dialog by hand so the username field appears only when a username is configured,
     * with the password field always placed last.
     */
    private void showAccessCodeDialog(final AppInfo.Settings settings) {
        final EditText passwordText = new EditText(this);
        passwordText.setMaxLines(1);
        passwordText.setSingleLine(true);
        passwordText.setHint(R.string.password);
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        EditText usernameTextIt = null;

        if(!TextUtils.isEmpty(settings.username)) {
            usernameTextIt = new EditText(this);
            usernameTextIt.setMaxLines(1);
            usernameTextIt.setSingleLine(true);
            usernameTextIt.setHint(getString(R.string.username));
            layout.addView(usernameTextIt);
        }

        // Copied into a final local so the lambdas can capture it; it stays null when there is no
        // username field.
        final EditText usernameText = usernameTextIt;

        layout.addView(passwordText);

        // The positive button gets no listener here because a builder listener would dismiss the
        // dialog on every press; the real one is attached after show so a wrong entry keeps the
        // dialog open. Cancel and back both finish the activity.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.login))
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton("Cancel", (d, which) -> finish())
                .setNeutralButton("Help", (d, which) -> {
                    String appName = mAppMetadataHelper.getApplicationName();
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/html");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{settings.email});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appName + " app login");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            Html.fromHtml(String.format(MESSAGE_BODY, appName)));
                    startActivity(Intent.createChooser(emailIntent, "Send Email"));
                })
                .setOnCancelListener(dialog1 -> finish())
                .create();

        // Asks for the keyboard to be visible as soon as the dialog shows.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.setOnShowListener(di -> {

            // Focus goes to the first field, which is the username field when it exists.
            View focusView = usernameText != null ? usernameText : passwordText;

            focusView.requestFocus();

            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            // This is done in the show listener because the dialog's buttons can be fetched only
            // after it has been created and shown.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                boolean isOnUsername = usernameText != null;

                // Utils.nullSafe is used here because usernameText is null when there is no
                // username field.
                String username = Utils.nullSafe(() -> usernameText.getText().toString());
                String password = passwordText.getText().toString();

                // demo credentials let the app be opened without the configured access code, only
                // where the demo.password setting gives one
                String tempPassword = System.getProperty("demo.password");
                String tempUsername = "demo@eventapp.example";

                if(password.equals(tempPassword)) {
                    if(!isOnUsername || tempUsername.equals(username)) {
                        dialog.dismiss();
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        openNextActivity();
                        return;
                    }
                }

                // Without a username field only the password is checked. The comparison is
                // case-sensitive, so a configured "user1" against an entered "User1" fails.
                boolean isUsernameOk = true;

                if(isOnUsername) {
                    isUsernameOk = TextUtils.equals(settings.username, username);
                }

                if (isUsernameOk && TextUtils.equals(settings.password, password)) {
                    // Storing the entered password lets run skip the dialog on later launches
                    // until the configured password changes.
                    mPreferences.edit().putString(PREF_PASS, passwordText.getText().toString()).apply();
                    dialog.dismiss();
                    // Toggles the keyboard, which is showing at this point, so that it closes
                    // before the next screen opens.
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    dialog.dismiss();
                    openNextActivity();
                } else {
                    // The message mentions the username only when that field was shown.
                    Toast.makeText(
                            this,
                            isOnUsername ? R.string.toast_login_failed_psw_usn : R.string.toast_login_failed_psw,
                            Toast.LENGTH_LONG).show();
                }
            });
        });

        // If show throws, the trace is printed and the splash stays on screen with no dialog.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openNextActivity() {
        Intent intent;
        if (eventbriteRequired) {
            // The login fragment gets "s_" plus the app id, so an app id of "123" becomes "s_123",
            // together with the event id taken from the config.
            intent = ModalEventActivity.intent(this,
                    mAppId,
                    null,
                    EventbriteLoginFragment.newInstance("s_" + mAppId, eventbriteEventId));
        } else {
            intent = new Intent(this, MainActivity.class);
            BaseAppActivity.putArgs(intent, mAppId, null);
        }
        startActivity(intent);
        // Finishing the splash keeps back navigation from the next screen from returning here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the config pull if it is still running, so its callback no longer writes to this
        // activity.
        subscription.unsubscribe();
    }
}
