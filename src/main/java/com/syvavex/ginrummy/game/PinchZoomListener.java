/*
 * Turns raw touch events into higher-level callbacks on one OnGesturesListener: drag start, move,
 * stop and cancel; pinch zoom in and out; and double tap. onTouch passes each event first to a
 * ScaleGestureDetector and a GestureDetector, then to a VelocityTracker, and then to its own pan
 * state machine. A pinch starting within one second of the first touch ends the current pan early.
 * The listener must be set before touches arrive, because every callback is invoked without a null
 * check.
 */
package com.syvavex.ginrummy.game;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Обработчик касаний: зум щипком, перетаскивание и двойной тап
 *
 */
public class PinchZoomListener implements View.OnTouchListener {

	/**
	 * Last touch point, used to turn ACTION_MOVE positions into dx and dy deltas.
	 */
	private float mX;
	private float mY;
	/**
	 * Time of the last ACTION_DOWN. onScaleBegin uses it to accept only pinches that begin within
	 * 1000 ms of touching down.
	 */
	private long startTime;
	private final int mScaledMaximumFlingVelocity;
	/**
	 * Created lazily in onTouch and recycled and set to null whenever a gesture ends. This
	 * includes a pinch taking over in onScaleBegin.
	 */
	private VelocityTracker mVelocityTracker;

	private ScaleGestureDetector scaleDetector;
	private GestureDetector.SimpleOnGestureListener doubleTapListener;
	private GestureDetector doubleTapDetector;
	
	private enum Mode {
		UNDEFINED, PAN
	}
	
	public interface OnGesturesListener{
		public void onDoubleTap(float x, float y);
		public void onZoomIn(float x, float y);
		public void onZoomOut(float x, float y);
		public void onDragStarted(float x, float y);
		public void onDragStopped(float x, float y, float velocityX, float velocityY);
		public void onDragMoved(float dx, float dy);
		/**
		 * Вызов метода не гарантируется. Основное событие - onDragStopped, однако в ряде ситуаций он не вызывается.
		 */
		public void onDragCancelled();
	} 
	
	/**
	 * Only PAN causes drag move, stop and cancel callbacks. Once a pinch starts it becomes
	 * UNDEFINED, so the rest of that touch sequence produces no drag callbacks.
	 */
	private Mode mode = Mode.UNDEFINED;
	private OnGesturesListener listener;
	
	public PinchZoomListener(Context context) {
		super();
		
		ViewConfiguration vc = ViewConfiguration.get(context);
		mScaledMaximumFlingVelocity = vc.getScaledMaximumFlingVelocity();
		
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.OnScaleGestureListener() {
					private boolean zoomedIn; //нельзя использовать общий флаг, потому что заранее не известно, в какую сторону будет обнаружено изменение размера и нужно будет четко отследить обнаружение жеста
					private boolean zoomedOut;

					// Returning false keeps the detector measuring the scale factor from the start
					// of the pinch, not from the last event. For example, a spread from 200 px to
					// 300 px fires onZoomIn once. Each direction then fires again only after the
					// opposite direction has fired.
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						
						// пальцы раздвигаются
						if(!zoomedIn && detector.getScaleFactor()  > 1.5f) {
							zoomedIn = true;
							zoomedOut = false;	
							
							listener.onZoomIn(detector.getFocusX(), detector.getFocusY());
						}
						
						// пальцы сдвигаются
						if(!zoomedOut && detector.getScaleFactor()  < 0.66f) {
							zoomedOut = true;
							zoomedIn = false;
							
							listener.onZoomOut(detector.getFocusX(), detector.getFocusY());
						}
						
					    return false;
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						//на всякий случай сбрасываем текущие флаги зума
						zoomedIn = false;
						zoomedOut = false;
						
						// A pinch more than one second after touch-down returns false, so the
						// detector ignores it and the pan continues. Otherwise any active pan ends
						// with onDragStopped, using half the velocity in px/s capped at the
						// maximum fling velocity.
						if((System.currentTimeMillis() - startTime) < 1000){
							if(mode == Mode.PAN){
								mVelocityTracker.computeCurrentVelocity(1000, mScaledMaximumFlingVelocity);
								listener.onDragStopped(detector.getFocusX(), detector.getFocusY(), 0.5f*mVelocityTracker.getXVelocity(), 0.5f*mVelocityTracker.getYVelocity());
							}
							//else - do nothing. Move on.
							
							mVelocityTracker.recycle();
							mVelocityTracker = null;
							mode = Mode.UNDEFINED;
							
							return true;
						}
						return false;
					}

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {

					}
				});
		
		doubleTapListener = new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				listener.onDoubleTap(e.getX(), e.getY());
				return true;
			}
		};
		
		doubleTapDetector = new GestureDetector(context, doubleTapListener);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The mask removes the pointer index, so secondary-pointer down and up events reach the
		// default branch.
		final int action = event.getAction();
		final int actionCode = action & MotionEvent.ACTION_MASK;
		 
		float x = event.getX();
		float y = event.getY();
		// Detect pinch and zoom actions
		scaleDetector.onTouchEvent(event); 
		
		//detect double-tap
		doubleTapDetector.onTouchEvent(event);
		 
		//register velocity
		if(mVelocityTracker==null) mVelocityTracker = VelocityTracker.obtain();
		// A tracker recycled inside scaleDetector.onTouchEvent is replaced here by a fresh one, so
		// the branches below always have a non-null tracker.
		mVelocityTracker.addMovement(event);
		
		switch (actionCode) {
			case MotionEvent.ACTION_DOWN: {
				startTime = System.currentTimeMillis();
				mX = x;
				mY = y;
				
				mode = Mode.PAN;
				
				listener.onDragStarted(x, y);
				
				break;
			}
			
			case MotionEvent.ACTION_UP: {
				if(mode == Mode.PAN){
					mVelocityTracker.computeCurrentVelocity(1000, mScaledMaximumFlingVelocity);
					// Velocity is computed in px/s, limited to the maximum fling velocity, and
					// halved before being reported.
					listener.onDragStopped(x, y, 0.5f*mVelocityTracker.getXVelocity(), 0.5f*mVelocityTracker.getYVelocity());
				}
				//else - do nothing. Move on.
				
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mode = Mode.UNDEFINED;

				mX = x;
				mY = y;
				break;
			}
			
			case MotionEvent.ACTION_MOVE: {
				// getX and getY read the first pointer. mX and mY are updated on every move, so
				// each delta is measured from the previous event.
				float dx = x - mX;
				float dy = y - mY;
				
				if (mode == Mode.PAN) {
					listener.onDragMoved(dx, dy);
				}
	
				mX = x;
				mY = y;
				break;
			}
			
			case MotionEvent.ACTION_CANCEL: {
				if(mode == Mode.PAN){
					// Called only in PAN mode. If a pinch has already taken over, a cancel only
					// resets the state.
					listener.onDragCancelled();
				}
				
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mode = Mode.UNDEFINED;
				break;
			}
				
			default: {
				break;
			}
		}
		// Returning true claims every event, so the view keeps receiving the rest of each touch
		// sequence.
		return true;
	}

	public OnGesturesListener getListener() {
		return listener;
	}

	public void setListener(OnGesturesListener listener) {
		this.listener = listener;
	}

	

	
}
