/*
 * show builds a WebView with JavaScript enabled, exposes a bridge object to the page, loads the
 * url, and places the view in an AlertDialog with a cancel button. The bridge and the show
 * callback read the listener field only when they fire, so a listener set after show is still
 * used. Each show call creates a new WebView and a new dialog.
 */
package web;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * A dialog showing a web page. The page reports its actions through the JavaScript object
 * "RewardDialog": RewardDialog.onAction(callback, param).
 */
public class RewardDialog {
    public interface RewardDialogListener {
        void onAction(String callback, String param);

        /**
         * Called with this RewardDialog once the AlertDialog is on screen.
         */
        void onShow(RewardDialog dialog);
    }

    private final Activity activity;
    private final String title;
    private final String url;
    private RewardDialogListener listener;

    public RewardDialog(Activity activity, String title, String url) {
        this.activity = activity;
        this.title = title;
        this.url = url;
    }

    public void setListener(RewardDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        WebView web = new WebView(activity);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onAction(String callback, String param) {
                if (listener != null) {
                    listener.onAction(callback, param);
                }
            }
        }, "RewardDialog");
        web.loadUrl(url);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(web)
                .setNegativeButton(android.R.string.cancel, null).create();
        dialog.setOnShowListener(d -> {
            if (listener != null) {
                listener.onShow(this);
            }
        });
        dialog.show();
    }
}
