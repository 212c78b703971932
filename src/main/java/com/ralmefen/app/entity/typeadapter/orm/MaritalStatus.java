/*
 * ActiveAndroid serializer that keeps User.MaritalStatus as its ordinal in an Integer column and
 * maps it back with values()[n]. Constant order is the stored format. Null stays null.
 */
package com.ralmefen.app.entity.typeadapter.orm;

import com.activeandroid.serializer.TypeSerializer;
import com.ralmefen.app.entity.User;

public class MaritalStatus extends TypeSerializer {
    
    @Override
    public Class<?> getDeserializedType() {
        return User.MaritalStatus.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return Integer.class;
    }
    
    @Override
    public Integer serialize(Object obj) {
        return (obj == null) ? null : ((User.MaritalStatus) obj).ordinal();
    }

    @Override
    public User.MaritalStatus deserialize(Object obj) {
        return (obj == null) ? null : User.MaritalStatus.values()[(Integer) obj];
    }

}
