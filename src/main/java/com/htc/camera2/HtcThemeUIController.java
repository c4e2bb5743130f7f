/*
 * Fetches theme drawables from HtcCommonUtil for one context and caches them: a color drawable and
 * separate status-bar and action-bar textures. Each getter queries the library only while its
 * cache is null, and resetResources empties all caches so the next calls query again.
 */
package com.htc.camera2;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.htc.lib1.cc.util.HtcCommonUtil;

public class HtcThemeUIController {

    private Context activity;
    private ColorDrawable mMultiplyColorDrawable = null;
    private Drawable mTextureDrawable ;
    private Drawable mActionBarTextureDrawable = null;
    private int mColor;

    public HtcThemeUIController(Context activity) {
        this.activity = activity;
    }

    public void resetResources() {
        mMultiplyColorDrawable = null;
        mTextureDrawable = null;
        mActionBarTextureDrawable = null;
        mColor = 0;
    }

    public ColorDrawable getMultiplyThemeColorDrawable() {
        if (mMultiplyColorDrawable == null) {
            mColor = HtcCommonUtil.getCommonThemeColor(activity, 8);
            mMultiplyColorDrawable = new ColorDrawable(mColor);
        }
        return mMultiplyColorDrawable;
    }

    public Drawable getStatusBarThemeTextureDrawable() {
        if (mTextureDrawable == null) {
            // A null texture stays uncached, so every call queries again until one is returned.
            mTextureDrawable = HtcCommonUtil.getCommonThemeTexture(activity, 0);
        }
        return mTextureDrawable;
    }

    public Drawable getAcionBarThemeTextureDrawable() {
        if (mActionBarTextureDrawable == null) {
            mActionBarTextureDrawable = HtcCommonUtil.getCommonThemeTexture(activity, 2);
        }
        return mActionBarTextureDrawable;
    }
}
