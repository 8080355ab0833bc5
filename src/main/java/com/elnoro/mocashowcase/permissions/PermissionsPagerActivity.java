package com.elnoro.mocashowcase.permissions;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.api.GoogleApiClient;
import com.elnoro.mocashowcase.R;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * Hosts the three-page permission flow in a PermissViewPager, with a circle indicator.
 */
public class PermissionsPagerActivity extends AppCompatActivity
{

	private SectionsPagerAdapter mSectionsPagerAdapter;

	@BindView(R.id.titles)
	CirclePageIndicator titleIndicator;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager mViewPager;

	private GoogleApiClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ButterKnife.bind(this);

		changeStatusBarColor();

		// Create the adapter that will return a fragment for each of the three
		// primary sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (PermissViewPager)findViewById(R.id.container);
		// The cast requires R.id.container to be a PermissViewPager. Assertions are off by default
		// on Android, so a null would only fail at setAdapter.
		assert mViewPager != null;
		mViewPager.setAdapter(mSectionsPagerAdapter);

		//go to the first slide directly
		mViewPager.setCurrentItem(0);

		// The adapter also listens for page changes, but its callbacks do nothing.
		mViewPager.addOnPageChangeListener(mSectionsPagerAdapter);

		// Must come after setAdapter, because the indicator needs an adapter already set on the
		// pager.
		titleIndicator.setViewPager(mViewPager);

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void changeStatusBarColor()
	{
		// Status bar colour and task description need API 21. Older devices keep the defaults.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
		{
			//Color the status bar and set the task description with the MOCA logo and label
			final int MOCA_DARK_RED = 0xff88212d;
			Window window = getWindow();

			// The system-bar flag must be added and translucent status cleared for
			// setStatusBarColor to take effect.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			window.setStatusBarColor(0xff880e4f);

			Bitmap bit = BitmapFactory.decodeResource(getResources(), R.drawable.ic_moca_logo, null);
			ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription("MOCA Sample App", bit, MOCA_DARK_RED );
			setTaskDescription(taskDescription);
		}
	}


	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
	{
		/**
		 * Page count. getItem returns distinct pages only for positions 0 to 2.
		 */
		private int TOTAL_FRAGMENTS = 3;
		private final Context context;
		/**
		 * The page on screen, as the pager last set it through setPrimaryItem.
		 */
		PermissionFragment mCurrentPage;

		public SectionsPagerAdapter(Context context, FragmentManager fm) {
			super(fm);
			this.context = context;
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment;
			switch(position)
			{
				// Each page gets its position as its section number and advances to that position
				// plus one.
				case 0: fragment = NotificationsPermissionFragment.newInstance(position);
						break;

				case 1: fragment = LocationPermissionFragment.newInstance(position);
						break;

				case 2: fragment = BluetoothPermissionFragment.newInstance(position);
						break;

				// Any other position falls back to a notifications page.
				default:
					fragment = NotificationsPermissionFragment.newInstance(position);
			}
			return fragment;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			super.setPrimaryItem(container, position, object);
			mCurrentPage = (PermissionFragment)object;
		}

		@Override
		public int getCount()
		{
			return TOTAL_FRAGMENTS;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			// Case 0, the app's title, comes before the first page, so page 0 takes case 1.
			// Positions outside 0 to 2 return null.
			switch (position + 1) {
				case 0:
					return "MOCA Showcase";
				case 1:
					return "Notifications permission";
				case 2:
					return "Location permission";
				case 3:
					return "Bluetooth status";
			}
			return null;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

}
