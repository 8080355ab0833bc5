/*
 * Binds SplashActivity's logo and layout fields to their views without a cast, since both fields
 * are plain Views, and returns an unbinder that nulls them. The unbinder works once; a second
 * unbind throws because the first one clears its target.
 */
package com.elnoro.mocashowcase;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class SplashActivity$$ViewBinder<T extends SplashActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    // Building the unbinder through the overridable createUnbinder lets a subclass return its own
    // InnerUnbinder.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.mocaLogo, "field 'mocaLogo'");
    target.mocaLogo = view;
    view = finder.findRequiredView(source, R.id.splashLayout, "field 'splashLayout'");
    target.splashLayout = view;
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends SplashActivity> implements Unbinder {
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
      target.mocaLogo = null;
      target.splashLayout = null;
    }
  }
}
