/*
 * Connects the Bluetooth page's layout to its fragment. bind looks up the required toggle view,
 * stores it in the fragment's btToggle field after a cast, and sends its clicks through a
 * debouncing listener to btToggleClicked. It returns an InnerUnbinder that keeps the raw view, so
 * unbind can later remove the listener and clear the field. Each unbinder can be unbound once; a
 * second call throws.
 */
package com.elnoro.mocashowcase.permissions;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.elnoro.mocashowcase.R;

public class BluetoothPermissionFragment$$ViewBinder<T extends BluetoothPermissionFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // The description names the field and the method that need this view, for the error raised
    // when the id is absent from the layout.
    view = finder.findRequiredView(source, R.id.btToggle, "field 'btToggle' and method 'btToggleClicked'");
    target.btToggle = finder.castView(view, R.id.btToggle, "field 'btToggle'");
    // The unbinder keeps its own reference, so it can still reach the view after the fragment's
    // field is cleared.
    unbinder.btToggleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btToggleClicked();
      }
    });
    return unbinder;
  }

  /**
   * Being protected, this can be overridden to return an InnerUnbinder subclass that clears more
   * bindings.
   */
  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends BluetoothPermissionFragment> implements Unbinder {
    /**
     * Set to null after the first unbind, and that null then marks the bindings as already
     * cleared.
     */
    private T target;

    View btToggleView;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      btToggleView.setOnClickListener(null);
      target.btToggle = null;
    }
  }
}
