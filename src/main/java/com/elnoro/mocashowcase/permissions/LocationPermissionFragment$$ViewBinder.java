/*
 * Wires the location page's allow and don't-allow buttons to shareLocationClicked and
 * dontShareLocationClicked. Each sits behind a debouncing click listener that passes on the
 * clicked view. No fragment fields are set. The unbinder keeps both views only so unbind can
 * remove their listeners, and like the other binders it throws if unbind is called a second time.
 */
package com.elnoro.mocashowcase.permissions;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnoro.mocashowcase.R;

public class LocationPermissionFragment$$ViewBinder<T extends LocationPermissionFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // A missing allowLocBtn raises an error that names the handler method from this description.
    view = finder.findRequiredView(source, R.id.allowLocBtn, "method 'shareLocationClicked'");
    unbinder.allowLocView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is forwarded so the handler can make that button unclickable.
        target.shareLocationClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.dontAllowLocBtn, "method 'dontShareLocationClicked'");
    unbinder.dontAllowLocView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.dontShareLocationClicked(p0);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends LocationPermissionFragment> implements Unbinder {
    private T target;

    View allowLocView;
    View dontAllowLocView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Only listeners are removed, because bind assigned nothing on the fragment that would need
     * clearing.
     */
    protected void unbind(T target) {
      allowLocView.setOnClickListener(null);
      dontAllowLocView.setOnClickListener(null);
    }
  }
}
