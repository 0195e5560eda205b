// Stand-in for the vendor SDK's com.vimedia.core.common.notification.NotificationBroadcastReceiver
// (not served): handles the "notification_clicked" broadcast NotificationHelper's notifications
// send, opening the notification's url when it has one. Declared in the manifest.
package com.vimedia.core.common.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import util.Logger;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"notification_clicked".equals(intent.getAction())) return;
        String url = intent.getStringExtra("url");
        Logger.info("notification", "clicked type " + intent.getIntExtra("type", 0) + " url " + url);
        if (!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(view);
        }
    }
}
