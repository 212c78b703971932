/*
 * Extends ItemClickListener with a callback for finishing the work with a given id.
 */
package com.ralmefen.app.ui.adapter;

public interface BusinessItemListener extends ItemClickListener {
    void onFinishWork(long id);
}
