/*
 * Fills a rated row from one dated item: the icon goes into an image view, the date, subtitle and
 * title into text views, and the item's count into a rating bar. setItem stores the item, sets bit
 * 0x1 of dirtyFlags and requests a rebind; invalidateAll sets bit 0x2. executeBindings takes and
 * zeroes the flags under the lock, reads the five values from the item once, and writes all five
 * views when either bit was set. The view fields themselves belong to the base class.
 */
package app.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.RatingBarBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.BindingIds;
import app.ViewIds;
import app.model.DatedItem;
import carbon.widget.ImageView;
import carbon.widget.RelativeLayout;
import carbon.widget.TextMarker;
import carbon.widget.TextView;

public class RatingItemBinding extends RatingItemBindingBase {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final SparseIntArray viewsWithIds = new SparseIntArray();
    private long dirtyFlags = -1;
    @NonNull
    private final RelativeLayout rootLayout;

    static {
        // Marker IDs go to slots 6, 7 and 8 of nine. Slots 0 to 5 hold the root, the icon, three
        // text views and the rating bar.
        viewsWithIds.put(ViewIds.carbon_marker, 6);
        viewsWithIds.put(ViewIds.carbon_marker2, 7);
        viewsWithIds.put(ViewIds.carbon_marker3, 8);
    }

    public RatingItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 9 is the slot count that the private constructor indexes, up to bindings[8].
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, includes, viewsWithIds));
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (BindingIds.item == variableId) {
            // A non-null variable of another type fails the DatedItem cast with
            // ClassCastException.
            setItem((DatedItem)variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 0x2;
        }
        requestRebind();
    }

    private RatingItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 1 must be an image view, slot 3 the rating bar, and slots 2, 4 and 5 text views;
        // otherwise these casts throw.
        super(bindingComponent, root, 0, (ImageView) bindings[1],
                (TextView) bindings[4], (TextMarker) bindings[6], (TextMarker) bindings[7],
                (TextMarker) bindings[8], (AppCompatRatingBar) bindings[3], (TextView) bindings[5],
                (TextView) bindings[2]);
        this.iconView.setTag(null);
        this.dateView.setTag(null);
        this.countView.setTag(null);
        this.subtitleView.setTag(null);
        this.titleView.setTag(null);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * The item is stored before bit 0x1 is raised under the lock, so the pass that sees the bit
     * reads this item.
     */
    public void setItem(@Nullable DatedItem item) {
        this.item = item;
        synchronized(this) {
            dirtyFlags |= 0x1;
        }
        notifyPropertyChanged(BindingIds.item);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // count starts at 0, so a null item sets the rating bar to 0 while the text views and icon
        // receive null.
        int count = 0;
        String subtitle = null;
        String date = null;
        DatedItem item = this.item;
        String title = null;
        Drawable icon = null;

        if ((dirtyFlags & 0x3L) != 0) {

                if (item != null) {
                    // read item.subtitle
                    subtitle = item.getSubtitle();
                    // read item.date
                    date = item.getDate();
                    // read item.count
                    count = item.getCount();
                    // read item.title
                    title = item.getTitle();
                    // read item.icon
                    icon = item.getIcon();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            ImageViewBindingAdapter.setImageDrawable(this.iconView, icon);
            TextViewBindingAdapter.setText(this.dateView, date);
            // The int count is widened to a float rating; for example, a count of 4 gives a rating
            // of 4.0.
            RatingBarBindingAdapter.setRating(this.countView, count);
            TextViewBindingAdapter.setText(this.subtitleView, subtitle);
            TextViewBindingAdapter.setText(this.titleView, title);
        }
    }
}
