package com.htc.camera2.widget;

import android.content.Context;
import android.widget.ImageView;

import com.htc.camera2.rotate.UIRotation;

/**
 * Mode text view whose faded edge depends on rotation and text direction.
 */
class CarouselItemView$CarouselTextImageView extends ImageView {

    final CarouselItemView carouselView;

    public CarouselItemView$CarouselTextImageView(CarouselItemView view, Context context)
    {
        super(context);
        carouselView = view;
}

    @Override
    protected float getTopFadingEdgeStrength()
    {
        // The top edge fades in Portrait with LTR text or InversePortrait with RTL text; otherwise
        // 0, no fade.
        if(carouselView.mUIRotationDelegator.getCurrentRotation() == UIRotation.Portrait && !carouselView.isRtlLanguage() || carouselView.mUIRotationDelegator.getCurrentRotation() == UIRotation.InversePortrait && carouselView.isRtlLanguage())
            return 10F;
        else
            return 0.0F;
}

    @Override
    protected float getBottomFadingEdgeStrength()
    {
        // Mirror of the top edge: InversePortrait with LTR or Portrait with RTL.
        if(carouselView.mUIRotationDelegator.getCurrentRotation() == UIRotation.InversePortrait && !carouselView.isRtlLanguage() || carouselView.mUIRotationDelegator.getCurrentRotation() == UIRotation.Portrait && carouselView.isRtlLanguage())
            return 10F;
        else
            return 0.0F;
}
}
