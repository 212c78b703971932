package com.ralmefen.app.ui.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks checked flags over the list from getItems, with an optional cap on selections. size must
 * always equal the number of checked wrappers.
 */
public abstract class SelectableHelper<E> {
    /**
     * Posición del último elemento seleccionado
     */
    private int position = -1;

    /**
     * Cuantos hay seleccionados
     */
    private int size = 0;

    /**
     * Maximo que puedo seleccionar
     * -1 indefinido
     * 1 uno solo
     * más que uno, entonces máximo el valor entero
     */
    private int num = -1;

    /**
     * Elementos seleccionables
     */
    private List<ItemAdapter<E>> items = new ArrayList<ItemAdapter<E>>();

    /**
     * Listeners de seleccion
     */
    private List<SelectionListener> listeners = new ArrayList<SelectionListener>();

    public SelectableHelper() {
        this(-1);
    }

    public SelectableHelper( int max ) {
        num = max;
        items = ItemAdapter.fromList(getItems());
    }

    public E get( int position ) {
        return items.get(position).getEntity();
    }

    /**
     * Retorna el indice del elemento de {@link #items} que tiene el mismo
     * elemento que e. Este metodo recorre todo el arreglo de elementos
     * hasta encontrar el elemento pedido. Si no se encuentra, se devuelve -1
     * como indicador de no encontrado.
     *
     * @param e el elemento que deseo buscar.
     * @return El índice del elemento en {@link #items}
     */
    private int indexOf( E e ) {
        // Buscar si ya existe
        for (int i = 0; i < size(); i++)
            if (get(i).equals(e))
                return i;
        return -1;
    }

    /**
     * Matching goes through equals, so when elements are duplicated only the first equal one is
     * consulted.
     */
    public boolean isSelected( E item ) {
        //Obtener la posición de item
        int position = indexOf(item);

        //Si está en la lista, preguntar
        if (position != -1) return isSelected(position);
        return false;
    }

    public boolean isSelected( int position ) {
        return items.get(position).isChecked();
    }

    /**
     * Rebuilds every wrapper unchecked and reports a cleared selection. position is left
     * unchanged.
     */
    public void reload() {
        items = ItemAdapter.fromList(getItems());
        size = 0;
        for (int i = 0; i < listeners.size(); i++) {
            SelectionListener l = listeners.get(i);
            l.onClearSelection();
        }
    }

    /**
     * Keeps the selection across a data refresh by matching old checked entities to the new list
     * with equals. Entities that are gone drop out of the count, and no listener is notified on
     * this path.
     */
    public void update() {
        if (size > 0) {
            List<E> chk = getSelectedItems();
            items = ItemAdapter.fromList(getItems());
            size = 0;
            for (int i = 0; i < chk.size(); i++) {
                //Obtener la nueva posición del elemento seleccionado
                int position = indexOf(chk.get(i));
                if (position != -1) {
                    items.get(position).setChecked(true);
                    size++;
                    this.position = position;
                }
            }
        } else {
            reload();
        }
    }

    public int size() {
        return items.size();
    }

    public void setSelected( E item, boolean sel ) {
        //Obtener la posición de item
        int position = indexOf(item);

        //Si está en la lista, actualizar
        if (position != -1) setSelected(position, sel);
    }

    /**
     * Rules: setting the current state does nothing. With a cap of 1, checking swaps the checked
     * item and size stays 1. With a larger cap that is already reached, the request is ignored.
     * Unchecking always applies.
     */
    public void setSelected( int position, boolean checked ) {
        //No cambiar si se da en el mismo estado de checked
        if (checked == items.get(position).isChecked()) return;

        //Indica si hay que notificar el cambio
        boolean refresh = false;

        //Actualizar valores internos
        if (checked) {

            //Si hay restriccion de numero de elementos
            //Y lo estoy sobrepasando
            //Tengo dos casos, que no pueda multiples
            //o que sea exclusiva
            if (num != -1 && size + 1 > num) {

                //Si es exclusiva
                if (num == 1) {
                    //Desseleccionar anterior
                    items.get(this.position).setChecked(false);

                    //Cambiar actual
                    this.position = position;

                    //Debo refrescar.
                    refresh = true;
                }

                //Caso de multiple, entonces
                //no debo hacer absolutamente nada
            }
            //No hay restricción o se está dentro del límite
            else {
                // Uncapped or still under the cap: count the item and remember it as the last
                // selected.
                ++size;
                this.position = position;

                //Debo refrescar.
                refresh = true;
            }
        } else {
            --size;

            //Debo refrescar.
            refresh = true;
        }

        // The flag is written only when something changed or the selection emptied. A rejected
        // check under a cap above 1 leaves size above 0, so it changes nothing and sends no event.
        if (refresh || size == 0) {
            items.get(position).setChecked(checked);
            for (int i = 0; i < listeners.size(); i++) {
                SelectionListener l = listeners.get(i);

                if (refresh) {
                    // onItemsChanged comes before onSelected. onClearSelection follows when the
                    // count reaches zero.
                    l.onItemsChanged(size);

                    //Cambio de evento en el ítem
                    l.onSelected(position, checked);
                }

                if (size == 0) 
                    l.onClearSelection();
            }
        }
    }

    /**
     * Unchecks everything and notifies listeners even when nothing was selected.
     */
    public void clearSelection() {
        size = 0;
        for (int i = 0; i < items.size(); i++)
            items.get(i).setChecked(false);
        for (int i = 0; i < listeners.size(); i++) {
            SelectionListener l = listeners.get(i);
            l.onClearSelection();
        }
    }

    public List<E> getSelectedItems() {
        List<E> selection = new ArrayList<E>();
        // A count of zero skips the scan.
        if (size != 0) {
            for (int i = 0; i < items.size(); i++) {
                ItemAdapter<E> self = items.get(i);
                if (self.isChecked())
                    selection.add(self.getEntity());
            }
        }
        return selection;
    }

    public int getSelectedItemsCount() {
        return size;
    }

    public void addSelectionListener( SelectionListener listener ) {
        listeners.add(listener);
    }

    public void removeSelectionListener( SelectionListener listener ) {
        listeners.remove(listener);
    }

    protected abstract List<E> getItems();

    public interface SelectionListener {
        void onSelected( int position, boolean selected );

        void onClearSelection();

        void onItemsChanged( int itemsSelected );
    }
}
