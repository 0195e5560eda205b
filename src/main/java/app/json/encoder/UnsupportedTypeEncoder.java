/*
 * Fallback object encoder that throws EncodingException naming the value's canonical class.
 * Encoding a type with no registered encoder therefore fails rather than producing output.
 */
package app.json.encoder;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

final class UnsupportedTypeEncoder implements ObjectEncoder<Object> {

    private static final UnsupportedTypeEncoder INSTANCE = new UnsupportedTypeEncoder();

    private UnsupportedTypeEncoder() {
    }

    public static ObjectEncoder<Object> getInstance() {
        return INSTANCE;
    }

    @Override
    public void encode(Object target, ObjectEncoderContext writer) {
        throw new EncodingException("Couldn't find encoder for type " + target.getClass().getCanonicalName());
    }
}
