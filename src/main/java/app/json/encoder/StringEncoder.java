package app.json.encoder;

import java.io.IOException;

import x9.f_2;
import x9.g_2;

/**
 * Stateless shared singleton; the cast throws ClassCastException for any value that is not a
 * String.
 */
final class StringEncoder implements f_2 {

    private static final StringEncoder INSTANCE = new StringEncoder();

    private StringEncoder() {
    }

    public static f_2 getInstance() {
        return INSTANCE;
    }

    @Override
    public void a(Object str, Object writer) throws IOException {
        ((g_2)writer).c((String)str);
    }

}
