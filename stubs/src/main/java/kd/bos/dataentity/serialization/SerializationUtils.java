/*
 * Stand-in for the Kingdee Cosmic platform: JSON by Jackson (a DynamicObject as a map of its properties,
 * references as pks; unknown bean properties ignored) and base64 Java serialization.
 */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.List;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;

/**
 * Each method wraps Jackson or Java serialization failures in an IllegalArgumentException, and the
 * JSON readers return null for null input. The shared mapper writes a DynamicObject field by field
 * in its type's property order, and reads a REF property through its name plus ".id".
 */
public class SerializationUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .registerModule(new SimpleModule().addSerializer(DynamicObject.class, new JsonSerializer<DynamicObject>() {
                @Override
                public void serialize(DynamicObject row, JsonGenerator gen, SerializerProvider provider) throws IOException {
                    gen.writeStartObject();
                    for (DynamicProperty p : row.getDynamicObjectType().getProperties()) {
                        Object value = p.getKind() == Kind.REF ? row.get(p.getName() + ".id") : row.get(p.getName());
                        provider.defaultSerializeField(p.getName(), value, gen);
                    }
                    gen.writeEndObject();
                }
            }));

    public static String toJsonString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return json == null ? null : MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        try {
            return json == null ? null : MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String serializeToBase64(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializeFromBase64(String base64) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
