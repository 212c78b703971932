/*
 * ActiveAndroid serializer that saves ToInviteEntity.State as its ordinal in an Integer column and
 * restores values()[n]. Unlike the Gson adapter, a null column gives null rather than WAITING.
 */
package com.ralmefen.app.entity.typeadapter.orm;

import com.activeandroid.serializer.TypeSerializer;
import com.ralmefen.app.entity.ToInviteEntity;

public class InvitationState extends TypeSerializer {
    
    @Override
    public Class<?> getDeserializedType() {
        return ToInviteEntity.State.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return Integer.class;
    }
    
    @Override
    public Integer serialize(Object obj) {
        return (obj == null) ? null : ((ToInviteEntity.State) obj).ordinal();
    }

    @Override
    public ToInviteEntity.State deserialize(Object obj) {
        return (obj == null) ? null : ToInviteEntity.State.values()[(Integer) obj];
    }
    
}
