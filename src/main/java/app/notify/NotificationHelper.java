/*
 * Shows download-style status notifications through one shared instance, keyed by a string value.
 * showNotification hashes the value into an id, records the value-to-id pair in idMap and builds a
 * plain or a custom-layout notification. updateProgress and onDownloadComplete then re-post that
 * id from the stored builder. Only the latest builder and remoteViews are kept, so updates for any
 * key render with the most recently shown notification. fileMap keeps finished files per key for
 * getFile, and cancelByKey clears both maps for a key.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.vimedia.core.common.R;
import com.vimedia.core.common.notification.NotificationBroadcastReceiver;

import java.io.File;
import java.util.HashMap;

public class NotificationHelper {
    /**
     * Used as the small icon and, decoded to a bitmap, as the large icon.
     */
    private int iconRes = R.drawable.app_icon;
    private NotificationManager notificationManager;
    private Notification notification;
    private static NotificationHelper instance;
    private Context context;
    private NotificationCompat.Builder builder;
    /**
     * Key is the value given to showNotification; the mapped value is its notification id as a
     * decimal string.
     */
    private HashMap<String, String> idMap;
    private HashMap<String, File> fileMap;
    /**
     * Layout of the last styled notification, or null after a plain one; both update methods
     * branch on it.
     */
    private RemoteViews remoteViews;

    private NotificationHelper(Context context) {
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.context = context;
        idMap = new HashMap<>();
        fileMap = new HashMap<>();
    }

    /**
     * Example: the key "ab" hashes to 1650, so its notification id is 1650.
     */
    private int toNotificationId(String key) {
        return (int) (hashBytes(key.getBytes()) & 0xffffffff);
    }

    /**
     * Tapping broadcasts "notification_clicked" with the type and value. Using the id as request
     * code, together with FLAG_UPDATE_CURRENT, makes a re-shown id replace the existing intent's
     * extras.
     */
    private NotificationCompat.Builder buildDefaultNotification(Context context, int id, String title, String content, String value, int smallIcon, int notifyType) {
        // Clearing this sends later updates down the setProgress branch.
        remoteViews = null;
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("notification_clicked");
        intent.putExtra("type", notifyType);
        intent.putExtra("", id);
        intent.putExtra("url", value);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // From Android O, each id gets its own minimum-importance channel named after the title,
        // with sound and vibration off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(id), title, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setDescription(content);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notificationChannel.setVibrationPattern(null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Ongoing stops the user from swiping the notification away, and setOnlyAlertOnce keeps
        // progress re-posts of the same id from alerting again.
        return new NotificationCompat.Builder(context,String.valueOf(id))
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(smallIcon)
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), smallIcon))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setDefaults(8)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
    }

    private NotificationCompat.Builder buildStyledNotification(Context context, int id, String title, String content, String value, int smallIcon, int notifyType) {
        // Kept in the field so that updateProgress and onDownloadComplete can change this layout's
        // bar and texts before re-posting.
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_style);
        remoteViews.setImageViewResource(R.id.notification_style_icon, smallIcon);
        remoteViews.setTextViewText(R.id.notification_style_title, title);
        remoteViews.setTextViewText(R.id.notification_style_subtitle, content);
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction("notification_clicked");
        intent.putExtra("type", notifyType);
        intent.putExtra("", id);
        intent.putExtra("url", value);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(id), title, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setDescription(content);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notificationChannel.setVibrationPattern(null);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        return new NotificationCompat.Builder(context,String.valueOf(id))
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(smallIcon)
                .setWhen(System.currentTimeMillis())
                .setChannelId(String.valueOf(id))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), smallIcon))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCustomContentView(remoteViews)
                .setContent(remoteViews)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(true);
    }

    /**
     * The first caller's context is kept; later calls return that instance and ignore their
     * argument.
     */
    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    /**
     * Removes the idMap entry keyed by the id's decimal string. showNotification keys its entries
     * by value, so that mapping survives unless the value equals this string.
     */
    public void cancelNotification(int id) {
        if (notificationManager != null) {
            notificationManager.cancel(id);
            idMap.remove(String.valueOf(id));
        }
    }

    /**
     * An unknown key cancels nothing, yet any file recorded for it is still dropped.
     */
    public void cancelByKey(String key) {
        if (notificationManager != null) {
            String id = idMap.get(key);
            if (!TextUtils.isEmpty(id)) {
                notificationManager.cancel(Integer.parseInt(id));
                idMap.remove(key);
            }
            fileMap.remove(key);
        }
    }

    /**
     * Needs a builder from an earlier showNotification. A styled notification hides the bar,
     * blanks the title and shows the subtitle; a plain one clears its text and shows a full bar.
     * The file is stored under the key even when no id is found.
     */
    public void onDownloadComplete(File file, String key) {
        if (notificationManager != null && builder != null) {
            if (remoteViews != null) {
                remoteViews.setViewVisibility(R.id.notification_style_bar, View.GONE);
                remoteViews.setTextViewText(R.id.notification_style_title, "");
                remoteViews.setViewVisibility(R.id.notification_style_subtitle, View.VISIBLE);
                remoteViews.setProgressBar(R.id.notification_style_bar, 100, 100, false);
            } else {
                builder.setContentText("");
                builder.setProgress(100, 100, false);
            }
            String id = "";
            if (idMap != null && !TextUtils.isEmpty(key) && idMap.containsKey(key)) {
                id = idMap.get(key);
            }
            if (!TextUtils.isEmpty(id)) {
                notificationManager.notify(Integer.parseInt(id), builder.build());
            }

            fileMap.put(key, file);

        }
    }

    /**
     * Shifts each byte in four bits at a time, folds any bits in positions 28–31 back down by 24
     * places, then clears them. Example "ab": 97, then 97*16+98 = 1650, with no high bits to fold.
     */
    public long hashBytes(byte[] data) {
        long h = 0;
        for (byte b : data) {
            h = (h << 4) + (b & 0xFF);
            long g = h & 0xF0000000L;
            if (g != 0) {
                h ^= g >> 24;
            }
            h &= ~g;
        }
        return h;
    }

    public File getFile(String key) {
        return fileMap.get(key);
    }

    /**
     * A null or empty value shows nothing. Style 2 builds the custom layout, and any style other
     * than 2 or 3 builds the plain one.
     */
    public void showNotification(String title, String content, String value, int notifyType, int style) {
        if (TextUtils.isEmpty(value)) return;
        int id = toNotificationId(value);
        idMap.put(value, String.valueOf(id));

        // style 3 keeps the previously built notification
        if (style == 2) {
            builder = buildStyledNotification(context, id, title, content, value, iconRes, notifyType);
        } else if (style != 3) {
            builder = buildDefaultNotification(context, id, title, content, value, iconRes, notifyType);
        }
        notification = builder.build();
        // Cancelling first makes the notify below a fresh posting of this id.
        cancelNotification(id);
        notificationManager.notify(id, notification);
    }

    /**
     * Progress runs from 0 to 100. A styled notification shows the bar and hides the subtitle. A
     * plain one shows, for example, "42%" on a determinate bar for 42 and clears the text at 100
     * or more. Re-posts only when the key has a recorded id.
     */
    public void updateProgress(int progress, String key) {
        if (notificationManager != null && builder != null) {
            if (remoteViews != null) {
                remoteViews.setViewVisibility(R.id.notification_style_bar, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.notification_style_subtitle, View.GONE);
                remoteViews.setProgressBar(R.id.notification_style_bar, 100, progress, false);
            } else {
                builder.setContentText(progress + "%");
                builder.setProgress(100, progress, false);
                if (progress >= 100) {
                    builder.setContentText("");
                }
            }
            String id = idMap.get(key);
            if (!TextUtils.isEmpty(id)) {
                notificationManager.notify(Integer.parseInt(id), builder.build());
            }
        }
    }
}
