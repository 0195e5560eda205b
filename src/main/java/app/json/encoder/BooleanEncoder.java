package app.json.encoder;

import java.io.IOException;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

/**
 * Stateless shared singleton; the cast throws ClassCastException for any value that is not a
 * Boolean.
 */
final class BooleanEncoder implements ValueEncoder {

    private static final BooleanEncoder INSTANCE = new BooleanEncoder();

    private BooleanEncoder() {
    }

    public static ValueEncoder getInstance() {
        return INSTANCE;
    }

    @Override
    public void encode(Object bool, Object writer) throws IOException {
        ((ValueEncoderContext)writer).add((Boolean)bool);
    }

}
