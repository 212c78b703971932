package com.ralmefen.app.ui.util;

import android.support.v7.widget.RecyclerView;

/**
 * Calls hide() once the list has scrolled about 20 px down and show() once it has scrolled as far
 * up. The distance restarts after each call and when the direction turns.
 */
public abstract class MyRecyclerScroll extends RecyclerView.OnScrollListener {

    private static final int THRESHOLD = 20;

    private int scrolled = 0;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if ((scrolled > 0 && dy < 0) || (scrolled < 0 && dy > 0))
            scrolled = 0;
        scrolled += dy;
        if (scrolled > THRESHOLD) {
            hide();
            scrolled = 0;
        } else if (scrolled < -THRESHOLD) {
            show();
            scrolled = 0;
        }
    }

    public abstract void show();

    public abstract void hide();

}
