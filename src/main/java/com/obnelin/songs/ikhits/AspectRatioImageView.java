/*
 * Measures an ImageView so that the drawable's aspect ratio sets one or both of its sides. The
 * constructor reads an aspectMode bit mask, an optional ancestor id and two ratios from XML
 * attributes into final fields. onMeasure starts from the spec sizes minus padding and may cap
 * them by a fraction of the named ancestor's size. It then passes EXACTLY specs, computed from the
 * drawable's intrinsic size, to super.onMeasure. With no drawable, no mode bits, or a needed
 * intrinsic side that is not positive, plain ImageView measuring is used.
 */
package com.obnelin.songs.ikhits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final double widthRatio;
    private final double heightRatio;
    private final int parentId;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Resolves the attributes against defStyle; every field is read before recycle(), after which
     * the TypedArray must not be touched.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectMode is a bit mask: bit 1 derives height from width, bit 2 derives width from
        // height, and both together fit the whole drawable inside the available box.
        this.heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        this.widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // NO_ID means no ancestor cap is applied.
        this.parentId  = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1.0, and onMeasure applies the ancestor cap only when at least
        // one differs from 1.0, so a parentId with both ratios left at 1.0 has no effect.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        final int totalHorizontalPadding = getPaddingLeft() + getPaddingRight();
        final int totalVerticalPadding = getPaddingTop() + getPaddingBottom();
        
        // Starting box is the spec size minus padding; under UNSPECIFIED the size is only a hint,
        // and each mode below decides whether it bounds anything.
        double potentialWidth = (widthSpecSize - totalHorizontalPadding);
        double potentialHeight = (heightSpecSize - totalVerticalPadding);
        
        if (parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // Climbs only through View parents; when a parent is not a View the loop ends with no
            // match and no cap is applied.
            View view = (View)getParent();
            while (view != null) {
                // Need to find specified parent view
                if (view.getId() == parentId) {
                    double parentWidth;
                    double parentHeight;
                    
                    ViewGroup.LayoutParams parentLayoutParams = view.getLayoutParams();
                    // layout params containing width/height of the parent view if specified (or -1 or -2 if not)
                    if (parentLayoutParams != null) {
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT or
                        // WRAP_CONTENT falls back to the ancestor's measured width from its last
                        // pass; e.g. ancestor 400 px, widthRatio 0.5 and padding 20 give a cap of
                        // 180.
                        parentWidth = (parentLayoutParams.width > 0 ? parentLayoutParams.width : view.getMeasuredWidth());
                        parentWidth = parentWidth * widthRatio - totalHorizontalPadding;
                        
                        if (parentLayoutParams.height > 0) {
                            parentHeight = parentLayoutParams.height * heightRatio - totalVerticalPadding;
                        } else {
                            parentHeight = view.getMeasuredHeight() * heightRatio - totalVerticalPadding;
                        }                    
                        // The cap only shrinks the box: a non-positive cap (for example ratio 0,
                        // or padding larger than the scaled size) is ignored, and a box already
                        // smaller is kept.
                        if (parentWidth > 0 && potentialWidth > parentWidth) {
                            potentialWidth = parentWidth;
                        }
                        if (parentHeight > 0 && potentialHeight > parentHeight) {
                            potentialHeight = parentHeight;    
                        }
                    }
                    break;
                }
                view = view.getParent() instanceof View ? (View)view.getParent() : null;
            }
        }     

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (heightFromWidth && widthFromHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                
                // A drawable reporting -1 for either side has no ratio to keep, so ImageView
                // measures as usual.
                if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // A single uniform scale lets the drawable fit both sides; e.g. 200x100 in
                    // 300x300 gives scale 1.5, so 300x150. An UNSPECIFIED side does not bound the
                    // scale, and with neither side bounded the drawable keeps its own size.
                    double scale = Math.min(widthSpecMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(potentialWidth / intrinsicWidth),
                            heightSpecMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(potentialHeight / intrinsicHeight));
                    if (scale == Double.MAX_VALUE) {
                        scale = 1.0;
                    }
                    // Adding 0.5 before the int cast rounds to the nearest pixel (149.6 becomes
                    // 150); the padding removed earlier is added back so the content area gets the
                    // scaled size.
                    double scaledIntrinsicWidth = intrinsicWidth * scale + 0.5f;
                    double scaledIntrinsicHeight = intrinsicHeight * scale + 0.5f;
                    
                    int width = (int)scaledIntrinsicWidth + totalHorizontalPadding;
                    int height = (int)scaledIntrinsicHeight + totalVerticalPadding;
    
                    // With EXACTLY on both specs, ImageView's own measuring resolves to these
                    // sizes.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
            } else if (heightFromWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                
                if (intrinsicWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    // Height follows the box width: 300 px for a 200x100 drawable gives
                    // 300*100/200 + 0.5 = 150.5, cast to 150, plus vertical padding; the width
                    // spec passes through unchanged.
                    double scaledHeight = potentialWidth * intrinsicHeight / intrinsicWidth + 0.5f;
                    int height = (int)scaledHeight + totalVerticalPadding;
                    
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
            } else if (widthFromHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                
                if (intrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    // Mirror of the height case: 150 px of height for a 200x100 drawable gives 300
                    // px of width plus horizontal padding, and the height spec is kept.
                    double scaledWidth = potentialHeight * intrinsicWidth / intrinsicHeight + 0.5f;
                    int width = (int)scaledWidth + totalHorizontalPadding;
                    
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                }        
            } else {
                // No mode bit set: plain ImageView measuring, although the ancestor walk above has
                // still run.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }                
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
