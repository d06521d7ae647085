package es.ralrenor.sirde.camera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import es.ralrenor.sirde.R;
import es.ralrenor.sirde.fragments.driver.CameraRecognizerFragment;
import es.sellelin.zxing.client.android.camera.CameraManager;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Runs the scanning loop of CameraRecognizerFragment on the main thread: asks the camera for a
 * preview frame, has it decoded on its own decode thread and hands a decoded code to the fragment.
 * A frame with no code asks for the next one; after a decoded code the loop waits for
 * R.id.restart_preview, which the fragment sends once it has processed the code.
 */
public final class ScannerFragmentHandler extends Handler {

	private static final String TAG = ScannerFragmentHandler.class.getSimpleName();

	private static final String BARCODE_BITMAP = "barcode_bitmap";
	private static final String BARCODE_SCALED_FACTOR = "barcode_scaled_factor";

	private enum State {
		PREVIEW,
		SUCCESS,
		DONE
	}

	private final CameraRecognizerFragment fragment;
	private final CameraManager cameraManager;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private State state;

	/**
	 * Starts the decode thread and the camera preview and asks for the first frame.
	 *
	 * @param decodeFormats formats to look for; QR codes when null or empty
	 * @param baseHints extra zxing hints, may be null
	 * @param characterSet character set of the codes, may be null
	 * @param orientation the screen orientation the camera was opened for; codes are read in any
	 *                    rotation, so the frame is decoded as it comes
	 */
	public ScannerFragmentHandler(CameraRecognizerFragment fragment, Collection<BarcodeFormat> decodeFormats,
								  Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager,
								  int orientation) {
		this.fragment = fragment;
		this.cameraManager = cameraManager;

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (baseHints != null) {
			hints.putAll(baseHints);
		}
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE);
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}

		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new DecodeHandler(decodeThread.getLooper(), this, hints);

		state = State.SUCCESS;
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
			case R.id.restart_preview:
				restartPreviewAndDecode();
				break;
			case R.id.decode_succeeded:
				state = State.SUCCESS;
				Bundle bundle = message.getData();
				Bitmap barcode = null;
				float scaleFactor = 1.0f;
				if (bundle != null) {
					barcode = bundle.getParcelable(BARCODE_BITMAP);
					scaleFactor = bundle.getFloat(BARCODE_SCALED_FACTOR, 1.0f);
				}
				fragment.handleDecode((Result) message.obj, barcode, scaleFactor);
				break;
			case R.id.decode_failed:
				// No code in that frame: ask for the next one
				if (state == State.PREVIEW) {
					cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
				}
				break;
		}
	}

	/**
	 * Stops the preview and the decode thread; no message of this handler is delivered after it.
	 */
	public void quitSynchronously() {
		state = State.DONE;
		cameraManager.stopPreview();
		decodeThread.quit();
		try {
			// Wait at most half a second for the frame being decoded
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			// continue
		}

		// Be absolutely sure we don't send any queued up messages
		removeMessages(R.id.restart_preview);
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	/**
	 * Asks for a frame only after a decoded code (or at start), so a restart during the loop does
	 * not run a second one.
	 */
	private void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
		}
	}

	/**
	 * Decodes the NV21 frames of R.id.decode messages on the decode thread and reports to the
	 * scanner handler with R.id.decode_succeeded or R.id.decode_failed.
	 */
	private static final class DecodeHandler extends Handler {

		private final Handler resultHandler;
		private final MultiFormatReader multiFormatReader;

		DecodeHandler(Looper looper, Handler resultHandler, Map<DecodeHintType, Object> hints) {
			super(looper);
			this.resultHandler = resultHandler;
			multiFormatReader = new MultiFormatReader();
			multiFormatReader.setHints(hints);
		}

		@Override
		public void handleMessage(Message message) {
			if (message.what == R.id.decode) {
				decode((byte[]) message.obj, message.arg1, message.arg2);
			}
		}

		private void decode(byte[] data, int width, int height) {
			Result rawResult = null;
			PlanarYUVLuminanceSource source = null;
			try {
				source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
				rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException re) {
				// no code in this frame
			} catch (RuntimeException e) {
				Log.w(TAG, "Could not decode frame", e);
			} finally {
				multiFormatReader.reset();
			}

			if (rawResult != null) {
				Message message = Message.obtain(resultHandler, R.id.decode_succeeded, rawResult);
				Bundle bundle = new Bundle();
				int[] pixels = source.renderThumbnail();
				int thumbnailWidth = source.getThumbnailWidth();
				int thumbnailHeight = source.getThumbnailHeight();
				Bitmap bitmap = Bitmap.createBitmap(pixels, 0, thumbnailWidth, thumbnailWidth, thumbnailHeight,
						Bitmap.Config.ARGB_8888);
				bundle.putParcelable(BARCODE_BITMAP, bitmap);
				bundle.putFloat(BARCODE_SCALED_FACTOR, (float) thumbnailWidth / source.getWidth());
				message.setData(bundle);
				message.sendToTarget();
			} else {
				Message.obtain(resultHandler, R.id.decode_failed).sendToTarget();
			}
		}
	}
}
