/*
 * Main inspector screen, organised around a left drawer menu and a single fragment container. The
 * list buttons only record a pending fragment tag and close the drawer; onDrawerClosed then swaps
 * that fragment into the container and puts the swap on the back stack. Export opens a
 * SelectExportDialog, which calls back into onSaveToFile or onBluetoothSelect. Saving asks the
 * system for a document location, and onActivityResult writes the spreadsheet there with
 * ExcelGenerator and then offers it through ACTION_SEND. The share button writes a fixed-name
 * spreadsheet to the external storage root and shares that file.
 */
package es.ralrenor.sirde.activities.inspector;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.FixedDrawerLayout;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.dialogs.SelectExportDialog;
import es.ralrenor.sirde.fragments.inspector.PositionFilterFragment;
import es.ralrenor.sirde.fragments.inspector.ProviderInfoFragment;
import es.ralrenor.sirde.fragments.inspector.TicketFilterFragment;
import es.ralrenor.sirde.fragments.inspector.TripFilterFragment;
import es.ralrenor.sirde.tasks.BluetoothAsyncTask;
import es.ralrenor.sirde.utils.ExcelGenerator;

import java.io.File;
import java.io.IOException;

import jxl.write.WriteException;

/**
 * Pantalla para la inspección de viajes/billetes/operaciones. Funciona con un DrawerLayout que
 * aparece desde la izquierda y muestra todas las opciones.
 */
public class InspectorMainActivity extends Activity implements View.OnClickListener, SelectExportDialog.ExportDialogListener, DrawerLayout.DrawerListener {
    /**
     * The drawer is cast to FixedDrawerLayout, and this activity is registered as its
     * DrawerListener so that onDrawerClosed can perform pending fragment swaps.
     */
    private FixedDrawerLayout drawer;
    private static final String TAG_PROVIDER_INFO = "provider_info";
    private static final String TAG_TRIP_FILTER = "trip_filter";
    private static final String TAG_TICKET_FILTER = "ticket_filter";
    private static final String TAG_POSITION_FILTER = "position_filter";
    /**
     * Holds the tag chosen in the drawer until the drawer has finished closing. null means no swap
     * is waiting.
     */
    private String pendingFragment = null;
    /**
     * Request code for the create-document picker. onActivityResult reacts only to this code.
     */
    private static final int RC_CREATE_FILE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_inspector);
        // Nombre del inspector
        String username = getIntent().getStringExtra("username");
        ((TextView) findViewById(R.id.text_inspector_name)).setText(username);
        // Listados
        findViewById(R.id.button_browse_provider).setOnClickListener(this);
        findViewById(R.id.button_browse_trips).setOnClickListener(this);
        findViewById(R.id.button_browse_positions).setOnClickListener(this);
        findViewById(R.id.button_browse_tickets).setOnClickListener(this);
        // Exportaciones
        findViewById(R.id.button_export_data).setOnClickListener(this);
        // Salir
        findViewById(R.id.button_inspector_exit).setOnClickListener(this);
        // Compartir
        findViewById(R.id.button_share_data).setOnClickListener(this);
        // Drawer
        drawer = (FixedDrawerLayout) findViewById(R.id.drawer_layout);
        drawer.setDrawerListener(this);
        findViewById(R.id.button_drawer).setOnClickListener(this);
        // A non-null bundle means the activity is being recreated, and the FragmentManager
        // restores the fragments itself. Adding the provider fragment again would stack a
        // duplicate in the container.
        if (savedInstanceState == null) {
            // Mostrar la información del proveedor por defecto
            ProviderInfoFragment fragment = new ProviderInfoFragment();
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.info_fragment_container, fragment, TAG_PROVIDER_INFO);
            transaction.commit();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            // The four list buttons do not replace the fragment directly. They only set the tag,
            // and the replacement happens in onDrawerClosed after the close animation.
            case R.id.button_browse_positions:
                pendingFragment = TAG_POSITION_FILTER;
                drawer.closeDrawer(findViewById(R.id.left_drawer));
                break;
            case R.id.button_browse_provider:
                pendingFragment = TAG_PROVIDER_INFO;
                drawer.closeDrawer(findViewById(R.id.left_drawer));
                break;
            case R.id.button_browse_tickets:
                pendingFragment = TAG_TICKET_FILTER;
                drawer.closeDrawer(findViewById(R.id.left_drawer));
                break;
            case R.id.button_browse_trips:
                pendingFragment = TAG_TRIP_FILTER;
                drawer.closeDrawer(findViewById(R.id.left_drawer));
                break;
            case R.id.button_drawer:
                if (drawer.isDrawerOpen(findViewById(R.id.left_drawer))) {
                    drawer.closeDrawer(findViewById(R.id.left_drawer));
                } else {
                    drawer.openDrawer(findViewById(R.id.left_drawer));
                }
                break;
            // The drawer is closed before the dialog is shown. pendingFragment is not set, so this
            // close does not swap fragments.
            case R.id.button_export_data:
                drawer.closeDrawer(findViewById(R.id.left_drawer));
                showExportDialog();
                break;
            case R.id.button_inspector_exit:
                drawer.closeDrawer(findViewById(R.id.left_drawer));
                finish();
                break;
            case R.id.button_share_data: {
                drawer.closeDrawer(findViewById(R.id.left_drawer));
                shareExcel();
            }
            break;
        }
    }

    /**
     * Does nothing when a fragment with this tag already exists and is visible. Tapping "tickets"
     * while the ticket filter is shown leaves it untouched and adds no back stack entry. Otherwise
     * a new instance replaces whatever is in the container.
     */
    private void showFragment(String tag) {
        FragmentManager manager = getFragmentManager();
        if (manager.findFragmentByTag(tag) == null || !manager.findFragmentByTag(tag).isVisible()) {
            FragmentTransaction transaction = manager.beginTransaction();
            if (tag.equals(TAG_PROVIDER_INFO)) {
                ProviderInfoFragment fragment = new ProviderInfoFragment();
                transaction.replace(R.id.info_fragment_container, fragment, tag);
            } else if (tag.equals(TAG_TRIP_FILTER)) {
                TripFilterFragment fragment = new TripFilterFragment();
                transaction.replace(R.id.info_fragment_container, fragment, tag);
            } else if (tag.equals(TAG_TICKET_FILTER)) {
                TicketFilterFragment fragment = new TicketFilterFragment();
                transaction.replace(R.id.info_fragment_container, fragment, tag);
            } else if (tag.equals(TAG_POSITION_FILTER)) {
                PositionFilterFragment fragment = new PositionFilterFragment();
                transaction.replace(R.id.info_fragment_container, fragment, tag);
            }
            // Each replacement is pushed onto the back stack, so Back restores the previous
            // fragment before leaving the activity.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Muestra el dialog de selección de exportación
     */
    private void showExportDialog() {
        FragmentManager manager = getFragmentManager();
        SelectExportDialog dialog = new SelectExportDialog();
        // SelectExportDialog reports the user's choice through the ExportDialogListener methods
        // that this activity implements.
        dialog.show(manager, "ConfirmDialog");
    }

    @Override
    public void onSaveToFile() {
        // The millisecond timestamp makes each suggested name unique, in the form
        // "viajes-<millis>.xlsx". This is only the title proposed in the picker; the user may
        // change it.
        String fileName = "viajes-" + System.currentTimeMillis() + ".xlsx";
        Uri initialUri = Uri.fromFile(new File("viajes-" + System.currentTimeMillis() + ".xlsx"));
        createExcelFile(fileName, initialUri);
    }

    private void createExcelFile(String fileName, Uri initialUri) {
        // ACTION_CREATE_DOCUMENT lets the user choose where the file goes, and CATEGORY_OPENABLE
        // asks for a URI that can be opened as a stream. EXTRA_INITIAL_URI is only a hint for
        // where the picker starts.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
        startActivityForResult(intent, RC_CREATE_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelling the picker gives a result other than RESULT_OK, so nothing is generated. The
        // URI of the created document is read from the returned intent.
        if (requestCode == RC_CREATE_FILE && resultCode == RESULT_OK && intent != null) {
            // Generar el fichero en la ubicación elegida
            createExcelWithRecords(intent.getData());
        }
    }

    private void createExcelWithRecords(Uri fileUri) {
        // The generator writes to the URI chosen in the picker. Any exception from write() shows
        // the error toast and returns before sharing.
        ExcelGenerator gen = new ExcelGenerator(this, fileUri);

        try {
            Toast.makeText(this, "Generando el archivo en " + fileUri.getPath(), Toast.LENGTH_SHORT).show();
            gen.write();
            Toast.makeText(this, "OK. Fichero guardado en " + fileUri.getPath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {

            Toast.makeText(this, "ERROR al generar el fichero", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }

        // The share step runs only when the write succeeded. A failure here, for example no
        // app handling ACTION_SEND, has its own message.
        try {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            sharingIntent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            startActivity(sharingIntent);
        } catch (Exception e) {
            Toast.makeText(this, "Error al intentar compartir el fichero", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBluetoothSelect() {
        // Bluetooth export runs as an AsyncTask started from here; nothing else is done on this
        // screen.
        BluetoothAsyncTask task = new BluetoothAsyncTask(this);
        task.execute();
    }

    /**
     * The DrawerListener interface requires these callbacks. Only onDrawerClosed does any work.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    /**
     * DrawerLayout calls this once the drawer is fully closed, which is why fragment swaps wait
     * until here instead of running in onClick.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        // pendingFragment is cleared once shown, so a later drawer close, from the export, exit
        // or toggle buttons, shows nothing again. showFragment ignores the call when that fragment
        // is already visible.
        if (pendingFragment != null) {
            showFragment(pendingFragment);
            pendingFragment = null;
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    /**
     * Writes to a fixed "viajes.xlsx" at the external storage root and shares a file URI to it.
     * The ACTION_SEND intent is built only after write() returns. An IOException shows an error
     * toast, while a WriteException is only printed, so the user sees no message in that case.
     */
    private void shareExcel(){
        File filelocation = new File(Environment.getExternalStorageDirectory().toString() + "/viajes.xlsx");
        ExcelGenerator gen = new ExcelGenerator(this, Uri.fromFile(filelocation));
        try {
            gen.write();
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filelocation));
            sharingIntent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            startActivity(sharingIntent);
        } catch (IOException e) {
            Toast.makeText(this, "ERROR al generar el fichero", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (WriteException e) {
            e.printStackTrace();
        }

    }
}
