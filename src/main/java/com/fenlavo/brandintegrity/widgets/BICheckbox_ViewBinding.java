/*
 * Fills BICheckbox's two view fields by looking up their ids in a source view and checking their
 * types, and clears them again in unbind. unbind may run only once: a second call finds target
 * null and throws IllegalStateException.
 */
package com.fenlavo.brandintegrity.widgets;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brandintegrity.R;

public class BICheckbox_ViewBinding implements Unbinder {
  private BICheckbox target;

  @UiThread
  public BICheckbox_ViewBinding(BICheckbox target) {
    // Uses the checkbox itself as the view to search.
    this(target, target);
  }

  @UiThread
  public BICheckbox_ViewBinding(BICheckbox target, View source) {
    this.target = target;

    target.checkboxContainer = Utils.findRequiredViewAsType(source, R.id.checkboxContainer, "field 'checkboxContainer'", LinearLayout.class);
    target.ivCheckbox = Utils.findRequiredViewAsType(source, R.id.ivCheckbox, "field 'ivCheckbox'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BICheckbox target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.checkboxContainer = null;
    target.ivCheckbox = null;
  }
}
