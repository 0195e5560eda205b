/*
 * Captures a call's result or error in memory instead of answering a channel directly. Arguments
 * come from a plain map, whose "method" entry names the call. Success and error reach Reply
 * through the inherited methods. The stored values can then become {"result": ...} or {"error":
 * {code, message, data}} maps added to a list, or be forwarded to a MethodChannel.Result.
 */
package flutter.result;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapCallResult extends ResultDelegate {
    final Map<String, Object> arguments;
    final boolean oneWay;

    public MapCallResult(Map<String, Object> arguments, boolean oneWay) {
        this.arguments = arguments;
        this.oneWay = oneWay;
    }

    @Override
    public <T> T argument(String key) {
        // Unchecked cast, so a type mismatch surfaces where the caller assigns the value.
        return (T) arguments.get(key);
    }

    @Override
    public boolean isOneWay() {
        return oneWay;
    }

    final Reply reply = new Reply();

    @Override
    public ResultHandler getReply() {
        return reply;
    }

    public String getMethod() {
        return (String) arguments.get("method");
    }

    /**
     * Keeps only the latest values. error and success write separate fields, so both can be set at
     * once.
     */
    public class Reply implements ResultHandler {
        String code, message;
        Object data;
        Object result;

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.code = errorCode;
            this.message = errorMessage;
            this.data = errorDetails;
        }

        @Override
        public void success(Object result) {
            this.result = result;
        }
    }


    /**
     * The code, message and data stay null when error was never called.
     */
    public Map<String, Object> toErrorMap() {
        Map<String, Object> errorMap = new HashMap<>();
        Map<String, Object> codeMap = new HashMap<>();
        codeMap.put("code", reply.code);
        codeMap.put("message", reply.message);
        codeMap.put("data", reply.data);
        errorMap.put("error", codeMap);
        return errorMap;
    }

    public Map<String, Object> toResultMap() {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("result", reply.result);
        return resultMap;
    }

    public void sendError(MethodChannel.Result methodResult) {
        methodResult.error(reply.code, reply.message, reply.data);
    }

    /**
     * A one-way call adds nothing to the list.
     */
    public void appendErrorTo(List<Map<String, Object>> target) {
        if (!isOneWay())
            target.add(toErrorMap());
    }

    public void appendResultTo(List<Map<String, Object>> target) {
        if (!isOneWay())
            target.add(toResultMap());
    }
}
