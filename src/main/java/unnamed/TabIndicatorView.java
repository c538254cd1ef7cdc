/*
 * Draws a sliding tab strip's decorations on top of a horizontal row of tab views.
 * setScrollPosition stores the current tab index and the fraction scrolled toward the next one.
 * onDraw uses them to place and colour a thick indicator under the selected child, interpolating
 * position and colour toward the following child. Colours come from a custom TabColorizer when
 * set, otherwise from DefaultTabColorizer, which cycles through its array; a thin bottom border
 * and short vertical separators are drawn after the indicator.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import io.any.copy.view.SlidingTabLayout;

/**
 * Tab strip that draws the selected-tab indicator, a bottom border and dividers between tabs.
 */
public class TabIndicatorView extends LinearLayout {
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final int dividerColor;
    private final float dividerHeightRatio;
    private final Paint dividerPaint;
    private SlidingTabLayout.TabColorizer tabColorizer;
    private final DefaultTabColorizer defaultColorizer;

    private int selectedPosition;
    private float positionOffset;


    private int foregroundColor;

    public TabIndicatorView(Context context) {
        this(context, null);
    }

    TabIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // LinearLayout skips onDraw by default as a ViewGroup; without this the indicator, border
        // and separators would never appear.
        setWillNotDraw(false);

        // Sizes below are dp times density; at density 3 the border is 6 px, the indicator 24 px
        // and the separator stroke 3 px.
        final float density = getResources().getDisplayMetrics().density;

        // Get tab item foreground color
        final TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);

        foregroundColor = outValue.data;
        dividerColor = withAlpha(foregroundColor, (byte) 0x26); // 15% foreground color.

        defaultColorizer = new DefaultTabColorizer();
        defaultColorizer.setColors(0xFF33B5E5);

        bottomBorderThickness = (int) (2 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(dividerColor);

        selectedIndicatorThickness = (int) (8 * density);
        selectedIndicatorPaint = new Paint();

        // Separators span half the strip height, centred vertically.
        dividerHeightRatio = 0.5f;
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (1 * density));
    }

    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int withAlpha(int color, byte alpha) {
        // A byte above 0x7F would be negative when widened, so only alphas up to 127 come through
        // as given.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
     *              0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        // Each channel is truncated, e.g. red 200 and 100 at ratio 0.25 gives 200*0.25 + 100*0.75
        // = 125; alpha is dropped and the result is opaque.
        return Color.rgb((int) r, (int) g, (int) b);
    }

    public void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        tabColorizer = customTabColorizer;
        invalidate();
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        tabColorizer = null;
        defaultColorizer.setColors(colors);
        invalidate();
    }

    public void setScrollPosition(int position, float positionOffset) {
        // position must be a valid child index when onDraw runs; getChildAt returns null beyond
        // the children and the draw would throw.
        this.selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // The ratio is clamped to [0, 1]; with 0.5 and a 48 px strip the separators are 24 px
        // tall.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeightRatio), 1f) * height);
        final SlidingTabLayout.TabColorizer tabColorizer
                = this.tabColorizer != null
                ? this.tabColorizer
                : defaultColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The argument order makes the offset the weight of the next colour: 0.25
                    // gives 25% next and 75% current.
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Linear interpolation of the edges, e.g. current left 0, next left 100 and offset
                // 0.3 give left 30.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            // Drawn before the border, so the border's 2 dp paint over the bottom of the
            // indicator.
            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // Draws childCount - 1 separators, one at each child's right edge except the last;
        // separatorTop centres them, (48 - 24) / 2 = 12 px from the top.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(withAlpha(foregroundColor, (byte) 0x20)); // 32 alpha.
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Default implementation of {@link SlidingTabLayout.TabColorizer} which cycles
     * through a fixed set of indicator colors.
     */
    static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;

        private DefaultTabColorizer() { }

        @Override
        public final int getIndicatorColor(int position) {
            // Cycles by modulo, e.g. three colours at position 4 give colors[1]; an empty array
            // throws ArithmeticException.
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }
    }

}
