/*
 * Wires the notifications page's two buttons to doNotReceiveClicked and receiveClicked, each
 * through a debouncing click listener that forwards the clicked view. Nothing is assigned on the
 * fragment. The returned unbinder keeps the two views so unbind can remove their listeners.
 * Calling unbind a second time throws IllegalStateException.
 */
package com.elnoro.mocashowcase.permissions;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnoro.mocashowcase.R;

public class NotificationsPermissionFragment$$ViewBinder<T extends NotificationsPermissionFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // A missing notReceiveBtn raises an error naming the handler from this description.
    view = finder.findRequiredView(source, R.id.notReceiveBtn, "method 'doNotReceiveClicked'");
    unbinder.notReceiveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Passing the clicked view lets the handler disable exactly that button.
        target.doNotReceiveClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.receiveBtn, "method 'receiveClicked'");
    unbinder.receiveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.receiveClicked(p0);
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends NotificationsPermissionFragment> implements Unbinder {
    private T target;

    View notReceiveView;
    View receiveView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // The null target marks bindings already cleared; the check runs before any listener is
      // touched.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      notReceiveView.setOnClickListener(null);
      receiveView.setOnClickListener(null);
    }
  }
}
