/*
 * Last page of the permissions pager. It shows whether the device has a default Bluetooth adapter
 * and whether that adapter is on. Its one button turns Bluetooth on if it is off, marks the whole
 * permission setup as finished in shared preferences, then opens the journeys list. onCreateView
 * must run before any click, because it fetches the adapter and sets the button text.
 */
package com.elnoro.mocashowcase.permissions;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elnoro.mocashowcase.JourneysListActivity;
import com.elnoro.mocashowcase.MOCAShowCaseApplication;
import com.elnoro.mocashowcase.R;

public class BluetoothPermissionFragment extends PermissionFragment
{

	private ViewPager mPager;
	private static final String ARG_SECTION_NUMBER = "section_number";

	@BindView(R.id.btToggle)
	Button					btToggle;

	private BluetoothAdapter	mBluetoothAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.bluetooth_permission_layout, container, false);
		ButterKnife.bind(this, rootView);
		// Assumes the fragment sits directly in a ViewPager; any other container type throws
		// ClassCastException here.
		mPager = (ViewPager)container;

		//Bluetooth BT_Adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null)
		{
			// Device does not support Bluetooth
			btToggle.setText(R.string.bt_not_supported);
		}
		else
		{
			// The label shows the adapter state at view creation only, and a later change in
			// Bluetooth state does not update it.
			if (mBluetoothAdapter.isEnabled())
				btToggle.setText(R.string.bt_button_on);
			else
				btToggle.setText(R.string.bt_button_off);
		}
		return rootView;
	}

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static BluetoothPermissionFragment newInstance(int sectionNumber)
	{
		BluetoothPermissionFragment fragment = new BluetoothPermissionFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public boolean canShowNext()
	{
		// Always false, so the custom pager ignores swipes on this final page and the button is
		// the only way forward.
		return false;
	}

	@Override
	public void goToNextFragment()
	{
		//This is the last fragment so nothing here...
	}

	@OnClick(R.id.btToggle)
	public void btToggleClicked() {
		// With no adapter, enabling is skipped, but the setup is still marked finished and the
		// next screen still opens.
		if (mBluetoothAdapter != null)
			if (!mBluetoothAdapter.isEnabled()) {
				// enable() only starts turning the radio on, so the journeys list may open before
				// Bluetooth is up.
				mBluetoothAdapter.enable();
			}

		persistFinishedConfig();
		final Intent intent = new Intent(getContext(), JourneysListActivity.class);
		startActivity(intent);
	}


	private void persistFinishedConfig() {
		SharedPreferences sharedPref = MOCAShowCaseApplication.getSharedPreferences();
		SharedPreferences.Editor editor = sharedPref.edit();

		// Stores 1 under its own key; apply updates the in-memory preferences at once and writes
		// to disk in the background.
		editor.putInt("permissionsConfigured",  1);
		editor.apply();
	}

}
