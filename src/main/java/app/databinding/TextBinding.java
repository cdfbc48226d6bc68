/*
 * Shows a single string in a label. setText, reached directly or through setVariable with
 * BindingIds.item, stores the string, sets bit 0x1 of dirtyFlags and requests a rebind;
 * invalidateAll sets bit 0x2. executeBindings copies and clears the flags under the lock and, when
 * either bit was set, hands the string to the label as it is.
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
import carbon.widget.RelativeLayout;
import carbon.widget.TextMarker;
import carbon.widget.TextView;

public class TextBinding extends TextBaseBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final SparseIntArray viewsWithIds = new SparseIntArray();
    private long dirtyFlags = -1L;
    @NonNull
    private final RelativeLayout rootLayout;

    static {
        // The marker takes slot 2 of three; the root layout and label are slots 0 and 1.
        viewsWithIds.put(ViewIds.carbon_marker, 2);
    }

    public TextBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, includes,
                viewsWithIds));
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (BindingIds.item == variableId) {
            // The cast accepts null, but any non-String object throws ClassCastException.
            setText((String)variable);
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

    private TextBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (TextMarker)bindings[2],
                (TextView)bindings[1]);
        this.label.setTag(null);
        this.rootLayout = (RelativeLayout)bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void setText(@Nullable String s) {
        text = s;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        // The text is announced under BindingIds.item, the same ID that setVariable routes here.
        notifyPropertyChanged(BindingIds.item);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Unlike the object-valued rows, no String.valueOf is applied, so a null string reaches
        // the label as null rather than as "null".
        String text = this.text;

        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.label, text);
        }
    }
}
