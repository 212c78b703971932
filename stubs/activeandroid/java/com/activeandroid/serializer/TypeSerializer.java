// Stands in for the ActiveAndroid library (com.activeandroid), which no registry serves: only what the app uses.
package com.activeandroid.serializer;

/**
 * Converts a field type the database can't hold (getDeserializedType) to one it can
 * (getSerializedType: Integer, Long, String, ...) and back. Registered through AA_SERIALIZERS.
 */
public abstract class TypeSerializer {
    public abstract Class<?> getDeserializedType();

    public abstract Class<?> getSerializedType();

    public abstract Object serialize(Object data);

    public abstract Object deserialize(Object data);
}
