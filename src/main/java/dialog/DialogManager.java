package dialog;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Shows plain message dialogs over an activity.
 */
public final class DialogManager {
    private final Activity activity;

    private DialogManager(Activity activity) {
        this.activity = activity;
    }

    public static DialogManager getInstance(Activity activity) {
        return new DialogManager(activity);
    }

    /** Nothing is shown without a live activity. */
    public void show(DialogBuilder builder) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(builder.content)
                .setCancelable(builder.cancelable).setPositiveButton(android.R.string.ok, null).create();
        dialog.setCanceledOnTouchOutside(builder.touchOutside);
        dialog.show();
    }

    public static class DialogBuilder {
        final String content;
        boolean cancelable = false;
        boolean touchOutside = false;

        public DialogBuilder(String content) {
            this.content = content;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setTouchOutside(boolean touchOutside) {
            this.touchOutside = touchOutside;
            return this;
        }
    }
}
