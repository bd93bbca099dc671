/*
 * Builds a horizontal toolbar in code. An identity group holding a logo image and a single-line
 * provider label takes the remaining width, followed by three square buttons in back, refresh,
 * close order. The caller owns the buttons and their click handlers, while create only styles and
 * places them. The shorter overload supplies a default provider name.
 */
package br.com.minelio.app;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

/** Barra superior com a marca MINELIO, o nome do provedor e os botões de navegação. */
public final class YouTubeToolbar {
    /**
     * Converts density-independent units to pixels, rounded to the nearest integer. For example,
     * 48 at density 2.75 gives 132.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public static LinearLayout create(Activity activity, Button close, Button back, Button refresh) {
        return create(activity, close, back, refresh, "YouTube");
    }

    public static LinearLayout create(Activity activity, Button close, Button back, Button refresh, String provider) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(activity, 10), dp(activity, 2), dp(activity, 10), dp(activity, 2));
        bar.setBackgroundColor(0xFF19191E);

        LinearLayout identity = new LinearLayout(activity);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        // The group carries one combined description, so accessibility services read the brand and
        // provider together.
        identity.setContentDescription("MINELIO · " + provider);
        ImageView logo = new ImageView(activity);
        logo.setContentDescription("MINELIO");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try (InputStream in = activity.getAssets().open("minelio-logo.png")) {
            // decodeStream returns null for unreadable data, which leaves the logo view empty.
            logo.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception unavailable) { /* Mantém a barra funcional mesmo sem o asset. */ }
        identity.addView(logo, new LinearLayout.LayoutParams(dp(activity, 72), dp(activity, 26)));

        TextView label = new TextView(activity);
        label.setText(provider);
        label.setTextSize(13);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        // Lets longer provider names shrink from 13 sp to 10 sp in 1 sp steps inside the fixed
        // 70x32 dp box before the end is ellipsized.
        label.setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        label.setIncludeFontPadding(false);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setTypeface(null, Typeface.BOLD);
        label.setTextColor(0xFFF5F5F5);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(dp(activity, 70), dp(activity, 32));
        labelParams.leftMargin = dp(activity, 6);
        identity.addView(label, labelParams);
        // Zero width with weight 1 makes the identity group take all the space left after the
        // three 48 dp buttons.
        bar.addView(identity, new LinearLayout.LayoutParams(0, dp(activity, 48), 1));

        style(activity, back, "‹", "Voltar na página");
        style(activity, refresh, "↻", "Atualizar página");
        style(activity, close, "×", "Fechar e voltar ao MINELIO");
        // The buttons are added in back, refresh, close order, so close always sits at the
        // trailing edge.
        for (Button button : new Button[] { back, refresh, close }) {
            bar.addView(button, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
        }
        return bar;
    }

    /**
     * Padding and both the TextView and View minimum sizes are zeroed, so the glyph centres in the
     * 48 dp square and theme defaults cannot enlarge it.
     */
    private static void style(Activity activity, Button button, String text, String description) {
        button.setText(text);
        button.setContentDescription(description);
        button.setTextSize(24);
        button.setTextColor(0xFFF5F5F5);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setElevation(0);
        StateListDrawable state = new StateListDrawable();
        // StateListDrawable uses the first matching entry. Focus is therefore checked before
        // pressed, so a focused and pressed button shows the focused look. The empty state set
        // comes last as the default.
        state.addState(new int[] { android.R.attr.state_focused }, shape(activity, 0xFF383842, 0xFFA8B6FF));
        state.addState(new int[] { android.R.attr.state_pressed }, shape(activity, 0xFF41414A, 0xFFDDDDED));
        state.addState(new int[] {}, shape(activity, 0xFF202026, 0xFF3C3C45));
        button.setBackground(state);
    }

    /**
     * Returns a filled rounded rectangle with 10 dp corners and a 1 dp border in the given stroke
     * colour.
     */
    private static GradientDrawable shape(Activity activity, int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(activity, 10));
        drawable.setStroke(dp(activity, 1), stroke);
        return drawable;
    }
}
