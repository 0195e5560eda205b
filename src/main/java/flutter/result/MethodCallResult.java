/*
 * Adapts a Flutter MethodCall and its MethodChannel.Result to the delegate base. Arguments are
 * read from the call, and success or error goes straight to the channel result, so the Dart side
 * is answered immediately.
 */
package flutter.result;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MethodCallResult extends ResultDelegate {
    final MethodCall call;
    final ChannelReply reply;

    public MethodCallResult(MethodCall call, MethodChannel.Result result) {
        this.call = call;
        reply = new ChannelReply(result);
    }

    @Override
    public <T> T argument(String key) {
        return call.argument(key);
    }

    @Override
    public ResultHandler getReply() {
        return reply;
    }

    /**
     * Pass-through handler that holds no state besides the wrapped result.
     */
    class ChannelReply implements ResultHandler {
        final MethodChannel.Result result;

        ChannelReply(MethodChannel.Result result) {
            this.result = result;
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
}
