/*
 * Connects AutoCompleteTagControl's annotated view fields to the views in its inflated layout, and
 * releases them again. The two-argument constructor looks up each id under the given source view
 * and assigns it to the matching field after checking its type. The one-argument form uses the
 * control itself as the source. unbind clears every field and the stored target, so a second call
 * throws IllegalStateException because the target is already null.
 */
package com.fenlavo.brandintegrity.widgets.autocomplete;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.brandintegrity.R;
import com.fenlavo.emoba.widgets.controls.EMEditText;
import com.fenlavo.emoba.widgets.controls.EMTextView;
import com.google.android.flexbox.FlexboxLayout;

public class AutoCompleteTagControl_ViewBinding implements Unbinder {
    private AutoCompleteTagControl target;

    @UiThread
    public AutoCompleteTagControl_ViewBinding(AutoCompleteTagControl target) {
        this(target, target);
    }

    @UiThread
    public AutoCompleteTagControl_ViewBinding(AutoCompleteTagControl target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent under source or the view has another type, and
        // names the field in the message.
        target.tagContainer = Utils.findRequiredViewAsType(source, R.id.tagContainer, "field 'tagContainer'", FlexboxLayout.class);
        target.listContainer = Utils.findRequiredViewAsType(source, R.id.listContainer, "field 'listContainer'", LinearLayout.class);
        target.itemsListView = Utils.findRequiredViewAsType(source, R.id.itemsListView, "field 'itemsListView'", ListView.class);
        target.txtLabel = Utils.findRequiredViewAsType(source, R.id.txtLabel, "field 'txtLabel'", EMTextView.class);
        target.txtEmptyView = Utils.findRequiredViewAsType(source, R.id.txtEmptyView, "field 'txtEmptyView'", EMTextView.class);
        target.txtSearchTerm = Utils.findRequiredViewAsType(source, R.id.txtSearchTerm, "field 'txtSearchTerm'", EMEditText.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AutoCompleteTagControl target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is cleared before the fields, so any later unbind call fails at the null
        // check above.
        this.target = null;

        target.tagContainer = null;
        target.listContainer = null;
        target.itemsListView = null;
        target.txtLabel = null;
        target.txtEmptyView = null;
        target.txtSearchTerm = null;
    }
}
