/*
 * Shows one arbitrary object in a check-box row by writing its string form into the label.
 * setValue, called directly or through setVariable, stores the object, raises bit 0x1 in
 * dirtyFlags and requests a rebind; invalidateAll raises bit 0x2 instead. Later, executeBindings
 * takes and clears the flags under the same lock and updates the label when either bit was set.
 * The private constructor ends with invalidateAll, so the first pass writes the label even if no
 * value was ever set.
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
import carbon.widget.CheckBox;
import carbon.widget.RelativeLayout;
import carbon.widget.TextMarker;
import carbon.widget.TextView;

public class CheckBoxBinding extends CheckBoxBaseBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps the check-box and marker view IDs to slots 2 and 3. The root layout and label in slots
     * 0 and 1 are not listed here, yet the private constructor casts them as already filled.
     */
    @Nullable
    private static final SparseIntArray viewsWithIds = new SparseIntArray();
    /**
     * The constructor's call to invalidateAll replaces this starting value with 0x2.
     */
    private long dirtyFlags = -1L;
    @NonNull
    private final RelativeLayout rootLayout;

    static {
        viewsWithIds.put(ViewIds.carbon_checkBox, 2);
        viewsWithIds.put(ViewIds.carbon_marker, 3);
    }

    public CheckBoxBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The 4 is the size of the slot array that the private constructor unpacks.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, includes,
                viewsWithIds));
    }

    /**
     * Only BindingIds.item is handled; any other ID returns false and changes nothing.
     */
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
            if (dirtyFlags != 0L) {
                return true;
            }
        }
        return false;
    }

    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 2L;
        }
        requestRebind();
    }

    private CheckBoxBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (CheckBox)bindings[2],
                (TextMarker)bindings[3], (TextView)bindings[1]);
        this.label.setTag(null);
        this.rootLayout = (RelativeLayout)bindings[0];
        this.rootLayout.setTag(null);
        // Called after every view field is assigned, so the rebind that invalidateAll requests
        // next finds those fields set.
        setRootTag(root);
        invalidateAll();
    }

    public void setValue(@Nullable Object value) {
        this.value = value;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BindingIds.item);
        super.requestRebind();
    }

    /**
     * Example: calling setValue on a fresh binding leaves 0x2 | 0x1 = 0x3. This pass copies 0x3,
     * resets the field to 0 and, because 0x3 & 0x3 is nonzero, writes the label. A null value
     * appears as the text "null", which String.valueOf(Object) returns for null.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        String text = null;
        Object value = this.value;

        if ((dirtyFlags & 0x3L) != 0) {
            text = String.valueOf(value);
        }
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.label, text);
        }
    }
}
