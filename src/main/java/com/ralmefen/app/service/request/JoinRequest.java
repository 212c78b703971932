/*
 * Sends a "join_to_offer" call that attaches one or more employees to an offer and, on success,
 * records locally how each employee now stands with it. setOffer and addEmployee or setEmployees
 * fill the posted pks and keep the entities that deliverResponse walks. Each employee's offer
 * relation is created if missing, marked invited unless it is already aspirant or invited, and
 * saved. Aspirants are then handled by the block inside the loop.
 */
package com.ralmefen.app.service.request;

import com.android.volley.Response;
import com.ralmefen.app.entity.Business;
import com.ralmefen.app.entity.Employee;
import com.ralmefen.app.entity.Offer;
import com.ralmefen.app.entity.OfferRel;
import com.ralmefen.app.entity.User;
import com.ralmefen.app.service.response.JoinResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class JoinRequest extends AbstractRequestWithId<JoinResponse>{

    @SerializedName("func") @Expose
    private String type = "join_to_offer";

    @SerializedName("data_obj") @Expose
    private Data data = new Data();

    class Data{

        /**
         * Filled in the same order as employees, one id per added Employee. Duplicates are not
         * filtered.
         */
        @SerializedName("pk_users") @Expose
        private List<Long> employeeIds = new ArrayList<>();

        @SerializedName("pk_offer") @Expose
        private long offerId;
    }

    @SerializedName("data_array") @Expose
    private List array = new ArrayList();

    private Offer offer;

    private List<Employee> employees = new ArrayList<>();

    public JoinRequest(Response.Listener<JoinResponse> listener){
        super(null, JoinResponse.class, listener, null);
    }

    public void setOffer(Offer offer){
        this.offer = offer;
        this.data.offerId = offer._id;
    }

    @Override
    public void deliverResponse(JoinResponse response) {
        if(response.getError() == 0){

            // The count is the number of employees sent, not how many ended up aspirant or
            // invited.
            response.setEmployeeCount(getEmployees().size());

            for(int i = 0; i < getEmployees().size(); i++) {

                Employee employee = getEmployees().get(i);
                User usr = employee.getUser();
                OfferRel  offerRel = OfferRel.findRel(usr, offer);

                if(offerRel == null){
                    offerRel = new OfferRel();
                    offerRel.setUser(usr);
                    offerRel.setOffer(offer);
                }

                // A relation that is neither aspirant nor invited becomes invited. One already in
                // either state is saved unchanged.
                if(!offerRel.isAspirant() && !offerRel.isInvited()){
                    offerRel.setInvited(true);
                }

                offerRel.save();

                // For each aspirant the offer gets that user as employee and an ACCEPTED deal
                // starts at the server's start date: the pair's stored deal (the invitation this
                // phone already holds) or a new one. With several aspirants, each later one
                // replaces the offer's employee, but each still gets its own deal.
                if(offerRel.isAspirant()) {

                    //OFERTA
                    offer.setEmployee(usr);
                    offer.save();

                    //DEAL
                    Business deal = Business.findRel(usr, offer);
                    if (deal == null) deal = new Business();
                    deal.setEmployee(usr);
                    deal.setOffer(offer);
                    deal.setStartDate(response.getStartDate());
                    deal.setState(Business.State.ACCEPTED);
                    deal.save();
                }
            }
        }
        super.deliverResponse(response);
    }

    private List<Employee> getEmployees() {
        return employees;
    }

    public void addEmployee(Employee newEmployee) {
        this.employees.add(newEmployee);
        this.data.employeeIds.add(newEmployee.getId());
    }

    /**
     * Appends rather than replaces, so calling it after addEmployee, or twice, adds to the
     * existing employees and ids.
     */
    public void setEmployees(List<Employee> employees) {
        this.employees.addAll(employees);

        for(int i = 0; i < employees.size(); i++){
            Employee employee = employees.get(i);
            this.data.employeeIds.add(employee.getId());
        }
    }
}
