/*
 * Robolectric tests that seed one record per exported table into the app database, drive the
 * export from the trip settings drawer, the scanner and the inspector screen, and read the written
 * .xlsx back with Apache POI. setUp starts a local server and points the app at it, grants
 * permissions and seeds the database before any activity is built; tearDown stops the server. A
 * picked file is simulated by taking the ACTION_CREATE_DOCUMENT intent the activity started and
 * returning a result through receiveResult, then idling the main looper so the write and the share
 * run. The checks cover the toast, the share intent, the sheet names and row counts, and cell
 * values found by their column caption.
 */
package es.ralrenor.sirde.export;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.TestSupport;
import es.ralrenor.sirde.activities.driver.ScanActivity;
import es.ralrenor.sirde.activities.driver.TripSettingsActivity;
import es.ralrenor.sirde.activities.inspector.InspectorMainActivity;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.model.AbonoCode;
import es.ralrenor.sirde.model.ConnectionLog;
import es.ralrenor.sirde.model.DateTimeChange;
import es.ralrenor.sirde.model.Incidence;
import es.ralrenor.sirde.model.Position;
import es.ralrenor.sirde.model.ServiceProvider;
import es.ralrenor.sirde.model.Ticket;
import es.ralrenor.sirde.model.Trip;
import es.ralrenor.sirde.model.TripDate;
import es.ralrenor.sirde.utils.DateUtils;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.function.Function;

import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J20 (export every record to an .xlsx file picked by the user, then share it) and J21 (the
 * inspector's share button and Bluetooth export).
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * MIME type expected on both the picker intent and every share intent.
     */
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * Order matters: each sheet is checked by index against this array, and index 2 is the tickets
     * sheet that assertWorkbookHoldsTheRecords reads.
     */
    private static final String[] SHEETS = {"Prestador", "Viajes", "Billetes", "Posiciones", "Eventos",
            "Cambios hora del dispositivo", "Estados conexión"};

    private StandInServer server;
    private Application app;
    /**
     * Set by seed and reused to build the expected SQL-format strings of the trip and date-change
     * sheets.
     */
    private Date tripStart;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        StandInServer.pointAppAt(server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // Granted through the shadow application before any activity exists, so the screens find
        // these permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Seeding must come before the activities are built, since each export reads whatever rows
        // are stored at that moment.
        seed(((FomentoApplication) app).getDatabase());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** J20 through the trip screen's drawer: picker, cancelled picker, written workbook, share. */
    @Test
    public void tripScreenExportWritesEveryRecordToThePickedFileAndSharesIt() throws Exception {
        TripSettingsActivity activity = Robolectric.buildActivity(TripSettingsActivity.class).setup().get();
        // The picked location is handed back as a file Uri of this path, so the test can open the
        // written workbook directly.
        File target = new File(app.getCacheDir(), "picked.xlsx");

        // A cancelled picker writes and shares nothing.
        Intent picker = clickAndGetPicker(activity, R.id.text_download_records);
        // A cancelled picker comes back with null data, which the activity has to accept without
        // writing anything.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(target.exists());
        // Nothing may have been started after the picker, so no share intent exists.
        assertNull(shadowOf(activity).getNextStartedActivity());

        picker = clickAndGetPicker(activity, R.id.text_download_records);
        Uri uri = Uri.fromFile(target);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();

        // The toast text is built from the Uri path, e.g. ".../cache/picked.xlsx".
        assertEquals("OK. Fichero guardado en " + uri.getPath(), ShadowToast.getTextOfLatestToast());
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(XLSX, share.getType());
        // The shared stream must be the very Uri the user picked, not a copy elsewhere.
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(target))) {
            assertEquals(SHEETS.length, book.getNumberOfSheets());
            for (int i = 0; i < SHEETS.length; i++) {
                assertEquals(SHEETS[i], book.getSheetName(i));
                // Each sheet holds a caption row plus one data row, giving 2 rows; sheet 6 gets
                // the three seeded connection logs, giving 1 + 3 = 4.
                assertEquals(SHEETS[i], i == 6 ? 4 : 2, book.getSheetAt(i).getPhysicalNumberOfRows());
            }
            // assertRow finds columns by caption, so the export may reorder its columns without
            // breaking these checks.
            assertRow(book.getSheetAt(0), "Matrícula", "1234-BCD", "Colaboración", "Sí");
            // Empresa keeps the company id; the trip start date has its own captioned column.
            assertRow(book.getSheetAt(1), "Id concesion", "VAC-101", "Empresa", "12",
                    "Fecha inicio viaje", DateUtils.dateToStingSqlFormat(tripStart), "Enviado", "no enviado");
            // Price 2.5f is expected as "2.5"; the seeded states map pending 0 to "enviado", 1 to
            // "no enviado" on the trip sheet, and 2 to "fallo" on the positions sheet.
            assertRow(book.getSheetAt(2), "Id ticket", "T-0001", "Precio", "2.5", "Num Uso", "3",
                    "Lat registro", "37.1", "Enviado", "enviado");
            assertRow(book.getSheetAt(3), "Lat", "37.2", "Long", "-5.9", "Enviado", "fallo", "Hash", "OK");
            // The seeded incidence type 2 is expected to come out as the text of
            // R.string.incidence_trip_started.
            assertRow(book.getSheetAt(4), "Descripción", app.getString(R.string.incidence_trip_started));
            // The seeded change's current time is tripStart; its new time, one hour later, is not
            // the value checked here.
            assertRow(book.getSheetAt(5), "Hora actual", DateUtils.dateToStingSqlFormat(tripStart));
            // Only the first data row under the captions is checked, not all three seeded
            // connection states.
            assertRow(book.getSheetAt(6), "Estado conexion", "Sin conexion");
        }

        // A file that can't be written is reported as an error and not shared.
        picker = clickAndGetPicker(activity, R.id.text_download_records);
        // The parent directory "missing" does not exist in the cache, so writing to this Uri
        // fails.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "missing/picked.xlsx"))));
        idle();
        assertEquals("ERROR al generar el fichero", ShadowToast.getTextOfLatestToast());
        // On a failed write no share intent is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** J20: the scanner's export button and the inspector's "save to file" run their own copy of the path. */
    @Test
    public void scannerAndInspectorExportWriteThePickedFileAndShareIt() throws Exception {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // The lambda performs the screen-specific step that opens the picker; the shared helper
        // does the rest.
        assertPickedFileWrittenAndShared(scan, a -> clickAndGetPicker(a, R.id.button_export_records));

        // The "username" extra is what the inspector screen shows as the inspector's name.
        InspectorMainActivity inspector = Robolectric.buildActivity(InspectorMainActivity.class,
                new Intent().putExtra("username", "inspector1")).setup().get();
        assertPickedFileWrittenAndShared(inspector, a -> {
            a.findViewById(R.id.button_export_data).performClick();
            idle();
            // The positive choice of the export dialog leads to the file picker; the negative one
            // leads to Bluetooth in the next test.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            return nextPicker(a);
        });
    }

    /** J21: the share button writes the file it shares; the Bluetooth choice writes one and hands it to Bluetooth. */
    @Test
    public void inspectorShareAndBluetoothWriteTheFileTheyShare() throws Exception {
        InspectorMainActivity activity = Robolectric.buildActivity(InspectorMainActivity.class,
                new Intent().putExtra("username", "inspector1")).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // Here no picker is involved: the share button writes to a fixed file and shares it at
        // once.
        activity.findViewById(R.id.button_share_data).performClick();
        idle();
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is "viajes.xlsx" at the root of external storage, which is why the
        // storage write permission is granted.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "viajes.xlsx").getPath(), shared.getPath());
        assertWorkbookHoldsTheRecords(new File(shared.getPath()));

        activity.findViewById(R.id.button_export_data).performClick();
        idle();
        // The negative button picks the Bluetooth path.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The Bluetooth share is awaited through a condition rather than a single idle(), so the
        // test doesn't rely on the moment the activity starts it.
        TestSupport.waitFor("the Bluetooth share", () -> shadow.peekNextStartedActivity() != null);
        Intent bluetooth = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, bluetooth.getAction());
        assertEquals("com.android.bluetooth", bluetooth.getPackage());
        assertEquals(XLSX, bluetooth.getType());
        Uri sent = bluetooth.getParcelableExtra(Intent.EXTRA_STREAM);
        // A file Uri lets its path be opened directly as a File below.
        assertEquals("file", sent.getScheme());
        assertWorkbookHoldsTheRecords(new File(sent.getPath()));
    }

    /**
     * Checks the save-to-file path of any activity: returning a picked Uri must write the workbook
     * there and share that same Uri.
     */
    private <A extends Activity> void assertPickedFileWrittenAndShared(A activity, Function<A, Intent> openPicker)
            throws Exception {
        // Naming the file after the activity, e.g. "ScanActivity.xlsx", keeps the two screens
        // checked by one test from reading each other's output.
        File target = new File(app.getCacheDir(), activity.getClass().getSimpleName() + ".xlsx");
        Intent picker = openPicker.apply(activity);
        Uri uri = Uri.fromFile(target);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertWorkbookHoldsTheRecords(target);
    }

    /**
     * A lighter check than the trip-screen test: sheet count, the tickets sheet name, and the
     * seeded ticket id "T-0001" in column 0 of its first data row.
     */
    private static void assertWorkbookHoldsTheRecords(File file) throws Exception {
        assertTrue(file + " written", file.exists());
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(file))) {
            assertEquals(SHEETS.length, book.getNumberOfSheets());
            assertEquals(SHEETS[2], book.getSheetName(2));
            assertEquals("T-0001", book.getSheetAt(2).getRow(1).getCell(0).getStringCellValue());
        }
    }

    private static Intent clickAndGetPicker(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
        // nextPicker also asserts the picker's shape, so every caller checks it.
        return nextPicker(activity);
    }

    /** The document picker suggesting viajes-millis.xlsx, started for a result. */
    private static Intent nextPicker(Activity activity) {
        // The for-result record and the plain started-intent queue are kept apart; both are read
        // here, so the picker is consumed and a later getNextStartedActivity returns the share
        // instead.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("picker started for a result", started);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals(XLSX, picker.getType());
        // The suggested name must be "viajes-" followed by digits, e.g.
        // "viajes-1712345678901.xlsx".
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).matches("viajes-\\d+\\.xlsx"));
        return picker;
    }

    /** Checks the data row of a sheet: caption/value pairs, the column found by its caption. */
    private static void assertRow(XSSFSheet sheet, String... captionValue) {
        // Row 0 holds the captions and row 1 the first data row; later rows are never checked.
        Row captions = sheet.getRow(0);
        Row data = sheet.getRow(1);
        // Arguments come in caption/value pairs, so an odd count throws an index error at
        // captionValue[i + 1].
        for (int i = 0; i < captionValue.length; i += 2) {
            int column = -1;
            // Every caption is scanned without stopping, so if a caption repeats, the last
            // matching column is used.
            for (int c = 0; c < captions.getLastCellNum(); c++) {
                if (captions.getCell(c).getStringCellValue().equals(captionValue[i])) {
                    column = c;
                }
            }
            // A caption missing from the sheet fails here with the sheet name in the message,
            // rather than at getCell(-1).
            assertTrue(sheet.getSheetName() + " has caption " + captionValue[i], column >= 0);
            assertEquals(sheet.getSheetName() + "/" + captionValue[i], captionValue[i + 1],
                    data.getCell(column).getStringCellValue());
        }
    }

    private static void idle() {
        // Runs every task already due on the main looper, which is where the click handlers,
        // results and toasts are processed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One stored row for every table the export reads, through the app's database helper. */
    private void seed(MySQLiteHelper db) {
        ServiceProvider provider = new ServiceProvider();
        provider.setCompanyId(12);
        provider.setConcessionId("VAC-101");
        provider.setPlateNumber("1234-BCD");
        // Collaboration is expected to show as "Sí" on the provider sheet.
        provider.setCollaboration(ServiceProvider.COLLABORATION_TRUE);
        provider.setSubscribed(ServiceProvider.SUBSCRIBED_FALSE);
        db.addServiceProvider(provider);

        Trip trip = new Trip();
        trip.setCompanyId(12);
        trip.setConcessionId("VAC-101");
        trip.setOriginId("41091");
        trip.setDestinyId("41004");
        trip.setDepartureDate("2025-03-01 08:00:00");
        trip.setProviderPlateNumber("1234-BCD");
        // Pending state 1 is expected to show as "no enviado".
        trip.setPending(1);
        // The returned row id links the trip date, ticket, position and incidence to this trip.
        long tripId = db.addTrip(trip);
        tripStart = new Date(1740816000000L);
        // The stored trip date feeds the "Fecha inicio viaje" column of the trip sheet.
        db.addTripDate(new TripDate(tripStart, (int) tripId));

        Ticket ticket = new Ticket();
        ticket.setTicketId("T-0001");
        ticket.setSubscriptionCode(new AbonoCode());
        ticket.setVac("VAC-101");
        ticket.setPrice(2.5f);
        ticket.setTripId(tripId);
        ticket.setSubscriptionUseNumber(3);
        // Only the latitude 37.1 is checked on the tickets sheet.
        ticket.setPosition(new LatLng(37.1, -5.8));
        ticket.setScanningDate("2025-03-01 08:05:00");
        // Pending state 0 is expected to show as "enviado".
        ticket.setPending(0);
        // addTicket reports success as a boolean, so a failed insert stops the test here instead
        // of in a missing sheet row.
        assertTrue(db.addTicket(ticket, null));

        Position position = new Position();
        position.setTripId(tripId);
        position.setCoordinate(new LatLng(37.2, -5.9));
        position.setDate("2025-03-01 08:10:00");
        // Pending state 2 is expected to show as "fallo".
        position.setPending(2);
        db.addPosition(position);

        Incidence incidence = new Incidence();
        incidence.setType(app, 2);
        incidence.setTripId(tripId);
        incidence.setDate("2025-03-01 08:00:00");
        incidence.setCoordinate(new LatLng(37.3, -5.7));
        incidence.setPending(1);
        db.addIncidence(incidence);

        DateTimeChange change = new DateTimeChange();
        change.setDateTimeChangeCurrentTime(tripStart);
        change.setDateTimeChangeNewTime(new Date(tripStart.getTime() + 3600000L));
        db.addDateTimeChange(change);

        // Three connection states, so the sheet has three rows under its captions.
        for (int i = 0; i < 3; i++) {
            ConnectionLog log = new ConnectionLog();
            log.setConnectionLogDate(tripStart);
            // The loop index gives the states 0, 1 and 2, one per row.
            log.setConnectionLogIsConnection(i);
            db.addConnectionLog(log);
        }
    }
}
