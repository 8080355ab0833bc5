/*
 * Fills a list row's ViewHolder with the title text view and background image view found in the
 * row, and returns an unbinder that nulls both fields. The unbinder works only once: after unbind
 * it clears its target, and any further call throws IllegalStateException.
 */
package com.elnoro.mocashowcase;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class JourneysListActivity$ViewHolder$$ViewBinder<T extends JourneysListActivity.ViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.journeyTitle, "field 'journeyTitle'");
    target.journeyTitle = finder.castView(view, R.id.journeyTitle, "field 'journeyTitle'");
    view = finder.findRequiredView(source, R.id.cellBackground, "field 'cellBackground'");
    target.cellBackground = finder.castView(view, R.id.cellBackground, "field 'cellBackground'");
    return unbinder;
  }

  protected static final class InnerUnbinder<T extends JourneysListActivity.ViewHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * This class is final and has no overridable unbind(T), so the fields are cleared inline.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.journeyTitle = null;
      target.cellBackground = null;

      target = null;
    }
  }
}
