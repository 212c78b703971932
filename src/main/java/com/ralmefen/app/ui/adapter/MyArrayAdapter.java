/*
 * Spinner adapter that can treat its first entry as a hint. With disableFirst, which the
 * two-argument constructor sets to true, position 0 cannot be chosen and shows gray in the
 * drop-down.
 */
package com.ralmefen.app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class MyArrayAdapter extends ArrayAdapter {
    protected Context context;
    protected boolean disableFirst;

    public MyArrayAdapter(Context context, List items){
        this(context,items,true);
    }

    public MyArrayAdapter(Context context, List items, boolean disableFirst){
        super(context,android.R.layout.simple_spinner_item,items);
        this.context=context;
        this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.disableFirst=disableFirst;
    }

    @Override
    public boolean isEnabled(int position) {
        if (position==0&&disableFirst)
            return false;
        else
            return true;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View  view = super.getDropDownView(position, convertView, parent);
        // The cast holds because the platform drop-down layout set in the constructor has a text
        // view as its root.
        TextView tv = (TextView) view;
        if (position == 0&&disableFirst) {
            // Set the hint text color gray
            tv.setTextColor(Color.GRAY);
        } else {
            // Setting black explicitly resets a recycled view that was gray when it showed
            // position 0.
            tv.setTextColor(Color.BLACK);
        }
        return view;
    }
}
