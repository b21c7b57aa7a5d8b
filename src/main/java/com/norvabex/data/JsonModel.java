/*
 * Maps JSON text to and from plain models by reflection over their public instance fields.
 * readResponse and the per-model helpers call readObject, which creates the model through its
 * no-argument constructor and passes each value to readValue. readValue recurses into lists,
 * arrays and nested models, so any nested class with public fields is read the same way. write
 * goes the other way through writeValue, which picks a branch from the runtime class of each
 * value. No state is kept between calls.
 */
package com.norvabex.data;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the models whose JSON names are their public field names: an answer object is read
 * into a new model (unknown names and nulls are skipped, so a field keeps its default), and a request
 * model is written with its non-null fields.
 */
public class JsonModel {

    /** Parses an answer object into a one-element list, as every RestServiceHandler callback expects. */
    public static List<DataModel> readResponse(String response, Class<? extends DataModel> type) throws IOException {
        // The text must start with a JSON object, because readObject begins with beginObject.
        JsonReader reader = new JsonReader(new StringReader(response));
        return Collections.singletonList(readObject(reader, type));
    }

    public static <T> T readObject(JsonReader reader, Class<T> type) throws IOException {
        T model;
        try {
            // The model needs a no-argument constructor that can be called from here. A class
            // without one, such as Product, ends in the IOException below.
            model = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create " + type.getName(), e);
        }
        reader.beginObject();
        while (reader.hasNext()) {
            // Names are matched against public fields exactly, so a JSON name "Status" does not
            // fill the field status.
            Field field = field(type, reader.nextName());
            if (field == null || reader.peek() == JsonToken.NULL) {
                // skipValue consumes a whole nested object or array, so an unknown name with a
                // large value does not disturb the names after it.
                reader.skipValue();
                continue;
            }
            try {
                // Field.set unboxes the value for primitive fields, so an int field takes the
                // Integer that readValue returns.
                field.set(model, readValue(reader, field.getGenericType()));
            } catch (IllegalAccessException e) {
                throw new IOException(e);
            }
        }
        reader.endObject();
        return model;
    }

    private static Field field(Class<?> type, String name) {
        try {
            Field field = type.getField(name);
            // getField also finds inherited public fields. A static field is reported as absent,
            // so a JSON name cannot overwrite shared state.
            return Modifier.isStatic(field.getModifiers()) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static Object readValue(JsonReader reader, Type type) throws IOException {
        // Any parameterized type is read as a list of its first type argument: List<Account> reads
        // an array of Account objects, and null elements are kept as nulls in the list.
        if (type instanceof ParameterizedType) {
            Type item = ((ParameterizedType) type).getActualTypeArguments()[0];
            List<Object> list = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    list.add(null);
                } else {
                    list.add(readValue(reader, item));
                }
            }
            reader.endArray();
            return list;
        }
        Class<?> cls = (Class<?>) type;
        if (cls == String.class) {
            // nextString also returns a number's text, so 42 becomes "42", and a JSON true becomes
            // "true".
            if (reader.peek() == JsonToken.BOOLEAN) return String.valueOf(reader.nextBoolean());
            return reader.nextString();
        }
        if (cls == Boolean.class || cls == boolean.class) {
            // Boolean.parseBoolean gives true only for "true" in any case; any other string gives
            // false.
            if (reader.peek() == JsonToken.STRING) return Boolean.parseBoolean(reader.nextString());
            return reader.nextBoolean();
        }
        // nextInt fails with NumberFormatException when the value cannot be held exactly as an
        // int, so 1.5 is rejected while 2.0 gives 2.
        if (cls == Integer.class || cls == int.class) return reader.nextInt();
        if (cls == Long.class || cls == long.class) return reader.nextLong();
        if (cls == Double.class || cls == double.class) return reader.nextDouble();
        if (cls == Float.class || cls == float.class) return (float) reader.nextDouble();
        // An array field is read as a list first, through ListOf, and then copied item by item
        // into a new array of the component type.
        if (cls.isArray()) {
            List<?> items = (List<?>) readValue(reader, new ListOf(cls.getComponentType()));
            Object array = java.lang.reflect.Array.newInstance(cls.getComponentType(), items.size());
            for (int i = 0; i < items.size(); i++) java.lang.reflect.Array.set(array, i, items.get(i));
            return array;
        }
        // Every other class is read as a nested object, which is how ResellerLoginInfo.userInfo
        // becomes a UserRegistration.
        return readObject(reader, cls);
    }

    /** Writes a request model's non-null public fields, nested models and lists included, or a map's entries. */
    public static String write(Object model) throws IOException {
        StringWriter out = new StringWriter();
        JsonWriter writer = new JsonWriter(out);
        writeValue(writer, model);
        // Closing the writer flushes what it buffered into the StringWriter before the text is
        // taken.
        writer.close();
        return out.toString();
    }

    private static void writeValue(JsonWriter writer, Object value) throws IOException {
        if (value == null) {
            // A null reaches this point only as a list item, a map value or the top-level
            // argument, because null object fields are left out further down.
            writer.nullValue();
        } else if (value instanceof String) {
            writer.value((String) value);
        } else if (value instanceof Boolean) {
            writer.value((Boolean) value);
        } else if (value instanceof Number) {
            writer.value((Number) value);
        } else if (value instanceof Map) {
            writer.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // String.valueOf turns any key into a name, so an Integer key 5 is written as "5".
                writer.name(String.valueOf(entry.getKey()));
                writeValue(writer, entry.getValue());
            }
            writer.endObject();
        } else if (value instanceof Iterable) {
            writer.beginArray();
            for (Object item : (Iterable<?>) value) writeValue(writer, item);
            writer.endArray();
        } else {
            writer.beginObject();
            // Reflection does not fix the order of getFields, so the order of names in the output
            // is not guaranteed.
            for (Field field : value.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                Object fieldValue;
                try {
                    fieldValue = field.get(value);
                } catch (IllegalAccessException e) {
                    throw new IOException(e);
                }
                // raw bytes travel as uploaded shards, never inside a JSON request
                if (fieldValue == null || fieldValue instanceof byte[]) continue;
                writer.name(field.getName());
                writeValue(writer, fieldValue);
            }
            writer.endObject();
        }
    }

    /**
     * Gives the array branch of readValue a List<component> type, so arrays reuse the list code.
     * readValue reads only the first type argument of it.
     */
    private static class ListOf implements ParameterizedType {
        private final Type item;

        ListOf(Type item) {
            this.item = item;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{item};
        }

        @Override
        public Type getRawType() {
            return List.class;
        }

        @Override
        public Type getOwnerType() {
            return null;
        }
    }
}
