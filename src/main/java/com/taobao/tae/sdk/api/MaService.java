package com.taobao.tae.sdk.api;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.webview.UiSettings;
import com.taobao.ma.common.result.MaResult;

/**
 * 二维码、条码扫描服务接口
 *
 */
public interface MaService {

    /**
     * 标志扫描成功，打开商品的落地页。
     *
     * @param activity activity对象，用于打开相应Activity
     * @param failureCallback 错误回调
     * @param uiSettings 打开webview的UI参数
     * @param barCode 条码的文本字符串信息
     */
    void showLandingPage(final Activity activity, final FailureCallback failureCallback, final UiSettings uiSettings, String barCode);

    /**
     * 指定条形码，显示药品详细信息
     *
     * @param activity activity对象，用于打开相应Activity
     * @param failureCallback 错误回调
     * @param uiSettings 打开webview的UI参数
     * @param barcode 条形码的文本字符串信息
     */
    void showMedicinePage(final Activity activity, final FailureCallback failureCallback, final UiSettings uiSettings, String barcode);


    /* 此处，只做一个简单的封装，主要还是调用Analyze的接口 */

    /**
     * 对于得到的YUV图像解码，解析为码描述对象
     *
     * @param image YuvImage 图片对象
     * @param barcodeRect Rect 如果不为空，表示在图上的哪个区域中来寻找识别，
     * 设置为null表示从整图像查找
     * @return 码描述对象
     */
    MaResult decode(YuvImage image, Rect barcodeRect);

    /**
     * 从相机预览帧数据中解码
     *
     * @param vrCode   相机预览帧数据
     * @param camera   相机对象
     * @param dataRect 区域
     * @return MaResult 码描述对象，无法生成图像时为null
     */
    MaResult decode(byte[] vrCode, Camera camera, Rect dataRect);

}
