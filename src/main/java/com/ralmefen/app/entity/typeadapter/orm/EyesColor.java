/*
 * ActiveAndroid serializer that persists User.EyesColor as its ordinal in an Integer column and
 * reads values()[n] back. For example, a stored 2 returns the third constant. Null passes through
 * unchanged.
 */
package com.ralmefen.app.entity.typeadapter.orm;

import com.activeandroid.serializer.TypeSerializer;
import com.ralmefen.app.entity.User;

public class EyesColor extends TypeSerializer {
    
    @Override
    public Class<?> getDeserializedType() {
        return User.EyesColor.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return Integer.class;
    }
    
    @Override
    public Integer serialize(Object obj) {
        return (obj == null) ? null : ((User.EyesColor) obj).ordinal();
    }

    @Override
    public User.EyesColor deserialize(Object obj) {
        return (obj == null) ? null : User.EyesColor.values()[(Integer) obj];
    }

}
