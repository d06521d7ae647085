package es.sellelin.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import es.sellelin.zxing.client.android.camera.CameraManager;

/**
 * Drawn over the camera preview: darkens everything outside a centred square frame where the
 * code should be held. blinkFrame fills the frame with a colour for a moment, to show the result
 * of a scan.
 */
public final class ViewfinderView extends View {

    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_BORDER_COLOR = 0xFFFFFFFF;
    private static final int FRAME_BORDER_WIDTH = 4;
    private static final long BLINK_DURATION_MS = 500L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();
    private CameraManager cameraManager;
    private int blinkColor;
    private boolean blinking;

    private final Runnable endBlink = new Runnable() {
        @Override
        public void run() {
            blinking = false;
            invalidate();
        }
    };

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        invalidate();
    }

    /**
     * @param argb the colour, alpha included, the frame is filled with
     */
    public void blinkFrame(int argb) {
        blinkColor = argb;
        blinking = true;
        removeCallbacks(endBlink);
        postDelayed(endBlink, BLINK_DURATION_MS);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return; // not ready yet
        }
        int width = getWidth();
        int height = getHeight();
        int side = Math.min(width, height) * 5 / 8;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        frame.set(left, top, left + side, top + side);

        // Everything outside the frame is darkened
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        if (blinking) {
            paint.setColor(blinkColor);
            canvas.drawRect(frame, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(FRAME_BORDER_WIDTH);
        paint.setColor(FRAME_BORDER_COLOR);
        canvas.drawRect(frame, paint);
    }
}
