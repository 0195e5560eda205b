/*
 * Wraps a MethodChannel.Result together with settings and an enabled flag, and forwards success
 * and error directly to the wrapped result.
 */
package flutter.result;

import io.flutter.plugin.common.MethodChannel;

import settings.Settings;

public class ResultWrapper extends BaseCallResult {

    private final MethodChannel.Result result;
    private final Settings settings;
    private final Boolean enabled;

    public ResultWrapper(MethodChannel.Result result, Settings settings, Boolean enabled) {
        this.result = result;
        this.settings = settings;
        this.enabled = enabled;
    }

    @Override
    public <T> T argument(String key) {
        // Returns null for every key, because this wrapper carries no arguments.
        return null;
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    @Override
    public Boolean isEnabled() {
        return enabled;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        result.error(errorCode, errorMessage, errorDetails);
    }

    @Override
    public void success(Object result) {
        this.result.success(result);
    }
}
