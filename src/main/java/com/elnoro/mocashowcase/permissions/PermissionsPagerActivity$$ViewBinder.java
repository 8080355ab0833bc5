/*
 * Binds the activity's page indicator. bind looks up the required view with id titles, casts it
 * into titleIndicator and returns an unbinder. This unbinder keeps no views of its own; unbind
 * only clears titleIndicator, and a second call throws IllegalStateException.
 */
package com.elnoro.mocashowcase.permissions;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnoro.mocashowcase.R;
import com.viewpagerindicator.CirclePageIndicator;

public class PermissionsPagerActivity$$ViewBinder<T extends PermissionsPagerActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.titles, "field 'titleIndicator'");
    // The cast checks that the view really is the indicator type the field expects.
    target.titleIndicator = finder.castView(view, R.id.titles, "field 'titleIndicator'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends PermissionsPagerActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.titleIndicator = null;
    }
  }
}
