/*
 * ActiveAndroid serializer that writes User.SkinColor as its ordinal to an Integer column and
 * reads values()[n] back, so inserting constants shifts stored meanings. Null stays null.
 */
package com.ralmefen.app.entity.typeadapter.orm;

import com.activeandroid.serializer.TypeSerializer;
import com.ralmefen.app.entity.User;

public class SkinColor extends TypeSerializer {
    
    @Override
    public Class<?> getDeserializedType() {
        return User.SkinColor.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return Integer.class;
    }
    
    @Override
    public Integer serialize(Object obj) {
        return (obj == null) ? null : ((User.SkinColor) obj).ordinal();
    }

    @Override
    public User.SkinColor deserialize(Object obj) {
        return (obj == null) ? null : User.SkinColor.values()[(Integer) obj];
    }

}
