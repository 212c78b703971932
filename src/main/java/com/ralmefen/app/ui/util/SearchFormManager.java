package com.ralmefen.app.ui.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Permite abrir y cerrar un panel de búsqueda mientras se desplaza hacia arriba y hacia abajo
 */
public class SearchFormManager extends RecyclerView.OnScrollListener {

    /**
     * A scroll step with dy above 10 pixels closes the form; smaller movements are ignored.
     */
    private static final float HIDE_THRESHOLD = 10;
    private SearchForm form;
    private int preState = 0;
    /**
     * Counts idle states reached at the top of the list without a preceding drag. It is reset
     * every time the form opens.
     */
    private int touch = 0;

    public SearchFormManager( SearchForm form ) {
        this.form = form;
    }

    @Override
    public void onScrolled( RecyclerView mRecyclerView, int dx, int dy ) {
        super.onScrolled(mRecyclerView, dx, dy);
        //Si se mueve hacia arriba y ya ha mostrado la lista, cerrar el form
        if (!form.isanimating() && form.isvisible() && dy > HIDE_THRESHOLD)
            form.close();
    }

    @Override
    public void onScrollStateChanged( RecyclerView mRecyclerView, int newState ) {
        super.onScrollStateChanged(mRecyclerView, newState);

        //Si no puedo hacer scroll hacia arriba y lo estoy halando hacia abajo, mostrar el form
        if (mRecyclerView != null && mRecyclerView.getChildAt(0) != null && !form.isvisible()) {
            View topchild = mRecyclerView.getChildAt(0);
            // A first child whose top is at 0 is taken to mean the list sits at its top edge.
            if (topchild.getTop() == 0) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //Para mostrar el form hay dos caminos.
                    //En el primero la lista se está moviendo
                    //y entonces el usuario sólo debe parar.
                    //En el segundo el usuario debe halar 2 veces
                    //la lista hacia abajo estando fija.
                    if (preState == RecyclerView.SCROLL_STATE_DRAGGING
                            || ++touch % 2 == 0) {
                        // Short-circuit: touch only advances when the previous state was not
                        // dragging, so two such idle events are needed.
                        form.open();
                        touch = 0;
                    }
                }
            }
        }
        // Stored on every call so that the next call can tell whether a drag came before the idle
        // state.
        preState = newState;
    }
}
