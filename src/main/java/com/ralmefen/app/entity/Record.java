/*
 * One entry of a user's work history in tb_work_history: the trade, the company, the time worked
 * and references, mapped to JSON by the serialized names. The owning user is kept only locally,
 * since usr carries no Expose. Removing the user or the trade deletes the entry by cascade.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.ralmefen.app.service.gson.annotation.Active;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "tb_work_history")
@Active(id = false)
public class Record extends Entity<Record> {
	
	@Column(name = "fk_user", 
			onDelete = Column.ForeignKeyAction.CASCADE, 
			onUpdate = Column.ForeignKeyAction.CASCADE)
	private User usr;
	
	@Column(name = "fk_work", 
			onDelete = Column.ForeignKeyAction.CASCADE, 
			onUpdate = Column.ForeignKeyAction.CASCADE)
    @SerializedName("fk_oficio")
    @Expose
	private Oficio oficio;
	
	@Column(name = "company_name") 
    @SerializedName("centro_laboral")
    @Expose
	private String company;
	
	@Column(name = "years")
    @SerializedName("tiempo_trabajado")
    @Expose
	private Integer duration;
	
	@Column(name = "note")
    @SerializedName("referencias")
    @Expose
	private String ref;

	public User getUser() {
		return usr;
	}

	public void setUser(User user) {
		this.usr = user;
	}

	public Oficio getOficio() {
		return oficio;
	}

	public void setOficio(Oficio oficio) {
		this.oficio = oficio;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	/**
	 * Returns null when no duration was ever set, even though setDuration only accepts a primitive
	 * int.
	 */
	public Integer getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	@Override
	protected void merge(Record newEntity) {
        // Copies only the four exposed fields, so the owner set through setUser survives a merge.
        this.oficio = newEntity.oficio;
        this.company = newEntity.company;
        this.duration = newEntity.duration;
        this.ref = newEntity.ref;
	}

}
