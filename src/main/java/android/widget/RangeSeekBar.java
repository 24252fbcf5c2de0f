/*
 * Draws a horizontal bar with two draggable thumbs and reports the chosen range in the same Number
 * type as the bounds. The thumbs are kept as fractions normMin and normMax between 0 and 1. toX
 * turns a fraction into a pixel for onDraw, and onTouchEvent turns a touch x back into a fraction.
 * A gesture first picks a thumb on ACTION_DOWN, then moves it on MOVE and UP, and valueOf turns
 * both fractions into values for the listener. The clamps in onTouchEvent keep normMin at or below
 * normMax.
 */
package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs over the range absoluteMin..absoluteMax. The thumb nearest to a touch is
 * dragged; the listener hears the values while it moves (isMoving true) and once on release
 * (false).
 */
public class RangeSeekBar<T extends Number> extends View {

	/**
	 * The bounds are fixed at construction; valueOf scales fractions between them.
	 */
	private final T absoluteMin;
	private final T absoluteMax;
	/** The thumbs' places, 0 at absoluteMin and 1 at absoluteMax. */
	private double normMin = 0d;
	/**
	 * Kept at or above normMin by the clamps in onTouchEvent, so the range never inverts.
	 */
	private double normMax = 1d;
	/** True while the left thumb is dragged, false for the right one, null when none is. */
	private Boolean draggingMin;
	/**
	 * May stay null; onTouchEvent then still moves and redraws the thumbs but reports nothing.
	 */
	private OnRangeSeekBarChangeListener<T> listener;
	/**
	 * One Paint reused by every onDraw, with its stroke width and colour reset before each shape.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Twelve density-independent pixels, so a density of 2 gives 24 px; it sets both the thumb
	 * size and the margin at each end of the track.
	 */
	private final float thumbRadius;

	public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
		super(context);
		this.absoluteMin = absoluteMin;
		this.absoluteMax = absoluteMax;
		thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the offered width and a height of three thumb radii, so a thumb two radii across
		// fits with half a radius to spare above and below.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (3 * thumbRadius));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		paint.setStrokeWidth(thumbRadius / 3);
		paint.setColor(Color.LTGRAY);
		// The grey full-length track is drawn first so that the coloured range and the thumbs
		// paint over it.
		canvas.drawLine(toX(0d), y, toX(1d), y, paint);
		paint.setColor(Color.rgb(0x1e, 0x6e, 0xd0));
		canvas.drawLine(toX(normMin), y, toX(normMax), y, paint);
		canvas.drawCircle(toX(normMin), y, thumbRadius, paint);
		canvas.drawCircle(toX(normMax), y, thumbRadius, paint);
	}

	private float toX(double norm) {
		// Keeps one thumb radius free at each end so the thumbs are never cut off; with width 300
		// and radius 12, a fraction of 0.5 lands at 12 + 0.5 * 276 = 150.
		return (float) (thumbRadius + norm * (getWidth() - 2 * thumbRadius));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The inverse of toX, clamped to 0..1: with width 300 and radius 12, x = 150 gives (150 -
		// 12) / 276 = 0.5, and a touch left of the track gives 0.
		double norm = Math.min(1d, Math.max(0d, (event.getX() - thumbRadius) / (getWidth() - 2 * thumbRadius)));
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// The nearer thumb wins. When both thumbs sit on one spot, the distances are equal, so
			// the left thumb is taken only for a touch left of that spot; otherwise the right
			// thumb would be picked and, clamped at normMin, could not move left.
			draggingMin = Math.abs(norm - normMin) < Math.abs(norm - normMax)
					|| (normMin == normMax && norm < normMin);
		} else if (draggingMin != null && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) {
			// ACTION_DOWN only chooses the thumb. Values change on MOVE and UP, and never after
			// CANCEL or when no DOWN came first.
			if (draggingMin) {
				normMin = Math.min(norm, normMax);
			} else {
				normMax = Math.max(norm, normMin);
			}
			invalidate();
			if (listener != null) {
				// isMoving is false only for ACTION_UP, which gives the listener one final report
				// on release.
				listener.onRangeSeekBarValuesChanged(this, valueOf(normMin), valueOf(normMax), action == MotionEvent.ACTION_MOVE);
			}
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Clearing the choice makes later MOVE events ignored until the next ACTION_DOWN.
			draggingMin = null;
		}
		// The event is always consumed, so the view keeps getting the MOVE and UP events of the
		// gesture it started.
		return true;
	}

	/**
	 * The value at a place on the bar, in the type of absoluteMin.
	 */
	@SuppressWarnings("unchecked")
	private T valueOf(double norm) {
		// Linear interpolation: bounds 0..600 at a fraction of 0.25 give 150.0.
		double v = absoluteMin.doubleValue() + norm * (absoluteMax.doubleValue() - absoluteMin.doubleValue());
		if (absoluteMin instanceof Long) {
			// Long and Integer are rounded with Math.round, so 12.5 becomes 13. A Float is
			// narrowed, and any other type falls through to a Double.
			return (T) Long.valueOf(Math.round(v));
		}
		if (absoluteMin instanceof Integer) {
			return (T) Integer.valueOf((int) Math.round(v));
		}
		if (absoluteMin instanceof Float) {
			return (T) Float.valueOf((float) v);
		}
		return (T) Double.valueOf(v);
	}

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue, boolean isMoving);
	}
}
