/*
 * Stateless singleton that passes a String to the context's add; JsonEncoderBuilder registers it
 * for String on construction.
 */
package app.json.encoder;

import java.io.IOException;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

final class StringEncoder implements ValueEncoder<String> {

    private static final StringEncoder INSTANCE = new StringEncoder();

    private StringEncoder() {
    }

    public static ValueEncoder<String> getInstance() {
        return INSTANCE;
    }

    @Override
    public void encode(String str, ValueEncoderContext writer) throws IOException {
        writer.add(str);
    }

}
