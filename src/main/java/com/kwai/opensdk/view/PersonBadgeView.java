/*
 * Draws an optional red badge over the top-right corner of this ImageView. show() loads the bitmap
 * and Paint once and redraws; hide() only clears the flag. onLayout keeps the first width so
 * onDraw can tell whether the view was resized since.
 */
package com.kwai.opensdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.widget.ImageView;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.util.DensityUtils;
import com.kwai.opensdk.common.util.ResourceManager;

public class PersonBadgeView extends ImageView {

    private static final int marginPx = DensityUtils
            .dip2px(KwaiAPIFactory.getContext(), 2);
    private boolean showBadge = false;
    private Bitmap badgeBitmap = null;
    private Paint paint = null;
    private Matrix matrix = new Matrix();
    /**
     * Width from the first layout with a non-zero width; later layouts leave it unchanged.
     */
    private int baseWidth;
    private int width;


    public PersonBadgeView(Context context) {
        super(context);
    }

    public void show() {
        showBadge = true;
        if (badgeBitmap == null) {
            badgeBitmap = BitmapFactory.decodeResource(getResources(),
                    ResourceManager.findDrawableByName(getContext(), "kwai_sdk_person_red"));
        }
        if (paint == null) {
            paint = new Paint();
        }
        invalidate();
    }

    public void hide() {
        showBadge = false;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        this.width = r - l;
        if (this.baseWidth == 0) {
            this.baseWidth = this.width;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showBadge) {
            // the view was resized after its first layout: draw the badge at half size
            if(baseWidth != this.width){
                matrix.postScale(0.5F, 0.5F);
                // Scaling comes first, so the offsets are in view pixels: width 80, a 40 px bitmap
                // and a 4 px margin give x = 80 - 20 - 2 = 58 and y = 2.
                matrix.postTranslate(this.width - badgeBitmap.getWidth()/2 - marginPx/2 , marginPx/2);
            }else {
                // Width 100 with the same bitmap and margin gives x = 100 - 40 - 4 = 56 and y = 4.
                matrix.postTranslate(this.baseWidth - badgeBitmap.getWidth() - marginPx, marginPx);
            }
            canvas.drawBitmap(badgeBitmap, matrix, paint);
            // post* calls stack onto the matrix, so it is cleared after every draw.
            matrix.reset();
        }
    }
}
