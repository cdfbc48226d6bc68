/*
 * Shows an arbitrary object as the label of a radio-button row. setValue, reached directly or
 * through setVariable with BindingIds.item, stores the object, sets bit 0x1 in dirtyFlags and
 * requests a rebind, while invalidateAll sets bit 0x2. executeBindings copies and clears the flags
 * inside a synchronized block and rewrites the label when either bit was set.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.BindingIds;
import app.ViewIds;
import carbon.widget.RadioButton;
import carbon.widget.RelativeLayout;
import carbon.widget.TextMarker;
import carbon.widget.TextView;

public class RadioBinding extends RadioBaseBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final SparseIntArray viewsWithIds = new SparseIntArray();
    private long dirtyFlags = -1L;
    @NonNull
    private final RelativeLayout rootLayout;

    static {
        // The radio button and marker take slots 2 and 3 of four; the root layout and label occupy
        // slots 0 and 1.
        viewsWithIds.put(ViewIds.carbon_radioButton, 2);
        viewsWithIds.put(ViewIds.carbon_marker, 3);
    }

    public RadioBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, includes,
                viewsWithIds));
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (BindingIds.item == variableId) {
            setValue(variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Example: the flags are 0 after a pass, 1 after setValue and 2 after invalidateAll.
            // Only 0 reports no pending work.
            if (dirtyFlags != 0L) {
                return true;
            }
        }
        return false;
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigns 0x2 rather than OR-ing it in, so a pending 0x1 is replaced. Both bits lead
            // to the same full rebind, so the label is still refreshed.
            dirtyFlags = 2L;
        }
        requestRebind();
    }

    private RadioBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (TextMarker)bindings[3],
                (RadioButton)bindings[2], (TextView)bindings[1]);
        this.label.setTag(null);
        rootLayout = (RelativeLayout)bindings[0];
        rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void setValue(@Nullable Object value) {
        this.value = value;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        // The change is announced under BindingIds.item, the same ID that setVariable accepts for
        // this value.
        notifyPropertyChanged(BindingIds.item);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        String text = null;
        Object value = this.value;

        // A null value becomes the text "null", since String.valueOf(Object) returns that string
        // for null.
        if ((dirtyFlags & 0x3L) != 0) {
            text = String.valueOf(value);
        }
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.label, text);
        }
    }
}
