/*
 * Fills a detail row from one item: its title, subtitle and date go into three text views and its
 * icon into an image view. setItem stores the item, marks bit 0x1 dirty and requests a rebind;
 * invalidateAll marks bit 0x2. executeBindings takes and clears the flags under the lock, reads
 * the item's four values once, then writes all four views. The constructor passes 0 local fields,
 * so changes made inside an item appear only after setItem or invalidateAll runs again.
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
import app.model.DatedThumbnailed;
import carbon.widget.ImageView;
import carbon.widget.RelativeLayout;
import carbon.widget.TextMarker;
import carbon.widget.TextView;

public class DetailBinding extends DetailBaseBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Marker view IDs map to slots 5, 6 and 7. Slots 0 to 4 hold the root, the icon and the three
     * text views.
     */
    @Nullable
    private static final SparseIntArray viewsWithIds = new SparseIntArray();
    private long dirtyFlags = -1L;
    @NonNull
    private final RelativeLayout rootLayout;
    @NonNull
    private final ImageView icon;

    static {
        viewsWithIds.put(ViewIds.carbon_marker, 5);
        viewsWithIds.put(ViewIds.carbon_marker2, 6);
        viewsWithIds.put(ViewIds.carbon_marker3, 7);
    }

    public DetailBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, includes,
                viewsWithIds));
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // A non-null variable that is not a DatedThumbnailed makes the cast throw
        // ClassCastException. A null variable passes the cast and binds no item.
        if (BindingIds.item == variableId) {
            setItem((DatedThumbnailed)variable);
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

    private DetailBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order differs from parameter order: the title is slot 4, the subtitle slot 3 and
        // the value slot 2. Any change to the layout must keep these indices matched.
        super(bindingComponent, root, 0, (TextView)bindings[4],
                (TextMarker)bindings[5], (TextMarker)bindings[6], (TextMarker)bindings[7],
                (TextView)bindings[3], (TextView)bindings[2]);
        this.titleView.setTag(null);
        this.subtitleView.setTag(null);
        this.valueView.setTag(null);
        this.rootLayout = (RelativeLayout)bindings[0];
        this.rootLayout.setTag(null);
        this.icon = (ImageView)bindings[1];
        this.icon.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * The item is stored before the flag is raised under the lock, so a pass that sees bit 0x1
     * reads this item.
     */
    public void setItem(@Nullable DatedThumbnailed item) {
        this.item = item;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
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
        String title = null;
        String subtitle = null;
        String value = null;
        DatedThumbnailed item = this.item;
        Drawable icon = null;

        // With a null item, all four locals stay null and are still written below. The views are
        // therefore set to no text and no image rather than keeping the previous item's content.
        if ((dirtyFlags & 0x3L) != 0) {
            if (item != null) {
                // read item.title
                title = item.getTitle();
                // read item.subtitle
                subtitle = item.getSubtitle();
                // read item.date
                value = item.getDate();
                // read item.icon
                icon = item.getIcon();
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.titleView, title);
            TextViewBindingAdapter.setText(this.subtitleView, subtitle);
            TextViewBindingAdapter.setText(this.valueView, value);
            ImageViewBindingAdapter.setImageDrawable(this.icon, icon);
        }
    }
}
