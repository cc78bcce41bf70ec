/*
 * Posts one system notification per chat sender, titled with the resolved contact name or else the
 * raw number, whose tap opens SendMessageActivity with the sender's number. A single shared
 * instance holds the posting context: the application context at first, then the service once
 * attach is called. On API 26 and later the channel is created on the first post and reused.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.mobiledialer.inaani.R;

/**
 * System notifications for incoming chat messages; a tap opens the chat with the sender.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "chat_messages";
    private static NotificationHelper instance;

    private Context context;

    private NotificationHelper(Context context) {
        // Falls back to the given context only when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first caller's context is kept; later arguments are ignored.
     */
    public static synchronized NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    /** Notifications are posted from the running service from now on. */
    public void attach(Service service) {
        // The instance keeps a reference to the service from here on.
        context = service;
    }

    /** One notification per sender, replaced by the sender's next message. */
    public void showNotification(String user, String content) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.chat_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        String name = ContactNameResolver.resolveName(context, user);

        Intent intent = new Intent(context, SendMessageActivity.class);
        intent.putExtra("number", user);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT puts the newest extras into an existing PendingIntent with the same
        // request code.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The sender's hash code is both request code and notification id, so a later message from
        // the same sender replaces the earlier notification; a null sender uses 0.
        int id = user == null ? 0 : user.hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(name != null ? name : user)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        try {
            // Without notification permission the message is shown nowhere and no error reaches
            // the caller.
            NotificationManagerCompat.from(context).notify(id, builder.build());
        } catch (SecurityException e) {
            // notifications not permitted
        }
    }
}
