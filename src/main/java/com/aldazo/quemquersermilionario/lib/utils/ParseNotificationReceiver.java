/*
 * Handles Parse push messages for the app. Each incoming push marks multiplayer data for reload
 * and sends an in-app broadcast. The Parse base class then gets a notification builder from
 * getNotification, which fills it from the push's JSON payload. Tapping or dismissing the
 * notification sends OPEN or DELETE broadcasts back to this package. onPushOpen turns the tap into
 * an activity launch: a VIEW intent when the payload has a "uri", or SplashActivity otherwise,
 * placed over a built back stack.
 */
package com.aldazo.quemquersermilionario.lib.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.aldazo.quemquersermilionario.lib.MultiplayerActivity;
import com.aldazo.quemquersermilionario.lib.SplashActivity;
import com.aldazo.quemquersermilionario.millonario.lite.R;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseNotificationReceiver extends ParsePushBroadcastReceiver {
    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // The base Parse handling runs first; the two steps below only add app-side signals on top
        // of it.
        super.onPushReceive(context, intent);

        // set shouldReload for each new notification
        MultiplayerActivity.Companion.setShouldReload(true);

        // push notification arrived
        Intent i = new Intent(context.getPackageName() + "_parse_notification_received");
        // The action is the package name plus a fixed suffix, so only receivers registered for
        // that exact string react, and the broadcast carries no extras.
        context.sendBroadcast(i);
    }

    @Override
    protected NotificationCompat.Builder getNotification(Context context, Intent intent) {
        try {
            // The payload is the JSON string stored under "com.parse.Data". Missing extras or
            // malformed JSON throw, end in the catch below, and the method returns null.
            final JSONObject pushNotification = new JSONObject(intent.getExtras().getString("com.parse.Data"));

            // A push with neither "alert" nor "title" gets no builder, so data-only pushes show
            // nothing.
            if (!pushNotification.has("alert") && !pushNotification.has("title")) return null;

            // Either field may be absent: a push with only "alert" takes the app name as its
            // title, and one with only "title" gets the fixed fallback text.
            final String title = pushNotification.optString("title", context.getResources().getString(R.string.appName));
            final String message = pushNotification.optString("alert", "Notification received.");

            final String tickerText = String.format(Locale.getDefault(), "%s: %s", title, message);
            final Bundle extras = intent.getExtras();

            final Random random = new Random();
            // Random request codes keep each notification's PendingIntents distinct. With a shared
            // code, FLAG_UPDATE_CURRENT would replace an earlier notification's extras with this
            // push's data.
            final int contentIntentRequestCode = random.nextInt();
            final int deleteIntentRequestCode = random.nextInt();

            final String packageName = context.getPackageName();
            // Both intents carry the full push extras and are limited to this package, so the open
            // and delete broadcasts keep the original payload.
            final Intent contentIntent = new Intent("com.parse.push.intent.OPEN");
            contentIntent.putExtras(extras);
            contentIntent.setPackage(packageName);
            final Intent deleteIntent = new Intent("com.parse.push.intent.DELETE");
            deleteIntent.putExtras(extras);
            deleteIntent.setPackage(packageName);

            final PendingIntent pContentIntent = PendingIntent.getBroadcast(context,
                    contentIntentRequestCode, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            final PendingIntent pDeleteIntent = PendingIntent.getBroadcast(context,
                    deleteIntentRequestCode, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // On API 26 and later a channel with id "qqm_app" must exist, or the notification is
            // not shown; creating it again only updates its name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel("qqm_app", context.getResources().getString(R.string.appName), NotificationManager.IMPORTANCE_DEFAULT));
            }
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "qqm_app");
            builder.setContentTitle(title)
                    .setContentText(message)
                    .setTicker(tickerText)
                    .setSmallIcon(getSmallIconId(context, intent))
                    .setLargeIcon(getLargeIcon(context, intent))
                    .setContentIntent(pContentIntent)
                    .setDeleteIntent(pDeleteIntent)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL);

            // Messages longer than 38 characters get BigTextStyle, so the expanded notification
            // shows the whole text.
            if (message != null && message.length() > 38) {
                final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(message);
                builder.setStyle(bigTextStyle);
            }
            return builder;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        // Send a Parse Analytics "push opened" event
        ParseAnalytics.trackAppOpenedInBackground(intent);

        // Setup click intent
        String action = null;
        // If the payload cannot be parsed, action stays null and the tap falls back to
        // SplashActivity.
        JSONObject pushData = null;
        try {
            pushData = new JSONObject(intent.getStringExtra("com.parse.Data"));
            action = pushData.optString("uri", null);
        } catch (JSONException e) {
            Log.e("Parse", "Unexpected JSONException when receiving push data: ", e);
        }
        Intent activityIntent;

        if (action != null) {
            // Check if the push intent specified an action, and use it if available.
            activityIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(action));
        } else {
            // Otherwise, open SplashActivity for a normal click.
            activityIntent = new Intent(context, SplashActivity.class);
        }

        // Add the push data from the original intent to the new activity
        activityIntent.putExtras(intent.getExtras());
        // The flag lets the launched activity tell a notification tap apart from a normal start.
        // It is added after all push extras have been copied.
        activityIntent.putExtra("isNotification", true);

        // Start the activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // From API 16 the target starts on top of SplashActivity's declared parent stack, so
            // Back walks through those parents.
            startActivities(context, SplashActivity.class, activityIntent);
        } else {
            // NEW_TASK is required because a receiver's context is not an activity. CLEAR_TOP
            // drops any activities above an existing instance of the target.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(activityIntent);
        }

    }

    @Override
    protected int getSmallIconId(Context context, Intent intent) {
        return R.drawable.ic_parse_notification;
    }

    @Override
    protected Bitmap getLargeIcon(Context context, Intent intent) {
        return BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.ic_launcher);
    }

    public static void cancelAllNotifications(Context context) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    public static void startActivities(Context context, Class<? extends Activity> parentActivityClass, Intent activityIntent) {
        final TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        // addParentStack adds the parent chain declared in the manifest for the class. The target
        // intent goes on top, and startActivities launches the whole stack at once.
        taskStackBuilder.addParentStack(parentActivityClass);
        taskStackBuilder.addNextIntent(activityIntent);

        taskStackBuilder.startActivities();
    }
}
