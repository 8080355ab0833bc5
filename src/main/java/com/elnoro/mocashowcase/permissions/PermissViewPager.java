package com.elnoro.mocashowcase.permissions;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PermissViewPager extends ViewPager
{

	public PermissViewPager(Context context) {
		super(context);
		init(context);
	}

	public PermissViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
	}

	//Don't intercept touch events on the first page
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// On page 0 touches are never intercepted, so they reach the child views.
		return getCurrentItem() == 0
				? false
				: super.onInterceptTouchEvent(ev);
	}

	//prevent right scroll until question answered
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		PermissionsPagerActivity.SectionsPagerAdapter adapter = (PermissionsPagerActivity.SectionsPagerAdapter)this.getAdapter();
		// The page on screen, so canShowNext sees its answer.
		PermissionFragment currentPage = adapter.mCurrentPage;

		// While canShowNext is false the touch is not consumed, so no swipe happens.
		return  currentPage.canShowNext() ? super.onTouchEvent(ev) : false;
	}
}
