/*
 * Opens the more-games and service web pages through WebPageLauncher, building each URL from the
 * webPagesHost setting, a path and the app id.
 */
package moregames;

import android.app.Activity;

import settings.Settings;
import web.WebPageLauncher;

/**
 * Opens the vendor's "more games" and customer service pages for an app, served under the
 * settings' webPagesHost.
 */
public final class MoreGamesHelper {
    private static final MoreGamesHelper INSTANCE = new MoreGamesHelper();

    public static MoreGamesHelper getInstance() {
        return INSTANCE;
    }

    public void open(Activity activity, String appId) {
        openPage(activity, "/moregames", appId);
    }

    public void openService(Activity activity, String appId) {
        openPage(activity, "/service", appId);
    }

    private void openPage(Activity activity, String path, String appId) {
        // With a null activity nothing opens and no error is raised.
        if (activity != null) {
            String host = Settings.get(activity).value("webPagesHost");
            // With host H and appId 7, open builds H/moregames?appid=7; an unset host is empty, so
            // the URL then begins with the path.
            WebPageLauncher.getInstance().open(activity, host + path + "?appid=" + appId);
        }
    }
}
