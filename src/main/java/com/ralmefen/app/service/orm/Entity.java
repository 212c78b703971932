package com.ralmefen.app.service.orm;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class Entity<T extends Entity<T>> extends Model {
	private List<EntityListener<T>> mObservers = new ArrayList<EntityListener<T>>();
	
	@Column(name="_id")
	@Expose
	@SerializedName("pk")
	public Long _id;
	/*
	 * esync|sync: 64 bit field split over two integers.
	 * Bits 0 to 31 live in sync, bits 32 to 63 in esync.
	 * A child that exceeds this bit field size MUST override isSync(),
	 * on() and bit() methods before use it. 
	 */
	@Column(name="is_sync")
	protected Integer sync;
	@Column(name="esync")
	protected Integer esync;
	@Column(name="_enable")
	public boolean enable = true;
	
	protected abstract void merge(T newEntity);
	
	/* Message Interface */
	public void addListener(EntityListener<T> listener) {
		mObservers.add(listener);
	}

	public void removeListener(EntityListener<T> listener) {
		mObservers.remove(listener);
	}

	protected void notifyChanged() {
		for (int i = 0; i < mObservers.size(); i++) {
			EntityListener<T> currentObservable = mObservers.get(i);
			if (currentObservable != null)
				currentObservable.onChanged((T) this);
		}
	}

	/* Lock attr. */
	public boolean isSync() {
		return (sync | esync) == 0;
	}
	
	public void reset() {
		esync = sync = 0;
		save();
		for (int i = 0; i < mObservers.size(); i++) {
			EntityListener<T> currentObservable = mObservers.get(i);
			if (currentObservable != null)
				currentObservable.onReset((T) this);
		}
	}
	
	protected boolean bit(int position) {
		/** 
		 * for( 64 Bits, Range: 0 to 63
		 * 		if( pos < 32) return sync[pos], else return esync[pos-32], endif
		 * endfor 
		 * */
		boolean set = false;
		if (position < 32)
			set = ((sync >> position) & 1) > 0;
		else {
			set = ((esync >> (position - 32)) & 1) > 0;
		}
		return set;
	}

	protected void on(int position) {
		/** 
		 * for( Lock Bit series )
		 * 		if ( pos < 32 ) sync = sync | (1<<pos), else esync = esync | (1<<(pos-32)), endif
		 * endfor 
		 * */
		if (position < 32)
			sync = sync | (1 << position);
		else
			esync = esync | (1 << (position - 32));
		save();
		notifyChanged();
	}
	
	/* ORM */
	public static <E extends Entity> long getLastId(Class<E> table){
		E entry = new Select().from(table).orderBy("_id DESC").executeSingle();
		if (entry != null && entry._id != null)
			return entry._id;
		return 0;
	}
	
	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public void disable() {
		enable = false;
		save();
	}

	@Deprecated
	public static <E extends Entity> void disableAll(Class<E> className) {
		new Update(className).set("_enable = ?", false).execute();
	}

	@Deprecated
	public static <E extends Entity> void enablesAll(Class<E> className,
			Collection<E> entries) {
		for (E entry : entries) {
			new Update(className).set("_enable = ?", true)
					.where("_id=?", entry._id).execute();
		}
	}

	/* Cleanup Utils. */
	@Deprecated
	public static <E extends Entity> void removeDisables(Class<E> table){
		new Delete().from(table).where("NOT _enable").execute();
	}
	
	public static <E extends Entity> void clear(Class<E> table) {
		new Delete().from(table).execute();
	}
	
	public void sync(Object newEntity) {
		enable = true;
		T evolutionaryEntity = (T) newEntity;
		merge(evolutionaryEntity);
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}

	public void postDeserialize() {
	}
}
