/*
 * Adds a switch to the ViewPager that turns off user swiping, while code can still change pages
 * through setCurrentItem.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可以开关滑动的viewpager
 *
 * @ClassName ViewPagerFixed
 */
public class ViewPagerFixed extends ViewPager {

	/**
	 * When false, both touch hooks return false, so the pager neither intercepts nor consumes
	 * drags and child views still get their touches.
	 */
	private boolean isScrollable = true;

	public ViewPagerFixed(Context context) {
		super(context);
	}

	public ViewPagerFixed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollable(boolean isCanScroll) {
		this.isScrollable = isCanScroll;
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isScrollable) {
			return super.onTouchEvent(ev);
		} else {
			return false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isScrollable) {
			return super.onInterceptTouchEvent(ev);
		} else {
			return false;
		}
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
	}

}
