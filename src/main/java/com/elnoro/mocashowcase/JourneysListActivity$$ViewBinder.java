/*
 * Binds JourneysListActivity's list, progress bar, connection warning and swipe container to views
 * looked up in a source, and wires the back button so that a click calls onRewindClick. bind finds
 * each required view, casts it to the field's type and stores it on the target. It keeps the back
 * button on the unbinder it returns. That unbinder is the handle for releasing these references:
 * unbind nulls the fields and removes the click listener, and a second call throws because the
 * target has already been dropped.
 */
package com.elnoro.mocashowcase;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class JourneysListActivity$$ViewBinder<T extends JourneysListActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    // Building the unbinder through the overridable createUnbinder lets a subclass supply its own
    // InnerUnbinder with extra cleanup.
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.journeyList, "field 'journeyList'");
    target.journeyList = finder.castView(view, R.id.journeyList, "field 'journeyList'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'spinner'");
    target.spinner = finder.castView(view, R.id.progressBar, "field 'spinner'");
    view = finder.findRequiredView(source, R.id.internetWarning, "field 'internetWarning'");
    target.internetWarning = finder.castView(view, R.id.internetWarning, "field 'internetWarning'");
    view = finder.findRequiredView(source, R.id.swipeContainer, "field 'swipeContainer'");
    target.swipeContainer = finder.castView(view, R.id.swipeContainer, "field 'swipeContainer'");
    view = finder.findRequiredView(source, R.id.backButton, "method 'onRewindClick'");
    // The activity has no field for the back button, so the view is kept here; unbind needs it to
    // remove the listener.
    unbinder.backButton = view;
    // The debouncing listener ignores rapid repeated clicks, so a double tap does not run
    // onRewindClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onRewindClick(p0
        );
      }
    });
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends JourneysListActivity> implements Unbinder {
    private T target;

    View backButton;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A null target marks an unbinder that has already been used, so a repeat call fails at once
      // instead of touching the fields again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.journeyList = null;
      target.spinner = null;
      target.internetWarning = null;
      target.swipeContainer = null;

      // Removing the listener drops the anonymous listener's reference to the activity.
      backButton.setOnClickListener(null);
    }
  }
}
