package es.ralrenor.sirde.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import es.ralrenor.sirde.utils.ExcelGenerator;

import java.io.File;

/**
 * Genera la exportacion en un fichero .xlsx en segundo plano y lo entrega al envio por Bluetooth
 * del sistema.
 */
public class BluetoothAsyncTask extends AsyncTask<Void, Void, File> {

	private static final String BLUETOOTH_PACKAGE = "com.android.bluetooth";
	private static final String MIME_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

	private Context context;

	public BluetoothAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		Toast.makeText(context, "Generando el archivo...", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns the written file, or null when it could not be written.
	 */
	@Override
	protected File doInBackground(Void... params) {
		File file = new File(context.getExternalFilesDir(null), "viajes.xlsx");
		// A file left by an earlier export must not pass for this one.
		file.delete();
		try {
			ExcelGenerator gen = new ExcelGenerator(context, Uri.fromFile(file));
			gen.write();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return file.exists() ? file : null;
	}

	@Override
	protected void onPostExecute(File file) {
		if (file == null) {
			Toast.makeText(context, "ERROR al generar el fichero", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			Intent sharingIntent = new Intent();
			sharingIntent.setAction(Intent.ACTION_SEND);
			sharingIntent.setPackage(BLUETOOTH_PACKAGE);
			sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			sharingIntent.setType(MIME_XLSX);
			context.startActivity(sharingIntent);
		} catch (Exception e) {
			Toast.makeText(context, "Error al intentar compartir el fichero", Toast.LENGTH_LONG).show();
		}
	}
}
