package activity;

/**
 * Marks the app's launcher activity; CoreManager starts the MM channel request when it is created.
 */
public interface LauncherActivity {
}
