/*
 * Abstract holder for a check-box row binding. It keeps the bound value and a public reference to
 * the label view, which a subclass fills with that value's text.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import carbon.widget.CheckBox;
import carbon.widget.TextMarker;
import carbon.widget.TextView;

public abstract class CheckBoxBaseBinding extends ViewDataBinding {
    /**
     * Assigned only through the subclass setter. It is typed Object so that any value can be bound
     * and shown through its string form.
     */
    @Bindable
    protected Object value;
    @NonNull
    public final TextView label;

    protected CheckBoxBaseBinding(Object bindingComponent, View root, int localFieldCount,
                                  CheckBox checkBox, TextMarker boldView, TextView label) {
        super(bindingComponent, root, localFieldCount);
        this.label = label;
    }
}
