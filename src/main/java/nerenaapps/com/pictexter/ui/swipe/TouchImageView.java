package nerenaapps.com.pictexter.ui.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import app.export.callback.OnScaleChangeListener;

/**
 * An ImageView that two fingers zoom, from its normal size up to four times it. Single touches
 * stay clicks.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private float scale = 1f;
    private float startScale;
    private float startDistance;
    private OnScaleChangeListener scaleListener;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener's onScaleChanged runs each time the scale changes.
     */
    public void setOnScaleChangeListener(OnScaleChangeListener listener) {
        scaleListener = listener;
    }

    public boolean isZoomed() {
        return scale > 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return super.onTouchEvent(event);
        }
        // Touches arrive in the view's own coordinates, which shrink as it grows: the gap on the
        // screen is the gap here times the scale.
        float distance = scale * (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            startDistance = distance;
            startScale = scale;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && startDistance > 0) {
            setScale(Math.max(1f, Math.min(MAX_SCALE, startScale * distance / startDistance)));
        }
        return true;
    }

    private void setScale(float newScale) {
        if (newScale == scale) {
            return;
        }
        scale = newScale;
        setScaleX(scale);
        setScaleY(scale);
        if (scaleListener != null) {
            scaleListener.onScaleChanged();
        }
    }
}
