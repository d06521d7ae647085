/*
 * Drives ScanActivity under Robolectric against a trip that startedTrip seeds before each test:
 * preferences, a service provider, an open trip row and its start incidence. openScanner builds
 * the activity and replays the surface callbacks so the camera fragment opens the camera. Tests
 * then feed codes in three ways: camera preview frames built by frame, keystrokes into edQR, or
 * direct procesarQR calls. Each test checks the stored tickets and the shown text, and the helpers
 * blink and lastTone read back the frame colour and the tone. The remaining tests follow dialogs
 * into TripEditActivity or TripSettingsActivity and inspect the trip and incidence rows.
 */
package es.ralrenor.sirde.scan;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.ToneGenerator;
import android.os.Bundle;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.TestSupport;
import es.ralrenor.sirde.activities.driver.ScanActivity;
import es.ralrenor.sirde.activities.driver.TripEditActivity;
import es.ralrenor.sirde.activities.driver.TripSettingsActivity;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12-J15: scanning tickets in ScanActivity (camera and keyboard reader), switching camera, editing and closing the trip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ScanTest {

    /**
     * Raw ARGB ints that blink() is compared with. A stored ticket gives BLUE, a refused format or
     * an unreadable code gives RED, and a duplicate or a VAC/date warning gives YELLOW.
     */
    static final int BLUE = 1610612991, RED = 1627324416, YELLOW = 1627389696;

    Application app;
    MySQLiteHelper db;
    /**
     * Row id returned by addTrip. Tickets and incidences are matched against it, and it is also
     * written to the "trip_id" preference that closing the trip resets.
     */
    long tripId;

    @Before
    public void startedTrip() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so that opening the scanner shows no permission prompt. The permission
        // test denies the camera again before building its own activity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Only one back camera is registered, at id 0. That is why the change-camera button is
        // hidden, and why the camera-switch test adds a front camera at id 1 itself.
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
        // The cast relies on the test application being a FomentoApplication, which owns the
        // database that every assertion reads.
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
        // "num_route" is never set above, so the trip gets whatever getIntPreference returns for a
        // missing key.
        trip.setNum_route(PreferenceUtils.getIntPreference(app, "num_route"));
        trip.setProviderPlateNumber("1234BCD");
        // The trip starts pending, and each edit or close test checks that it stays pending at 1.
        trip.setPending(1);
        tripId = db.addTrip(trip);
        PreferenceUtils.setLongPreference(app, "trip_id", tripId);
        PreferenceUtils.setBooleanPreference(app, "isTripStarted", true);
        Incidence start = new Incidence();
        // Start incidence with type 2. lastIncidenceType later expects types 0, 1 and 3 to be
        // added after it by the provider edit, the route edit and the close.
        start.setType(app, 2);
        start.setTripId(tripId);
        start.setPending(1);
        start.setDate(DateUtils.getFormattedCurrentTime());
        // The same latest position is later compared with the stored ticket's position, to within
        // 1e-6 degrees.
        start.setCoordinate(PositionProviderService.getLatestPosition());
        db.addIncidence(start);
    }

    /** A ":3" code: qr id, then one ticket field ending in its date, minutes from now. */
    static String qr(String id, String vac, int minutes) {
        String date = stamp(minutes);
        // Example: qr("100001", "VAC-101", 5) gives
        // ":3S000000Q100001$100001*VAC-101*150*28079*45168*" followed by the same 12-digit stamp
        // twice, five minutes from now.
        return ":3S000000Q" + id + "$" + id + "*" + vac + "*150*28079*45168*" + date + "*" + date;
    }

    static String stamp(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        // Twelve digits, yyyyMMddHHmm, in local time. Callers that need only the day cut the first
        // 8 characters.
        return new SimpleDateFormat("yyyyMMddHHmm").format(c.getTime());
    }

    ActivityController<ScanActivity> controller;
    ScanActivity scan;
    CameraRecognizerFragment fragment;

    void openScanner(Intent intent) {
        controller = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        scan = controller.get();
        // Lets posted fragment transactions run, so the fragment lookup that follows finds the
        // scanner.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (CameraRecognizerFragment) scan.getFragmentManager().findFragmentById(R.id.info_fragment_container);
        // The surface comes up: the fragment opens the camera and starts the decode loop
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) fragment.getView().findViewById(R.id.cameraView)).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that registers or removes callbacks during
        // surfaceCreated cannot disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    String shown() {
        return ((TextView) fragment.getView().findViewById(R.id.text_ticket_content)).getText().toString();
    }

    /** The colour the viewfinder's frame is filled with now, 0 if none. */
    int blink() {
        // Draws the viewfinder into an off-screen bitmap of its laid-out size, then searches the
        // rectangles recorded by ShadowCanvas. This recording needs the class's LEGACY graphics
        // mode.
        View viewfinder = fragment.getView().findViewById(R.id.viewfinder_view);
        Canvas canvas = new Canvas(Bitmap.createBitmap(viewfinder.getWidth(), viewfinder.getHeight(), Bitmap.Config.ARGB_8888));
        viewfinder.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent e = drawn.getDrawnRect(i);
            // The first filled rectangle that is square and does not start at x = 0 is taken as
            // the frame. This skips fills anchored at the left edge.
            if (e.paint.getStyle() == Paint.Style.FILL && e.right - e.left == e.bottom - e.top && e.left > 0) {
                return e.paint.getColor();
            }
        }
        return 0;
    }

    int lastTone() {
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        // Returns -1 when no tone has been played yet; otherwise the type of the most recent one.
        return tones.isEmpty() ? -1 : tones.get(tones.size() - 1).type();
    }

    /** A 640x480 NV21 preview frame (the camera's preview size) showing the code, or blank. */
    static byte[] frame(String text) throws Exception {
        // The buffer holds 640*480*3/2 = 460800 bytes: a 307200-byte luma plane, then chroma bytes
        // left at the neutral value 128.
        int w = 640, h = 480;
        // A null text gives a 1x1 matrix with no set bit, so every pixel comes out light. The QR
        // itself is encoded at 360x360.
        BitMatrix m = text == null ? new BitMatrix(1) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360);
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Centres the matrix: for a 360-wide code, qx = x - 140 and qy = y - 60. Pixels
                // outside the code stay light.
                int qx = x - (w - m.getWidth()) / 2, qy = y - (h - m.getHeight()) / 2;
                boolean dark = qx >= 0 && qy >= 0 && qx < m.getWidth() && qy < m.getHeight() && m.get(qx, qy);
                // Dark modules get luma 16 and everything else 235.
                nv21[y * w + x] = (byte) (dark ? 16 : 235);
            }
        }
        return nv21;
    }

    @Test
    public void cameraFrameWithQrIsStoredAsTicket() throws Exception {
        openScanner(null);
        // The Camera object is read by reflection from the camera manager's "camera" field, so its
        // shadow can be driven.
        Camera camera = ReflectionHelpers.getField(fragment.getCameraManager(), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // A frame with no code, then the camera keeps sending frames with one: only a frame asked
        // for is decoded, so the code is read only if the empty frame made the loop ask again
        shadowOf(camera).invokePreviewCallback(frame(null));
        byte[] withCode = frame(qr("100001", "VAC-101", 5));
        // Each check of the condition pushes the frame again, so whenever the decode loop asks for
        // a frame, one is there.
        TestSupport.waitFor("the decoded ticket", () -> {
            shadowOf(camera).invokePreviewCallback(withCode);
            return db.getTickets().size() == 1;
        });

        Ticket t = db.getTickets().get(0);
        assertEquals("100001", t.getTicketId());
        assertEquals(tripId, t.getTripId());
        assertEquals(12, t.getCompanyId());
        assertEquals(1, t.getPending());
        assertNotNull(DateUtils.convertFromStringToDate(t.getScanningDate()));
        LatLng here = PositionProviderService.getLatestPosition();
        // The ticket is stamped with the same latest position that startedTrip gave the start
        // incidence.
        assertEquals(here.latitude, t.getPosition().latitude, 1e-6);
        assertEquals(here.longitude, t.getPosition().longitude, 1e-6);
        assertTrue(shown(), shown().startsWith("Identificador: 100001"));
        assertEquals(BLUE, blink());
        assertEquals(ToneGenerator.TONE_PROP_BEEP, lastTone());
        // Once a ticket is scanned the trip data can no longer be edited from the scanner
        assertTrue(PreferenceUtils.getBooleanPreference(app, "isTicketScanned"));
        assertEquals(View.GONE, scan.findViewById(R.id.button_change_provider_data).getVisibility());
        // A single camera: nothing to switch to
        assertEquals(View.GONE, scan.findViewById(R.id.button_change_camera).getVisibility());

        // The loop asks the camera for the next frame after the scan has been shown; this one
        // carries a monthly pass for its route, valid today, which is stored with the ticket
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // The pass ends with two days in yyyyMMdd form. stamp(-1440) is one day back and
        // stamp(43200) is thirty days ahead, so today falls between them.
        String pass = "1234-N12345678-000028079-000045168-" + stamp(-1440).substring(0, 8) + "-" + stamp(43200).substring(0, 8);
        String date = stamp(5);
        // Same layout as qr() except for two changes. The "UM:" pass, ended by ";", sits between
        // "$" and the ticket id, and two fields are zero-padded to nine digits.
        byte[] next = frame(":3S000000Q100002$UM:" + pass + ";100002*VAC-101*150*000028079*000045168*" + date + "*" + date);
        TestSupport.waitFor("the second ticket", () -> {
            shadowOf(camera).invokePreviewCallback(next);
            return db.getTickets().size() == 2;
        });
        Ticket withPass = db.getTickets().get(1);
        assertEquals("100002", withPass.getTicketId());
        assertEquals("UM", withPass.getSubscriptionCode().getTipoAbono());
        assertEquals(pass, withPass.getSubscriptionCode().getRawCode());
        // "OK" records that the pass agreed with the ticket it came with.
        assertEquals("OK", withPass.getInconsistentSubscription());
    }

    static void type(EditText field, String keys) {
        // Appends one character at a time, so the field's listeners see each key the way a
        // hardware reader types it.
        for (char c : keys.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    @Test
    public void keyboardReaderLinesAreSplitRepairedAndTheLastOneWaitsForTheTimer() {
        openScanner(null);
        EditText edQR = fragment.getView().findViewById(R.id.edQR);
        // A reader with another keyboard layout: ">" for ":", "} " for "*", "/" for "-", "$" on its own line.
        // The line is mended into a ":2" code, which is past its expiry date and so refused.
        type(edQR, ">2S000000T7} VAC/101} 150} 28079} 45168} 202612181010\n$");
        // The repaired line shows the mapping. "} " became "*", "/" became "-", and the "$" from
        // the following line was put back after "S000000".
        assertEquals("FORMATO DE QR NO ADMITIDO\n\n:2S000000$T7*VAC-101*150*28079*45168*202612181010", shown());
        assertEquals(RED, blink());
        // Nothing is stored, but the field is still cleared once the timer fires.
        TestSupport.waitFor("the field emptied by the timer", () -> edQR.getText().length() == 0);
        assertEquals(0, db.getTickets().size());

        // Two codes in one burst: the first is handled when the next line begins, the last by the timer
        type(edQR, qr("200001", "VAC-101", 5) + "\n" + qr("200002", "VAC-101", 5));
        // The first code is handled synchronously as soon as the second line starts, so exactly
        // one ticket exists before any waiting.
        assertEquals(1, db.getTickets().size());
        assertEquals("200001", db.getTickets().get(0).getTicketId());
        // The last line has no following line to trigger it, so only the idle timer processes it.
        TestSupport.waitFor("the last line, 600 ms after the last key", () -> db.getTickets().size() == 2);
        TestSupport.waitFor("the field emptied", () -> edQR.getText().length() == 0);
        assertTrue(shown(), shown().startsWith("Identificador: 200002"));
    }

    @Test
    public void keyboardReaderDollarLineBelongsToTheLineBeforeAndLeavingStopsTheTimer() throws Exception {
        openScanner(null);
        EditText edQR = fragment.getView().findViewById(R.id.edQR);
        // A short line gets no "$" from the next line and is shown as it came
        type(edQR, ":1S0\n$");
        // A line this short gets no "$" attached. It is shown after the wrong_qr_format text and a
        // blank line.
        assertEquals(app.getString(R.string.wrong_qr_format) + "\n\n:1S0", shown());
        TestSupport.waitFor("the field emptied", () -> edQR.getText().length() == 0);

        // The next code begins right after the "$" line: that line is no code of its own
        type(edQR, ">2S000000T7} VAC/101} 150} 28079} 45168} 202612181010\n$\n:");
        assertEquals("FORMATO DE QR NO ADMITIDO\n\n:2S000000$T7*VAC-101*150*28079*45168*202612181010", shown());
        // The refused old-format code plays TONE_PROP_BEEP2, the same tone the duplicate case
        // plays.
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, lastTone());
        TestSupport.waitFor("the field emptied", () -> edQR.getText().length() == 0);

        // The screen is left within 600 ms of the last key: the timer finds no screen and does nothing
        List<Throwable> crashes = new ArrayList<>();
        // The default handler is swapped so that an exception on the timer's thread is collected
        // instead of lost. The finally block restores it for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            type(edQR, qr("500001", "VAC-101", 5));
            controller.pause().stop().destroy();
            // Real time passes here, beyond the 600 ms timer, after the activity has been
            // destroyed.
            Thread.sleep(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing with an empty list makes a failure print the collected throwables.
        assertEquals(new ArrayList<Throwable>(), crashes);
        assertEquals(0, db.getTickets().size());
    }

    @Test
    public void duplicateOldFormatAndUnreadableCodesAreNotStored() {
        openScanner(null);
        String code = qr("300001", "VAC-101", 5);
        // procesarQR bypasses both the camera and the keyboard path and runs the same checks
        // directly.
        fragment.procesarQR(code);
        assertEquals(1, db.getTickets().size());

        fragment.procesarQR(code);
        // A second scan of an identical code is shown as already registered and is not stored
        // again, so the count stays at 1.
        assertEquals("Billete ya registrado\n\n" + code, shown());
        assertEquals(YELLOW, blink());
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, lastTone());

        // A ":2" code after its expiry date (the app's default, as no configuration moved it)
        String old = ":2S000000Q9$300002*VAC-101*150*28079*45168*" + stamp(5);
        fragment.procesarQR(old);
        assertEquals("FORMATO DE QR NO ADMITIDO\n\n" + old, shown());
        assertEquals(RED, blink());

        fragment.procesarQR("https://example.org/ticket?sirde=hello");
        // Text that does not start with a ":" code header is reported as an incorrect format and
        // plays TONE_SUP_ERROR.
        assertTrue(shown(), shown().startsWith("Formato de QR incorrecto"));
        assertEquals(RED, blink());
        assertEquals(ToneGenerator.TONE_SUP_ERROR, lastTone());
        assertEquals(1, db.getTickets().size());

        // The status line returns to its prompt 5 s after the latest scan
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(app.getString(R.string.msg_default_status), shown());
    }

    @Test
    public void wrongVacAndDateAreRefusedOnlyWhileTheirValidationIsOn() {
        openScanner(null);
        // otherDay is 3 * 24 * 60 = 4320 minutes ahead, which is three days. otherVac uses a
        // concession other than the seeded VAC-101.
        String otherVac = qr("400001", "VAC-999", 5), otherDay = qr("400002", "VAC-101", 3 * 24 * 60);
        fragment.procesarQR(otherVac);
        assertTrue(shown(), shown().contains("El VAC del billete no corresponde a la concesión"));
        // Both warnings end by saying the ticket will not be registered, which the count of 0
        // below confirms.
        assertTrue(shown(), shown().endsWith("El billete NO QUEDARÁ registrado"));
        assertEquals(YELLOW, blink());
        fragment.procesarQR(otherDay);
        assertTrue(shown(), shown().contains("Fecha del billete incorrecta"));
        assertEquals(0, db.getTickets().size());

        PreferenceUtils.setBooleanPreference(app, "validar_VAC", false);
        PreferenceUtils.setBooleanPreference(app, "validar_fecha", false);
        // The switches are only changed in preferences, so the screen is paused and resumed before
        // scanning again. The fragment is then looked up afresh instead of reusing the old
        // reference.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (CameraRecognizerFragment) scan.getFragmentManager().findFragmentById(R.id.info_fragment_container);
        fragment.procesarQR(otherVac);
        fragment.procesarQR(otherDay);
        // With both validations off, the same two codes are stored and the frame turns BLUE.
        assertEquals(BLUE, blink());
        assertEquals(2, db.getTickets().size());
    }

    // J12: the camera permission, asked for when the scanner first opens
    @Test
    public void cameraPermissionGrantedInTheDialogLoadsOneScanner_anInterruptedRequestPointsToTheSettings() {
        // The camera is denied so that setup asks for it, and the request is then read from the
        // shadow.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        scan = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The system dialog pauses the screen, and the answer comes before it resumes.
        controller.pause();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Permission is granted before the result arrives, so any check the activity makes against
        // it passes.
        scan.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Counts the scanner fragments, so a scanner added both by the permission answer and by
        // the resume would show up as 2.
        int scanners = 0;
        for (android.app.Fragment added : scan.getFragmentManager().getFragments()) {
            scanners += added instanceof CameraRecognizerFragment ? 1 : 0;
        }
        assertEquals(1, scanners);

        // Empty arrays, as delivered for an interrupted request, lead to the dialog titled
        // "PERMISO NECESARIO".
        scan.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals("PERMISO NECESARIO", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    // J13
    @Test
    public void changeCameraRestartsTheScannerOnTheOtherCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        openScanner(null);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        scan.findViewById(R.id.button_change_camera).performClick();
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
        // Switching does not reopen the camera in place. The activity starts a new ScanActivity
        // with SCAN_CAMERA_ID set to the other camera and finishes itself.
        assertEquals(1, next.getIntExtra("SCAN_CAMERA_ID", -1));
        assertTrue(scan.isFinishing());

        openScanner(next);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        scan.findViewById(R.id.button_change_camera).performClick();
        // From camera 1 the button points back to camera 0.
        assertEquals(0, shadowOf(scan).getNextStartedActivity().getIntExtra("SCAN_CAMERA_ID", -1));
    }

    void confirm() {
        // The first idle lets the confirmation dialog appear. The second runs whatever the
        // positive click posts.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    int lastIncidenceType() {
        Incidence last = null;
        for (Incidence i : db.getIncidences()) {
            // Picks the trip's incidence with the highest id. This relies on at least one
            // existing, as startedTrip adds the start incidence; otherwise last stays null.
            if (i.getTripId() == tripId && (last == null || i.getIncidenceId() > last.getIncidenceId())) {
                last = i;
            }
        }
        return last.getType();
    }

    // J14, provider form
    @Test
    public void editProviderDuringTripUpdatesTheTripAndGoesBackToScanning() {
        openScanner(null);
        // Left unanswered while the app goes to the background, the question closes itself.
        scan.findViewById(R.id.button_change_provider_data).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // State is saved after stop, and five seconds pass in the background. The dialog tagged
        // "ExitScanDialog" must then be gone before the button is used again.
        controller.pause().stop().saveInstanceState(new Bundle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(scan.getFragmentManager().findFragmentByTag("ExitScanDialog"));
        controller.restart().resume();
        scan.findViewById(R.id.button_change_provider_data).performClick();
        confirm();
        Intent edit = shadowOf(scan).getNextStartedActivity();
        assertEquals(TripEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(TripEditActivity.INTENT_EXTRA_PROVIDER, edit.getIntExtra(TripEditActivity.INTENT_EXTRA_SCREEN, -1));

        TripEditActivity form = Robolectric.buildActivity(TripEditActivity.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText plate = form.findViewById(R.id.edit_plate_number);
        assertEquals("1234BCD", plate.getText().toString());
        plate.setText("5678-CDF");
        ((EditText) form.findViewById(R.id.edit_confirm_plate_number)).setText("5678-cdf");
        form.findViewById(R.id.button_set_provider_data).performClick();

        Trip trip = db.getTrip(tripId);
        // The plate is stored with the hyphen removed and in upper case: "5678-CDF" becomes
        // "5678CDF".
        assertEquals("5678CDF", trip.getProviderPlateNumber());
        assertEquals(1, trip.getPending());
        // Editing the provider appends an incidence of type 0 to the trip.
        assertEquals(0, lastIncidenceType());
        assertEquals(ScanActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertTrue(form.isFinishing());

        // Rotated, the form keeps its buttons: the one to this form hidden, the other one working.
        form = Robolectric.buildActivity(TripEditActivity.class, edit).setup().recreate().get();
        assertEquals(View.GONE, form.findViewById(R.id.button_change_provider_data).getVisibility());
        form.findViewById(R.id.button_change_route_data).performClick();
        assertEquals(TripEditActivity.INTENT_EXTRA_TRIP, shadowOf(form).getNextStartedActivity().getIntExtra(TripEditActivity.INTENT_EXTRA_SCREEN, -1));
    }

    // J14, route form
    @Test
    public void editRouteDuringTripUpdatesTheTripAndGoesBackToScanning() {
        openScanner(null);
        scan.findViewById(R.id.button_change_route_data).performClick();
        confirm();
        Intent edit = shadowOf(scan).getNextStartedActivity();
        assertEquals(TripEditActivity.INTENT_EXTRA_TRIP, edit.getIntExtra(TripEditActivity.INTENT_EXTRA_SCREEN, -1));

        TripEditActivity form = Robolectric.buildActivity(TripEditActivity.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText route = form.findViewById(R.id.edit_route);
        assertEquals("Madrid - Toledo por Illescas", route.getText().toString());
        route.performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        // The route field opens a picker with "field" set to 3. Its result supplies both the shown
        // name ("content") and the id ("routeCode").
        assertEquals(3, pick.getIntExtra("field", -1));
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("content", "Toledo - Madrid directo").putExtra("routeCode", "VAC-101:2"));
        form.findViewById(R.id.button_set_route).performClick();

        Trip trip = db.getTrip(tripId);
        assertEquals("Toledo - Madrid directo", trip.getRouteName());
        assertEquals("VAC-101:2", trip.getRouteId());
        // Saving the route appends an incidence of type 1.
        assertEquals(1, lastIncidenceType());
        assertEquals(ScanActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        // Saved again without choosing the route: the trip keeps its route
        form = Robolectric.buildActivity(TripEditActivity.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.button_set_route).performClick();
        assertEquals("VAC-101:2", db.getTrip(tripId).getRouteId());
    }

    // J15
    @Test
    public void closeTripEndsItAndOpensTripSettings() {
        openScanner(null);
        // Closing needs the confirmation dialog. After it, the trip is over, has a parseable
        // arrival date and a type 3 incidence.
        scan.findViewById(R.id.button_close_route).performClick();
        confirm();

        Trip trip = db.getTrip(tripId);
        assertEquals(1, trip.getIsOver());
        assertNotNull(DateUtils.convertFromStringToDate(trip.getArrivalDate()));
        assertEquals(1, trip.getPending());
        assertEquals(3, lastIncidenceType());
        assertFalse(PreferenceUtils.getBooleanPreference(app, "isTripStarted"));
        assertFalse(PreferenceUtils.getBooleanPreference(app, "isTicketScanned"));
        // The trip preferences are reset: "trip_id" to -1, and both started and scanned flags to
        // false.
        assertEquals(-1, PreferenceUtils.getLongPreference(app, "trip_id"));
        // Closing also stops the position service before TripSettingsActivity is opened.
        assertEquals(PositionProviderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(TripSettingsActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        assertTrue(scan.isFinishing());
    }
}
