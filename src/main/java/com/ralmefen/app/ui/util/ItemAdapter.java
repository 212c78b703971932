package com.ralmefen.app.ui.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an entity with a checked flag for selection lists. The flag starts false.
 */
public class ItemAdapter<E> {
    private E entity;

    private boolean isChecked = false;

    public ItemAdapter( E entity ) {
        this.entity = entity;
    }

    public E getEntity() {
        return entity;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked( boolean checked ) {
        isChecked = checked;
    }

    /**
     * Crea una lista de E con los elementos de una lista de ItemAdapter
     */
    public static <T> List<T> toList( List<ItemAdapter<T>> items ) {
        // Keeps the order of the input. It uses indexed access, so it is linear only for
        // random-access lists such as ArrayList.
        int size = items.size();
        List<T> entities = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) {
            ItemAdapter<T> item = items.get(i);
            entities.add(item.entity);
        }
        return entities;
    }

    /**
     * Crea una lista de ItemAdapter con los elementos de una lista de E.
     */
    public static <T> List<ItemAdapter<T>> fromList( List<T> collection ) {
        // Every element gets a new unchecked wrapper, so earlier check states are not carried
        // over.
        int size = collection.size();
        List<ItemAdapter<T>> items = new ArrayList<ItemAdapter<T>>(size);
        for (int i = 0; i < size; i++) {
            T e = collection.get(i);
            items.add(new ItemAdapter<T>(e));
        }
        return items;
    }

    /**
     * Determina si se puede o no seleccionar un elemento
     */
    public interface ItemValidator<E> {
        boolean isValid( E e );
    }
}
