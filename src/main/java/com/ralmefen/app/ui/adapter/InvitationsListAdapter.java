/*
 * Lists the invitations a user has in a competition. Each row shows the guest phone and either a
 * ready-to-send note or the date plus a Spanish state label. The list is fetched from
 * competition.invitationsOf(user) inside getItemCount and stored in a field. onBindViewHolder
 * reads that field, so binding depends on a count having been taken first.
 */
package com.ralmefen.app.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmefen.app.R;
import com.ralmefen.app.entity.CompetitionEntity;
import com.ralmefen.app.entity.ToInviteEntity;
import com.ralmefen.app.entity.User;

import java.text.SimpleDateFormat;
import java.util.List;

public class InvitationsListAdapter extends RecyclerView.Adapter<InvitationRowHolder> {
	
	User user;
    CompetitionEntity competition;
    /**
     * This is assigned only in getItemCount and stays null until then.
     */
    List<ToInviteEntity> invitations;

	public InvitationsListAdapter(User user, CompetitionEntity competition) {
        this.competition = competition;
		this.user = user;
	}

	@Override
	public InvitationRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.competition_item, viewGroup, false);
        return new InvitationRowHolder(view);
	}

	@Override
	public void onBindViewHolder(InvitationRowHolder messageHolder, int i) {

        ToInviteEntity invitation = invitations.get(i);
        messageHolder.id = invitation.getId();

        messageHolder.mTitleText.setText(invitation.getGuestPhone());

        // A null date means the invitation has not been sent. Otherwise the text is the date as
        // day/month/year, a dash, and the state label.
        messageHolder.mDetailsText.setText(invitation.getDate() == null ? "Listo para enviarse" :
                new SimpleDateFormat("dd/MM/yyyy").format(invitation.getDate()) + " - " + stateText(invitation.getState()));
	}

    /**
     * Maps each listed state to its display label. Any state without a case gives an empty string.
     */
    private String stateText(ToInviteEntity.State s) {
        String text = "";
        switch (s) {
            case WAITING:  text = "Pendiente"; break;
            case ACCEPTED: text = "Aceptada";  break;
            case PROCESSED:text = "Enviada";   break;
            case SMS_ERROR:text = "Error";     break;
            case ERROR:    text = "Móvil registrado"; break;
        }

        return text;
    }

    @Override
	public int getItemCount() {
        // The cached list is refreshed each time RecyclerView asks for the count.
        invitations = competition.invitationsOf(user);
		return invitations.size();
	}
}
