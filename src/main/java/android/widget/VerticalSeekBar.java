/*
 * Turns a SeekBar upright. Width and height are swapped in onMeasure and onSizeChanged, and the
 * canvas is rotated in onDraw, so the base class lays out and draws a horizontal bar sideways.
 * Touches do not go to SeekBar; onTouchEvent turns y into progress itself and calls the listener
 * kept in this class.
 */
package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A SeekBar standing upright: the bottom is 0, the top is max. A vertical drag sets the progress
 * and tells the listener as SeekBar does: onStartTrackingTouch, onProgressChanged (fromUser
 * true), onStopTrackingTouch.
 */
public class VerticalSeekBar extends SeekBar {

	private OnSeekBarChangeListener listener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The specs are swapped going in and the result is swapped coming out, so SeekBar sizes
		// its track along the view's height.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// SeekBar's track and thumb layout is computed for the rotated frame, where its width is
		// this view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		// After the -90 degree turn, shifting by the height brings the drawing back inside the
		// view, with progress 0 at the bottom.
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	/**
	 * The listener is kept here and not handed to SeekBar, which would report drags as
	 * horizontal.
	 */
	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		listener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a listener or while disabled, the bar takes no touches at all and leaves the
		// event to other views.
		if (!isEnabled() || listener == null) {
			return false;
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			listener.onStartTrackingTouch(this);
		}
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			// The top maps to max and the bottom to 0: with max 600 and height 400, y = 100 gives
			// 600 - 150 = 450.
			setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
			// moves the thumb to the new progress
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			listener.onProgressChanged(this, getProgress(), true);
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// CANCEL ends tracking without moving the progress, so the listener keeps the last
			// reported value.
			listener.onStopTrackingTouch(this);
		}
		return true;
	}
}
