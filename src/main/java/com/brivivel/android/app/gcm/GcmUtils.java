package com.brivivel.android.app.gcm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.brivivel.android.app.providers.SocialProvider;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;
import rx.util.async.Async;

import timber.log.Timber;

/**
 * Static helpers for checking Google Play Services and registering this device for GCM push
 * messages.
 */
public class GcmUtils {

    /**
     * GCM sender ID (Google API project number).
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Preference key for the registration ID; storeRegistration writes it and getRegistrationId
     * reads it.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Stored next to the registration ID so that getRegistrationId can tell whether the ID came
     * from an older build.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Passed as the request code of the recovery PendingIntent built in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String EXTRA_MESSAGE = "message";

    public GcmUtils() {
    }

    public static class GcmError {
        public String errorMessage;
        public String recoverActionString;
        public PendingIntent recoverPendingIntent;

        public GcmError(String errorMessage, String recoverActionString, PendingIntent recoverPendingIntent) {
            this.errorMessage = errorMessage;
            this.recoverActionString = recoverActionString;
            this.recoverPendingIntent = recoverPendingIntent;
        }
    }

    /**
     * Check the device for a compatible Google Play services APK.
     * Returns null if it is available, otherwise an error describing the problem
     * and, if the user can recover, the action and intent to do so.
     */
    public static GcmError checkPlayServices(Activity activityToRecover) {
        // Returns null when the status is SUCCESS, so callers treat null as "available".
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activityToRecover);
        GcmError result = null;
        if (resultCode != ConnectionResult.SUCCESS) {
            // Recoverable errors get an action label and an intent the user can fire; for any
            // other recoverable code the generic message and the OK label stay.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                String errorMessage = "Problem with Google Play Services";
                String button = activityToRecover.getString(android.R.string.ok);
                if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                    errorMessage = "Google Play Services needs to be updated";
                    button = "Update";
                } else if (resultCode == ConnectionResult.SERVICE_MISSING) {
                    errorMessage = "Google Play Services missing";
                    button = "Install";
                } else if (resultCode == ConnectionResult.SERVICE_DISABLED) {
                    errorMessage = "Google Play Services disabled";
                    button = "Enable";
                }
                // Built from the application context, so the intent does not hold the activity.
                PendingIntent errorPendingIntent = GooglePlayServicesUtil.getErrorPendingIntent(resultCode,
                        activityToRecover.getApplicationContext(), PLAY_SERVICES_RESOLUTION_REQUEST);
                result = new GcmError(errorMessage, button, errorPendingIntent);
            } else {
                Timber.d("This device is not supported.");
                // For errors the user cannot recover from, both the action label and the intent
                // are null, and callers must check them before use.
                result = new GcmError(
                        "Sorry, There are problems with Google Play Services. Maps and Push notifications may not work",
                        null, null);
            }
        }
        return result;
    }

    /**
     * Try to register this account/device pair with the GCM server.
     * return subscription to monitor and cancel registration process.
     */
    public static Subscription attemptToRegisterGCM(Activity activity, SocialProvider socialProvider) {

        // Registration is only attempted when Play Services is available.
        GcmError error = checkPlayServices(activity);
        if (error == null) {

            // Get GCM registration id
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity.getApplicationContext());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            getRegistrationId(activity, prefs);

            // The GCM call runs on the io scheduler. Its ID is then sent to the server, and the
            // server result is stored. A timeout after 10 minutes reaches logRegistrationError as
            // an error, like any other failure.
            return registerGCMObservable(gcm)
                    .flatMap(socialProvider::deviceSubscribe)
                    .retry(3)
                    .timeout(10, TimeUnit.MINUTES)
                    .subscribe(
                            (regId) -> storeRegistration(prefs, activity, regId),
                            GcmUtils::logRegistrationError);
        } else {
            Timber.i("No valid Google Play Services APK found.");
            // An empty subscription is returned so that callers can always unsubscribe, whether or
            // not registration started.
            return Subscriptions.empty();
        }
    }

    private static void storeRegistration(SharedPreferences prefs, Activity activity, String regId) {
        // The current version code is saved together with the ID, so that the ID is later treated
        // as stale after an app update.
        final int appVersion = getAppVersion(activity);
        prefs.edit()
                .putInt(PROPERTY_APP_VERSION, appVersion)
                .putString(PROPERTY_REG_ID, regId)
                .commit();
    }

    private static void logRegistrationError(Throwable error) {
        Timber.e(error, "Can not register GCM");
    }

    private static Observable<String> registerGCMObservable(GoogleCloudMessaging gcm) {
        return Async.start(() -> registerWithGcm(gcm), Schedulers.io());
    }

    /**
     * Registers the application with GCM servers.
     * return registration ID
     */
    private static String registerWithGcm(GoogleCloudMessaging gcm) {
        try {
            return gcm.register(SENDER_ID);
        } catch (IOException ex) {
            // Wrapped unchecked so the lambda in Async.start can throw it; it then reaches the
            // subscriber as onError.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p/>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private static String getRegistrationId(Context context, SharedPreferences prefs) {
        // Both a missing ID and an empty stored ID count as "not registered".
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Timber.d("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Timber.d("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context
                    .getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
