/*
 * Abstract holder for a title row binding. It keeps the bound titled object and a public label
 * view, which a subclass fills with its title.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.model.Titled;
import carbon.widget.TextMarker;
import carbon.widget.TextView;

public abstract class TitleBaseBinding extends ViewDataBinding {
    /**
     * The titled object whose getTitle result the subclass shows; it may be null.
     */
    @Bindable
    protected Titled title;
    @NonNull
    public final TextView label;

    protected TitleBaseBinding(Object bindingComponent, View root, int localFieldCount,
                               TextMarker fillView, TextView label) {
        super(bindingComponent, root, localFieldCount);
        this.label = label;
    }
}
