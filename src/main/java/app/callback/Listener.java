/*
 * Callback interface that receives a result object and, separately, a completion signal.
 */
package app.callback;

public interface Listener {
    //成功
    void onSuccess(Object data);

    //结束
    void onComplete();
}
