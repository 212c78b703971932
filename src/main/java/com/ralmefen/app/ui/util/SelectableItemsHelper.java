package com.ralmefen.app.ui.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection mode over paginated data. Checked flags live in the cached wrappers, so counts and
 * selections cover only loaded pages and are lost when the cache is cleared.
 */
public abstract class SelectableItemsHelper<E> extends PaginationHelper<ItemAdapter<E>> {

    /**
     * Indica que el modo de selección está activo
     */
    private boolean selected = false;

    /**
     * Lista de escuchadores
     */
    private List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();
    /**
     * Número máximo de seleccionables
     * -1 indefinido
     * usar 1 si es exclusivo
     */
    private int numSelected = -1;
    /**
     * Último elemento seleccionado
     */
    private ItemAdapter<?> lastItem = null;
    /**
     * Valida si un elemento se puede seleccionar
     */
    ItemAdapter.ItemValidator<E> validator;

    /**
     * Permite seleccionar sin límite
     */
    public SelectableItemsHelper() {
        this(-1);
    }

    /**
     * Crea el helper con un máximo de {@param maxSelected} seleccionables.
     */
    public SelectableItemsHelper( int maxSelected ) {
        // Only stored and reported through getMaxSelected; nothing in this class enforces it.
        this.numSelected = maxSelected;
    }

    /**
     * @return true si el modo de selección está activo, false en otro caso
     */
    public boolean isSelected() {
        return selected;
    }

    public void setLastSelectedItem( ItemAdapter<?> item ) {
        lastItem = item;
    }

    public ItemAdapter<?> getLastSelectedItem() {
        return lastItem;
    }

    /**
     * Activa o desactiva el modo de selección;
     * al desactivarlo se limpia la selección.
     *
     * @param sel si activar o no
     */
    public void setSelected( boolean sel ) {
        setSelected(sel, null);
    }

    public boolean canSelect( E e) {
        // With no validator every element can be selected.
        return validator == null || validator.isValid(e);
    }

    /**
     * Activa o desactiva el modo de selección;
     * al desactivarlo se limpia la selección.
     *
     * @param sel si activar o no
     * @param validator una interfaz para validar si puede seleccionar o no. puede ser null.
     */
    public void setSelected( boolean sel, ItemAdapter.ItemValidator<E> validator) {
        //No cambiar si se da en el mismo estado de selected
        this.validator = validator;
        // The validator is replaced on every call, even when the mode stays the same. The XOR is
        // true only when the mode flips.
        if (sel ^ selected){
            //Se activa
            if(sel) selected = sel;
            //o se de-selecciona
            else clearSelection();
    
            //Indicar que hubo cambio de items seleccionados
            int size = getSelectedItemsCount();

            //Notificar el cambio
            for (int j = 0; j < selectionListeners.size(); j++) {
                SelectionListener l = selectionListeners.get(j);
                // On activation listeners get onSelected and then the current count. On
                // deactivation clearSelection has already set selected to false, so they get
                // onClearSelection.
                if(selected) {
                    l.onSelected();
                    l.onItemsChanged(size);
                }
                else l.onClearSelection();
            }
        }
    }


    public int getMaxSelected() {
        return numSelected;
    }

    /**
     * For use after flipping an item's flag directly. The count is recomputed by scanning the
     * cached pages.
     */
    public void notifyItemsChanged() {
        int size = getSelectedItemsCount();

        //Notificar el cambio
        for (int i = 0; i < selectionListeners.size(); i++) {
            SelectionListener l = selectionListeners.get(i);
            l.onItemsChanged(size);
        }

    }

    /**
     * Limpia toda la seleccion actual
     */
    private void clearSelection() {
        // Does nothing outside selection mode. Otherwise it unchecks every loaded item and turns
        // the mode off.
        if (!isSelected()) return;
        // getLastCachedPage gives the highest loaded index plus one, so every loaded page is
        // covered and gaps are skipped. With nothing loaded it returns -1 and the loop does not
        // run.
        for (int i = 0; i < getLastCachedPage(); i++) {
            List<ItemAdapter<E>> list = getCached().get(i);
            if (list == null) continue;
            for (int j = 0; j < list.size(); j++) {
                ItemAdapter<E> vm = list.get(j);
                if (vm.isChecked()) vm.setChecked(false);
            }
        }
        selected = false;
    }

    /**
     * Retorna una lista de los elementos seleccionados
     *
     * @return lista de elementos seleccionados, vacía si no hay
     * seleccionados
     */
    public List<E> getSelectedItems() {
        List<E> selection = new ArrayList<E>();

        // Outside selection mode the result is always empty, even if some flags are still set.
        if (isSelected()) {

            //For all cached pages
            for (int i = 0; i < getLastCachedPage(); i++) {

                //Obtain the page
                List<ItemAdapter<E>> all = getCached().get(i);

                //If this page is not in cache
                //continue with the next, this is not
                //an error.
                if (all == null) continue;

                //For each item in the page
                for (int j = 0; j < all.size(); j++) {

                    //Obtain the item j'th
                    ItemAdapter<E> self = all.get(j);

                    //If the item is checked
                    //add to the selection
                    if (self.isChecked())
                        selection.add(self.getEntity());
                }
            }
        }
        return selection;
    }

    /**
     * Calcula el número de elementos seleccionados
     *
     * @return número de seleccionados
     */
    public int getSelectedItemsCount() {
        int size = 0;
        // Same rule as getSelectedItems: 0 whenever selection mode is off.
        if (!isSelected()) return 0;
        for (int i = 0; i < getLastCachedPage(); i++) {
            List<ItemAdapter<E>> all = getCached().get(i);
            if (all == null) continue;
            for (int j = 0; j < all.size(); j++) {
                ItemAdapter<E> self = all.get(j);
                if (self.isChecked()) size++;
            }
        }

        //Retornar el total de elementos seleccionados
        return size;
    }

    public void addSelectionListener( SelectionListener listener ) {
        selectionListeners.add(listener);
    }

    public void removeSelectionListener( SelectionListener listener ) {
        selectionListeners.remove(listener);
    }

    public interface SelectionListener {
        void onSelected();

        void onClearSelection();

        void onItemsChanged( int itemsSelected );
    }
}
