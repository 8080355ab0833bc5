/*
 * Binds the experienceName text view of a JourneyActivity list-row holder and returns an unbinder
 * that clears that field. The unbinder nulls its own target after clearing, so a second unbind
 * call throws instead of silently repeating.
 */
package com.elnoro.mocashowcase;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class JourneyActivity$ViewHolder$$ViewBinder<T extends JourneyActivity.ViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // No click listeners are bound, so the unbinder needs no view reference.
    InnerUnbinder<T> unbinder = new InnerUnbinder<T>(target);
    View view;
    view = finder.findRequiredView(source, R.id.experienceName, "field 'experienceName'");
    target.experienceName = finder.castView(view, R.id.experienceName, "field 'experienceName'");
    return unbinder;
  }

  protected static final class InnerUnbinder<T extends JourneyActivity.ViewHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.experienceName = null;

      target = null;
    }
  }
}
