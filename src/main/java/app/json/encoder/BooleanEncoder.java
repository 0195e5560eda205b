package app.json.encoder;

import java.io.IOException;

import x9.f_2;
import x9.g_2;

/**
 * Stateless shared singleton; the cast throws ClassCastException for any value that is not a
 * Boolean.
 */
final class BooleanEncoder implements f_2 {

    private static final BooleanEncoder INSTANCE = new BooleanEncoder();

    private BooleanEncoder() {
    }

    public static f_2 getInstance() {
        return INSTANCE;
    }

    @Override
    public void a(Object bool, Object writer) throws IOException {
        ((g_2)writer).d((Boolean)bool);
    }

}
