package com.rentanix.classhelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Tells the user of a new chat message from the teacher while the main screen is not shown. */
public final class TGNotification {
    private static final String CHANNEL_ID = "chat";
    private static final int NOTIFY_ID = 2;

    private TGNotification() {
    }

    public static void notify(boolean updated) {
        if (!updated) return;
        Context ctx = App.CTX;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, App.RS(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
        String text = MessageDB.mLMSG.isEmpty() ? "" : MessageDB.mLMSG.get(MessageDB.mLMSG.size() - 1).msg;
        nm.notify(NOTIFY_ID, new Notification.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(App.RS(R.string.app_name))
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
