/*
 * Implements the firebase encoders' object and value contexts over one android JsonWriter. A root
 * context is built on a Writer, encode() writes each value, and close() flushes at the end. Nested
 * contexts share the parent's writer and maps. The parent closes a child's open object the next
 * time it writes, and the child is unusable after that. Every write goes through prepare(), which
 * enforces this order.
 */
package app.json.encoder;

import android.util.Base64;
import android.util.JsonWriter;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

/**
 * Writes one value as JSON: registered value encoders write plain values, object encoders write
 * JSON objects (field by field through this context), collections and arrays become JSON arrays,
 * maps become JSON objects; any other type goes to the fallback encoder. With indentEnabled the
 * output is pretty-printed.
 */
final class JsonEncoderContext implements ObjectEncoderContext, ValueEncoderContext {
    /**
     * Shared with every nested context, so all output goes to one stream, in order.
     */
    private final JsonWriter jsonWriter;
    /**
     * Keyed by exact class, so an encoder registered for a superclass or an interface is not found
     * for its subclasses.
     */
    private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    /**
     * Receives every object that no encoder and no built-in case handles.
     */
    private final ObjectEncoder<Object> fallbackEncoder;
    // the context handed out by nested(); its object is closed when this context is used again
    private JsonEncoderContext child;
    /**
     * Set to false once the parent has closed this context's object; any later use throws.
     */
    private boolean active = true;

    JsonEncoderContext(Writer writer, Map<Class<?>, ObjectEncoder<?>> objectEncoders,
            Map<Class<?>, ValueEncoder<?>> valueEncoders, ObjectEncoder<Object> fallbackEncoder,
            boolean indentEnabled) {
        this.jsonWriter = new JsonWriter(writer);
        // lenient: a plain value (a string, a number) may stand at the top level too
        jsonWriter.setLenient(true);
        if (indentEnabled) {
            jsonWriter.setIndent("  ");
        }
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    /**
     * A nested context shares everything but child and active, and starts active with no child of
     * its own.
     */
    private JsonEncoderContext(JsonEncoderContext parent) {
        this.jsonWriter = parent.jsonWriter;
        this.objectEncoders = parent.objectEncoders;
        this.valueEncoders = parent.valueEncoders;
        this.fallbackEncoder = parent.fallbackEncoder;
    }

    @SuppressWarnings("unchecked")
    JsonEncoderContext encode(Object o, boolean inline) throws IOException {
        // Closes any open nested object first, so this value is not written inside it.
        prepare();
        if (o == null) {
            jsonWriter.nullValue();
            return this;
        }
        // Numbers are written before the encoder maps are consulted, so a value encoder registered
        // for Integer is never used.
        if (o instanceof Number) {
            jsonWriter.value((Number) o);
            return this;
        }
        // Value encoders take priority over object encoders registered for the same class.
        ValueEncoder<Object> valueEncoder = (ValueEncoder<Object>) valueEncoders.get(o.getClass());
        if (valueEncoder != null) {
            valueEncoder.encode(o, this);
            return this;
        }
        ObjectEncoder<Object> objectEncoder = (ObjectEncoder<Object>) objectEncoders.get(o.getClass());
        if (objectEncoder != null) {
            // Object encoders come before the array, collection and map cases, so an encoder
            // registered for ArrayList replaces the array form.
            return encodeObject(objectEncoder, o, inline);
        }
        // A byte[] becomes a Base64 string, not an array of numbers.
        if (o instanceof byte[]) {
            add((byte[]) o);
            return this;
        }
        // Other arrays, primitive ones included, are read through reflection, and each element is
        // encoded as a non-inline value.
        if (o.getClass().isArray()) {
            jsonWriter.beginArray();
            int length = java.lang.reflect.Array.getLength(o);
            for (int i = 0; i < length; i++) {
                encode(java.lang.reflect.Array.get(o, i), false);
            }
            jsonWriter.endArray();
            return this;
        }
        if (o instanceof Collection) {
            jsonWriter.beginArray();
            for (Object item : (Collection<?>) o) {
                encode(item, false);
            }
            jsonWriter.endArray();
            return this;
        }
        // Keys pass through String.valueOf, so a null key becomes "null" and two keys with the
        // same string both appear under that name.
        if (o instanceof Map) {
            jsonWriter.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                add(String.valueOf(entry.getKey()), entry.getValue());
            }
            jsonWriter.endObject();
            return this;
        }
        // Enums with no registered encoder are written by name().
        if (o instanceof Enum) {
            add(((Enum<?>) o).name());
            return this;
        }
        // Anything left, such as a plain object, goes to the fallback encoder as a JSON object.
        return encodeObject(fallbackEncoder, o, inline);
    }

    private JsonEncoderContext encodeObject(ObjectEncoder<Object> encoder, Object o, boolean inline)
            throws IOException {
        // An inline object writes its fields into the object already open, with no braces of its
        // own, so inline(x) merges x's fields into the enclosing object.
        if (!inline) {
            jsonWriter.beginObject();
        }
        encoder.encode(o, this);
        // Closes any nested object the encoder left open, so the endObject below closes this
        // object and not the nested one.
        prepare();
        if (!inline) {
            jsonWriter.endObject();
        }
        return this;
    }

    /**
     * Call once at the end: it closes a nested object that is still open, then flushes; the
     * underlying Writer is not closed.
     */
    void close() throws IOException {
        prepare();
        jsonWriter.flush();
    }

    /** Closes the object of a context handed out by nested() before this context writes again. */
    private void prepare() throws IOException {
        // A context whose parent has written since nested() returned it fails here instead of
        // writing into the wrong object.
        if (!active) {
            throw new IllegalStateException("Parent context used since this context was created. Cannot use this context anymore.");
        }
        if (child != null) {
            // The child first closes its own open child, so nesting unwinds from the innermost
            // object outward.
            child.prepare();
            child.active = false;
            child = null;
            // Ends the object that the child was writing into.
            jsonWriter.endObject();
        }
    }

    @Override
    public ObjectEncoderContext add(String name, Object o) throws IOException {
        prepare();
        // The name must come before the value, as JsonWriter requires inside an object.
        jsonWriter.name(name);
        return encode(o, false);
    }

    @Override
    public ObjectEncoderContext add(String name, double value) throws IOException {
        prepare();
        jsonWriter.name(name).value(value);
        return this;
    }

    @Override
    public ObjectEncoderContext add(String name, int value) throws IOException {
        prepare();
        jsonWriter.name(name).value(value);
        return this;
    }

    @Override
    public ObjectEncoderContext add(String name, long value) throws IOException {
        prepare();
        jsonWriter.name(name).value(value);
        return this;
    }

    @Override
    public ObjectEncoderContext add(String name, boolean value) throws IOException {
        prepare();
        jsonWriter.name(name).value(value);
        return this;
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, Object o) throws IOException {
        // Only the descriptor's name is used; none of its other properties affect the output.
        return add(field.getName(), o);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, float value) throws IOException {
        // The float widens to double before it is written, so 0.1f is written as
        // 0.10000000149011612.
        return add(field.getName(), (double) value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, double value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, int value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, boolean value) throws IOException {
        return add(field.getName(), value);
    }

    @Override
    public ObjectEncoderContext inline(Object o) throws IOException {
        return encode(o, true);
    }

    @Override
    public ObjectEncoderContext nested(String name) throws IOException {
        // Closes a previous nested object first, so two nested() calls in a row give sibling
        // objects.
        prepare();
        jsonWriter.name(name);
        jsonWriter.beginObject();
        // The parent keeps the child so it can close the child's object later; that object stays
        // open until the parent writes again or close() runs.
        child = new JsonEncoderContext(this);
        return child;
    }

    @Override
    public ObjectEncoderContext nested(FieldDescriptor field) throws IOException {
        return nested(field.getName());
    }

    @Override
    public ValueEncoderContext add(String value) throws IOException {
        prepare();
        jsonWriter.value(value);
        return this;
    }

    @Override
    public ValueEncoderContext add(float value) throws IOException {
        return add((double) value);
    }

    @Override
    public ValueEncoderContext add(double value) throws IOException {
        prepare();
        jsonWriter.value(value);
        return this;
    }

    @Override
    public ValueEncoderContext add(int value) throws IOException {
        prepare();
        jsonWriter.value(value);
        return this;
    }

    @Override
    public ValueEncoderContext add(long value) throws IOException {
        prepare();
        jsonWriter.value(value);
        return this;
    }

    @Override
    public ValueEncoderContext add(boolean value) throws IOException {
        prepare();
        jsonWriter.value(value);
        return this;
    }

    @Override
    public ValueEncoderContext add(byte[] bytes) throws IOException {
        prepare();
        // NO_WRAP keeps the Base64 on one line, and a null array is written as JSON null.
        jsonWriter.value(bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP));
        return this;
    }
}
