package com.daldario.zongzi.utils.topsheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;

/**
 * A sheet that slides down from the top of its CoordinatorLayout: expanded, it lies at its laid-out
 * place; hidden (or collapsed, which has no peek), it lies its own height above that, out of sight.
 * setState moves it there in a short slide, reporting the slide and each change of state.
 * States: 1 dragging, 2 settling, 3 expanded, 4 collapsed, 5 hidden.
 */
public class TopSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    private static final int STATE_SETTLING = 2;
    private static final int STATE_EXPANDED = 3;
    private static final int STATE_COLLAPSED = 4;
    private static final int STATE_HIDDEN = 5;

    private static final long SLIDE_MILLIS = 250;

    public abstract static class TopSheetCallback {
        public abstract void onStateChanged(@NonNull View topSheet, int oldState, int newState);

        /**
         * slideOffset runs from 0 (hidden) to 1 (expanded); isOpening tells which way it is moving.
         */
        public abstract void onSlide(@NonNull View topSheet, float slideOffset, @Nullable Boolean isOpening);
    }

    private int state = STATE_HIDDEN;
    private boolean hideable;
    private boolean skipCollapsed;
    private int expandedTop;
    private WeakReference<V> viewRef;
    private TopSheetCallback callback;
    private ValueAnimator slide;

    public TopSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        int top = child.getTop();
        parent.onLayoutChild(child, layoutDirection);
        expandedTop = child.getTop();
        viewRef = new WeakReference<>(child);
        if (slide != null) {
            // A layout during the slide keeps the sheet where the slide has taken it.
            ViewCompat.offsetTopAndBottom(child, top - child.getTop());
        } else {
            ViewCompat.offsetTopAndBottom(child, topOf(state, child) - child.getTop());
            child.setVisibility(state == STATE_EXPANDED ? View.VISIBLE : View.INVISIBLE);
        }
        return true;
    }

    public void setTopSheetCallback(TopSheetCallback callback) {
        this.callback = callback;
    }

    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    public void setSkipCollapsed(boolean skipCollapsed) {
        this.skipCollapsed = skipCollapsed;
    }

    public final int getState() {
        return state;
    }

    public final void setState(final int state) {
        // A sheet hides only when hideable, and skips the collapsed state when told to.
        if (state == this.state || (state == STATE_HIDDEN && !hideable)
                || (state == STATE_COLLAPSED && skipCollapsed)) {
            return;
        }
        final V child = viewRef == null ? null : viewRef.get();
        if (child == null) {
            // Not laid out yet: the first layout places it in this state.
            this.state = state;
            return;
        }
        ViewParent parent = child.getParent();
        if (parent != null && parent.isLayoutRequested() && ViewCompat.isAttachedToWindow(child)) {
            // A pending layout (a new height) comes first.
            child.post(new Runnable() {
                @Override
                public void run() {
                    startSlide(child, state);
                }
            });
        } else {
            startSlide(child, state);
        }
    }

    private int topOf(int state, View child) {
        return state == STATE_EXPANDED ? expandedTop : expandedTop - child.getHeight();
    }

    private void startSlide(final V child, final int target) {
        if (slide != null) {
            slide.removeAllListeners();
            slide.cancel();
        }
        final Boolean opening = target == STATE_EXPANDED;
        child.setVisibility(View.VISIBLE);
        setStateInternal(child, STATE_SETTLING);
        slide = ValueAnimator.ofInt(child.getTop(), topOf(target, child));
        slide.setDuration(SLIDE_MILLIS);
        slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewCompat.offsetTopAndBottom(child, (Integer) animation.getAnimatedValue() - child.getTop());
                if (callback != null && child.getHeight() > 0) {
                    float offset = (child.getTop() - topOf(STATE_HIDDEN, child)) / (float) child.getHeight();
                    callback.onSlide(child, offset, opening);
                }
            }
        });
        slide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                slide = null;
                if (target != STATE_EXPANDED) {
                    child.setVisibility(View.INVISIBLE);
                }
                setStateInternal(child, target);
            }
        });
        slide.start();
    }

    private void setStateInternal(View child, int state) {
        int oldState = this.state;
        if (oldState == state) {
            return;
        }
        this.state = state;
        if (callback != null) {
            callback.onStateChanged(child, oldState, state);
        }
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> TopSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof TopSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with TopSheetBehavior");
        }
        return (TopSheetBehavior<V>) behavior;
    }
}
