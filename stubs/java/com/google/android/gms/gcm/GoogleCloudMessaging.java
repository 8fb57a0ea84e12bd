/*
 * Stand-in for Google Cloud Messaging's client (com.google.android.gms:play-services-gcm). There
 * is no GCM service here: register gives a new registration id, and pushes come in as
 * com.google.android.c2dm.intent.RECEIVE broadcasts whose "message_type" extra this reads.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** The intent's "message_type" extra; a plain message when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    /** Blocking, as the real call is: a new registration id for this app and these senders. */
    public String register(String... senderIds) throws IOException {
        // No network and no IOException here, unlike the real blocking call; each call gives a
        // fresh random id.
        return context.getPackageName() + ":" + UUID.randomUUID();
    }
}
