/*
 * Callbacks an entity fires after setting a lock bit or resetting.
 */
package com.ralmefen.app.service.orm;

public interface EntityListener<E> {
	public void onChanged(E obj);
	public void onReset(E obj);
}
