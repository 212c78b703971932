/*
 * ActiveAndroid serializer that saves a ContactString as encrypted text in a String column and
 * decrypts it on load. Both directions pass the characters of AndroidUtils.getVirtualIMEI() to
 * Security as the key input.
 */
package com.ralmefen.app.entity.typeadapter.orm;

import com.activeandroid.serializer.TypeSerializer;
import com.ralmefen.app.entity.ContactString;
import com.ralmefen.app.service.util.AndroidUtils;
import com.ralmefen.app.utils.Security;

public class Contact extends TypeSerializer {

    @Override
    public Class<?> getDeserializedType() {
        return ContactString.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public String serialize(Object obj) {
        String value = null;
        try {
            String pretty = obj.toString();

            if (pretty != null && !pretty.isEmpty())
                value = Security.encryptClearText(AndroidUtils.getVirtualIMEI().toCharArray(), pretty);
        } catch (Exception ignore) {}
        return value;
    }

    @Override
    public ContactString deserialize(Object obj) {
        ContactString value = null;
        try {
            String ugly = (String) obj;

            if (ugly != null && !ugly.isEmpty())
                value = new ContactString(Security.decryptData(AndroidUtils.getVirtualIMEI().toCharArray(), ugly));
        } catch (Exception ignore) {}
        return value;
    }

}
