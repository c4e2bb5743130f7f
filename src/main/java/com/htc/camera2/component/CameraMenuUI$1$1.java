/*
 * Builds the drag shadow for a long-pressed capture-mode item. The shadow is 90% of the view's
 * size, turned to match the view's rotation, and held by its center.
 */
package com.htc.camera2.component;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

class CameraMenuUI$1$1  extends View.DragShadowBuilder {final CameraMenuUI$1 outer;
	CameraMenuUI$1$1(CameraMenuUI$1 listener, View view) {
		outer = listener;
		super(view);
	}
	public void onDrawShadow(Canvas canvas)
    {
		// Scaling first keeps the drawing inside the 0.9-sized box from onProvideShadowMetrics.
		// The rotation pivot, given in unscaled units after the scale, lands on the shadow's
		// center: a 200x100 view pivots at (90,45).
		canvas.scale(0.9f, 0.9f);
		canvas.rotate(getView().getRotation(), getView().getWidth()/2, getView().getHeight()/2);
		super.onDrawShadow(canvas);
    }

	
    public void onProvideShadowMetrics(Point shadowSize,  Point shadowTouchPoint) {
        // 宣告 shadow 的長度/寬度
    	float scale = 0.9f;
        // A 200x100 view gives a 180x90 shadow, so the touch point becomes (90,45).
        shadowSize.set( (int)(getView().getWidth() * scale), (int)(getView().getHeight() * scale));

        // 宣告觸碰位置, 必須在長寬的範圍內!
        shadowTouchPoint.set(shadowSize.x / 2, shadowSize.y / 2);
    }
	
}
