/*
 * Sizes an ImageView to follow its drawable's intrinsic width-to-height proportions. It can also
 * cap the space it uses at a fraction of a chosen ancestor's size. The constructor reads the
 * layout attributes once into final fields. onMeasure takes the spec sizes minus padding and
 * lowers them to the ancestor cap when one applies. It then fits the drawable to width, height or
 * both, and passes EXACTLY specs for the fitted sides to ImageView's own measuring.
 */
package com.calrovio.minionringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int aspectSourceId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectFit is a bit mask: 0x1 fits to width, 0x2 fits to height. With both bits set the
        // image fits inside both dimensions.
        fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 0x1) == 0x1);
        fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 0x2) == 0x2);
        // -1 means no aspectSource attribute was given, which turns off the ancestor cap.
        aspectSourceId = a.getResourceId(R.styleable.AspectRatioImageView_aspectSource, -1);
        // Both ratios default to 1.0, and the cap only runs when at least one ratio differs from
        // 1.0. With both at 1.0, a set aspectSource is ignored.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The size part is read without checking the spec mode, so the fitted sizes below start
        // from whatever number the parent passed.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        double availableWidth = widthSize - paddingWidth;
        double availableHeight = heightSize - paddingHeight;

        if (aspectSourceId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent aspectParent = getParent();
            // Searches upward through ancestors for the one whose id equals aspectSourceId. The
            // search ends at the root view, whose parent in a window is no View.
            while (aspectParent instanceof View && ((View) aspectParent).getId() != aspectSourceId) {
                aspectParent = aspectParent.getParent();
            }
            View aspectSource = aspectParent instanceof View ? (View) aspectParent : null;
            if (aspectSource != null) {
                ViewGroup.LayoutParams aspectSourceLayoutParams = aspectSource.getLayoutParams();
                if (aspectSourceLayoutParams != null) {
                    // A positive layout width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
                    // are negative, so the ancestor's last measured width is used instead.
                    // Example: source width 1000, widthRatio 0.5, padding 20 gives maxWidth 480.
                    double maxWidth = (aspectSourceLayoutParams.width > 0 ? aspectSourceLayoutParams.width :
                            aspectSource.getMeasuredWidth()) * widthRatio - paddingWidth;
                    double maxHeight = (aspectSourceLayoutParams.height > 0 ? aspectSourceLayoutParams.height :
                            aspectSource.getMeasuredHeight()) * heightRatio - paddingHeight;
                    // The cap can only shrink the available space, and a cap of zero or less is
                    // ignored.
                    if (maxWidth > 0.0 && availableWidth > maxWidth)
                        availableWidth = maxWidth;
                    if (maxHeight > 0.0 && availableHeight > maxHeight)
                        availableHeight = maxHeight;
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
                // Resize to fit within view without altering the image's width to height ratio.
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // Drawable reports -1 when it has no intrinsic size, and that case falls back to
                // default measuring.
                if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
                    // The smaller of the two scales keeps the whole image inside both limits.
                    // Example: available 300x400 and intrinsic 100x200 give scales 3 and 2, so the
                    // view becomes 200x400 plus padding.
                    double maxScale = Math.min(Math.abs(availableWidth / intrinsicWidth),
                            Math.abs(availableHeight / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    int scaledWidth = (int) (intrinsicWidth * maxScale + 0.5) + paddingWidth;
                    int scaledHeight = (int) (intrinsicHeight * maxScale + 0.5) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (fitWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0.0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Example: available width 300 and intrinsic 100x50 give height 150 plus
                    // padding. The width spec passes through unchanged.
                    int scaledHeight = (int) (availableWidth * intrinsicHeight / intrinsicWidth + 0.5) + paddingHeight;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (fitHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0.0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Example: available height 200 and intrinsic 100x50 give width 400 plus
                    // padding. The height spec passes through unchanged.
                    int scaledWidth = (int) (availableHeight * intrinsicWidth / intrinsicHeight + 0.5) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
