/*
 * Shows a mixed list of offers and people (Employee or User entities) in two card layouts, and
 * runs a multi-select mode whose state lives in the shared SelectableItemsHelper. Each card holder
 * sends its taps to one of the two inner listeners. These find the row by id, toggle its checked
 * flag within the helper's maximum, update the helper's selected flag and validator, and set mode
 * (0 for liking offers, 1 for adding contacts). They then redraw every row and forward the tap to
 * the outer MixItemListener. Binding reads helper.isSelected() and mode to choose which buttons
 * and checkboxes each card shows.
 */
package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmefen.app.AppActivity;
import com.ralmefen.app.R;
import com.ralmefen.app.entity.Employee;
import com.ralmefen.app.entity.MyContact;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.OfferRel;
import com.ralmefen.app.entity.Oficio;
import com.ralmefen.app.entity.Schedule;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.ui.util.ImageUtils;
import com.ralmefen.app.ui.util.ItemAdapter;
import com.ralmefen.app.ui.util.SelectableItemsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MixAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private List<ItemAdapter<Object>> items;
    private SelectableItemsHelper<Object> helper;
    private MixItemListener listener;
    /**
     * Stays -1 until a like tap sets it to 0 or an add-contact tap sets it to 1; a plain offer tap
     * outside selection resets it to -1.
     */
    private int mode=-1;//0: like selection, 1: add-contact selection

    public <E extends SelectableItemsHelper<Object>>MixAdapter(List<ItemAdapter<Object>> items,
                                                             E helper,
                                                             MixItemListener listener){
        this.items=items;
        this.helper=helper;
        this.listener=listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // View type 0 comes from getItemViewType for offers; every other entity gets the account
        // layout. Inflating with a null root means the layout's own root layout_* attributes are
        // not resolved against the RecyclerView.
        if (viewType==0){
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.offer_box,null);
            holder=new OfferBoxHolder(view,offerListener);
        }
        else{
            View view=LayoutInflater.from(parent.getContext()).inflate(R.layout.account_box,null);
            holder=new EmployeeBoxHolder(view,employeeListener);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not an Offer becomes type 1, so binding for type 1 must receive an
        // Employee or a User.
        return items.get(position).getEntity() instanceof Offer ? 0 : 1;
    }

    /**
     * Maps each selected entity to the user behind it; entities of other types add nothing. Two
     * selected offers by the same poster add that user twice. Used to hide or refuse an unchecked
     * row whose user is already picked through another row.
     */
    private List<User> getSelectedUsers(){
        List<User> users=new ArrayList<User>();
        List<Object> selectedObjs=helper.getSelectedItems();
        for (int i=0;i<selectedObjs.size();i++){
            Object obj=selectedObjs.get(i);
            if (obj instanceof User)
                users.add((User)obj);
            else if (obj instanceof Employee)
                users.add(((Employee)obj).getUser());
            else if (obj instanceof Offer)
                users.add(((Offer) obj).getUser());
        }
        return users;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index){
        ItemAdapter<Object> item;
        item=items.get(index);
        if (viewHolder instanceof OfferBoxHolder){
            OfferBoxHolder holder=(OfferBoxHolder) viewHolder;
            Offer offer=(Offer)item.getEntity();
            // The holder hands this offer id back on every click, and offerListener finds the row
            // again by it.
            holder.id=offer.getId();
            if(offer.getUser().hasImage())
                holder.mImageView.setImageDrawable(new ImageUtils.RoundImage(offer.getUser().getImage()));
            else
                holder.mImageView.setImageResource(R.drawable.ic_monkey_circle_green);
            holder.mCheckedView.setVisibility(offer.getUser().isVerified()?View.VISIBLE:View.GONE);
            holder.mTitleText.setText(offer.getWork().toString());
            // An amount of 25 gives "$25 CUC (" followed by the pay way and ")".
            holder.mSubtitleText.setText(String.format("$%d CUC (%s)",offer.getAmount(),offer.getPayWay()));
            float score=offer.getUser().getScore();
            // A score of 3.46 from 8 evaluators shows "3.5 (8)"; the same float drives the star
            // bar.
            holder.mScoreText.setText(String.format("%.1f (%d)",score,offer.getUser().getEvaluators()));
            holder.mStarsBar.setRating(score);
            // An offer with no date shows the "now" string; otherwise the day/month/year form of
            // its date.
            holder.mDescription.setText(offer.getDate()==null?((AppActivity)AppActivity.getContext()).getString(R.string.abc_now):
                    new SimpleDateFormat("dd/MM/yyyy").format(offer.getDate()));
            User usr=AppActivity.getContext().getCurrentUser();
            // owner: the current user posted the offer; mark: OfferRel.isAspirant holds for the
            // current user and offer; iscontact: MyContact.existRel links the current user to the
            // poster.
            boolean owner=offer.getUser().equals(usr),
                    mark=OfferRel.isAspirant(usr, offer),
                    iscontact=MyContact.existRel(usr,offer.getUser());
            // While selecting, the normal buttons give way to the mLikeCheck checkbox.
            if (helper.isSelected()) {
                // The like button is removed from layout, while messenger and add-contact only
                // turn invisible, so they keep their space.
                holder.mILike.setVisibility(View.GONE);
                holder.mMessenger.setVisibility(View.INVISIBLE);
                holder.mAddContact.setVisibility(View.INVISIBLE);
                if (mode==0) {
                    // Inside this branch isSelected() is true, so the box is hidden only for the
                    // user's own unmarked offers. Marked offers show a disabled, checked box that
                    // cannot be toggled.
                    holder.mLikeCheck.setVisibility(!mark && (!helper.isSelected() || owner) ? View.GONE : View.VISIBLE);
                    if (mark) {
                        holder.mLikeCheck.setEnabled(false);
                        holder.mLikeCheck.setChecked(true);
                    } else {
                        holder.mLikeCheck.setEnabled(true);
                        holder.mLikeCheck.setChecked(items.get(index).isChecked());
                    }
                }
                else if (mode==1){
                    boolean duplicate=false;
                    /*si ya el usuario está seleccionado y el item no lo está*/
                    if (!item.isChecked() && getSelectedUsers().contains(offer.getUser()))
                        duplicate=true;
                    holder.mLikeCheck.setVisibility(!owner && !iscontact && !duplicate? View.VISIBLE : View.INVISIBLE);
                    holder.mLikeCheck.setEnabled(true);
                    holder.mLikeCheck.setChecked(item.isChecked());
                }
            }else{
                // Outside selection, the like button appears only on offers that are neither the
                // user's own nor already marked.
                holder.mILike.setVisibility(!helper.isSelected() && !owner && !mark ? View.VISIBLE : View.GONE);
                // A marked offer keeps a disabled, checked box as a static marker; unmarked offers
                // hide the box.
                if (mark) {
                    holder.mLikeCheck.setEnabled(false);
                    holder.mLikeCheck.setChecked(true);
                    holder.mLikeCheck.setVisibility(View.VISIBLE);
                } else {
                    holder.mLikeCheck.setEnabled(true);
                    holder.mLikeCheck.setVisibility(View.GONE);
                }
                holder.mMessenger.setVisibility(owner?View.INVISIBLE:View.VISIBLE);
                holder.mAddContact.setVisibility(owner || iscontact ? View.INVISIBLE : View.VISIBLE);
            }
        }else if (viewHolder instanceof EmployeeBoxHolder){
            EmployeeBoxHolder holder=(EmployeeBoxHolder) viewHolder;
            // Non-offer entities must be Employee or User; any other type fails the cast to User
            // below.
            Object entity=items.get(index).getEntity();
            Oficio job;
            User usr;
            if (entity instanceof Employee) {
                Employee employee=(Employee)entity;
                usr = employee.getUser();
                job = employee.getWork();
            }else {
                usr = (User) entity;
                // A User with no main schedule shows an empty title.
                Schedule sch=usr.getMainSchedule();
                if (sch==null)
                    job=null;
                else
                    job=sch.getWork();
            }

            // The account box carries the user's id, not an employee id, so employeeListener
            // matches rows by user id.
            holder.id=usr.getId();
            if(usr.hasImage())
                holder.mImageView.setImageDrawable(new ImageUtils.RoundImage(usr.getImage()));
            else
                holder.mImageView.setImageResource(R.drawable.ic_monkey_circle_blue);
            holder.mCheckedView.setVisibility(usr.isVerified()?View.VISIBLE:View.GONE);
            if (job!=null)
                holder.mTitleText.setText(job.toString());
            else
                holder.mTitleText.setText("");
            holder.mSubtitleText.setText(usr.toString());
            holder.mScoreText.setText(String.format("%.1f (%d)", usr.getScore(), usr.getEvaluators()));
            holder.mStarsBar.setRating(usr.getScore());
            if (usr.getState()!=null)
                holder.mDescription.setText(usr.getState().toString());
            else
                holder.mDescription.setText("");

            // Unlike the offer card, this part does not look at mode. Messenger and add-contact
            // hide during any selection, and the checkbox shows only while selecting, for a user
            // who is not self, not a contact and not already picked.
            User me=AppActivity.getContext().getCurrentUser();
            boolean self=me.equals(usr),
                    exists= MyContact.existRel(me,usr);
            /*si ya el usuario está seleccionado y el item no lo está*/
            boolean duplicate=false;
            if (!item.isChecked() && getSelectedUsers().contains(usr))
                duplicate=true;
            holder.mMessenger.setVisibility(helper.isSelected() || self ? View.INVISIBLE : View.VISIBLE);
            holder.mAddContact.setVisibility(helper.isSelected() || self || exists ? View.INVISIBLE : View.VISIBLE);
            holder.mCheckBox.setVisibility(!helper.isSelected()||self||exists||duplicate?View.INVISIBLE:View.VISIBLE);
            // Checked only while selecting, so checked flags left on items don't show once
            // selection ends.
            holder.mCheckBox.setChecked(helper.isSelected() && item.isChecked());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private OfferItemListener offerListener=new OfferItemListener() {
        @Override
        public void onLikeClick(long id) {
            // In contact mode the box selects the employer, as a row tap does.
            if (helper.isSelected() && mode==1) {
                onAddContactClick(id);
                return;
            }
            // Linear scan for the offer row with this id; non-offer rows are skipped.
            for (int i=0;i<items.size();i++){
                ItemAdapter item=items.get(i);
                if (!(item.getEntity() instanceof Offer))
                    continue;
                Offer offer=(Offer)item.getEntity();
                if (offer.getId()==id){
                    User usr = AppActivity.getContext().getCurrentUser();
                    /*para adicionar al me gusta*/
                    boolean owner=offer.getUser().equals(usr),
                            mark=OfferRel.isAspirant(usr, offer);

                    // Own or already-marked offers are refused: the loop ends without changing
                    // state, but the outer listener is still told below.
                    if (owner||mark)break;
                    // n is a local copy of the selected count, adjusted by this toggle and then
                    // used to decide whether selection stays on.
                    int n=helper.getSelectedItemsCount();
                    if (item.isChecked()){
                        item.setChecked(false);
                        helper.notifyItemsChanged();
                        n--;
                    }else{
                        int mx=helper.getMaxSelected();
                        // With a maximum of 1, a new pick replaces the old one. For example, mx=1
                        // and n=1: the last item is unchecked and n becomes 0; then 0+1<=1, so
                        // this item is checked and n returns to 1.
                        if (mx==1&&n==1){
                            helper.getLastSelectedItem().setChecked(false);
                            n=0;
                        }

                        // A negative maximum means no limit. Otherwise, with mx=3 and n=3, 4<=3
                        // fails, so the tap leaves the item unchecked.
                        if (helper.getMaxSelected()<0||n+1<=mx){
                            helper.setLastSelectedItem(item);
                            item.setChecked(true);
                            helper.notifyItemsChanged();
                            n++;
                        }
                    }
                    // Selection stays on while at least one item is checked. The validator accepts
                    // only offers that are neither the current user's nor already marked.
                    helper.setSelected(n!=0,new ItemAdapter.ItemValidator<Object>() {
                        @Override
                        public boolean isValid(Object obj) {
                            if (obj instanceof Offer) {
                                Offer offer = (Offer) obj;
                                User usr = AppActivity.getContext().getCurrentUser();
                                boolean owner = offer.getUser().equals(usr),
                                        mark = OfferRel.isAspirant(usr, offer);
                                if (owner || mark) return false;
                                else return true;
                            }
                            return false;
                        }
                    });
                    mode=0;
                    // Rebinds every row, not only the tapped one, because the mode and selection
                    // change what all the other cards show.
                    notifyDataSetChanged();
                    break;
                }
            }
            // Fired for every like tap, whether it toggled a row, was refused, or no row matched.
            if (listener!=null)
                listener.onOfferLikeClick(id);
        }

        @Override
        public void onMessengerClick(long id) {
            if (listener!=null) {
                // Loads the offer by id so the outer listener receives the poster's user id, not
                // the offer id.
                Offer offer = Offer.load(Offer.class,id);
                listener.onOfferMessengerClick(offer.getUser().getId());
            }
        }

        // Same toggle steps as onLikeClick, but for contact mode. A row is refused when its poster
        // is the current user, already a contact, or already picked through another checked row.
        @Override
        public void onAddContactClick(long id) {
            for (int i=0;i<items.size();i++){
                ItemAdapter item=items.get(i);
                Offer offer=null;
                if(item.getEntity() instanceof Offer)
                    offer=(Offer) item.getEntity();
                if (offer!=null && offer.getId()==id){
                    User usr = AppActivity.getContext().getCurrentUser();
                    boolean self=offer.getUser().equals(usr),
                            iscontact= MyContact.existRel(usr, offer.getUser());
                    /*si el item no esta seleccionado y ya se selecciono uno de sus usuarios*/
                    boolean duplicate=!item.isChecked() && getSelectedUsers().contains(offer.getUser())?true:false;
                    if (self||iscontact||duplicate)
                        break;
                    int n=helper.getSelectedItemsCount();
                    if (item.isChecked()){
                        item.setChecked(false);
                        helper.notifyItemsChanged();
                        n--;
                    }else{
                        int mx=helper.getMaxSelected();
                        if (mx==1&&n==1){
                            helper.getLastSelectedItem().setChecked(false);
                            n=0;
                        }

                        if (helper.getMaxSelected()<0||n+1<=mx){
                            helper.setLastSelectedItem(item);
                            item.setChecked(true);
                            helper.notifyItemsChanged();
                            n++;
                        }
                    }
                    // The validator accepts any Offer, Employee or User whose user is not the
                    // current user, not a contact, and not among the users already selected.
                    helper.setSelected(n!=0,new ItemAdapter.ItemValidator<Object>() {
                        @Override
                        public boolean isValid(Object obj) {
                            User e;
                            User usr = AppActivity.getContext().getCurrentUser();
                            if (obj instanceof Offer)
                                e=((Offer) obj).getUser();
                            else if (obj instanceof Employee)
                                e=((Employee)obj).getUser();
                            else
                                e=(User)obj;
                            return !usr.equals(e) &&
                                    !MyContact.existRel(usr,e) &&
                                    !getSelectedUsers().contains(e);
                        }
                    });
                    mode=1;
                    notifyDataSetChanged();
                    break;
                }
            }
            if (listener!=null) {
                listener.onOfferAddContactClick(id);
            }
        }

        @Override
        public void onItemClick(long id) {
            // With no outer listener, a row tap does nothing, not even toggle selection.
            if (listener!=null){
                // While selecting, a row tap toggles the row under the current mode; with mode -1
                // it does nothing.
                if (helper.isSelected()){
                    if (mode==0)
                        onLikeClick(id);
                    else if (mode==1)
                        onAddContactClick(id);
                }else {
                    mode = -1;
                    listener.onOfferClick(id);
                }
            }
        }

        @Override
        public void onItemLongClick(long id) {
            if (listener!=null)
                listener.onOfferLongClick(id);
        }
    };

    /**
     * Ids here are user ids, set on the account box during binding.
     */
    private EmployeeItemListener employeeListener=new EmployeeItemListener() {
        @Override
        public void onAddContactClick(long id) {
            for (int i=0;i<items.size();i++){
                ItemAdapter item=items.get(i);
                User usr = null;
                if(item.getEntity() instanceof Employee)
                    usr=((Employee) item.getEntity()).getUser();
                else if (item.getEntity() instanceof User)
                    usr=(User)item.getEntity();

                // The first row whose user has this id is the one toggled, whether that row holds
                // an Employee or a User.
                if (usr!=null && usr.getId()==id){
                    User me = AppActivity.getContext().getCurrentUser();
                    boolean self=me.equals(usr),
                            iscontact= MyContact.existRel(me, usr);
                    /*si el item no esta seleccionado y ya se selecciono uno de sus usuarios*/
                    boolean duplicate=!item.isChecked() && getSelectedUsers().contains(usr)?true:false;
                    if (self||iscontact||duplicate)
                        break;
                    int n=helper.getSelectedItemsCount();
                    if (item.isChecked()){
                        item.setChecked(false);
                        helper.notifyItemsChanged();
                        n--;
                    }else{
                        int mx=helper.getMaxSelected();
                        if (mx==1&&n==1){
                            helper.getLastSelectedItem().setChecked(false);
                            n=0;
                        }

                        if (helper.getMaxSelected()<0||n+1<=mx){
                            helper.setLastSelectedItem(item);
                            item.setChecked(true);
                            helper.notifyItemsChanged();
                            n++;
                        }
                    }
                    helper.setSelected(n!=0,new ItemAdapter.ItemValidator<Object>() {
                        @Override
                        public boolean isValid(Object obj) {
                            User e;
                            User usr = AppActivity.getContext().getCurrentUser();
                            if (obj instanceof Offer)
                                e=((Offer) obj).getUser();
                            else if (obj instanceof Employee)
                                e=((Employee)obj).getUser();
                            else
                                e=(User)obj;
                            return !usr.equals(e) &&
                                    !MyContact.existRel(usr,e) &&
                                    !getSelectedUsers().contains(e);
                        }
                    });
                    mode=1;
                    notifyDataSetChanged();
                    break;
                }
            }
            if (listener!=null)
                listener.onEmployeeAddContactClick(id);
        }

        // Messenger, like and long-click on account cards are ignored while selecting.
        @Override
        public void onMessengerClick(long id) {
            if (listener!=null)
                if (!helper.isSelected())
                    listener.onEmployeeMessengerClick(id);
        }

        @Override
        public void onLikeClick(long id) {
            if (listener!=null)
                if (!helper.isSelected())
                    listener.onEmployeeLikeClick(id);
        }

        @Override
        public void onItemClick(long id) {
            if (listener!=null) {
                // While selecting, a tap on an account card always toggles it as a contact pick,
                // whatever mode is.
                if (helper.isSelected())
                    onAddContactClick(id);
                else
                    listener.onEmployeeClick(id);
            }
        }

        @Override
        public void onItemLongClick(long id) {
            if (listener!=null)
                if (!helper.isSelected())
                    listener.onEmployeeLongClick(id);
        }
    };
}
