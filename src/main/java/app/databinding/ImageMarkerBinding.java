/*
 * Shows one dated item with an icon in a row: the title, subtitle and date go to three text views
 * inherited from the base class, and the icon goes to an image view held here. Setting the item
 * raises bit 0x1 of dirtyFlags and invalidateAll raises bit 0x2; either one leads executeBindings
 * to read the item once and rewrite all four views. The flags are read and cleared in one
 * synchronized block, so a bit raised by a later setItem survives for the next pass.
 */
package app.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.BindingIds;
import app.ViewIds;
import app.model.DatedIcon;
import carbon.widget.ImageView;
import carbon.widget.RelativeLayout;
import carbon.widget.TextMarker;
import carbon.widget.TextView;

public class ImageMarkerBinding extends ImageMarkerBindingBase {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final SparseIntArray viewsWithIds = new SparseIntArray();
    private long dirtyFlags = -1L;
    @NonNull
    private final RelativeLayout rootLayout;
    @NonNull
    private final ImageView icon;

    static {
        // Marker IDs fill slots 5 to 7 of the eight-slot array. The root, icon and text views in
        // slots 0 to 4 are not listed here.
        viewsWithIds.put(ViewIds.carbon_marker, 5);
        viewsWithIds.put(ViewIds.carbon_marker2, 6);
        viewsWithIds.put(ViewIds.carbon_marker3, 7);
    }

    public ImageMarkerBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, includes,
                viewsWithIds));
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (BindingIds.item == variableId) {
            setItem((DatedIcon)variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public boolean hasPendingBindings() {
        // Returns true from construction until a pass clears the flags, and again after each
        // setItem or invalidateAll.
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

    private ImageMarkerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots 2, 3 and 4 must be text views and slot 1 an image view; otherwise these casts fail
        // with ClassCastException.
        super(bindingComponent, root, 0, (TextView)bindings[4],
                (TextMarker)bindings[5], (TextMarker)bindings[6], (TextMarker)bindings[7],
                (TextView)bindings[3], (TextView)bindings[2]);
        this.dateView.setTag(null);
        this.subtitleView.setTag(null);
        this.titleView.setTag(null);
        this.rootLayout = (RelativeLayout)bindings[0];
        this.rootLayout.setTag(null);
        this.icon = (ImageView)bindings[1];
        this.icon.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Raises bit 0x1 without clearing 0x2, so an earlier invalidateAll is still honoured by the
     * next pass.
     */
    public void setItem(@Nullable DatedIcon item) {
        this.item = item;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BindingIds.item);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        String subtitle = null;
        String date = null;
        DatedIcon item = this.item;
        String title = null;
        Drawable icon = null;

        // Each getter is called once per pass. A null item skips them and leaves title, subtitle,
        // date and icon null.
        if ((dirtyFlags & 0x3L) != 0) {
            if (item != null) {
                title = item.getTitle();
                subtitle = item.getSubtitle();
                icon = item.getIcon();
                date = item.getDate();
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // Runs on every pass with a set bit, including one with a null item, so the date,
            // subtitle, title and icon are blanked rather than left over from an earlier item.
            TextViewBindingAdapter.setText(this.dateView, date);
            TextViewBindingAdapter.setText(this.subtitleView, subtitle);
            TextViewBindingAdapter.setText(this.titleView, title);
            ImageViewBindingAdapter.setImageDrawable(this.icon, icon);
        }
    }
}
