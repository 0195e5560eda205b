package activity;

/**
 * Marks an activity that hosts the SDK's own screens; CoreManager keeps the last one seen.
 */
public interface SdkActivity {
}
