package app.json.encoder;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import x9.f_2;
import x9.g_2;

/**
 * Collects per-class encoders and builds formatters from them. String, Boolean and Date come
 * pre-registered as value encoders.
 */
public final class JsonEncoderBuilder implements y9.b_2<JsonEncoderBuilder> {
    private static final x9.d_2<Object> defaultEncoder = UnsupportedTypeEncoder.getInstance();
    private static final f_2<String> stringEncoder = StringEncoder.getInstance();
    private static final f_2<Boolean> booleanEncoder = BooleanEncoder.getInstance();
    private static final JsonEncoderBuilder.DateEncoder dateEncoder = new JsonEncoderBuilder.DateEncoder();

    /**
     * A class is kept in at most one of these two maps, because each register call removes it from
     * the other.
     */
    private final Map<Class<?>, x9.d_2<?>> objectEncoders = new HashMap<Class<?>, x9.d_2<?>>();
    private final Map<Class<?>, f_2<?>> valueEncoders = new HashMap<Class<?>, f_2<?>>();

    /**
     * Handed to every encoding context; the default throws for any value.
     */
    private x9.d_2<Object> fallbackEncoder = defaultEncoder;
    private boolean indentEnabled = false;

    public JsonEncoderBuilder() {
        registerValueEncoder(String.class, stringEncoder);
        registerValueEncoder(Boolean.class, booleanEncoder);
        registerValueEncoder(Date.class, dateEncoder);
    }

    public x9.a_2 createFormatter() {
        return new x9.a_2() {
            @Override
            public void a(Object target, Writer output) throws IOException {
                // The fallback and indent flag are read each time this runs, not when the
                // formatter was created.
                JsonEncoderContext jsonWriter = new JsonEncoderContext(output, objectEncoders, valueEncoders, fallbackEncoder,
                        indentEnabled);
                jsonWriter.encode(target, false);
                jsonWriter.close();
            }

            @Override
            public String b(Object target) {
                StringWriter writer = new StringWriter();
                try {
                    a(target, writer);
                } catch (IOException ignored) {
                }
                return writer.toString();
            }
        };
    }

    /**
     * The config receives this builder so it can register encoders; returns this for chaining.
     */
    public JsonEncoderBuilder configure(y9.a_2 config) {
        config.a(this);
        return this;
    }

    public JsonEncoderBuilder setIndentEnabled(boolean enabled) {
        this.indentEnabled = enabled;
        return this;
    }

    @Override
    public <T> JsonEncoderBuilder a(Class<T> clazz, x9.d_2<? super T> objectEncoder) {
        // Registering an object encoder drops any value encoder for the same class, so the last
        // registration for a class wins.
        objectEncoders.put(clazz, objectEncoder);
        valueEncoders.remove(clazz);
        return this;
    }

    public <T> JsonEncoderBuilder registerValueEncoder(Class<T> clazz, f_2<? super T> valueEncoder) {
        valueEncoders.put(clazz, valueEncoder);
        objectEncoders.remove(clazz);
        return this;
    }

    private static final class DateEncoder implements f_2<Date> {
        private static final DateFormat dateFormat;

        static {
            // The pattern writes a literal Z, which is only correct because the zone is set to UTC
            // below. For example, epoch 0 formats as 1970-01-01T00:00:00.000Z.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void a(Date date, g_2 writer) throws IOException {
            writer.c(dateFormat.format(date));
        }

    }
}
