/*
 * Builds the incoming-call answer control: a lock handle in the middle of a circle that the user
 * drags onto one of the call operation views placed around it. Every child tagged "call_operation"
 * is collected once at construction and gets its own Drag, and the lock gets one too. Touches on
 * any of them go to onTouch, which feeds the matching Drag, checks whether the lock's core sits
 * inside an operation, and reports that operation to the select listener at most once per press.
 * Drag callbacks come back through onLayoutParamsChange, which keeps each dragged view inside a
 * circle around the center. Home positions are recomputed whenever the measured size changes and
 * after each finger lift.
 */
package com.dalromex.fonup.dialer.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalromex.fonup.R;
import com.dalromex.fonup.widget.AnsweringArrow;
import com.dalromex.fonup.widget.Drag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncomingCallOperations extends RelativeLayout implements View.OnTouchListener, Drag.ILayoutParamsChangeListener {

	/**
	 * Exact tag value that marks a descendant as a call operation; it is compared with equals, not
	 * as a prefix.
	 */
	private static final String CALL_OPERATION_TAG_PREFIX = "call_operation";

	/**
	 * Armed on ACTION_DOWN and cleared by the first selection during a move or by setting a
	 * listener, so one press reports at most one operation.
	 */
	private boolean mCallOperationEnabled;
	
	protected View mCircleBackground;
	protected ImageView mLock;
	/**
	 * Call operation views in depth-first tree order; getSelectedCallOperation checks them in this
	 * order.
	 */
	protected View[] mCallOperations;
	/**
	 * Parallel to mCallOperations: index i drags view i, and the entry stays null where view i is
	 * null.
	 */
	protected Drag [] mCallOperationsDrag;
	protected Drag mLockDrag;
	
	private ICallOperationSelectListener mCallOperationSelectListener;
	protected AnsweringArrow mLeftArrow;
	protected AnsweringArrow mRightArrow;
	protected AnsweringArrow mTopArrow;

	/**
	 * Operation that handleHighlight last marked selected, kept so it can be deselected once the
	 * lock leaves it.
	 */
	private View lastSelectedCallOperation;
	/**
	 * Size from the last measure pass; it starts at 0, so the first nonzero measure always
	 * triggers placement.
	 */
	private int mLastMeasuredWidth;
	private int mLastMeasuredHeight;
	/**
	 * Per-view-id visibility overrides; an id with no entry counts as visible.
	 */
	private final Map<Integer, Boolean> mVisibleOperatations = new HashMap<Integer, Boolean>();

	public interface ICallOperationSelectListener {

		void onCallOperationSelectListener(View callOperation);

	}
	
	
	
	public IncomingCallOperations(Context context) {
		super(context);
		init();
	}

	public IncomingCallOperations(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IncomingCallOperations(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Order matters: the layout must be inflated before views are looked up, and the Drag array is
	 * sized from mCallOperations. The control starts with its operations and circle hidden.
	 */
	private void init() {
		inflateLayout();
		findCallOperations();
		findAnsweringArrows();
		setupCallOperationsDrags();
		setCallOperationsVisible(false);
		
		
	}

	/**
	 * Starts the side arrows. For a video call it also shows and starts the top arrow; otherwise
	 * the top arrow's visibility is left unchanged.
	 */
	private void initAnimatedArrows(boolean isVideoCall) {
		initArrowsOrientation();
		
		if(isVideoCall) {
			mTopArrow.setVisibility(View.VISIBLE);
		}
		
		if(mLeftArrow != null) {
			mLeftArrow.start();
		}
		
		if(mRightArrow != null) {
			mRightArrow.start();
		}
		
		if(mTopArrow != null && mTopArrow.getVisibility() == View.VISIBLE) {
			mTopArrow.start();
		}
	}

	/**
	 * setRotation sets an absolute angle, so calling this on every start does not add rotations
	 * up.
	 */
	private void initArrowsOrientation() {
		if(mRightArrow != null) {
			mRightArrow.setRotation(180);
		}
		
		if(mTopArrow != null) {
			mTopArrow.setRotation(90);
		}
	}

	/**
	 * Called on detach and whenever this view stops being visible, so the arrows animate only
	 * while shown.
	 */
	private void deinitAnimatedArrows() {
		if(mLeftArrow != null) {
			mLeftArrow.stop();
		}
		
		if(mRightArrow != null) {
			mRightArrow.stop();
		}
		
		if(mTopArrow != null) {
			mTopArrow.stop();
		}
	}

	private void findAnsweringArrows() {
		mLeftArrow = (AnsweringArrow) findViewById(R.id.answer_left_arrow);
		mRightArrow = (AnsweringArrow) findViewById(R.id.answer_right_arrow);
		mTopArrow = (AnsweringArrow) findViewById(R.id.answer_top_arrow);
		
	}

	private void setupCallOperationsDrags() {
		mCallOperationsDrag = new Drag[mCallOperations.length];
		for(int i=0; i<mCallOperations.length;i++) {
			if(mCallOperations[i] != null) {
				mCallOperationsDrag[i] = new Drag(mCallOperations[i]);
				mCallOperationsDrag[i].setLayoutParamsChangeListener(this);
				mCallOperations[i].setOnTouchListener(this);
			}
		}
	}

	/**
	 * Routes a touch to the touched view's Drag by matching view ids, checking the lock first.
	 */
	private void updateCallOperationsDrags(View v, MotionEvent event) {
		int id = v.getId();
		if(id == mLock.getId()) {
			mLockDrag.update(event);
		} else {
			for(int i=0; i<mCallOperationsDrag.length;i++) {
				if((mCallOperationsDrag[i] != null) && (mCallOperations[i].getId() == id)) {
					mCallOperationsDrag[i].update(event);
				}
			}
		}
	}

	private void findCallOperations() {
		List<View> list = new ArrayList<View>();
		findCallOperationsRecusively(this, list);
		mCallOperations = new View[list.size()];
		list.toArray(mCallOperations);
	}

	/**
	 * The walk also descends into tagged groups, so a tagged group and its tagged children are
	 * both collected.
	 */
	private void findCallOperationsRecusively(ViewGroup root, List<View> list) {
		int childCount = root.getChildCount();
		for(int i=0; i< childCount; i++) {
			View view = root.getChildAt(i);
			if(view.getTag() instanceof String) {
				String tag = (String) view.getTag();
				if(CALL_OPERATION_TAG_PREFIX.equals(tag)) {
					list.add(view);
				}
			}
			
			if(view instanceof ViewGroup) {
				findCallOperationsRecusively((ViewGroup) view, list);
			}
		}
	}
	
	/**
	 * Takes effect on the next show, because setCallOperationsVisible reads the map only when
	 * showing.
	 */
	public void setOperationVisible(int resId, boolean visible) {
		mVisibleOperatations.put(resId, visible);
	}
	
	public boolean isOperationVisible(int resId, boolean defaultVisible) {
		Boolean visible = mVisibleOperatations.get(resId);
		return visible != null ? visible.booleanValue() : defaultVisible;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		centerLockIfMeasuredSizeChanged();
	}

	/**
	 * Home positions are reapplied only when the measured size differs from the last one, so a
	 * measure pass at the same size does not pull views back during a drag.
	 */
	private void centerLockIfMeasuredSizeChanged() {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		if(width != mLastMeasuredWidth || height != mLastMeasuredHeight) {
			mLastMeasuredWidth  = width;
			mLastMeasuredHeight = height;
			deployDragableViews();
		}
	}

	/**
	 * The audio, reject and lock views must be present in the inflated layout; the video view may
	 * be absent and is then skipped.
	 */
	private void deployDragableViews() {
		centerLock();
		alignAudioLeft();
		alignVideoTop();
		alignRejectRight();
	}

	/**
	 * Puts the lock's center on the container's center: for a 600x400 container and a 100x100
	 * lock, topMargin is 150 and leftMargin is 250.
	 */
	private void centerLock() {
		MarginLayoutParams lp = (MarginLayoutParams) mLock.getLayoutParams();
		lp.topMargin = (getMeasuredHeight() - mLock.getMeasuredHeight())/2;
		lp.leftMargin = (getMeasuredWidth() - mLock.getMeasuredWidth())/2;
		mLock.setLayoutParams(lp);
	}
	
	/**
	 * Puts the right edge flush with the container's: a view 120 pixels wide in a 600-pixel
	 * container gets leftMargin 480.
	 */
	private void alignRejectRight() {
		View reject = findViewById(R.id.call_operation_reject);
		MarginLayoutParams lp = (MarginLayoutParams) reject.getLayoutParams();
		lp.topMargin = (getMeasuredHeight() - reject.getMeasuredHeight())/2;
		lp.leftMargin = getMeasuredWidth() - reject.getMeasuredWidth();
		reject.setLayoutParams(lp);
	}
	
	private void alignAudioLeft() {
		View audio = findViewById(R.id.call_operation_answer_audio);
		MarginLayoutParams lp = (MarginLayoutParams) audio.getLayoutParams();
		lp.topMargin = (getMeasuredHeight() - audio.getMeasuredHeight())/2;
		lp.leftMargin = 0;
		audio.setLayoutParams(lp);
	}
	
	private void alignVideoTop() {
		View video = findViewById(R.id.call_operation_answer_video);
		if(video != null) {
			MarginLayoutParams lp = (MarginLayoutParams) video.getLayoutParams();
			lp.topMargin = 0;
			lp.leftMargin = (getMeasuredWidth() - video.getMeasuredWidth())/2;
			video.setLayoutParams(lp);
		}
	}
	
	/**
	 * Inflates into this layout itself, so the lock and the circle become children of this view.
	 * The lock's Drag reports back to onLayoutParamsChange, as the operations' Drags do.
	 */
	private void inflateLayout() {
		LayoutInflater.from(getContext()).inflate(R.layout.incoming_call_operations, this);

		mCircleBackground = findViewById(R.id.circle_background);
		mLock = (ImageView) findViewById(R.id.lock);
		mLock.setOnTouchListener(this);
		mLockDrag = new Drag(mLock);
		mLockDrag.setLayoutParamsChangeListener(this);
	}

	public void setCallOperationsVisible() {
		setCallOperationsVisible(true);
	}

	/**
	 * Hiding applies to every operation. Showing applies only to operations whose id is not
	 * overridden as hidden, and leaves the overridden ones as they are.
	 */
	private void setCallOperationsVisible(boolean visible) {
		int visibility = visible ? VISIBLE : GONE;
		mCircleBackground.setVisibility(visibility);
		for (View callOperation : mCallOperations) {
			if(!visible || isOperationVisible(callOperation.getId(), true)) {
				callOperation.setVisibility(visibility);
			}
		}
	}

	/**
	 * Staggers a ring animation across the children of the rings container. With 4 rings each
	 * child is delayed by 0.125 of the animation's duration, so the starts spread over half of one
	 * run. When the whole layout animation is done, the controller is set again so the sequence
	 * restarts.
	 */
	private void initAnimatedRings() {
		final ViewGroup ringsContainer = (ViewGroup) findViewById(R.id.rings);
		if(ringsContainer != null) {
			int ringsCount = ringsContainer.getChildCount();
			if(ringsCount > 0) {
				Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.incoming_call_operations_ring_anim);
				final float delay = 0.5f/ringsCount;

				final LayoutAnimationController controller = new LayoutAnimationController(anim, delay);
				controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
				ringsContainer.setLayoutAnimation(controller);
				ringsContainer.setLayoutAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if(controller.isDone()) {
							ringsContainer.setLayoutAnimation(controller);
						}
					}
				});
			}
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The Drag is updated before the selection check, so the lock's position reflects this
		// event.
		updateCallOperationsDrags(v, event);
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setCallOperationsVisible(true);
				mCallOperationEnabled = true;
				break;

			// On lift, the operations are shown again and every view is put back at its home
			// position.
			case MotionEvent.ACTION_UP:
				setCallOperationsVisible(true);
				deployDragableViews();
				break;
				
			// While armed, the first move that puts the lock over an operation notifies the
			// listener and disarms until the next ACTION_DOWN.
			case MotionEvent.ACTION_MOVE:
				if(mCallOperationEnabled) {
					View selectedOperation = getSelectedCallOperation();
					notifyCallOperationSelected(selectedOperation);
					
					if(selectedOperation != null) {
						mCallOperationEnabled = false;
					}
				}
				break;
		}
		
		// Runs after every event, so highlighting keeps following the lock even after the
		// selection was reported.
		handleHighlight();
		// Consuming every event keeps the rest of the gesture coming to this listener.
		return true;
	}

	private void handleHighlight() {
		View callOperationView = getSelectedCallOperation();
		if (callOperationView != null) {
			if(!callOperationView.isSelected())
				callOperationView.setSelected(true);
			
			lastSelectedCallOperation = callOperationView;
		} else if(lastSelectedCallOperation != null) {
			lastSelectedCallOperation.setSelected(false);
			lastSelectedCallOperation = null;
		}
	
	}

	private void notifyCallOperationSelected(View selectedOperation) {
		if(selectedOperation != null) {
			ICallOperationSelectListener l = mCallOperationSelectListener;
			if(l != null) {
				l.onCallOperationSelectListener(selectedOperation);
			}
		}
	}

	/**
	 * Keeps the dragged view inside a circle around this view's global center. dx and dy are the
	 * drag's start point relative to that center, so relativeX + dx and relativeY + dy give the
	 * current offset from the center. For example, with maxRadius 250 and an offset of (300, 400),
	 * the radius is 500 and mult is 0.5. The offset is scaled to (150, 200) and then turned back
	 * into margins. An offset within the radius leaves lp untouched.
	 */
	@Override
	public void onLayoutParamsChange(Drag drag, MarginLayoutParams lp, int relativeX, int relativeY) {
		Rect rect = new Rect();
		getGlobalVisibleRect(rect);
		
		final int centerX = rect.centerX();
		final int centerY = rect.centerY();
		
		int dx = drag.getStartX() - centerX;
		int dy = drag.getStartY() - centerY;
		
		// keep the dragged view inside the circle around this view's center
		double maxRadius = (getMeasuredWidth() - drag.getView().getMeasuredWidth())/2;
		double currentRadius = Math.sqrt(Math.pow(relativeX + dx, 2) + Math.pow(relativeY + dy, 2));
		if (currentRadius > maxRadius) {
			double mult = maxRadius/currentRadius;
			int newRelativeX = (int) ((relativeX + dx) * mult);
			int newRelativeY = (int) ((relativeY + dy) * mult);
			lp.leftMargin = drag.getInitialLeftMargin() + newRelativeX - dx;
			lp.topMargin = drag.getInitialTopMargin() + newRelativeY - dy;
		}
	}

	/**
	 * The test is containment: view1's visible rect is shrunk on every side by a third of its
	 * shorter side, and the result is true only if that core lies wholly inside view2's visible
	 * rect. For a 90x90 lock, the core is the central 30x30 square.
	 */
	private boolean areViewsIntersect(View view1, View view2) {
		Rect rect1 = new Rect();
		view1.getGlobalVisibleRect(rect1);
		int size = Math.min(rect1.width(), rect1.height());
		int shrinkSize = size / 3;
		rect1.left += shrinkSize;
		rect1.top += shrinkSize;
		rect1.right -= shrinkSize;
		rect1.bottom -= shrinkSize;

		Rect rect2 = new Rect();
		view2.getGlobalVisibleRect(rect2);

		return rect2.contains(rect1);
	}

	private boolean isLockAboveView(View view) {
		return areViewsIntersect(mLock, view);
	}

	/**
	 * Returns the first operation, in collection order, that the lock's core sits within, or null
	 * if there is none.
	 */
	private View getSelectedCallOperation() {
		for (View v : mCallOperations) {
			if(isLockAboveView(v)) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Setting a listener disarms selection until the next ACTION_DOWN.
	 */
	public void setCallOperationSelectListener(ICallOperationSelectListener listener) {
		mCallOperationSelectListener = listener;
		mCallOperationEnabled = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		deinitAnimatedArrows();
		super.onDetachedFromWindow();
	}

	/**
	 * The parameter only decides whether the top arrow is also shown and started.
	 */
	public void setAnsweringArrowsVisible(boolean isVideoCall) {
		initAnimatedArrows(isVideoCall);
	}

	/**
	 * Stops the arrows for INVISIBLE and GONE. Becoming visible again does not restart them; only
	 * setAnsweringArrowsVisible does.
	 */
	@Override
	public void setVisibility(int visibility) {
		if(visibility != View.VISIBLE) {
			deinitAnimatedArrows();
		} 
		super.setVisibility(visibility);
	}
}
