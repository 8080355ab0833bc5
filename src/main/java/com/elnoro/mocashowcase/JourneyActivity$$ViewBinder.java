/*
 * Binds JourneyActivity's view fields to the views in its inflated layout and attaches the
 * info-panel click handler, then returns an unbinder that undoes both. bind looks up each required
 * view by resource id through the Finder and casts it into the matching target field. It also
 * records the info panel view in the unbinder so that its listener can be removed later.
 * createUnbinder is a hook that subclasses can override to return their own InnerUnbinder. unbind
 * may run once only: a second call throws because the first one clears the target reference.
 */
package com.elnoro.mocashowcase;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class JourneyActivity$$ViewBinder<T extends JourneyActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The description string names the field and the method that depend on this view, for the
    // error raised when the layout lacks it.
    view = finder.findRequiredView(source, R.id.infoPanel, "field 'infoPanel' and method 'toggleInfoPanel'");
    target.infoPanel = finder.castView(view, R.id.infoPanel, "field 'infoPanel'");
    // Kept so that unbind can clear the click listener; the other views need no reference here
    // because only their target fields are nulled.
    unbinder.infoPanelView = view;
    // DebouncingOnClickListener ignores a second click that arrives before the first has been
    // handled, so one tap toggles the panel once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleInfoPanel();
      }
    });
    view = finder.findRequiredView(source, R.id.cellBackground, "field 'backgroundImage'");
    target.backgroundImage = finder.castView(view, R.id.cellBackground, "field 'backgroundImage'");
    view = finder.findRequiredView(source, R.id.journeyTitle, "field 'journeyTitle'");
    target.journeyTitle = finder.castView(view, R.id.journeyTitle, "field 'journeyTitle'");
    view = finder.findRequiredView(source, R.id.captionText, "field 'captionText'");
    target.captionText = finder.castView(view, R.id.captionText, "field 'captionText'");
    view = finder.findRequiredView(source, R.id.profileName, "field 'profileName'");
    target.profileName = finder.castView(view, R.id.profileName, "field 'profileName'");
    view = finder.findRequiredView(source, R.id.countryLabel, "field 'countryLabel'");
    target.countryLabel = finder.castView(view, R.id.countryLabel, "field 'countryLabel'");
    view = finder.findRequiredView(source, R.id.languageLabel, "field 'languageLabel'");
    target.languageLabel = finder.castView(view, R.id.languageLabel, "field 'languageLabel'");
    view = finder.findRequiredView(source, R.id.ageLabel, "field 'ageLabel'");
    target.ageLabel = finder.castView(view, R.id.ageLabel, "field 'ageLabel'");
    view = finder.findRequiredView(source, R.id.flightLabel, "field 'flightLabel'");
    target.flightLabel = finder.castView(view, R.id.flightLabel, "field 'flightLabel'");
    view = finder.findRequiredView(source, R.id.historyLabel, "field 'historyLabel'");
    target.historyLabel = finder.castView(view, R.id.historyLabel, "field 'historyLabel'");
    view = finder.findRequiredView(source, R.id.experiencesList, "field 'experiencesList'");
    target.experiencesList = finder.castView(view, R.id.experiencesList, "field 'experiencesList'");
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends JourneyActivity> implements Unbinder {
    View infoPanelView;

    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    /**
     * Removes the listener before nulling the fields, so the panel view no longer holds a callback
     * into the activity.
     */
    protected void unbind(T target) {
      infoPanelView.setOnClickListener(null);
      target.infoPanel = null;
      target.backgroundImage = null;
      target.journeyTitle = null;
      target.captionText = null;
      target.profileName = null;
      target.countryLabel = null;
      target.languageLabel = null;
      target.ageLabel = null;
      target.flightLabel = null;
      target.historyLabel = null;
      target.experiencesList = null;
    }
  }
}
