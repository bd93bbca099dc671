/*
 * Shows the bundled logo as a non-interactive view at 66% opacity, pinned to the bottom-right of a
 * FrameLayout. add sizes it in density-scaled pixels and returns it so the caller can toggle its
 * visibility.
 */
package br.com.minelio.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Native translucent brand mark, drawn above the video. The image is loaded from the
 * app's bundled assets.
 */
public class BrandWatermark extends ImageView {
    public BrandWatermark(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setAlpha(0.66f);
        // Hidden from accessibility, and neither clickable nor focusable, so touches and focus go
        // to the video and controls beneath it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
        setFocusable(false);
        try (InputStream s = context.getAssets().open("minelio-logo.png")) {
            setImageDrawable(Drawable.createFromStream(s, "Minelio plus"));
        } catch (Exception ignored) {
            // A missing or unreadable logo leaves the mark empty.
        }
    }

    public static BrandWatermark add(FrameLayout parent, Context context) {
        BrandWatermark watermark = new BrandWatermark(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp converted to truncated pixels; at density 2.0 the mark is 180 by 50
        // pixels, inset 28 pixels from the right and bottom.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (90 * density), (int) (25 * density), Gravity.BOTTOM | Gravity.RIGHT);
        int inset = (int) (14 * density);
        params.setMargins(0, 0, inset, inset);
        parent.addView(watermark, params);
        return watermark;
    }
}
