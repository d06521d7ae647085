/*
 * Exercises AutocompleteActivity under Robolectric over route and city data that setUp loads
 * through the JsonParserUtils parsers. Each test opens the picker with open(), passing Intent
 * extras: "field" selects which list is offered, "type" selects which city list, and the filter
 * extras narrow the route list. A test then either reads the adapter of the MyAutoComplete box
 * through shown(), or types text and presses Enter through type() and enter(). It then checks the
 * result Intent for "content" and a code. The main looper is idled for a second before a list is
 * read, so any posted work that fills the adapter has already run.
 */
package es.ralrenor.sirde.trip;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.TestSupport;
import es.ralrenor.sirde.activities.AutocompleteActivity;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.DbOpError;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.model.Ticket;
import es.ralrenor.sirde.model.Trip;
import es.ralrenor.sirde.utils.JsonParserUtils;
import es.ralrenor.sirde.views.MyAutoComplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: the searchable picker, over route data stored as the concession choice stores it. */
@RunWith(RobolectricTestRunner.class)
public class AutocompleteActivityTest {

    /**
     * First entry offered for optional fields: field 2 with type 1, and field 7. Entering it
     * returns empty "content" and a code of 0 rather than no code.
     */
    private static final String BLANK = "[** Dejar en blanco **]";

    private Application app;
    /**
     * The application's own database, so the trips and tickets added here are the rows the picker
     * reads for fields 1, 4, 5 and 6.
     */
    private MySQLiteHelper db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = ((FomentoApplication) app).getDatabase();
        // Two routes with sids VAC-101:2 and VAC-101:1. Field 3 lists them ignoring case, so
        // "madrid - Toledo por Illescas" comes before "Toledo - Madrid directo". A chosen name
        // returns its sid as "routeCode".
        JsonParserUtils.parseConcessionRoutes(app, new JSONArray(
                "[{sid:'VAC-101:2',name:'Toledo - Madrid directo'},{sid:'VAC-101:1',name:'madrid - Toledo por Illescas'}]"));
        // COLLADO VILLALBA is both an origin and a destination. Type 0 reads the origins, so
        // "MADRID" is refused there; type 1 reads the destinations, giving BLANK, COLLADO
        // VILLALBA, MADRID.
        JsonParserUtils.parseConcessionCities(app, new JSONObject("{origenes:[{sid:'40194',name:'SEGOVIA'},"
                + "{sid:'28047',name:'COLLADO VILLALBA'}],destinos:[{sid:'28079',name:'MADRID'},{sid:'28047',name:'COLLADO VILLALBA'}]}"));
        // One extended route VAC-201:1 with three origin-destination pairs. Field 7 lists each
        // pair as "VAC-201:1 ORIGIN-DESTINY" in this order, after BLANK.
        JsonParserUtils.parseConcessionRouteExtended(app, new JSONArray("[{$id:'1',IdRuta:'VAC-201:1',Vac:'VAC-201',"
                + "Deshabilitada:false,NumRuta:1,OrigenesDestinos:["
                + od(2, "000040194", "SEGOVIA", "000028079", "MADRID") + ","
                + od(3, "000040194", "SEGOVIA", "000028047", "COLLADO VILLALBA") + ","
                + od(4, "000028047", "COLLADO VILLALBA", "000028079", "MADRID") + "]}]"));
    }

    @Test
    public void aRouteTappedInTheListComesBackWithItsCode() {
        // Field 3 with "content" Toledo: the given text is kept in the box, but the list offered
        // is still every route, unfiltered.
        AutocompleteActivity picker = open(new Intent().putExtra("field", 3).putExtra("content", "Toledo"));
        MyAutoComplete box = (MyAutoComplete) picker.findViewById(R.id.autoComplete);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("the value brought in stays", "Toledo", box.getText().toString());
        assertEquals(Arrays.asList("madrid - Toledo por Illescas", "Toledo - Madrid directo"), shown(box));

        // Android's Filter runs off the main thread, so the test polls until the filtered list has
        // shrunk to its one match.
        box.setText("direc");
        TestSupport.waitFor("filtered list", () -> shown(box).size() == 1);
        assertEquals("Toledo - Madrid directo", shown(box).get(0));
        box.showDropDown();
        assertTrue(box.isPopupShowing());
        // AutoCompleteTextView exposes no public handle on its popup's ListView, so the mPopup
        // field is read by reflection to click a row.
        ListView dropDown = ((ListPopupWindow) ReflectionHelpers.getField(box, "mPopup")).getListView();
        // Clicking row 0 of the filtered list finishes the picker with the route name and the sid
        // stored for it.
        dropDown.performItemClick(null, 0, 0);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Toledo - Madrid directo", result.getStringExtra("content"));
        assertEquals("VAC-101:2", result.getStringExtra("routeCode"));
    }

    @Test
    public void eachFieldListsItsOwnValues() {
        Trip trip = new Trip();
        trip.setRouteName("Ruta Norte");
        trip.setProviderPlateNumber("1234BCD");
        // The same trip is added twice, yet fields 1 and 4 each list one value, so repeated values
        // are shown once.
        db.addTrip(trip);
        db.addTrip(trip);
        // The ticket belongs to the stored trip; its VAC and ticket id are the only entries of
        // fields 5 and 6.
        Ticket ticket = new Ticket(trip);
        ticket.setVac("VAC-101");
        ticket.setTicketId("T-77");
        assertTrue(db.addTicket(ticket, new DbOpError()));

        // Field 0 offers every city from db.getCities(). The loop checks each neighbouring pair is
        // in case-insensitive order.
        List<String> cities = list(new Intent().putExtra("field", 0));
        assertEquals(db.getCities().size(), cities.size());
        assertTrue(cities.contains("MADRID"));
        for (int i = 1; i < cities.size(); i++) {
            assertTrue(cities.get(i - 1) + " / " + cities.get(i), cities.get(i - 1).compareToIgnoreCase(cities.get(i)) <= 0);
        }
        assertEquals(Arrays.asList("Ruta Norte"), list(new Intent().putExtra("field", 1)));
        assertEquals(Arrays.asList(BLANK, "COLLADO VILLALBA", "MADRID"), list(new Intent().putExtra("field", 2).putExtra("type", 1)));
        assertEquals(Arrays.asList("1234BCD"), list(new Intent().putExtra("field", 4)));
        assertEquals(Arrays.asList("VAC-101"), list(new Intent().putExtra("field", 5)));
        assertEquals(Arrays.asList("T-77"), list(new Intent().putExtra("field", 6)));
        // With no filter, every pair of the extended route is offered after BLANK.
        assertEquals(Arrays.asList(BLANK, "VAC-201:1 SEGOVIA-MADRID", "VAC-201:1 SEGOVIA-COLLADO VILLALBA",
                "VAC-201:1 COLLADO VILLALBA-MADRID"), list(new Intent().putExtra("field", 7)));
        // One end given: the routes that touch it.
        assertEquals(Arrays.asList(BLANK, "VAC-201:1 SEGOVIA-MADRID", "VAC-201:1 SEGOVIA-COLLADO VILLALBA"),
                list(new Intent().putExtra("field", 7).putExtra("originCityFilterRoute", "SEGOVIA")));
    }

    @Test
    public void blankChoiceTypedValuesAndUnknownValues() {
        // BLANK is entered as typed text; the code comes back as 0, not the -1 default, so the
        // extra is present.
        Intent blankCity = enter(new Intent().putExtra("field", 2).putExtra("type", 1), BLANK);
        assertEquals("", blankCity.getStringExtra("content"));
        assertEquals(0, blankCity.getIntExtra("cityCode", -1));
        Intent blankRoute = enter(new Intent().putExtra("field", 7), BLANK);
        assertEquals("", blankRoute.getStringExtra("content"));
        assertEquals(0, blankRoute.getIntExtra("routeCode", -1));

        // A typed value is matched ignoring case and comes back as typed, with the code of its entry.
        Intent city = enter(new Intent().putExtra("field", 2).putExtra("type", 0), "collado villalba");
        // Typed lowercase, the city is returned as typed, with 28047 read from the sid of COLLADO
        // VILLALBA as an int.
        assertEquals("collado villalba", city.getStringExtra("content"));
        assertEquals(28047, city.getIntExtra("cityCode", -1));
        // A route typed in mixed case still finds VAC-101:2.
        Intent route = enter(new Intent().putExtra("field", 3), "toledo - madrid DIRECTO");
        assertEquals("VAC-101:2", route.getStringExtra("routeCode"));

        // Not in the list: a warning, and the picker stays open.
        AutocompleteActivity picker = open(new Intent().putExtra("field", 2).putExtra("type", 0));
        // Type 0 lists origins, where MADRID is absent, so Enter shows the warning_wrong_field
        // toast instead of finishing.
        type(picker, "MADRID");
        assertEquals(app.getString(R.string.warning_wrong_field), ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        // Nothing typed: the picker closes without a result.
        type(picker, "   ");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    public void theSingleRouteBetweenTwoTownsIsChosenByItself() {
        // The stored pair is SEGOVIA-COLLADO VILLALBA, but the ends are given the other way round
        // and still match. The picker finishes during setup with that pair and no typing.
        AutocompleteActivity picker = open(routeBetween("COLLADO VILLALBA", "SEGOVIA"));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("VAC-201:1 SEGOVIA-COLLADO VILLALBA", shadowOf(picker).getResultIntent().getStringExtra("content"));

        // TOLEDO appears in no pair, so the picker shows the error toast and closes with
        // RESULT_CANCELED.
        AutocompleteActivity none = open(routeBetween("MADRID", "TOLEDO"));
        assertEquals(app.getString(R.string.error_wrong_origin_destiny_route), ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
    }

    // ---- helpers ----

    private static String od(int id, String from, String fromName, String to, String toName) {
        // Builds one origin-destination object. The stop codes are fixed at 1 and 2; only the town
        // codes and names vary per pair.
        return "{$id:'" + id + "',CodigoParadaOrigen:1,CodigoPoblacionOrigen:'" + from + "',NombrePoblacionOrigen:'" + fromName
                + "',CodigoParadaDestino:2,CodigoPoblacionDestino:'" + to + "',NombrePoblacionDestino:'" + toName + "'}";
    }

    private static Intent routeBetween(String origin, String destiny) {
        // A field 7 intent carrying both ends by name, with both city id extras set to "0".
        return new Intent().putExtra("field", 7).putExtra("originCityFilterRoute", origin).putExtra("originCityIdFilterRoute", "0")
                .putExtra("destinyCityFilterRoute", destiny).putExtra("destinyCityIdFilterRoute", "0");
    }

    private AutocompleteActivity open(Intent extras) {
        // Copies the extras onto an explicit intent for the activity. setup() runs it through
        // create, start and resume, so a choice the picker makes on opening is already visible
        // when this returns.
        Intent intent = new Intent(app, AutocompleteActivity.class).putExtras(extras);
        return Robolectric.buildActivity(AutocompleteActivity.class, intent).setup().get();
    }

    /** What the list offers with nothing typed. */
    private List<String> list(Intent extras) {
        AutocompleteActivity picker = open(extras);
        // The looper is idled before reading, so the adapter holds the full unfiltered list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shown((MyAutoComplete) picker.findViewById(R.id.autoComplete));
    }

    /**
     * Reads every item of the box's current adapter as a String. The list therefore reflects
     * whatever filter last ran.
     */
    private static List<String> shown(MyAutoComplete box) {
        ListAdapter adapter = box.getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }

    private static void type(AutocompleteActivity picker, String text) {
        // The list is loaded first, so the typed text is checked against a filled adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MyAutoComplete box = (MyAutoComplete) picker.findViewById(R.id.autoComplete);
        box.setText(text);
        // Enter makes the activity check the typed text: a match finishes it, no match shows a
        // warning, and blank text cancels.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * For inputs expected to succeed: it asserts RESULT_OK and returns the result Intent. Refused
     * inputs go through type() instead.
     */
    private Intent enter(Intent extras, String text) {
        AutocompleteActivity picker = open(extras);
        type(picker, text);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }
}
