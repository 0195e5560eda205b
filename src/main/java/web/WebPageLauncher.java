/*
 * Sends an ACTION_VIEW intent for the url and lets the system pick the app; the case where no app
 * can take it ends quietly.
 */
package web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import util.Logger;

/**
 * Opens web pages in the device's browser.
 */
public final class WebPageLauncher {
    private static final WebPageLauncher INSTANCE = new WebPageLauncher();

    public static WebPageLauncher getInstance() {
        return INSTANCE;
    }

    /**
     * The browser shows the page's own title, so title and tag are only logged. An empty url or a
     * missing context opens nothing.
     */
    public void show(Context context, String url, String title, String tag) {
        Logger.debug("web-page", "show " + tag + " [" + title + "] " + url);
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity, such as the application,
        // requires FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app handles the url: only a debug line is written and the call returns.
            Logger.debug("web-page", "no browser for " + url);
        }
    }

    public void open(Activity activity, String url) {
        // open is show with an empty title and tag, which only ever reach the log.
        show(activity, url, "", "");
    }
}
