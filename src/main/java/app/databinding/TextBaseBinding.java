/*
 * Abstract holder for a plain text row binding. It keeps the bound string and a public label view,
 * which the subclass sets to that string.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import carbon.widget.TextMarker;
import carbon.widget.TextView;

public abstract class TextBaseBinding extends ViewDataBinding {
    /**
     * Passed to the label unchanged, with no conversion.
     */
    @Bindable
    protected String text;
    @NonNull
    public final TextView label;

    protected TextBaseBinding(Object bindingComponent, View root, int localFieldCount,
                              TextMarker fillView, TextView label) {
        super(bindingComponent, root, localFieldCount);
        this.label = label;
    }
}
