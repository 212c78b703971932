// Stands in for the ActiveAndroid library (com.activeandroid), which no registry serves: only what the app uses.
package com.activeandroid.app;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.activeandroid.Orm;
import com.activeandroid.serializer.TypeSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the database named by the meta-data AA_DB_NAME (version AA_DB_VERSION), with a table per
 * class of AA_MODELS and the serializers of AA_SERIALIZERS (comma-separated class names).
 */
public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta == null) meta = new Bundle();
            List<TypeSerializer> serializers = new ArrayList<>();
            for (Class<?> c : classes(meta.get("AA_SERIALIZERS")))
                serializers.add((TypeSerializer) c.getDeclaredConstructor().newInstance());
            Object name = meta.get("AA_DB_NAME"), version = meta.get("AA_DB_VERSION");
            Orm.open(this, name == null ? "Application.db" : name.toString(),
                    version == null ? 1 : Integer.parseInt(version.toString()), classes(meta.get("AA_MODELS")), serializers);
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Class<?>> classes(Object names) throws ClassNotFoundException {
        List<Class<?>> classes = new ArrayList<>();
        if (names != null)
            for (String name : names.toString().split(","))
                if (!name.trim().isEmpty()) classes.add(Class.forName(name.trim(), true, getClassLoader()));
        return classes;
    }
}
