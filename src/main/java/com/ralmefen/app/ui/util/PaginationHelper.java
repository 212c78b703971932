package com.ralmefen.app.ui.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads pages on demand through createPageDataModel and caches them by index. Every load must end
 * with onFinish or onError; until then isLoading stays true and all navigation calls are ignored.
 */
public abstract class PaginationHelper<E> {

    private static final int DEFAULT_PAGE_SIZE = 10;
    /**
     * El índice de la última página cargada, o -1 si no se ha cargado ninguna
     */
    private int lastCachedPage = -1;
    /**
     * Define la página actual, a partir de la cual se calculan
     * los elementos a mostrar al usuario.
     */
    private int page;
    /**
     * Indica que se está cargando una página
     */
    private boolean isLoading = false;
    /**
     * Notifica cuando se cambia la página
     */
    protected List<PaginationListener<E>> listeners = new ArrayList<PaginationListener<E>>();
    /**
     * almacena las páginas ya cargadas
     */
    private Map<Integer, List<E>> cached = new HashMap<Integer, List<E>>();
    /**
     * Define el tamaño de la página
     */
    private int pageSize;
    /**
     * Número total de elementos a paginar
     */
    private int itemsCount;

    /**
     * Crea una PaginationHelper con un tamaño de página DEFAULT_PAGE_SIZE
     */
    public PaginationHelper() {
        this(DEFAULT_PAGE_SIZE);
    }

    /**
     * Crea una PaginationHelper con un tamaño de página igual a {@param pageSize}
     */
    public PaginationHelper( int pageSize ) {
        this.pageSize = pageSize;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageFirstItem() {
        // Zero-based: page 2 with page size 10 starts at item 20.
        return page * pageSize;
    }

    public int getPageLastItem() {
        // Clamped to the last existing item: with 25 items and size 10, page 2 covers items 20 to
        // 24.
        return Math.min(itemsCount - 1, getPageFirstItem() + pageSize - 1);
    }

    public boolean hasNextPage() {
        // True when at least one item lies past the current page. With size 10 and 21 items on
        // page 1: 2*10+1 = 21 <= 21, so page 2 exists.
        return (page + 1) * pageSize + 1 <= itemsCount;
    }

    public void nextPage() {
        if (isLoading || !hasNextPage()) return;
        setPage(page + 1);
    }

    public boolean hasPreviousPage() {
        return page > 0;
    }

    public void previousPage() {
        if (isLoading || !hasPreviousPage()) return;
        setPage(page - 1);
    }

    public void firstPage() {
        // Relies on hasPreviousPage, so nothing happens when already on page 0.
        if (isLoading || !hasPreviousPage()) return;
        setPage(0);
    }

    public void lastPage() {
        if (isLoading || !hasNextPage()) return;
        setPage(getLastPageIndex());
    }

    /**
     * Retorna el número de la página actual
     */
    public int getPageIndex() {
        return page;
    }

    /**
     * Retorna el total de páginas
     */
    public int getPageCount() {
        // Ceiling division: 25 items at size 10 give 3 pages.
        return itemsCount / pageSize + (itemsCount % pageSize > 0 ? 1 : 0);
    }

    /**
     * Retorna el número de la última página
     */
    public int getLastPageIndex() {
        // With 0 items this is -1/10, which Java truncates to 0.
        return (itemsCount - 1) / pageSize;
    }

    /**
     * Indica la página que se va a procesar
     */
    public void setPage( int page ) {
        // No bounds or isLoading check here; only the navigation methods guard against those.
        this.page = page;

        //Generar el evento
        setLoading(true);
        // onLoading fires even for cached pages, so listeners always see onLoading before onFinish
        // and onDone.
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).onLoading(page);

        //Si tengo la página
        if (inCache(page)) {
            //Notificar
            for (int i = 0; i < listeners.size(); i++) {
                // Cached pages are answered at once, using the itemsCount from the most recent
                // load.
                listeners.get(i).onFinish(page, cached.get(page), itemsCount);
                listeners.get(i).onDone(page);
            }
            setLoading(false);
        } else {
            //Cargar la página
            createPageDataModel();
        }
    }

    protected void onFinish( int page, List<E> items, int itemsCount ) {
        // The total reported by each load replaces the previous one.
        this.itemsCount = itemsCount;

        // A null result is cached as an empty page, so inCache is true for it and it is not loaded
        // again.
        if (items == null) {
            items = new ArrayList<E>();
        }

        //Agregar a la caché
        cached.put(page, items);

        //Notificar acción finalizada
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).onFinish(page, items, itemsCount);

        // Pages may arrive in any order; only the highest index loaded is kept.
        if (page > lastCachedPage)
            lastCachedPage = page;

        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).onDone(page);

        setLoading(false);
    }

    protected void onError() {
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).onError();
        setLoading(false);
    }

    /**
     * Crea el modelo de datos que representa la página; se invoca automáticamente
     * cuando la página no está en la caché.
     */
    protected abstract void createPageDataModel();

    /**
     * @return el índice de la última página cacheada más uno,
     * o -1 si no se ha cargado ninguna.
     */
    public int getLastCachedPage() {
        // An exclusive bound used as a loop limit: after loading pages 0 and 2 it returns 3, and
        // the gap at page 1 reads as null from the cache.
        return lastCachedPage != -1 ? (lastCachedPage + 1) : -1;
    }

    /**
     * Retorna una caché con las páginas cargadas.
     * El key de la caché es el índice de página.
     *
     * @return una Map con los items paginados.
     */
    protected Map<Integer, List<E>> getCached() {
        return cached;
    }

    /**
     * Limpia todas las páginas cacheadas
     */
    public void clearCache() {
        // Leaves page and itemsCount unchanged.
        lastCachedPage = -1;
        cached.clear();
    }

    /**
     * Determina si se ha paginado la página y está cacheada
     *
     * @param pageIndex la página a comprobar
     * @return true si está cargada, false en otro caso
     */
    public boolean inCache( int pageIndex ) {
        return cached.containsKey(pageIndex);
    }

    private void setLoading( boolean loading ) {
        isLoading = loading;
    }

    public void addListener( PaginationListener<E> listener ) {
        listeners.add(listener);
    }

    public void removeListener( PaginationListener<E> listener ) {
        listeners.remove(listener);
    }
}
