/*
 * Fills MapActivity's mMainWebView from the view with id mapView in the source. It returns an
 * unbinder that sets the field back to null.
 */
package com.elnoro.mocashowcase.map;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnoro.mocashowcase.R;

public class MapActivity$$ViewBinder<T extends MapActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.mapView, "field 'mMainWebView'");
    // castView converts the found view to the field's WebView type, and the description string
    // names the field if the lookup or cast fails.
    target.mMainWebView = finder.castView(view, R.id.mapView, "field 'mMainWebView'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends MapActivity> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind throws, because the first one clears target.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.mMainWebView = null;
    }
  }
}
