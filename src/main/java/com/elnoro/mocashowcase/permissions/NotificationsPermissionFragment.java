/*
 * First page of the permissions pager, which asks whether notifications may be received. Either
 * button stores 1 or 0 under notificationPermission, sets the in-memory answered flag and moves
 * the pager one section on. canShowNext lets the pager be swiped on once an answer was given here
 * or is already stored from an earlier run. The fragment must come from newInstance, and
 * onCreateView must have run, before a button is clicked.
 */
package com.elnoro.mocashowcase.permissions;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elnoro.mocashowcase.MOCAShowCaseApplication;
import com.elnoro.mocashowcase.R;

public class NotificationsPermissionFragment extends PermissionFragment{

	private ViewPager mPager;
	/**
	 * Set only when an answer is persisted, and lost if the fragment instance is re-created.
	 */
	private boolean fAnswerGiven;
	private static final String ARG_SECTION_NUMBER = "section_number";

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static NotificationsPermissionFragment newInstance(int sectionNumber) {
		NotificationsPermissionFragment fragment = new NotificationsPermissionFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments( args);
		return fragment;
	}

	@Override
	public void goToNextFragment()
	{
		// No once-only guard here, so each button tap advances again; example: section 0 moves to
		// item 1.
		mPager.setCurrentItem((int)getArguments().get(ARG_SECTION_NUMBER) + 1,  true);
	}

	private boolean isAnswerStored() {
		SharedPreferences sharedPref = MOCAShowCaseApplication.getSharedPreferences();
		// A missing key reads as -1, apart from a stored 0 (not to receive): either stored choice
		// counts as answered.
		int notifPermission = sharedPref.getInt("notificationPermission", -1);

		return notifPermission != -1;
	}

	@OnClick(R.id.notReceiveBtn)
	public void doNotReceiveClicked(View v) {
		// Only the tapped button is disabled, so the other one can still be tapped and overwrite
		// the stored answer.
		v.setClickable(false);
		persistNotificationsPreference(false);
		goToNextFragment();
	}

	@OnClick(R.id.receiveBtn)
	public void receiveClicked(View v) {
		v.setClickable(false);
		persistNotificationsPreference(true);
		goToNextFragment();
	}

	private void persistNotificationsPreference(boolean permission) {
		// The flag is set before the write, so canShowNext is true at once.
		fAnswerGiven = true;
		SharedPreferences sharedPref = MOCAShowCaseApplication.getSharedPreferences();
		SharedPreferences.Editor editor = sharedPref.edit();


		editor.putInt("notificationPermission", permission ? 1 : 0);
		editor.apply();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.notifications_permission_layout, container, false);
		ButterKnife.bind(this, rootView);
		mPager = (ViewPager)container;

		return rootView;
	}

	@Override
	public boolean canShowNext()
	{
		// A stored answer also allows swiping on, even on an instance where no answer was given.
		return fAnswerGiven || isAnswerStored();
	}
}
