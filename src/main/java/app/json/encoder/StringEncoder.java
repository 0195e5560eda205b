package app.json.encoder;

import java.io.IOException;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

/**
 * Stateless shared singleton; the cast throws ClassCastException for any value that is not a
 * String.
 */
final class StringEncoder implements ValueEncoder {

    private static final StringEncoder INSTANCE = new StringEncoder();

    private StringEncoder() {
    }

    public static ValueEncoder getInstance() {
        return INSTANCE;
    }

    @Override
    public void encode(Object str, Object writer) throws IOException {
        ((ValueEncoderContext)writer).add((String)str);
    }

}
