/*
 * Shows the title of one titled object in a label. setTitle, reached directly or through
 * setVariable with BindingIds.item, stores the object, raises bit 0x1 in dirtyFlags and requests a
 * rebind; invalidateAll raises bit 0x2. executeBindings snapshots and zeroes the flags inside a
 * synchronized block, reads getTitle once if the object is present, and sets the label whenever
 * either bit was set.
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
import app.model.Titled;
import carbon.widget.RelativeLayout;
import carbon.widget.TextMarker;
import carbon.widget.TextView;

public class TitleBinding extends TitleBaseBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;
    @Nullable
    private static final SparseIntArray viewsWithIds;
    private long dirtyFlags = -1L;
    @NonNull
    private final RelativeLayout rootLayout;

    static {
        // Both statics are assigned here, before any constructor reads them.
        includes = null;
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(ViewIds.carbon_marker, 2);
    }

    public TitleBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots: the root layout at 0, the label at 1 and the marker, found through
        // viewsWithIds, at 2.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, includes,
                viewsWithIds));
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (BindingIds.item == variableId) {
            // A non-null variable that is not Titled makes the cast throw ClassCastException.
            setTitle((Titled)variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0L) {
                return true;
            }
        }
        return false;
    }

    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 2L;
        }
        requestRebind();
    }

    private TitleBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (TextMarker)bindings[2],
                (TextView)bindings[1]);
        this.label.setTag(null);
        rootLayout = (RelativeLayout)bindings[0];
        rootLayout.setTag(null);
        // Attached to the root before invalidateAll, which requests the first rebind.
        setRootTag(root);
        invalidateAll();
    }

    public void setTitle(@Nullable Titled title) {
        this.title = title;
        synchronized(this) {
            // OR-ing keeps any 0x2 already pending from invalidateAll.
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BindingIds.item);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        String text = null;
        Titled title = this.title;

        // Example: a titled object whose getTitle returns "Inbox" puts "Inbox" in the label. A
        // null object leaves text null, so the label is cleared.
        if ((dirtyFlags & 0x3) != 0) {
            if (title != null) {
                // read title.title
                text = title.getTitle();
            }
        }
        if ((dirtyFlags & 0x3) != 0) {

            TextViewBindingAdapter.setText(this.label, text);
        }
    }
}
