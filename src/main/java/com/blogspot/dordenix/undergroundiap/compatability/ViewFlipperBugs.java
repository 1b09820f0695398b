package com.blogspot.dordenix.undergroundiap.compatability;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper that survives the old platforms' failure on detach ("Receiver not registered"),
 * which is thrown when the flipper's broadcast receiver is unregistered twice.
 */
public final class ViewFlipperBugs extends ViewFlipper {

    /**
     * @param context - owning context.
     */
    public ViewFlipperBugs(final Context context) {
        super(context);
    }

    /**
     * Constructor used when inflated from a layout.
     * @param context - owning context.
     * @param attrs - layout attributes.
     */
    public ViewFlipperBugs(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /** {@inheritDoc} */
    @Override
    protected void onDetachedFromWindow() {
        // Only IllegalArgumentException, the repeated-unregister failure, is swallowed; anything
        // else still reaches the caller.
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            // the receiver was already gone; stop flipping as the platform would have
            stopFlipping();
        }
    }
}
