/*
 * Routes success and error to whichever handler a subclass returns from getReply, so each subclass
 * decides where results go.
 */
package flutter.result;

public abstract class ResultDelegate extends BaseCallResult {
    @Override
    public void success(Object result) {
        getReply().success(result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        getReply().error(errorCode, errorMessage, errorDetails);
    }

    protected abstract ResultHandler getReply();
}
