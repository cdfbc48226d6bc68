/*
 * Abstract holder for a detail row binding. It keeps the bound item and public references to the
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

public abstract class DetailBaseBinding extends ViewDataBinding {
    /**
     * The item whose title, subtitle, date and icon the subclass copies into the views; it is set
     * only through the subclass setter.
     */
    @Bindable
    protected DatedThumbnailed item;
    @NonNull
    public final TextView titleView;
    @NonNull
    public final TextView subtitleView;
    @NonNull
    public final TextView valueView;

    protected DetailBaseBinding(Object bindingComponent, View root, int localFieldCount, TextView titleView,
                                TextMarker boldView, TextMarker monoView, TextMarker fillView,
                                TextView subtitleView, TextView valueView) {
        super(bindingComponent, root, localFieldCount);
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.valueView = valueView;
    }
}
