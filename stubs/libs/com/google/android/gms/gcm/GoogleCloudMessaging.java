// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging: registers locally, no GCM server.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * The system property "gcm.registration.id" when set, otherwise an id made of the sender id
     * and the package name.
     */
    public String register(String... senderIds) throws IOException {
        String registrationId = System.getProperty("gcm.registration.id");
        if (registrationId == null) {
            registrationId = "local-" + senderIds[0] + "-" + mContext.getPackageName();
        }
        return registrationId;
    }

    /**
     * The intent's "message_type" extra; a plain message has none.
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }
}
