/*
 * Robolectric tests of the inspector's browsing screens: provider info, trip, ticket and position
 * filters, their lists, detail pages, maps and marker popups. setUp seeds a provider, two trips
 * with positions and two tickets on the first trip through the app database, stores the provider
 * preferences, then builds the inspector main activity. The helpers drive the screens through the
 * drawer, the date dialogs and the AutocompleteActivity result, and read whichever fragment sits
 * in the info container. After each action idle() steps the looper in small slices so the drawer's
 * slide completes and pending fragment transactions run before anything is checked.
 */
package es.ralrenor.sirde.inspector;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.activities.AutocompleteActivity;
import es.ralrenor.sirde.activities.inspector.InspectorMainActivity;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.dialogs.PositionPopupDialog;
import es.ralrenor.sirde.dialogs.TicketPopupDialog;
import es.ralrenor.sirde.fragments.inspector.PositionMapFragment;
import es.ralrenor.sirde.fragments.inspector.ProviderInfoFragment;
import es.ralrenor.sirde.fragments.inspector.TicketDetailFragment;
import es.ralrenor.sirde.fragments.inspector.TicketListFragment;
import es.ralrenor.sirde.fragments.inspector.TicketMapFragment;
import es.ralrenor.sirde.fragments.inspector.TripDetailFragment;
import es.ralrenor.sirde.fragments.inspector.TripFilterFragment;
import es.ralrenor.sirde.fragments.inspector.TripMapFragment;
import es.ralrenor.sirde.model.Position;
import es.ralrenor.sirde.model.ServiceProvider;
import es.ralrenor.sirde.model.Ticket;
import es.ralrenor.sirde.model.Trip;
import es.ralrenor.sirde.utils.PreferenceUtils;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24-J28: the inspector's screens over trips, tickets and positions seeded through the app's database. */
@RunWith(RobolectricTestRunner.class)
public class InspectorBrowseTest {

    /**
     * P1 and P2 are trip A's positions in time order, and P1 is also every ticket's scan position;
     * P3 is trip B's only position.
     */
    private static final LatLng P1 = new LatLng(40.41, -3.70);
    private static final LatLng P2 = new LatLng(40.50, -3.60);
    private static final LatLng P3 = new LatLng(41.65, -0.88);

    private StandInServer server;
    private Activity main;
    private long tripA;
    private long tripB;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        StandInServer.pointAppAt(server.baseUrl());
        FomentoApplication app = (FomentoApplication) RuntimeEnvironment.getApplication();
        MySQLiteHelper db = app.getDatabase();

        ServiceProvider provider = new ServiceProvider();
        provider.setCompanyId(12);
        provider.setConcessionId("VAC-101");
        provider.setPlateNumber("1234-BCD");
        // Subscribed 1 and collaboration 0 are expected as a checked and an unchecked switch.
        provider.setSubscribed(1);
        provider.setCollaboration(0);
        // The row id from addServiceProvider is stored as the provider the screens show.
        PreferenceUtils.setLongPreference(app, "provider_id", db.addServiceProvider(provider));
        PreferenceUtils.setStringPreference(app, "concession_id", "VAC-101");
        PreferenceUtils.setStringPreference(app, "company_name", "Autocares Norte");

        // Trip A has no arrival, so it stays unfinished; trip B ends at 13:00.
        tripA = db.addTrip(trip("Madrid-Alcala", "1234-BCD", "2025-03-10 08:00:00", null));
        tripB = db.addTrip(trip("Madrid-Zaragoza", "5678-FGH", "2025-03-12 09:30:00", "2025-03-12 13:00:00"));
        db.addPosition(position(tripA, P1, "2025-03-10 08:05:00"));
        db.addPosition(position(tripA, P2, "2025-03-10 08:25:00"));
        db.addPosition(position(tripB, P3, "2025-03-12 10:00:00"));
        // Both tickets belong to trip A, with destiny codes "5" and "7"; trip B has none.
        db.addTicket(ticket("T-0001", tripA, "5", "Madrid", "Alcala", 1.5f), null);
        db.addTicket(ticket("T-0002", tripA, "7", "Madrid", "Guadalajara", 4.2f), null);

        // Built only after seeding, so the first screen already reads the stored rows.
        main = Robolectric.buildActivity(InspectorMainActivity.class,
                new Intent().putExtra("username", "inspector1")).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void providerInfoShowsConcessionCompanyAndVehicle() {
        assertEquals("inspector1", text(main.findViewById(R.id.text_inspector_name)));
        assertProviderShown();

        // Back to it from another screen through the drawer.
        drawer(R.id.button_browse_trips);
        // The trips screen has replaced the provider info in the container.
        assertFalse(current() instanceof ProviderInfoFragment);
        drawer(R.id.button_browse_provider);
        assertProviderShown();

        // Back to the trips; opening and closing the drawer leaves them there.
        main.getFragmentManager().popBackStackImmediate();
        main.findViewById(R.id.button_drawer).performClick();
        idle();
        main.findViewById(R.id.button_drawer).performClick();
        idle();
        assertTrue(current() instanceof TripFilterFragment);
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void tripsAreFilteredListedShownAndMapped() {
        drawer(R.id.button_browse_trips);
        // Month is zero-based, so (2025, 2, 11) is 11 March; from that day only trip B, on 12
        // March, matches.
        pickDate(R.id.edit_departure_date, 2025, 2, 11);
        click(R.id.button_filter_trip);
        assertEquals(Arrays.asList("Madrid-Zaragoza"), rows());

        // Back to the filter with the start date kept; an end date of 11 March leaves no trip.
        main.getFragmentManager().popBackStackImmediate();
        pickDate(R.id.edit_until_date, 2025, 2, 11);
        click(R.id.button_filter_trip);
        assertEquals("No se han encontrado viajes", ShadowToast.getTextOfLatestToast());

        // Leaving and reopening the trips screen clears the dates, as the Madrid-Alcala trip of 10
        // March is found next.
        drawer(R.id.button_browse_provider);
        drawer(R.id.button_browse_trips);
        // -1 means no city code is returned with the route.
        choose(R.id.editRouteFilter, "Madrid-Alcala", -1);
        click(R.id.button_filter_trip);
        assertEquals(Arrays.asList("Madrid-Alcala"), rows());

        clickRow(0);
        assertTrue(current() instanceof TripDetailFragment);
        assertEquals("Madrid-Alcala", text(view(R.id.text_trip_route)));
        assertEquals("1234-BCD", text(view(R.id.text_trip_vehicle)));
        assertEquals("2025-03-10 08:00:00", text(view(R.id.text_trip_start)));
        // Trip A has no arrival date, so this text stands in the end field.
        assertEquals("Viaje sin finalizar", text(view(R.id.text_trip_end)));
        assertTrue(((Switch) view(R.id.toggle_subscribed)).isChecked());

        click(R.id.button_show_trip_positions);
        assertTrue(current() instanceof TripMapFragment);
        GoogleMap map = ((MapFragment) current()).getMap();
        // Trip A's line joins its two positions in date order, P1 then P2.
        PolylineOptions line = map.getPolylines().get(0);
        assertEquals(Arrays.asList(P1, P2), line.getPoints());
        assertEquals(Color.BLUE, line.getColor());
        assertTrue(line.isGeodesic());
        assertEquals(2, map.getMarkers().size());
        // Marker 1 belongs to the same trip, so its popup shows trip A's route.
        map.clickMarker(map.getMarkers().get(1));
        assertEquals("Madrid-Alcala", text(popup(PositionPopupDialog.DIALOG_NAME).findViewById(R.id.text_trip_route)));

        // Back to the trip detail to open its tickets.
        main.getFragmentManager().popBackStackImmediate();
        click(R.id.button_show_trip_tickets);
        assertTrue(current() instanceof TicketListFragment);
        assertEquals(2, rows().size());
    }

    @Test
    public void tripWithoutTicketsSaysSo() {
        drawer(R.id.button_browse_trips);
        choose(R.id.editRouteFilter, "Madrid-Zaragoza", -1);
        click(R.id.button_filter_trip);
        clickRow(0);
        // Trip B's arrival date fills the end field.
        assertEquals("2025-03-12 13:00:00", text(view(R.id.text_trip_end)));
        click(R.id.button_show_trip_tickets);
        assertEquals("El viaje no tiene billetes", ShadowToast.getTextOfLatestToast());
        // With no tickets the screen stays on the trip detail.
        assertTrue(current() instanceof TripDetailFragment);
    }

    @Test
    public void ticketsAreFilteredListedShownAndMapped() {
        drawer(R.id.button_browse_tickets);
        // An unknown plate matches no trip, so the ticket screen reports trips not found.
        choose(R.id.editPlateFilter, "9999-ZZZ", -1);
        click(R.id.button_filter_ticket);
        assertEquals("No se han encontrado viajes", ShadowToast.getTextOfLatestToast());

        choose(R.id.editPlateFilter, "1234-BCD", -1);
        // Tickets are matched on the destiny code: 9 matches neither "5" nor "7", so none is
        // found.
        choose(R.id.edit_destiny, "Guadalajara", 9);
        click(R.id.button_filter_ticket);
        assertEquals("No se han encontrado billetes", ShadowToast.getTextOfLatestToast());

        // Code 5 matches only T-0001.
        choose(R.id.edit_destiny, "Alcala", 5);
        click(R.id.button_filter_ticket);
        assertEquals(1, rows().size());

        clickRow(0);
        assertTrue(current() instanceof TicketDetailFragment);
        assertEquals("T-0001", text(view(R.id.text_ticket_id)));
        assertEquals("Madrid", text(view(R.id.text_ticket_origin)));
        // The price 1.5f is shown with a euro sign.
        assertEquals("1.5\u20ac", text(view(R.id.text_ticket_price)));
        assertEquals("VAC-101", text(view(R.id.text_ticket_vac)));
        assertEquals("Madrid-Alcala", text(view(R.id.text_ticket_route)));
        assertEquals("1234-BCD", text(view(R.id.text_ticket_vehicle)));

        click(R.id.button_show_ticket_position);
        assertTrue(current() instanceof TicketMapFragment);
        GoogleMap map = ((MapFragment) current()).getMap();
        assertEquals(1, map.getMarkers().size());
        // The ticket's marker sits at its scan position P1.
        assertEquals(P1, map.getMarkers().get(0).getPosition());
        map.clickMarker(map.getMarkers().get(0));
        View popup = popup(TicketPopupDialog.DIALOG_NAME);
        assertEquals("T-0001", text(popup.findViewById(R.id.text_ticket_id)));
        assertEquals("Madrid-Alcala", text(popup.findViewById(R.id.text_ticket_route)));
    }

    @Test
    public void positionsAreFilteredAndMapped() {
        // Copies of trip B, more than SQLite takes parameters in one query (32766 here), none with positions
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(main.getDatabasePath("fomento.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Temporary copy of trip B so its row can be inserted many times.
        raw.execSQL("CREATE TEMP TABLE copy AS SELECT * FROM trips WHERE _id = " + tripB);
        // A NULL _id lets each inserted copy get a fresh id.
        raw.execSQL("UPDATE copy SET _id = NULL");
        // The recursive counter yields i = 1 to 32767, so 32767 copies of trip B go in, one more
        // than the limit, none with positions.
        raw.execSQL("INSERT INTO trips WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 32767)"
                + " SELECT copy.* FROM copy, n");
        raw.close();
        drawer(R.id.button_browse_positions);
        // 9 March ends before any position, so none is found.
        pickDate(R.id.edit_until_date, 2025, 2, 9);
        click(R.id.button_filter_position);
        assertEquals("No se han encontrado posiciones", ShadowToast.getTextOfLatestToast());

        // Up to 12 March and plate 5678-FGH, only P3 remains among trip B and its many copies.
        pickDate(R.id.edit_until_date, 2025, 2, 12);
        choose(R.id.autoCompletePlateFilter, "5678-FGH", -1);
        click(R.id.button_filter_position);
        assertTrue(current() instanceof PositionMapFragment);
        GoogleMap map = ((MapFragment) current()).getMap();
        assertEquals(1, map.getMarkers().size());
        assertEquals(P3, map.getMarkers().get(0).getPosition());
        map.clickMarker(map.getMarkers().get(0));
        assertEquals("5678-FGH", text(popup(PositionPopupDialog.DIALOG_NAME).findViewById(R.id.text_trip_vehicle)));
    }

    @Test
    public void exitLeavesInspectorMode() {
        main.findViewById(R.id.button_drawer).performClick();
        idle();
        main.findViewById(R.id.button_inspector_exit).performClick();
        idle();
        // Exit ends the inspector activity.
        assertTrue(main.isFinishing());
    }

    // ---- seeding ----

    private static Trip trip(String route, String plate, String departure, String arrival) {
        Trip trip = new Trip();
        trip.setCompanyId(12);
        trip.setConcessionId("VAC-101");
        trip.setRouteId("1-2");
        trip.setRouteName(route);
        trip.setProviderPlateNumber(plate);
        trip.setProviderSubscribed(1);
        trip.setDepartureDate(departure);
        trip.setArrivalDate(arrival);
        // A trip with no arrival is stored as not over, which the detail screen shows as
        // unfinished.
        trip.setIsOver(arrival == null ? Trip.NOT_OVER : Trip.IS_OVER);
        return trip;
    }

    private static Position position(long tripId, LatLng where, String date) {
        Position position = new Position();
        position.setTripId(tripId);
        position.setCoordinate(where);
        position.setDate(date);
        return position;
    }

    private static Ticket ticket(String id, long tripId, String destiny, String originText, String destinyText, float price) {
        Ticket ticket = new Ticket();
        ticket.setTicketId(id);
        ticket.setTripId(tripId);
        ticket.setTicketType("S");
        ticket.setVac("VAC-101");
        // All tickets share origin "3"; they differ only by destiny code.
        ticket.setOrigin("3");
        ticket.setOriginText(originText);
        ticket.setDestiny(destiny);
        ticket.setDestinyText(destinyText);
        ticket.setPrice(price);
        ticket.setDepartureDate("2025-03-10 08:00:00");
        ticket.setScanningDate("2025-03-10 08:10:00");
        ticket.setPosition(P1);
        return ticket;
    }

    // ---- driving the screens ----

    /** Lets a second pass; the drawer is given the frames a device would draw so that it slides. */
    private void idle() {
        // Twenty 50 ms steps give the drawer one second of frames, each followed by computeScroll
        // so its slide moves on.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        // Fragment changes started by the last click run now, so current() sees the new screen.
        main.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer with its button and taps an entry; the screen changes once the drawer has closed. */
    private void drawer(int entry) {
        main.findViewById(R.id.button_drawer).performClick();
        idle();
        main.findViewById(entry).performClick();
        idle();
    }

    private Fragment current() {
        // Every screen the tests check is swapped into this container.
        return main.getFragmentManager().findFragmentById(R.id.info_fragment_container);
    }

    private View view(int id) {
        return current().getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void pickDate(int field, int year, int month, int day) {
        click(field);
        // The field's click must have opened a DatePickerDialog; any other dialog fails the cast.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps an autocomplete field and answers for AutocompleteActivity. */
    private void choose(int field, String content, int cityCode) {
        click(field);
        // Each autocomplete field starts AutocompleteActivity; its result carries "content" and,
        // when given, "cityCode".
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(AutocompleteActivity.class.getName(), request.getComponent().getClassName());
        Intent result = new Intent().putExtra("content", content);
        if (cityCode != -1) {
            result.putExtra("cityCode", cityCode);
        }
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        idle();
    }

    private List<String> rows() {
        ListView list = ((ListFragment) current()).getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built through the adapter, and its text1 view gives the row's text.
            rows.add(text(list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)));
        }
        return rows;
    }

    private void clickRow(int position) {
        ListView list = ((ListFragment) current()).getListView();
        // The row position also serves as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private View popup(String tag) {
        idle();
        Dialog dialog = ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog();
        assertTrue(dialog.isShowing());
        // The root view of the close button gives the dialog's content, so the popup's fields can
        // be looked up from it.
        return dialog.findViewById(R.id.button_close_popup).getRootView();
    }

    private void assertProviderShown() {
        assertTrue(current() instanceof ProviderInfoFragment);
        assertEquals("VAC-101", text(view(R.id.text_concession_name)));
        assertEquals("Autocares Norte", text(view(R.id.text_company_name)));
        assertEquals("1234-BCD", text(view(R.id.text_vehicle_plate)));
        assertTrue(((Switch) view(R.id.toggle_subscribed)).isChecked());
        assertFalse(((Switch) view(R.id.toggle_collaboration)).isChecked());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
