/*
 * Abstract holder for a list-item binding. It keeps the bound dated, thumbnailed item plus public
 * title, subtitle and value text views, which a subclass fills from that item.
 */
package app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.model.DatedThumbnailed;
import carbon.widget.TextMarker;
import carbon.widget.TextView;

public abstract class ItemBaseBinding extends ViewDataBinding {
    /**
     * Read on each pass by the subclass, which takes its title, subtitle, date and icon from it;
     * null is allowed.
     */
    @Bindable
    protected DatedThumbnailed item;
    @NonNull
    public final TextView titleView;
    @NonNull
    public final TextView subtitleView;
    @NonNull
    public final TextView valueView;

    protected ItemBaseBinding(Object bindingComponent, View root, int localFieldCount,
                              TextView titleView, TextMarker boldView, TextMarker monoView,
                              TextMarker fillView, TextView subtitleView, TextView valueView) {
        super(bindingComponent, root, localFieldCount);
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.valueView = valueView;
    }
}
