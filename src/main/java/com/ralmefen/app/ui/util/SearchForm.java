package com.ralmefen.app.ui.util;

/**
 * Interface para que un panel de búsqueda cualquiera
 * se pueda manipular desde {@link SearchFormManager}
 */
public interface SearchForm {
    void open();

    void close();

    /**
     * SearchFormManager polls both flags on every scroll callback.
     */
    boolean isvisible();

    boolean isanimating();
}
