/*
 * Lists a user's career records in career_item rows and reports taps through CareerRowHolder with
 * each record's id. The list is read from the user on every bind and every count.
 */
package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.CareerR;
import com.ralmefen.app.entity.User;

public class CareerRListAdapter extends RecyclerView.Adapter<CareerRowHolder> {
    private User usr;
    private ItemClickListener listener;

    public CareerRListAdapter(User user, ItemClickListener listener){
        usr = user;
        this.listener = listener;
    }

    @Override
    public CareerRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attach set to false keeps the layout's params without
        // adding the view to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.career_item, parent, false);
        return new CareerRowHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(CareerRowHolder holder, int position) {
        CareerR careerR = usr.getCareerRs().get(position);
        holder.id = careerR.getId();
        holder.mTitleText.setText(careerR.getCareer().toString());

        // A null or zero year shows a dash placeholder; otherwise the label shows the number, so a
        // year of 3 shows 3.
        String year = (careerR.getYear() == null || careerR.getYear() == 0) ? "A\u00f1o: -" : String.format("A\u00f1o %d", careerR.getYear());
        holder.mYearText.setText(year);

        if(careerR.getDetails() != null) {
            holder.mDetailsText.setText(careerR.getDetails());
            holder.mDetailsText.setVisibility(View.VISIBLE);
        } else {
            // The details are cleared and hidden when absent, so a recycled row does not show
            // another record's details.
            holder.mDetailsText.setText(null);
            holder.mDetailsText.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return usr.getCareerRs().size();
    }
}
