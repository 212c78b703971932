/*
 * Feeds a list of offers to a plain list view, one row per offer, with the work as title and a
 * details line built from amount, payment way, an optional date and the online candidate and
 * aspirant counts. Rows are read straight from the list given to the constructor, not from
 * ArrayAdapter's own storage.
 */
package com.ralmefen.app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.Offer;

import java.text.SimpleDateFormat;
import java.util.List;

public class OfferResultAdapter extends ArrayAdapter<Offer> {

    private List<Offer> items;

    public OfferResultAdapter(Context context, List<Offer> items) {
        // Passes resource 0 because getView inflates the row itself, and keeps the items in a
        // field instead of ArrayAdapter's storage, so getCount and getItem are overridden to read
        // that field.
        super(context, 0);
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public Offer getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int index, View v, ViewGroup parent) {
        // Reuses the row view the list hands back, and inflates only when there is none.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater)
                    parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.offer_res_item, null);
        }
        Offer offer = items.get(index);

        TextView titleTextView = (TextView) v.findViewById(R.id.item_title);
        TextView detailsTextView = (TextView) v.findViewById(R.id.item_details);

        titleTextView.setText(offer.getWork().toString());
        // Example: amount 50 with pay way X, no date and both counts 0 gives "50 CUC X " with no
        // date and no second line; the counts line is added only when their sum is above zero.
        String details = String.format("%d CUC %s ", offer.getAmount(), offer.getPayWay()) +
            (offer.getDate() != null ? "(" +
                new SimpleDateFormat("dd/MM/yyyy").format(offer.getDate()) + ")" : "") +
            (offer.onlineCandidatesCount() + offer.onlineAspirantsCount() > 0 ?
                    String.format("\nCandidatos: %d. Aspirantes: %d",
                    offer.onlineCandidatesCount(), offer.onlineAspirantsCount()) : "");
        detailsTextView.setText(details);

        return v;
    }

}
