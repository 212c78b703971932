/*
 * Region catalogue in tb_state, each row linked to a Country and removed by cascade along with it,
 * with its cities loaded on demand. getAll returns every state in no set order.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@Table(name = "tb_state")
public class State extends Entity<State> {
	
	private static List<State> states;

	public static List<State> getAll() {
        return new Select()
                .from(State.class)
                .execute();
	}
    @Column(name = "name")
    @Expose
    private String name;

	@Column(name = "fk_country",
			onDelete = Column.ForeignKeyAction.CASCADE,
			onUpdate = Column.ForeignKeyAction.CASCADE)
    @SerializedName("fk_country")
    @Expose
	private Country country;

	/**
	 * Not a column: getCities fills it once and never refreshes it, and merge does not reset it.
	 */
	private List<City> cities;
	
	public State() {
		super();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

    @Override
    protected void merge(State newEntity) {
        this.name = newEntity.name;
        this.country = newEntity.country;
    }

	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * On the first call, loads the cities whose fk_state points at this state and caches the list,
	 * so this instance does not see cities added later.
	 */
	public List<City> getCities() {
		if (cities == null)
            cities = getMany(City.class, "fk_state");
		return cities;
	}
}
