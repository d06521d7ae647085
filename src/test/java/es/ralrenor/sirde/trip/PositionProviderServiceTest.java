/*
 * Tests PositionProviderService under Robolectric, with the fine-location permission granted and
 * GPS fixes pushed through the shadow LocationManager. setUp clears the service's static client
 * and last fix, so each test starts from the default position. The test creates the service, feeds
 * a fix while no trip is marked started, and checks that no Position row is written. It then sets
 * the "trip_id" and "isTripStarted" preferences, advances the main looper past the request
 * interval and feeds another fix. It finally expects rows tagged with that trip and still pending.
 */
package es.ralrenor.sirde.trip;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import es.ralrenor.sirde.TestSupport;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.model.Position;
import es.ralrenor.sirde.services.PositionProviderService;
import es.ralrenor.sirde.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: GPS tracking through the location stand-in and the device's GPS provider. */
@RunWith(RobolectricTestRunner.class)
public class PositionProviderServiceTest {

    private Application app;
    private MySQLiteHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The application's database, where the service writes the Position rows read back below.
        db = ((FomentoApplication) app).getDatabase();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The service keeps its client and last fix in static fields, which outlive one test's application.
        ReflectionHelpers.setStaticField(PositionProviderService.class, "_locationClient", null);
        ReflectionHelpers.setStaticField(PositionProviderService.class, "latestLocation", null);
    }

    @Test
    public void aFixDuringATripBecomesACoordinateOfThatTrip() {
        PreferenceUtils.setIntPreference(app, "t_gps", 1);
        ServiceController<PositionProviderService> service = Robolectric.buildService(PositionProviderService.class).create();
        // With latestLocation cleared and no fix yet, getLatestPosition returns this fixed
        // default.
        assertEquals(new LatLng(40.394635, -3.677807), PositionProviderService.getLatestPosition());

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(39.8628, -4.0273));
        // The fix may be handled on another thread, so the test polls until getLatestPosition
        // reports it.
        TestSupport.waitFor("the fix", () -> new LatLng(39.8628, -4.0273).equals(PositionProviderService.getLatestPosition()));
        // No trip started: the timer's ticks store nothing.
        long twoTicks = System.currentTimeMillis() + 2500;
        // Real time is waited rather than looper time, and nothing is stored because isTripStarted
        // is still unset.
        TestSupport.waitFor("two timer ticks", () -> System.currentTimeMillis() > twoTicks);
        assertTrue(db.getPositions().isEmpty());

        // Trip 42 and the started flag are set before the next fix, so the next stored rows carry
        // that trip id.
        PreferenceUtils.setLongPreference(app, "trip_id", 42);
        PreferenceUtils.setBooleanPreference(app, "isTripStarted", true);
        // The service asks for a fix every 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        shadowOf(locationManager).simulateLocation(fix(40.4168, -3.7038));
        LatLng madrid = new LatLng(40.4168, -3.7038);
        TestSupport.waitFor("a coordinate", () -> db.getPositions().stream().anyMatch(p -> madrid.equals(p.getCoordinate())));
        // The service is destroyed before the rows are checked, so no tick adds a row while the
        // loop reads them.
        service.destroy();

        for (Position position : db.getPositions()) {
            // Every stored row, not only the Madrid one, is tied to trip 42 and left pending (1)
            // for upload.
            assertEquals(42, position.getTripId());
            assertEquals(1, position.getPending());
        }
        // The last fix survives the service's destruction, since it is kept in a static field.
        assertEquals(madrid, PositionProviderService.getLatestPosition());
    }

    /**
     * A GPS fix stamped with the current wall time and elapsed realtime and a 5 m accuracy, so it
     * carries the fields a real fix has.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setAccuracy(5);
        return location;
    }
}
