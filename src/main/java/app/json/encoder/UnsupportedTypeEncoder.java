package app.json.encoder;

/**
 * Used as the default fallback by JsonEncoderBuilder; encoding any value with it always throws.
 */
final class UnsupportedTypeEncoder implements x9.d_2 {

    private static final UnsupportedTypeEncoder INSTANCE = new UnsupportedTypeEncoder();

    private UnsupportedTypeEncoder() {
    }

    public static x9.d_2 getInstance() {
        return INSTANCE;
    }

    @Override
    public void a(Object target, Object writer) {
        // A null target throws NullPointerException here, before the message is built.
        throw new x9.b_2("Couldn't find encoder for type " + target.getClass().getCanonicalName());
    }
}
