/*
 * Receives page events: onLoading first, then onFinish and onDone, or onError.
 */
package com.ralmefen.app.ui.util;

import java.util.List;

public interface PaginationListener<E> {

    void onLoading( int page );

    void onFinish( int page, List<E> items, int count );

    void onError();

    void onDone( int page );

}
