// Stand-in for the Parse Android SDK's ParsePushBroadcastReceiver (com.parse): receives the push
// broadcasts the stand-in sends (action com.parse.push.intent.RECEIVE, JSON in extra
// "com.parse.Data") and the OPEN/DELETE ones from its notifications, and hands them to the
// overridable methods the app's receiver uses.
package com.parse;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

public class ParsePushBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.parse.push.intent.RECEIVE".equals(action)) {
            onPushReceive(context, intent);
        } else if ("com.parse.push.intent.OPEN".equals(action)) {
            onPushOpen(context, intent);
        } else if ("com.parse.push.intent.DELETE".equals(action)) {
            onPushDismiss(context, intent);
        }
    }

    /** Shows the notification getNotification builds, if any. */
    protected void onPushReceive(Context context, Intent intent) {
        // Unlike the SDK, which shows a notification only when the push data has an alert or title
        // and first rebroadcasts any "action" the data names, this shows one for any push whose
        // data parses as JSON.
        NotificationCompat.Builder builder = getNotification(context, intent);
        if (builder != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify("Parse", (int) System.currentTimeMillis(), builder.build());
        }
    }

    /** Opens the app. */
    protected void onPushOpen(Context context, Intent intent) {
        ParseAnalytics.trackAppOpenedInBackground(intent);
        // Unlike the SDK, a "uri" in the push data is never opened; the package's launch intent is
        // started instead.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }

    protected void onPushDismiss(Context context, Intent intent) {
    }

    /** A notification with the push's title and alert that sends OPEN/DELETE back here. */
    protected NotificationCompat.Builder getNotification(Context context, Intent intent) {
        JSONObject data;
        try {
            data = new JSONObject(intent.getStringExtra("com.parse.Data"));
        } catch (Exception e) {
            return null;
        }
        Intent open = new Intent("com.parse.push.intent.OPEN").putExtras(intent).setPackage(context.getPackageName());
        Intent delete = new Intent("com.parse.push.intent.DELETE").putExtras(intent).setPackage(context.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return new NotificationCompat.Builder(context, "parse_push")
                .setContentTitle(data.optString("title", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString()))
                .setContentText(data.optString("alert"))
                .setSmallIcon(getSmallIconId(context, intent))
                .setLargeIcon(getLargeIcon(context, intent))
                .setContentIntent(PendingIntent.getBroadcast(context, 0, open, flags))
                .setDeleteIntent(PendingIntent.getBroadcast(context, 1, delete, flags))
                .setAutoCancel(true);
    }

    protected int getSmallIconId(Context context, Intent intent) {
        return context.getApplicationInfo().icon;
    }

    protected Bitmap getLargeIcon(Context context, Intent intent) {
        return null;
    }
}
