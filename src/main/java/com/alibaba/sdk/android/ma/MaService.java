package com.alibaba.sdk.android.ma;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.webview.UiSettings;
import com.taobao.ma.common.result.MaResult;

/**
 * 提供扫描和识别二维码，条形码的方法调用入口
 */

public interface MaService {

    /**
     * 对YUV格式的数据进行解码
     * 
     * @param sourceData
     *            YUV格式的数据
     * @param camera
     *            产生数据的相机
     * @param imgRect
     *            解码的区域
     * @return MaResult
     */
    MaResult decode(byte[] sourceData, Camera camera, Rect imgRect);

    /**
     * 对YUV格式的数据进行解码
     * 
     * @param yuvImage
     *            YUV格式的数据
     * @param imgRect
     *            解码的区域
     * @return MaResult
     */
    MaResult decode(YuvImage yuvImage, Rect imgRect);

    /**
     * 显示url对应的页面
     * 
     * @param activity
     *            调用showLandingPage的Activity
     * @param callback
     *            异常时的回调方法
     * @param settings
     *            界面设置
     * @param url
     *            显示的url
     */
    void showLandingPage(Activity activity, FailureCallback callback, UiSettings settings, String url);

    /**
     * 显示药品信息
     *
     * @param activity
     *            调用showMedicinePage的Activity
     * @param callback
     *            异常时的回调方法
     * @param settings
     *            界面设置
     * @param sn
     *            药品条码
     */
    void showMedicinePage(Activity activity, FailureCallback callback, UiSettings settings, String sn);

}
