package it.solvenor.madcommercemobile;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import it.solvenor.madcommercemobile.wise.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop content, laid over the side menu. It moves by scrolling: at scrollX minus the menu width
 * (R.dimen.leftSlidingMenuWidth) its content sits to the right and the menu behind it shows on the
 * left; at 0 the menu is hidden. Horizontal drags and flings open or close it and tell the
 * listener. Touches that start on an ignored view are left to that view.
 * It must have no opaque background of its own, or it would hide the menu.
 */
public class CustomAboveView extends FrameLayout {

	public interface MenuSlidingListener {
		void onMenuStateChanged(Boolean isOpen);
	}

	/**
	 * Time of a full open or close when a drag is let go; shorter moves take a share of it.
	 */
	private static final int SETTLE_DURATION = 500;

	private final Scroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int menuWidth;
	private final List<View> ignoredViews = new ArrayList<View>();
	private final Rect ignoredRect = new Rect();
	private final int[] location = new int[2];
	private MenuSlidingListener menuStateListener;
	private VelocityTracker velocityTracker;
	private float downX;
	private float downY;
	private float lastX;
	private boolean dragging = false;
	/**
	 * True for a gesture this view leaves alone: it started on an ignored view or during a slide.
	 */
	private boolean ignoring = false;

	public CustomAboveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		menuWidth = (int) getResources().getDimension(R.dimen.leftSlidingMenuWidth);
	}

	public void setMenuStateListener(MenuSlidingListener listener) {
		menuStateListener = listener;
	}

	public void addIgnoredView(View v) {
		if (!ignoredViews.contains(v)) {
			ignoredViews.add(v);
		}
	}

	public void clearIgnoredViews() {
		ignoredViews.clear();
	}

	/**
	 * Scrolls to (x, y) in duration ms. The listener is not told: the caller moved it on purpose.
	 */
	public void smoothScrollTo(int x, int y, int duration) {
		scroller.forceFinished(true);
		scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), duration);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			invalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			// While the menu is open the content takes no touch of its own: a tap on it closes the menu.
			return !ignoring && isOpen() && isOnContent(ev.getX());
		case MotionEvent.ACTION_MOVE:
			track(ev);
			return startDragIfNeeded(ev);
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endGesture();
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ignoring) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached when no child took the touch, or when the open content was touched. A touch on
			// the part of the menu uncovered by the content is refused, so it goes on to the menu.
			return !isOpen() || isOnContent(ev.getX());
		case MotionEvent.ACTION_MOVE:
			track(ev);
			if (startDragIfNeeded(ev)) {
				int x = (int) (getScrollX() - (ev.getX() - lastX));
				scrollTo(Math.max(-menuWidth, Math.min(0, x)), 0);
				lastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = velocityTracker.getXVelocity();
				settle(Math.abs(velocity) > minFlingVelocity ? velocity > 0 : -getScrollX() > menuWidth / 2);
			} else if (isOpen() && isOnContent(ev.getX())) {
				settle(false);
			}
			endGesture();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				settle(-getScrollX() > menuWidth / 2);
			}
			endGesture();
			break;
		}
		return true;
	}

	private boolean isOpen() {
		return getScrollX() != 0;
	}

	/**
	 * x is in this view's coordinates; the content starts at minus the scroll.
	 */
	private boolean isOnContent(float x) {
		return x >= -getScrollX();
	}

	private boolean isOnIgnoredView(MotionEvent ev) {
		for (View v : ignoredViews) {
			if (v.isShown()) {
				v.getLocationOnScreen(location);
				ignoredRect.set(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
				if (ignoredRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
					return true;
				}
			}
		}
		return false;
	}

	private void startGesture(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		lastX = downX;
		dragging = false;
		ignoring = !scroller.isFinished() || isOnIgnoredView(ev);
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		} else {
			velocityTracker.clear();
		}
		velocityTracker.addMovement(ev);
	}

	private void track(MotionEvent ev) {
		if (velocityTracker != null) {
			velocityTracker.addMovement(ev);
		}
	}

	/**
	 * A drag starts once the finger has gone past the touch slop, more across than up or down, and
	 * towards a place the view can go: right while closed, left while open.
	 */
	private boolean startDragIfNeeded(MotionEvent ev) {
		if (!dragging && !ignoring) {
			float dx = ev.getX() - downX;
			boolean canMove = dx > 0 ? getScrollX() > -menuWidth : getScrollX() < 0;
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY) && canMove) {
				dragging = true;
				lastX = ev.getX();
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
		}
		return dragging;
	}

	private void endGesture() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * Slides open or closed from where the finger left it, then tells the listener.
	 */
	private void settle(boolean open) {
		int target = open ? -menuWidth : 0;
		smoothScrollTo(target, 0, menuWidth > 0 ? SETTLE_DURATION * Math.abs(target - getScrollX()) / menuWidth : 0);
		if (menuStateListener != null) {
			menuStateListener.onMenuStateChanged(open);
		}
	}
}
