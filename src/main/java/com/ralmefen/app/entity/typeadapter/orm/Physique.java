/*
 * ActiveAndroid serializer that stores User.Physique by ordinal in an Integer column and restores
 * it via values()[n]. An index beyond the constants throws. Null is kept.
 */
package com.ralmefen.app.entity.typeadapter.orm;

import com.activeandroid.serializer.TypeSerializer;
import com.ralmefen.app.entity.User;

public class Physique extends TypeSerializer {
    
    @Override
    public Class<?> getDeserializedType() {
        return User.Physique.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return Integer.class;
    }
    
    @Override
    public Integer serialize(Object obj) {
        return (obj == null) ? null : ((User.Physique) obj).ordinal();
    }

    @Override
    public User.Physique deserialize(Object obj) {
        return (obj == null) ? null : User.Physique.values()[(Integer) obj];
    }

}
