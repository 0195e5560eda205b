package app.callback;

import app.gates.Ad;

/**
 * Abstract base whose subclasses supply the Ad through createResult.
 */
public abstract class ResultProvider {

    //结果
    public abstract Ad createResult();

}
