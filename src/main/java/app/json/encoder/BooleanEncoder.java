/*
 * Stateless singleton that passes a Boolean to the context's add; JsonEncoderBuilder registers it
 * for Boolean on construction.
 */
package app.json.encoder;

import java.io.IOException;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

final class BooleanEncoder implements ValueEncoder<Boolean> {

    private static final BooleanEncoder INSTANCE = new BooleanEncoder();

    private BooleanEncoder() {
    }

    public static ValueEncoder<Boolean> getInstance() {
        return INSTANCE;
    }

    @Override
    public void encode(Boolean bool, ValueEncoderContext writer) throws IOException {
        writer.add(bool);
    }

}
