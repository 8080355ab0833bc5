/*
 * Wires WelcomeActivity's two clickable views to its handlers. bind looks up each required view in
 * the source and records it on an InnerUnbinder. It then attaches a debouncing click listener that
 * forwards to the target, and returns that unbinder so the listeners can be removed later.
 */
package com.elnoro.mocashowcase;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class WelcomeActivity$$ViewBinder<T extends WelcomeActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    // Created before any lookup so that each view found below can be stored on it and cleared in
    // unbind.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.startShowCaseBtn, "method 'startShowcaseClicked'");
    unbinder.startShowcaseBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.startShowcaseClicked(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.moca_logo, "method 'showAppVersion'");
    unbinder.mocaLogo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.showAppVersion();
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends WelcomeActivity> implements Unbinder {
    private T target;

    View startShowcaseBtn;

    View mocaLogo;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // unbind works once per binder; target is nulled after the first call, so a second call
      // throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      startShowcaseBtn.setOnClickListener(null);
      mocaLogo.setOnClickListener(null);
    }
  }
}
