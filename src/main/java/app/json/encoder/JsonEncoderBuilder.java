/*
 * Collects per-class JSON encoders and makes DataEncoder formatters. Each encode call hands the
 * two encoder maps, the fallback encoder and the indent flag to a new JsonEncoderContext. A class
 * sits in at most one of the maps, since each registration removes it from the other. The
 * constructor installs value encoders for String, Boolean and Date, which later registration can
 * replace.
 */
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

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;
import com.google.firebase.encoders.config.Configurator;
import com.google.firebase.encoders.config.EncoderConfig;

public final class JsonEncoderBuilder implements EncoderConfig<JsonEncoderBuilder> {
    private static final ObjectEncoder<Object> defaultEncoder = UnsupportedTypeEncoder.getInstance();
    private static final ValueEncoder<String> stringEncoder = StringEncoder.getInstance();
    private static final ValueEncoder<Boolean> booleanEncoder = BooleanEncoder.getInstance();
    private static final DateEncoder dateEncoder = new DateEncoder();

    private final Map<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<Class<?>, ObjectEncoder<?>>();
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<Class<?>, ValueEncoder<?>>();

    /**
     * Starts as the encoder that throws EncodingException and has no setter in this builder.
     */
    private ObjectEncoder<Object> fallbackEncoder = defaultEncoder;
    private boolean indentEnabled = false;

    public JsonEncoderBuilder() {
        registerValueEncoder(String.class, stringEncoder);
        registerValueEncoder(Boolean.class, booleanEncoder);
        registerValueEncoder(Date.class, dateEncoder);
    }

    /**
     * The fallback and indent flag are read when encode runs, so setIndentEnabled after
     * createFormatter still affects the formatter. close is reached only if encode returns
     * normally.
     */
    public DataEncoder createFormatter() {
        return new DataEncoder() {
            @Override
            public void encode(Object target, Writer output) throws IOException {
                JsonEncoderContext context = new JsonEncoderContext(output, objectEncoders, valueEncoders, fallbackEncoder,
                        indentEnabled);
                context.encode(target, false);
                context.close();
            }

            @Override
            public String encode(Object target) {
                StringWriter writer = new StringWriter();
                // IOException is swallowed and the partial text returned; EncodingException is
                // unchecked, so an unsupported type still propagates.
                try {
                    encode(target, writer);
                } catch (IOException ignored) {
                }
                return writer.toString();
            }
        };
    }

    public JsonEncoderBuilder configure(Configurator config) {
        config.configure(this);
        return this;
    }

    public JsonEncoderBuilder setIndentEnabled(boolean enabled) {
        this.indentEnabled = enabled;
        return this;
    }

    @Override
    public <T> JsonEncoderBuilder registerEncoder(Class<T> clazz, ObjectEncoder<? super T> objectEncoder) {
        // Removing the value entry keeps one encoder per class; registering an object encoder for
        // String, for example, drops the default StringEncoder.
        objectEncoders.put(clazz, objectEncoder);
        valueEncoders.remove(clazz);
        return this;
    }

    @Override
    public <T> JsonEncoderBuilder registerEncoder(Class<T> clazz, ValueEncoder<? super T> valueEncoder) {
        return registerValueEncoder(clazz, valueEncoder);
    }

    public <T> JsonEncoderBuilder registerValueEncoder(Class<T> clazz, ValueEncoder<? super T> valueEncoder) {
        valueEncoders.put(clazz, valueEncoder);
        objectEncoders.remove(clazz);
        return this;
    }

    private static final class DateEncoder implements ValueEncoder<Date> {
        private static final DateFormat dateFormat;

        static {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            // UTC makes the literal Z in the pattern accurate; otherwise the JVM's default zone
            // would be printed under a Z suffix.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void encode(Date date, ValueEncoderContext writer) throws IOException {
            writer.add(dateFormat.format(date));
        }

    }
}
