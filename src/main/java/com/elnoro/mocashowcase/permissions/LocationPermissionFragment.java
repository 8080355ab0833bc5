/*
 * Middle page of the permissions pager, which asks whether location may be shared. Either button
 * marks the question answered, and canShowNext reports that so the pager allows swiping on.
 * Don't-allow stores 0 and advances at once. Allow advances at once when fine location is already
 * granted or below Android M. Otherwise it asks the system, possibly after a rationale dialog, and
 * onRequestPermissionsResult stores the outcome, enables MOCA geo tracking and proximity on a
 * grant, and moves the pager on.
 */
package com.elnoro.mocashowcase.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dortaro.moca.MOCA;
import com.elnoro.mocashowcase.MOCAShowCaseApplication;
import com.elnoro.mocashowcase.R;

public class LocationPermissionFragment extends PermissionFragment implements FragmentCompat.OnRequestPermissionsResultCallback
{

	private ViewPager mPager;
	private static final String ARG_SECTION_NUMBER = "section_number";
	final int					REQUEST_PERMISSION_GEO = 101;
	final String		 				permissionStr = Manifest.permission.ACCESS_FINE_LOCATION;
	/**
	 * Set by either button and never reset, so once answered the page stays swipeable.
	 */
	private boolean			fLocPermissionAnswered = false;
	/**
	 * Ensures goToNextFragment moves the pager only once per instance, even if both buttons fire.
	 */
	private boolean			fNextFragment = false;

	/**
	 * A public no-argument constructor lets the system re-create the fragment; the section number
	 * survives in the arguments set by newInstance.
	 */
	public LocationPermissionFragment()
	{
	}

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static LocationPermissionFragment newInstance(int sectionNumber)
	{
		LocationPermissionFragment fragment = new LocationPermissionFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.location_permission_layout, container, false);
		ButterKnife.bind(this, rootView);
		mPager = (ViewPager)container;
		return rootView;
	}

	@Override
	public boolean canShowNext()
	{
		return fLocPermissionAnswered;
	}

	@OnClick(R.id.allowLocBtn)
	public void shareLocationClicked(View v)
	{
		// Stops repeat taps on this button from starting a second permission request.
		v.setClickable(false);
		fLocPermissionAnswered = true;

		final Context context = getContext();
		// Below Android M, permissions are granted at install, so the runtime request is skipped
		// and the pager advances directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			requestMocaPermissions();
		else
			goToNextFragment();
	}

	@OnClick(R.id.dontAllowLocBtn)
	public void dontShareLocationClicked(View v) {
		v.setClickable(false);

		fLocPermissionAnswered = true;
		Log.d("PERMISSIONS", "Location Permission denied :(");
		persistLocationPreference(false);

		goToNextFragment();

	}

	@Override
	public void goToNextFragment()
	{
		if (!fNextFragment) {
			fNextFragment = true;
			// Example: this page is created with section 1, so the pager moves to item 2, the
			// Bluetooth page. Throws NullPointerException if the fragment was not built by
			// newInstance.
			mPager.setCurrentItem((int) getArguments().get(ARG_SECTION_NUMBER) + 1, true);
		}

	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestMocaPermissions() {
		final Context context = getContext();
		// True when the user denied the permission before without choosing not to be asked again,
		// so the reason is shown first and the request follows from the dialog's button.
		if (shouldShowRequestPermissionRationale(permissionStr)) {
			new AlertDialog.Builder(context)
					.setMessage("We use location to provide you Proximity Experiences at the Airport")
					.setTitle("MOCA Airlines")
					.setNeutralButton("ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The fragment's own requestPermissions sends the result to this
							// fragment's onRequestPermissionsResult.
							requestPermissions(new String[]{permissionStr},
									REQUEST_PERMISSION_GEO);
						}
					})
					.show();
		} else
			requestPermissions(new String[]{permissionStr},
					REQUEST_PERMISSION_GEO);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Only the first entry is checked. A cancelled request (no results), a different permission
		// name or any non-granted result counts as a denial.
		if (grantResults.length == 0 || !permissions[0].equals(permissionStr) || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			Log.e("MOCA", "Location permission denied by the user.");
			// A denial is also reported to MOCA as a tag, in addition to the stored preference.
			MOCA.getInstance().addTag("permissions:denied");

			persistLocationPreference(false);
		}
		else
		{
			// Geo tracking and proximity are switched on only when the grant is confirmed.
			MOCA.setGeoTrackingEnabled(true);
			MOCA.setProximityEnabled(true);

			persistLocationPreference(true);
		}

		// Advances whatever the outcome, through mPager directly, so fNextFragment stays false;
		// example: section 1 moves to item 2.
		mPager.setCurrentItem((int) getArguments().get(ARG_SECTION_NUMBER) + 1, true);
	}

	private void persistLocationPreference(boolean permission) {
		SharedPreferences sharedPref = MOCAShowCaseApplication.getSharedPreferences();
		SharedPreferences.Editor editor = sharedPref.edit();

		// Writes 1 or 0 under its own key, so the notifications answer is kept.
		editor.putInt("locationPermission", permission ? 1 : 0);
		editor.apply();
	}
}
