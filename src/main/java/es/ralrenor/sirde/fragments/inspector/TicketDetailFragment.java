/*
 * Shows the details of one ticket passed as a parcelable under the ticket argument. Route text,
 * dates, price, ticket id and subscription data come from the ticket itself. Concession, route
 * name and vehicle plate come from the trip the ticket belongs to. A button opens a
 * TicketMapFragment for this ticket in info_fragment_container and adds the change to the back
 * stack, so going back returns to these details.
 */
package es.ralrenor.sirde.fragments.inspector;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.model.AbonoCode;
import es.ralrenor.sirde.model.Ticket;
import es.ralrenor.sirde.model.Trip;

import java.util.ArrayList;

public class TicketDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ticket_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        // With no ticket argument, or a null ticket, the layout stays unfilled and the map button
        // gets no click listener.
        if (arguments!=null && arguments.containsKey("ticket")){
            Ticket ticket = arguments.getParcelable("ticket");
            if (ticket!=null){
                populateTicketDate(ticket);
                getView().findViewById(R.id.button_show_ticket_position).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // TicketMapFragment takes a list under the tickets key, so the single
                        // ticket is wrapped in a one-item list.
                        ArrayList<Ticket> tickets = new ArrayList<Ticket>();
                        tickets.add(ticket);
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("tickets", tickets);

                        TicketMapFragment ticketMapFragment = new TicketMapFragment();
                        ticketMapFragment.setArguments(bundle);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.info_fragment_container, ticketMapFragment);
                        // Add this transaction to the back stack
                        ft.addToBackStack(null);
                        ft.commit();
                    }
                });
            }
        }
    }

    /**
     * Fills the ticket's own fields first and then the trip fields; the price is shown followed by
     * the euro sign.
     */
    private void populateTicketDate(Ticket ticket){
        ((TextView)getView().findViewById(R.id.text_ticket_origin)).setText(ticket.getOriginText());
        ((TextView)getView().findViewById(R.id.text_ticket_destiny)).setText(ticket.getDestinyText());
        ((TextView)getView().findViewById(R.id.text_ticket_qr_date)).setText(ticket.getDepartureDate());
        ((TextView)getView().findViewById(R.id.text_ticket_scanning_date)).setText(ticket.getScanningDate());
        ((TextView)getView().findViewById(R.id.text_ticket_price)).setText(ticket.getPrice()+"\u20ac");
        ((TextView)getView().findViewById(R.id.text_ticket_id)).setText(ticket.getTicketId());

        // The subscription code supplies both the subscription id and its descriptive data.
        AbonoCode abonoCode = ticket.getSubscriptionCode();

        ((TextView)getView().findViewById(R.id.text_subscription_id)).setText(abonoCode.getIdAbono());
        ((TextView)getView().findViewById(R.id.text_subscription_data)).setText(abonoCode.getDatosDescriptivosAbono());

        long tripId = ticket.getTripId();
        MySQLiteHelper db = ((FomentoApplication) getActivity().getApplicationContext()).getDatabase();
        // The trip is read by the ticket's trip id. If it is not found, the concession, route and
        // vehicle fields keep their layout text.
        Trip trip = db.getTrip(tripId);
        if (trip!=null){
            ((TextView)getView().findViewById(R.id.text_ticket_vac)).setText(trip.getConcessionId());
            ((TextView)getView().findViewById(R.id.text_ticket_route)).setText(trip.getRouteName());
            ((TextView)getView().findViewById(R.id.text_ticket_vehicle)).setText(trip.getProviderPlateNumber());
        }

    }
}
