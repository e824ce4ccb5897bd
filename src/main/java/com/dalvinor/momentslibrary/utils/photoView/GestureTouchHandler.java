/*
 * Turns raw MotionEvents into drag, fling and scale callbacks on an OnGestureListener. create
 * picks one of three nested handlers by SDK level, and each one extends the one before it.
 * DefaultTouchHandler does slop-gated dragging and VelocityTracker flings from one pointer.
 * PointerTouchHandler follows one pointer id through multi-touch and tells the base class which
 * index to read. ScaleTouchHandler also feeds every event to a ScaleGestureDetector. The listener
 * field is shared by all three, and handlers built through create get it after construction.
 */
package com.dalvinor.momentslibrary.utils.photoView;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * TouchHandlers abstract the actual touch events from the rest of the Gesture engine
 * All touches are ultimately translated into interactive calls on the passed 
 * gesture engine instance. We provide 3 implementations here: 
 * Default for single-touch, Pointer for multi-touch pointer tracking,
 * and Scale, which relies on the built in android ScaleGestureDetector.
 */
public abstract class GestureTouchHandler {
	public abstract boolean isScaleInProgress();
	public abstract boolean onTouchEvent(MotionEvent event);	
	
	OnGestureListener listener;
	
	/**
	 * Below ECLAIR gets single-touch handling, ECLAIR up to below FROYO gets pointer tracking, and
	 * FROYO or later gets pointer tracking plus pinch scaling.
	 */
	public static GestureTouchHandler create(Context context, OnGestureListener listener) {
		GestureTouchHandler handler;
		
		if (isBefore5) {
			handler = new DefaultTouchHandler(context);
		} else if (isBefore8) {
			handler = new PointerTouchHandler(context);
		} else {
			handler = new ScaleTouchHandler(context);
		}
		
		handler.listener = listener;
		return handler;
	}
	
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private static class PointerTouchHandler extends DefaultTouchHandler {
		/**
		 * Id of the pointer whose coordinates drive dragging; -1 means no pointer is down.
		 */
		private int  activePointerId = -1;
		/**
		 * Index of that pointer within the current event, recomputed on every onTouchEvent before
		 * the base class reads coordinates.
		 */
		private int  activePointerIndex = 0;

        public PointerTouchHandler(Context context) {
			super(context);			
		}

		@Override
        final float getEventX(MotionEvent event) {
			float retValue;
			try {
				retValue = event.getX(activePointerIndex);
			}
			catch (Exception e) {
				retValue = event.getX();
			}
			return retValue;
		}
        
		@Override
        final float getEventY(MotionEvent event) {
			float retValue;
			try {
				retValue = event.getY(activePointerIndex);
			}
			catch (Exception e) {
				retValue = event.getY();
			}
			return retValue;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			final int action = event.getAction();
		    // Masking strips the pointer-index bits so ACTION_POINTER_UP matches whichever finger
		    // lifted.
		    switch (action & MotionEvent.ACTION_MASK) {
		        case MotionEvent.ACTION_DOWN: {
		            // Save the ID of this pointer (for dragging)
		            activePointerId = event.getPointerId(0);
		            break;
		        }
		                
		        case MotionEvent.ACTION_CANCEL:
		        case MotionEvent.ACTION_UP: {
		        	// Release the pointer
		            activePointerId = -1;
		            break;
		        }
		            
		        case MotionEvent.ACTION_POINTER_UP: {
		            // The lifted pointer's index sits in the action's index bits; when the second
		            // finger lifts this yields 1.
		            final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) 
		                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		            final int pointerId = event.getPointerId(pointerIndex);
		            
		            if (pointerId == activePointerId) {
		                // This was our active pointer going up. Choose a new
		                // active pointer and adjust accordingly.
		                final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
		                // The other of the first two pointers takes over: if index 0 lifted, index
		                // 1 is used, otherwise index 0.
		                activePointerId = event.getPointerId(newPointerIndex);
		                // Resetting lastX/lastY to the new pointer's position keeps the next drag
		                // delta from jumping by the distance between the two fingers.
		                lastX = event.getX(newPointerIndex);
		                lastY = event.getY(newPointerIndex);
		            }
		            break;
		        }
		    }

		    // When no pointer is active, pointer id 0 is looked up instead; a -1 result from
		    // findPointerIndex is handled by getEventX/getEventY.
		    activePointerIndex = event.findPointerIndex(activePointerId != -1 ? activePointerId : 0);
		    // The base class then runs the drag and fling logic on the coordinates selected above.
		    return super.onTouchEvent(event);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	private static final class ScaleTouchHandler extends PointerTouchHandler {
		private final ScaleGestureDetector scaleDetector;
	    private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
	
	        @Override
	        public final boolean onScaleBegin(ScaleGestureDetector detector) {
	            // Returning true lets the detector go on reporting this scale gesture.
	            return true;
	        }
	
	        @Override
	        public final void onScaleEnd(ScaleGestureDetector detector) {
	            
	        }
	
	        @Override
	        public final boolean onScale(ScaleGestureDetector detector) {
	        	// Returning true makes the detector measure the next factor from this event, so
	        	// each onScaleBy call carries an incremental factor, not a total since the pinch
	        	// began.
	        	listener.onScaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
	            return true;
	        }
	    };
		
		public ScaleTouchHandler(Context context) {
			super(context);
			scaleDetector = new ScaleGestureDetector(context, this.scaleListener);
		}

		@Override
		public final boolean isScaleInProgress() {
			return scaleDetector.isInProgress();		
		}
		
		@Override
		public final boolean onTouchEvent(MotionEvent event) {
			// The detector sees every event first; its return value is ignored and the drag and
			// fling logic still runs on the same events.
			scaleDetector.onTouchEvent(event);
			return super.onTouchEvent(event);
		}

		
	}
	
	/**
	 * This class implements touch events for single touch devices.
	 * Further, it doesn't perform scaling
	 */
	private static class DefaultTouchHandler extends GestureTouchHandler {
		/**
		 * Obtained on ACTION_DOWN and recycled on UP or CANCEL, so it is null between gestures.
		 */
		private VelocityTracker  velocityTracker;
		private boolean isDragging;
		
		/**
		 * Point the last drag was reported from; it stays at the down point until dragging starts.
		 */
		float lastX;
		float lastY;
		
	    /**
	     * Both come from ViewConfiguration, scaled for the device display.
	     */
	    final float touchSlop;
	    final float minFlingVelocity;

		public DefaultTouchHandler(Context context) {
			final ViewConfiguration configuration = ViewConfiguration.get(context);
	        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	        this.touchSlop = configuration.getScaledTouchSlop();
		}
	
	    float getEventX(MotionEvent event) {
			return event.getX();
		}
	    
		float getEventY(MotionEvent event) {
			return event.getY();
		}
	    
	    @Override
		public boolean isScaleInProgress() {
	        return false;
	    }

	    @Override
		public boolean onTouchEvent(MotionEvent event) {
	        // getAction is compared unmasked, so ACTION_POINTER_DOWN and ACTION_POINTER_UP events
	        // match no case here.
	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN: {
	                velocityTracker = VelocityTracker.obtain();
	                velocityTracker.addMovement(event);
	
	                lastX = getEventX(event);
	                lastY = getEventY(event);
	                isDragging = false;
	                break;
	            }
	
	            case MotionEvent.ACTION_MOVE: {
	            	final float x = getEventX(event);
	            	final float y = getEventY(event);
	            	
	                // Before dragging, lastX/lastY is still the down point, so the slop test
	                // measures total travel from touch-down.
	                final float dx = x - lastX;
	                final float dy = y - lastY;
	
	                if (!isDragging) {
	                	final double length = Math.sqrt(dx * dx + dy * dy);
	                    // Checks if dragging should begin
	                    if (length >= this.touchSlop) {
	                        // Example: with a touchSlop of 8, a move to (5, 6) from the down point
	                        // has length about 7.8 and is ignored, while (6, 6) gives about 8.5,
	                        // starts the drag and reports the full (6, 6) at once.
	                        isDragging = true;
	                    }
	                }
	
	                if (isDragging) {
	                    listener.onDrag(dx, dy);
	
	                    lastX = x;
	                    lastY = y;
	
	                    if (null != velocityTracker) {
	                        // Only movement after dragging starts feeds the velocity tracker.
	                        velocityTracker.addMovement(event);
	                    }
	                }
	                break;
	            }
	
	            case MotionEvent.ACTION_CANCEL: {
	                // Recycle Velocity Tracker
	                if (null != velocityTracker) {
	                    velocityTracker.recycle();
	                    velocityTracker = null;
	                }
	                break;
	            }
	
	            case MotionEvent.ACTION_UP: {
	                if (isDragging) {
	                    if (null != velocityTracker) {
	                        // The lift point becomes the fling's start position.
	                        lastX = getEventX(event);
	                        lastY = getEventY(event);
	
	                        // Compute velocity in pixels per second
	                        velocityTracker.addMovement(event);
	                        // Units of 1000 give velocities in pixels per second.
	                        velocityTracker.computeCurrentVelocity(1000);
	
	                        final float vX = velocityTracker.getXVelocity(), vY = velocityTracker
	                                .getYVelocity();
	
	                        // If the velocity is greater than minVelocity, call
	                        // listener
	                        if (Math.max(Math.abs(vX), Math.abs(vY)) >= this.minFlingVelocity) {
	                        	// A fling is reported when either axis speed reaches
	                        	// minFlingVelocity; velocities are negated, so a finger moving
	                        	// right passes a negative velocityX.
	                        	listener.onFling(lastX, lastY, -vX, -vY);
	                        }
	                    }
	                }
	
	                // Recycle Velocity Tracker
	                if (null != velocityTracker) {
	                    velocityTracker.recycle();
	                    velocityTracker = null;
	                }
	                break;
	            }
	        }
	
	        // Returning true claims the whole gesture, so later MOVE and UP events keep arriving.
	        return true;
	    }
	}	
	
	/**
	 * Receives all gesture output; onScaleBy is called only by the FROYO-and-later handler.
	 */
	public interface OnGestureListener {
		void onScaleBy(float scaleFactor, float focusX, float focusY);		
		void onDrag(float dx, float dy);
		void onFling(float startX, float startY, float velocityX, float velocityY);
	}
	
	/**
	 * Evaluated once when the class loads; FROYO is API 8 and ECLAIR is API 5.
	 */
	private static final boolean isBefore8 = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
	private static final boolean isBefore5 = Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
}
