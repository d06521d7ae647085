package es.ralrenor.sirde.scan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.ToneGenerator;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.TestSupport;
import es.ralrenor.sirde.activities.driver.ScanActivity;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.fragments.driver.CameraRecognizerFragment;
import es.ralrenor.sirde.model.Incidence;
import es.ralrenor.sirde.model.ServiceProvider;
import es.ralrenor.sirde.model.Ticket;
import es.ralrenor.sirde.model.Trip;
import es.ralrenor.sirde.services.PositionProviderService;
import es.ralrenor.sirde.utils.DateUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12: scanning tickets in ScanActivity, from the camera and from a keyboard reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ScanTest {

    static final int BLUE = 1610612991, RED = 1627324416, YELLOW = 1627389696;

    Application app;
    MySQLiteHelper db;
    long tripId;

    @Before
    public void startedTrip() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // What login, the concession list and TripSettingsActivity leave behind
        PreferenceUtils.setBooleanPreference(app, "isLogged", true);
        PreferenceUtils.setBooleanPreference(app, "isConcessionSelected", true);
        PreferenceUtils.setIntPreference(app, "company_id", 12);
        PreferenceUtils.setStringPreference(app, "company_name", "Autocares del Tajo S.A.");
        PreferenceUtils.setStringPreference(app, "concession_id", "VAC-101");
        PreferenceUtils.setIntPreference(app, "tipo_entrada_rutas", 2);
        PreferenceUtils.setBooleanPreference(app, "mostrar_alertas", true);
        PreferenceUtils.setBooleanPreference(app, "validar_VAC", true);
        PreferenceUtils.setBooleanPreference(app, "validar_fecha", true);
        db = ((FomentoApplication) app).getDatabase();
        ServiceProvider provider = new ServiceProvider();
        provider.setPlateNumber("1234BCD");
        provider.setCompanyId(12);
        provider.setConcessionId("VAC-101");
        PreferenceUtils.setLongPreference(app, "provider_id", db.addServiceProvider(provider));
        Trip trip = new Trip();
        trip.setCompanyId(12);
        trip.setConcessionId("VAC-101");
        trip.setDepartureDate(DateUtils.getFormattedCurrentTime());
        trip.setRouteName("Madrid - Toledo por Illescas");
        trip.setRouteId("VAC-101:1");
        trip.setArrivalDate("");
        trip.setProviderPlateNumber("1234BCD");
        trip.setPending(1);
        tripId = db.addTrip(trip);
        PreferenceUtils.setLongPreference(app, "trip_id", tripId);
        PreferenceUtils.setBooleanPreference(app, "isTripStarted", true);
        Incidence start = new Incidence();
        start.setType(app, 2);
        start.setTripId(tripId);
        start.setPending(1);
        start.setDate(DateUtils.getFormattedCurrentTime());
        start.setCoordinate(PositionProviderService.getLatestPosition());
        db.addIncidence(start);
    }

    /** A ":3" code: qr id, then one ticket field ending in its date, minutes from now. */
    static String qr(String id, String vac, int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        String date = new SimpleDateFormat("yyyyMMddHHmm").format(c.getTime());
        return ":3S000000Q" + id + "$" + id + "*" + vac + "*150*28079*45168*" + date + "*" + date;
    }

    ScanActivity scan;
    CameraRecognizerFragment fragment;

    void openScanner(Intent intent) {
        scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (CameraRecognizerFragment) scan.getFragmentManager().findFragmentById(R.id.info_fragment_container);
        // The surface comes up: the fragment opens the camera and starts the decode loop
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) fragment.getView().findViewById(R.id.cameraView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    String shown() {
        return ((TextView) fragment.getView().findViewById(R.id.text_ticket_content)).getText().toString();
    }

    /** The colour the viewfinder's frame is filled with now, 0 if none. */
    int blink() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888));
        fragment.getView().findViewById(R.id.viewfinder_view).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent e = drawn.getDrawnRect(i);
            if (e.paint.getStyle() == Paint.Style.FILL && e.left == e.top && e.left > 0) {
                return e.paint.getColor();
            }
        }
        return 0;
    }

    int lastTone() {
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        return tones.isEmpty() ? -1 : tones.get(tones.size() - 1).type();
    }

    /** A 640x480 NV21 preview frame (the camera's preview size) showing the code. */
    static byte[] frame(String text) throws Exception {
        int w = 640, h = 480;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360);
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int qx = x - (w - m.getWidth()) / 2, qy = y - (h - m.getHeight()) / 2;
                boolean dark = qx >= 0 && qy >= 0 && qx < m.getWidth() && qy < m.getHeight() && m.get(qx, qy);
                nv21[y * w + x] = (byte) (dark ? 16 : 235);
            }
        }
        return nv21;
    }

    @Test
    public void cameraFrameWithQrIsStoredAsTicket() throws Exception {
        openScanner(null);
        Camera camera = ReflectionHelpers.getField(fragment.getCameraManager(), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        String code = qr("100001", "VAC-101", 5);

        shadowOf(camera).invokePreviewCallback(frame(code));
        TestSupport.waitFor("the decoded ticket", () -> db.getTickets().size() == 1);

        Ticket t = db.getTickets().get(0);
        assertEquals("100001", t.getTicketId());
        assertEquals(tripId, t.getTripId());
        assertEquals(12, t.getCompanyId());
        assertEquals(1, t.getPending());
        assertNotNull(DateUtils.convertFromStringToDate(t.getScanningDate()));
        LatLng here = PositionProviderService.getLatestPosition();
        assertEquals(here.latitude, t.getPosition().latitude, 1e-6);
        assertEquals(here.longitude, t.getPosition().longitude, 1e-6);
        assertTrue(shown(), shown().startsWith("Identificador: 100001"));
        assertEquals(BLUE, blink());
        assertEquals(ToneGenerator.TONE_PROP_BEEP, lastTone());
        // Once a ticket is scanned the trip data can no longer be edited from the scanner
        assertTrue(PreferenceUtils.getBooleanPreference(app, "isTicketScanned"));
        assertEquals(View.GONE, scan.findViewById(R.id.button_change_provider_data).getVisibility());

        // The loop asks the camera for the next frame after the scan has been shown
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        shadowOf(camera).invokePreviewCallback(frame(qr("100002", "VAC-101", 5)));
        TestSupport.waitFor("the second ticket", () -> db.getTickets().size() == 2);
    }
}
