/*
 * A trash drop target that the floating badge window adds while the badge is being dragged. It
 * inflates the layout "view_kwai_float" into itself and finds the close icon and the tip text by
 * resource name. After each layout it caches the close icon's position on screen. highlightIfOver
 * and isOverTrash both test raw screen coordinates against that cached rectangle, so the highlight
 * and the drop decision always agree.
 */
package com.kwai.opensdk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwai.opensdk.common.util.ResourceManager;

public class FloatTrashView extends RelativeLayout {

    /**
     * The close icon's top-left corner in screen pixels. It stays {0,0} until the first layout
     * pass fills it in.
     */
    int[] location = new int[2];
    ImageView closeView;
    TextView tipView;

    public FloatTrashView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        int layoutId = ResourceManager.findLayoutByName(context, "view_kwai_float");
        LayoutInflater.from(context).inflate(layoutId, this, true);

        closeView = (ImageView) ResourceManager.findViewByName(context, this, "close_iv");
        tipView = (TextView) ResourceManager.findViewByName(context, this, "tip_tv");

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The position is read again on every layout change, so it follows rotation and
                // resizing.
                closeView.getLocationOnScreen(location);
            }
        });
    }

    public void highlightIfOver(float x, float y) {
        // The edges are inclusive. For example, with location (100,1800) and a 60 px icon, x from
        // 100 to 160 and y from 1800 to 1860 count as over the icon.
        if (x >= location[0] && x <= location[0] + closeView.getWidth()
                && y >= location[1] && y <= location[1] + closeView.getHeight()) {
            closeView.setImageResource(ResourceManager.findDrawableByName(getContext(), "skd_trash_press"));
            tipView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        } else {
            // Outside the icon, the normal drawable and the white tip colour are put back, so
            // leaving the area clears the highlight.
            closeView.setImageResource(ResourceManager.findDrawableByName(getContext(), "skd_trash"));
            tipView.setTextColor(getResources().getColor(android.R.color.white));
        }
    }

    /**
     * The same rectangle test as highlightIfOver, used by the drag-release handling to decide
     * whether the badge was dropped on the trash.
     */
    public boolean isOverTrash(float x, float y) {
        return x >= location[0] && x <= location[0] + closeView.getWidth()
            && y >= location[1] && y <= location[1] + closeView.getHeight();
    }

}
