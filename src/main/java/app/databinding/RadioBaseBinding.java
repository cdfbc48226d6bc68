/*
 * Abstract holder for a radio-button row binding. It keeps the bound value and a public label
 * view, which a subclass fills with the value's text.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import carbon.widget.RadioButton;
import carbon.widget.TextMarker;
import carbon.widget.TextView;

public abstract class RadioBaseBinding extends ViewDataBinding {
    /**
     * Any object is accepted; the subclass shows it through String.valueOf.
     */
    @Bindable
    protected Object value;
    @NonNull
    public final TextView label;

    protected RadioBaseBinding(Object bindingComponent, View root, int localFieldCount,
                               TextMarker boldView, RadioButton radioButton, TextView label) {
        super(bindingComponent, root, localFieldCount);
        this.label = label;
    }
}
