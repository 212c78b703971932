/*
 * ActiveAndroid serializer that keeps Business.State in an Integer column as its ordinal and
 * restores it with values()[n]. Reordering constants therefore changes what stored rows mean. Null
 * stays null.
 */
package com.ralmefen.app.entity.typeadapter.orm;

import com.activeandroid.serializer.TypeSerializer;
import com.ralmefen.app.entity.Business;

public class BusinessState extends TypeSerializer {
    
    @Override
    public Class<?> getDeserializedType() {
        return Business.State.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return Integer.class;
    }
    
    @Override
    public Integer serialize(Object obj) {
        return (obj == null) ? null : ((Business.State) obj).ordinal();
    }

    @Override
    public Business.State deserialize(Object obj) {
        return (obj == null) ? null : Business.State.values()[(Integer) obj];
    }
	
}
