/*
 * Contract each pager page keeps: whether swiping on is allowed, and advancing.
 */
package com.elnoro.mocashowcase.permissions;

import android.support.v4.app.Fragment;

public abstract class PermissionFragment extends Fragment {

    public abstract boolean canShowNext();
    public abstract void goToNextFragment();
}
