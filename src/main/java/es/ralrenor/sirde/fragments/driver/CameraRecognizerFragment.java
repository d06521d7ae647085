/*
 * Scans ticket QR codes from two sources, the camera preview and text entered into the edQR field,
 * and sends both through procesarQR. Camera decoding runs through a ScannerFragmentHandler, which
 * initCamera creates once the surface exists and onPause shuts down, while a TextWatcher on edQR
 * splits the typed text into lines and rewrites them. procesarQR builds a Ticket against the
 * current trip and cities loaded in onActivityCreated, checks it against the flags read in
 * onResume and the stored tickets, stores it when it passes, shows the outcome and beeps. After
 * each code it schedules a reset of the status text and a restart of the camera preview.
 */
package es.ralrenor.sirde.fragments.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.application.FomentoApplication;
import es.ralrenor.sirde.camera.ScannerFragmentHandler;
import es.ralrenor.sirde.database.DbOpError;
import es.ralrenor.sirde.database.MySQLiteHelper;
import es.ralrenor.sirde.model.Ticket;
import es.ralrenor.sirde.model.Trip;
import es.ralrenor.sirde.utils.DateUtils;
import es.ralrenor.sirde.utils.PreferenceUtils;
import es.sellelin.zxing.client.android.AmbientLightManager;
import es.sellelin.zxing.client.android.BeepManager;
import es.sellelin.zxing.client.android.BeepWarningManager;
import es.sellelin.zxing.client.android.BeepWrongManager;
import es.sellelin.zxing.client.android.FinishListener;
import es.sellelin.zxing.client.android.ViewfinderView;
import es.sellelin.zxing.client.android.camera.CameraManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class CameraRecognizerFragment extends Fragment implements SurfaceHolder.Callback {

	private static final String TAG = "CameraRecognizer";
	/**
	 * Passed to restartPreviewAfterDelay after every processed code, so camera decoding resumes
	 * 2000 ms after a result is shown.
	 */
	private static final long BULK_MODE_SCAN_DELAY_MS = 2000L;
	/**
	 * Stays null unless the host activity implements ScannerListener. procesarQR calls it for
	 * every ticket that parses, before any check, and ignores the boolean it returns.
	 */
	private ScannerListener listener = null;

	private CameraManager cameraManager;
	/**
	 * True between surfaceCreated and surfaceDestroyed. onResume reads it to choose between
	 * starting the camera at once and waiting for the callback, and onPause reads it to decide
	 * whether the callback must be removed.
	 */
	private boolean hasSurface;
	private Collection<BarcodeFormat> decodeFormats;
	private Map<DecodeHintType, ?> decodeHints;
	private String characterSet;
	private BeepManager beepManager;
	private BeepWarningManager beepWarningManager;
	private BeepWrongManager beepWrongManager;
	private AmbientLightManager ambientLightManager;

	private ViewfinderView viewFinder;

	private TextView ticketContent;
	private EditText edQR;

	private SurfaceView cameraView;

	private ScannerFragmentHandler handler;
	/**
	 * Holds a decode result that arrived while no handler existed, until decodeOrStoreSavedBitmap
	 * can send it.
	 */
	private Result savedResultToShow;

	private Handler textMessageHandler = new Handler();

	private TreeMap<Integer, String> cities;
	private Trip currentTrip;
	private Calendar departureDate;

	/**
	 * When false, camera start-up errors are only logged and no error dialog is shown.
	 */
	private boolean IsCameraPermissionSet = false;

	/**
	 * Re-read from preferences on every onResume. showAlarms gates every beep and vibration in
	 * procesarQR.
	 */
	private boolean showAlarms;
	private boolean checkVac;
	private boolean checkDate;

	/**
	 * Fallback limit used when the "max_fecha_validez_qr_previo" preference is absent. Once the
	 * limit is reached, procesarQR refuses any ticket whose format is not ":3".
	 */
	private Date DEFAULT_DATE_QR_PREV_UNTIL = new Date(126, 1, 19);

	public interface ScannerListener {
		public boolean onTicketScanned(Ticket ticket);
	}

	/**
	 * Restores the default status text. procesarQR posts it 5000 ms after each result.
	 */
	private Runnable finalizer = new Runnable() {
		public void run() {
			ticketContent.setText(R.string.msg_default_status);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_scanner, container, false);
		hasSurface = false;

		beepManager = new BeepManager(getActivity());
		beepWarningManager = new BeepWarningManager(getActivity());
		beepWrongManager = new BeepWrongManager(getActivity());
		ambientLightManager = new AmbientLightManager(getActivity());

		cameraView = (SurfaceView) view.findViewById(R.id.cameraView);
		viewFinder = (ViewfinderView) view.findViewById(R.id.viewfinder_view);
		ticketContent = (TextView) view.findViewById(R.id.text_ticket_content);
		edQR = (EditText) view.findViewById(R.id.edQR);

		// The field must already be found, because initQRHID attaches its watcher and requests
		// focus on it.
		initQRHID(inflater.getContext());

		return view;
	}

	/**
	 * Sets the raw input type to plain text and makes the text selectable, so the field can keep
	 * focus and take typed text. initQRHID also hides the soft keyboard for it.
	 */
	private void disableinputRetainCursor(EditText et) {
		et.setRawInputType(InputType.TYPE_CLASS_TEXT);
		et.setTextIsSelectable(true);
	}

	private void initQRHID(final Context context) {
		disableinputRetainCursor(edQR);

		final InputMethodManager imm = (InputMethodManager) context.
				getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(edQR.getWindowToken(), 0);

		edQR.addTextChangedListener(new TextWatcher() {
			// One pending 600 ms timer per watcher. Each text change cancels it, so only a pause
			// of 600 ms with no input lets it fire.
			private Timer timer;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (timer != null)
					timer.cancel();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(final Editable editable) {
				String texto = edQR.getText().toString();
				// For "A\nB" this gives ["A","B"]. A trailing newline adds no element, so "A\n"
				// yields ["A"] and is not handled until more text arrives.
				String[] sp = texto.split("\n");

				Log.d("contenido", "sp " + (sp.length - 1) + " texto " + texto.toString() );

				if (sp.length > 1) {
					// cadenasEncontradas counts the segments already seen, so each finished line
					// is handled once. For example, "A\nB" sets it to 2 and handles sp[0]="A", and
					// "A\nB\nC" then sets 3 and handles sp[1]="B".
					if (sp.length > cadenasEncontradas) {
						cadenasEncontradas = sp.length;
						String cadena = sp[cadenasEncontradas - 2];
						Log.d("qr", "cadena -> " + cadena);

						// Lines that start with ">1" or ">2" are rewritten ("} " becomes "*", "/"
						// becomes "-", and the prefix becomes ":1" or ":2"), so they pass the
						// ":1"/":2" handling below.
						if (cadena.startsWith(">1")) {
							cadena = cadena.replace("} ", "*");
							cadena = cadena.replace("/", "-");
							cadena = cadena.replaceFirst(">1", ":1");
						} else if (cadena.startsWith(">2")) {
							cadena = cadena.replace("} ", "*");
							cadena = cadena.replace("/", "-");
							cadena = cadena.replaceFirst(">2", ":2");
						}

						if (cadena.startsWith(":1") || cadena.startsWith(":2")) {
							if (cadena.contains("$")) {
								if (cadena.endsWith("$")) {
									if (cadena.length() > 9) {
										// A trailing "$" is moved after the ninth character, and
										// the last two characters are dropped. For example,
										// ":1abcdefgXYZ$" (length 13) becomes ":1abcdefg$XY".
										cadena = cadena.substring(0, 9) + "$" + cadena.substring(9,cadena.length() - 2);
									}
								}
							} else {
								// A "$" that arrived as its own line is inserted after the ninth
								// character of the previous line, when that line has nine.
								if (sp[cadenasEncontradas - 1].equals("$") && cadena.length() >= 9) {
									cadena = cadena.substring(0, 9) + "$" + cadena.substring(9);
								}
							}
						}
						imm.hideSoftInputFromWindow(edQR.getWindowToken(), 0);
						// A lone "$" line belongs to the line before it, so it is no code of its own.
						if (!cadena.equals("$"))
							procesarQR(cadena);
					}
				}

				// The timer runs on a background thread, so every view change below goes through
				// runOnUiThread.
				timer = new Timer();

				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Nothing is handled once the fragment has left its activity.
						Activity activity = getActivity();
						if (activity == null) return;
						if (edQR.getText().length() > 0) {
							Log.d("qr", edQR.getText().toString());
							Log.d("qr", edQR.getText().length() + "");

							String code = edQR.getText().toString();
							// Only the last segment is handled here: the text still unfinished
							// when input paused, or the last line if the text ended with a
							// newline.
							final String codes[] = code.split("\n");

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									String cadena = codes[codes.length-1];

									Log.d("qr", "cadena -> " + cadena);

                                    // An empty or one-character remainder is dropped without
                                    // processing.
                                    if(cadena.length()<=1) return;
									if (cadena.startsWith(">1")) {
										cadena = cadena.replace("} ", "*");
										cadena = cadena.replace("/", "-");
										cadena = cadena.replaceFirst(">1", ":1");
									} else if (cadena.startsWith(">2")) {
										cadena = cadena.replace("} ", "*");
										cadena = cadena.replace("/", "-");
										cadena = cadena.replaceFirst(">2", ":2");
									}
									if (cadena.startsWith(":1") || cadena.startsWith(":2")) {
										if (cadena.endsWith("$")) {
											if (cadena.length() > 9) {
												// Same "$" move as for finished lines. This path has
												// no handling for a "$" that arrived as its own
												// line.
												cadena = cadena.substring(0, 9) + "$" + cadena.substring(9,cadena.length() - 2);
											}
										}
									}
									imm.hideSoftInputFromWindow(edQR.getWindowToken(), 0);

									procesarQR(cadena);
								}
							});
						}

						// Clears the field after every pause and resets cadenasEncontradas, so the
						// next input starts counting segments from zero.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!edQR.getText().toString().equals("")) {
									edQR.setText("");
									cadenasEncontradas = 0;
								}
							}
						});
					}
				}, 600);
			}
		});

		edQR.setFocusableInTouchMode(true);
		edQR.requestFocus();
	}

	/**
	 * Number of newline-separated segments of edQR already handled. It is reset only when the
	 * timer clears the field.
	 */
	private int cadenasEncontradas = 0;

	/**
	 * Lets the host record whether camera permission was granted, which decides whether initCamera
	 * shows an error dialog.
	 */
	public void SetIsCameraPermissionSet(boolean value) {
		IsCameraPermissionSet = value;
	}

	/**
	 * Null until initCamera runs and again after onPause.
	 */
	public Handler getHandler() {
		return handler;
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// restore preferences
		Activity a = getActivity();
		// These flags decide which ticket checks and alarms procesarQR applies.
		showAlarms = PreferenceUtils.getBooleanPreference(a, "mostrar_alertas");
		checkVac = PreferenceUtils.getBooleanPreference(a, "validar_VAC");
		checkDate = PreferenceUtils.getBooleanPreference(a, "validar_fecha");

			Window window = getActivity().getWindow();
			window.setFormat(PixelFormat.TRANSLUCENT);
			// Sets fullscreen and keeps the screen on while the scanner is in front.
			window.setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
							   WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// A new CameraManager is built on each resume, because onPause closes the driver of
			// the previous one.
			cameraManager = new CameraManager(getActivity(), getCurrentOrientation());

			// Prefer the back camera, fall back to the front camera
			int cameraCount = 0;
			cameraCount = Camera.getNumberOfCameras(); // get quantity of cameras in device
			// Picks the first back-facing camera. Only if none is found does the next loop take
			// the first front-facing one, and cameraId stays -1 when neither exists.
			for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(camIdx, cameraInfo);
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					cameraId = camIdx;
					break;
				}
			}
			if (getCameraId() == -1) { // Back camera does not exist, so do that with front camera
				for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
					Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
					Camera.getCameraInfo(camIdx, cameraInfo);
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						cameraId = camIdx;
						break;
					}
				}
			}

			// A "SCAN_CAMERA_ID" extra of 0 or more in the activity intent overrides the camera
			// chosen above.
			Intent intent = a.getIntent();
			if (intent != null) {
				if (intent.hasExtra("SCAN_CAMERA_ID")) {
					int requestedCameraId = intent.getIntExtra("SCAN_CAMERA_ID", -1);
					if (requestedCameraId >= 0) {
						cameraId = requestedCameraId; // override camera used
					}
				}

				if (getCameraId() >= 0) {
					cameraManager.setManualCameraId(getCameraId()); // set camera from getCameraId()
				}
			}

		if (viewFinder != null)
			viewFinder.setCameraManager(cameraManager);

		// Fixes the activity to the orientation it has now, so the preview does not rotate while
		// scanning.
		a.setRequestedOrientation(getCurrentOrientation());

		SurfaceHolder surfaceHolder = cameraView.getHolder();
		// Clearing the handler makes initCamera build a new ScannerFragmentHandler for this
		// resume.
		handler = null;

		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still exists.
			// Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the camera.
			surfaceHolder.addCallback(this);
		}

		beepManager.updatePrefs();
		beepWarningManager.updatePrefs();
		beepWrongManager.updatePrefs();

		ambientLightManager.start(cameraManager);

		// Camera decoding is limited to QR codes, with no hints and no character set.
		decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE);

		characterSet = null;
		decodeHints = null;

		edQR.requestFocus();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// -1 means no trip is stored. In that case currentTrip and departureDate stay unset.
		long currentTripId = PreferenceUtils.getLongPreference(getActivity(), "trip_id");
		if (currentTripId != -1) {
			currentTrip = ((FomentoApplication) getActivity().getApplication()).getDatabase().getTrip(currentTripId);
			if (currentTrip != null) {
				departureDate = DateUtils.convertFromStringToDate(currentTrip.getDepartureDate());
			} else {
				// The stored id matched no trip, so the current time stands in as the departure
				// date.
				departureDate = Calendar.getInstance();
			}
		}
		cities = ((FomentoApplication) getActivity().getApplication()).getCities();

		// The listener is taken only when the host activity implements the interface.
		if (getActivity() instanceof ScannerListener) {
			listener = (ScannerListener) getActivity();
		}
	}

	/**
	 * Rotation 0 gives portrait. Any other rotation, including 180, gives landscape.
	 */
	private int getCurrentOrientation() {
		int orientation;
		int rot = getActivity().getWindowManager().getDefaultDisplay().getRotation();
		switch (rot) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
		}
		return orientation;
	}

	@Override
	public void onPause() {
		// Stops the decoding handler before the camera driver is closed below, so no decode step
		// is left using the closed camera.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}

		ambientLightManager.stop();
		beepManager.close();
		beepWarningManager.close();
		beepWrongManager.close();

		cameraManager.closeDriver();

		// Without a surface, the callback added in onResume is still registered and is removed so
		// it cannot start the camera while paused.
		if (!hasSurface) {
			SurfaceHolder surfaceHolder = cameraView.getHolder();
			surfaceHolder.removeCallback(this);
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Without a handler, the result is kept for later. With a handler, a new non-null result
	 * replaces the kept one, is sent as decode_succeeded, and the slot is then emptied.
	 */
	private void decodeOrStoreSavedBitmap(Bitmap bitmap, Result result) {
		// Bitmap is not used
		if (handler == null) {
			savedResultToShow = result;
		} else {
			if (result != null) {
				savedResultToShow = result;
			}
			if (savedResultToShow != null) {
				Message message = Message.obtain(handler, R.id.decode_succeeded, savedResultToShow);
				handler.sendMessage(message);
			}
			savedResultToShow = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (holder == null) {
			Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
		}

		// The guard keeps initCamera to one call per surface lifetime.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// do nothing
	}

	public void handleFailedDecode() {
		// do nothing
	}

	/**
	 * A valid barcode has been found, so process its contents.
	 *
	 * @param rawResult
	 *            The contents of the barcode.
	 * @param source
	 *            Image where the barcode was found.
	 * @param scaleFactor
	 *            amount by which thumbnail was scaled
	 */
	public void handleDecode(Result rawResult, Bitmap source, float scaleFactor) {
		// Camera results go through the same processing as codes entered in edQR. source and
		// scaleFactor are not used.
		procesarQR(rawResult.getText());
	}

	/**
	 * A Ticket constructor or check that throws sends control to the catch block, which reports a
	 * wrong QR format. Every outcome ends with the status reset and the preview restart at the end
	 * of this method.
	 */
	public void procesarQR(String content)
	{
		try {
			Ticket ticket = new Ticket(cities, currentTrip, content);
			listener.onTicketScanned(ticket);
			// add scanning date
			ticket.setScanningDate(DateUtils.getFormattedCurrentTime());
			MySQLiteHelper db = ((FomentoApplication) getActivity().getApplication()).getDatabase();

			// Any format other than ":3" counts as old. It is refused once the limit date is
			// reached (diff <= 0) and otherwise only flagged in the message.
			boolean warningTicketOutdated = ! ticket.getTicketFormat().equals(":3");
			Date date = PreferenceUtils.getDatePreference(getActivity(), "max_fecha_validez_qr_previo", DEFAULT_DATE_QR_PREV_UNTIL);
			long diff = date.getTime() - new Date().getTime();
			if (warningTicketOutdated && diff <= 0) {

				StringBuffer sb = new StringBuffer()
						.append("FORMATO DE QR NO ADMITIDO").append("\n\n")
						.append(content == null ? "<null>" : content);
				ticketContent.setText(sb);

				if (showAlarms)
					beepWarningManager.playBeepSoundAndVibrate();

				viewFinder.blinkFrame(1627324416);
			} else if (db.isTicketInDb(ticket)) {
				StringBuffer sb = new StringBuffer();
				sb.append(getString(R.string.warning_ticket_already_exists)).append("\n\n")
						.append(content == null ? "<null>" : content);

				if (warningTicketOutdated) {
					sb.append("\n\nFORMATO DE BILLETE OBSOLETO (" + ticket.getTicketFormat() + "). \nEste formato no podrá usarse a partir del "
							+ DateUtils.convertFromDateObjToString(date));
				}
				ticketContent.setText(sb);

				if (showAlarms)
					beepWarningManager.playBeepSoundAndVibrate();

				viewFinder.blinkFrame(1627389696);
			} else {
				boolean bCorrecto = true;
				StringBuffer sb = new StringBuffer(ticket.toString());

				// Any one of these failures leads to a warning. Which failures stop storage is
				// decided inside.
				if (checkVac && !ticket.getVac().equals(currentTrip.getConcessionId()) ||
						checkDate && ticket.isWrongDate() ||
						ticket.isWrongSubscription() ||
						!ticket.hasCorrectlyFilledUseNumber() ||
						!ticket.isCheckNumroute()) {
					// A route-number mismatch blocks storage only when neither the origin nor the
					// destination matches the trip. If one of them matches, the ticket is still
					// stored unless another check below fails.
					if ( ! ticket.isCheckNumroute()
							&& ! ticket.getOrigin().equals(currentTrip.getOriginId())
							&& ! ticket.getDestiny().equals(currentTrip.getDestinyId()) ) {
						// trying to register a ticket with wrong numroute that does not match any stops
						bCorrecto = false;
						if (showAlarms)
							beepWarningManager.playBeepSoundAndVibrate();

						sb.append(getString(R.string.warning_ticket_wrong_num_route));
						viewFinder.blinkFrame(1627324416);
					} else {
						// it is possible to register a ticket even if it has wrong numroute as long as it matches some stops
						if ( ticket.isWrongSubscription() ) {
							// A wrong subscription only adds a warning and leaves bCorrecto true,
							// so the ticket is still stored. Because of the else-if, the
							// use-number check is skipped in that case.
							sb.append(getString(R.string.warning_ticket_wrong_subscription));
							// add specific info for debug
							String subscriptionError = ticket.getSubscriptionCode().getError();
							// The subscription code's own error is preferred, and the
							// inconsistency text is shown only when that error is null.
							if ( subscriptionError == null ) {
								subscriptionError = ticket.getInconsistentSubscription();
							}
							if ( subscriptionError != null ) {
								sb.append( "\n" + subscriptionError );
							}
						} else if ( ! ticket.hasCorrectlyFilledUseNumber()) {
							// A missing use number, a VAC mismatch or a wrong date each clear
							// bCorrecto and stop storage.
							sb.append("\n El número de uso es obligatorio para abonos de 10 viajes (UD). ");
							bCorrecto = false;
						}
						if (checkVac && !ticket.getVac().equals(currentTrip.getConcessionId())) {
							sb.append(getString(R.string.warning_ticket_wrong_vac));
							bCorrecto = false;
						}
						if (checkDate && ticket.isWrongDate()) {
							sb.append(getString(R.string.warning_ticket_wrong_date));
							bCorrecto = false;
						}
						if (showAlarms)
							beepWarningManager.playBeepSoundAndVibrate();

						viewFinder.blinkFrame(1627389696);
					}
				} else {
					if (showAlarms)
						beepManager.playBeepSoundAndVibrate();

					viewFinder.blinkFrame(1610612991);
				}

				// bCorrecto is false only on the route/stop mismatch, the use number, VAC or date
				// failures above.
				if (! bCorrecto) {
					sb.append("\n\n El billete NO QUEDARÁ registrado");
				}

				if ( ! ticket.getTicketFormat().equals(":3") ) {
					sb.append("\n\nFORMATO DE BILLETE OBSOLETO (" + ticket.getTicketFormat() + "). \nEste formato no podrá usarse a partir del "
							+ DateUtils.convertFromDateObjToString(date));
				}

				if (bCorrecto) {
					DbOpError dbError = new DbOpError();
					Boolean result = db.addTicket(ticket, dbError);
					if ( ! result ) {
						// A failure mentioning "has no column" triggers one repair of the ticket
						// table and a single retry. Any other failure is reported with its
						// message.
						if ( dbError.message.contains("has no column") ) {
							db.recoverTicketTableFromFailure();
							result = db.addTicket(ticket, dbError);
							if ( result ) {
								sb.append("\n Recuperación de base de datos interna exitosa");
							}
						}
						if ( ! result ) {
							sb.append("\n ERROR INESPERADO AL ALMACENAR EL BILLETE. \nLOS DATOS NO SE GUARDARON");
							sb.append("\n " + dbError.message);
						}
					}
				}
				ticketContent.setText(sb.toString());
			}

		} catch (Exception e) {
			// The same message, alarm and frame blink are used for any exception, whether it came
			// from parsing or from the later steps.
			e.printStackTrace();
			StringBuffer sb = new StringBuffer()
					.append(getString(R.string.wrong_qr_format)).append("\n\n")
					.append(content == null ? "<null>" : content);
			ticketContent.setText(sb);

			if (showAlarms)
				beepWrongManager.playBeepSoundAndVibrate();

			viewFinder.blinkFrame(1627324416);
		}

		// Removing the earlier callback first keeps only one pending reset, so the text always
		// stays 5000 ms after the latest result.
		textMessageHandler.removeCallbacks(finalizer);
		textMessageHandler.postDelayed(finalizer, 5000);

		// Has no effect when no handler exists, for example when the code came from edQR while the
		// camera failed to start.
		restartPreviewAfterDelay(BULK_MODE_SCAN_DELAY_MS);
	}

	/**
	 * A null holder is rejected, and a second call while the camera is open returns early. The
	 * handler is created only after openDriver succeeds.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		if (cameraManager.isOpen()) {
			Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			cameraManager.openDriver(cameraView, surfaceHolder);

			if (handler == null) {
				handler = new ScannerFragmentHandler(this, decodeFormats, decodeHints, characterSet, cameraManager,
													 getCurrentOrientation());
			}
			// Sends any result kept while no handler existed.
			decodeOrStoreSavedBitmap(null, null);
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
			// Errors are only logged when permission has not been recorded as set.
			if (IsCameraPermissionSet) {
				displayFrameworkBugMessageAndExit();
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "Unexpected error initializing camera", e);
			if (IsCameraPermissionSet) {
				displayFrameworkBugMessageAndExit();
			}
		}
	}

	/**
	 * The dialog finishes the activity both on accept and on cancel.
	 */
	private void displayFrameworkBugMessageAndExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.error_camera);
		builder.setPositiveButton(R.string.accept, new FinishListener(getActivity()));
		builder.setOnCancelListener(new FinishListener(getActivity()));
		builder.show();
	}

	/**
	 * The restart is a delayed message to the handler, so it is dropped when no handler exists.
	 */
	public void restartPreviewAfterDelay(long delayMS) {
		if (handler != null) {
			handler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
		}
	}

	public int getCameraId() {
		return cameraId;
	}

	/**
	 * -1 means no camera has been chosen. onResume sets it, and getCameraId returns it.
	 */
	private int cameraId = -1;
}
