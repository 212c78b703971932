/*
 * Payment-method catalogue in tb_payway holding only a name, exposed to JSON both ways and
 * returned by toString for display; getAll lists every row in no set order.
 */
package com.ralmefen.app.entity;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.ralmefen.app.service.orm.Entity;
import com.google.gson.annotations.Expose;

import java.util.List;

@Table(name = "tb_payway")
public class Pay extends Entity<Pay> {
    @Column(name = "name")
    @Expose
    private String name;

    @Override
    protected void merge(Pay newEntity) {
        this.name = newEntity.name;
    }

    public static List<Pay> getAll() {
        return new Select()
                .from(Pay.class)
                .execute();
    }

    @Override
    public String toString() {
        return name;
    }
}
