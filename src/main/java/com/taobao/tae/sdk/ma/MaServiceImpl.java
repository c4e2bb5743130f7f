/*
 * One object implements both scan service interfaces. The two page methods turn a barcode into a
 * medicine or landing page URL and open it through the injected H5 web page service. The two
 * decode methods hand an image to MaAnalyzeAPI. A camera frame is first converted to a YuvImage,
 * and if that conversion yields null, decode returns null without decoding. Each decode call
 * registers a bar-code parser and a QR parser before it decodes.
 */
package com.taobao.tae.sdk.ma;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.sdk.android.ResultCode;
import com.alibaba.sdk.android.callback.FailureCallback;
import com.alibaba.sdk.android.ma.MaService;
import com.alibaba.sdk.android.util.CommonUtils;
import com.alibaba.sdk.android.web.H5WebPageService;
import com.alibaba.sdk.android.webview.UiSettings;
import com.taobao.ma.analyze.api.MaAnalyzeAPI;
import com.taobao.ma.analyze.helper.MaAnalyzeHelper;
import com.taobao.ma.bar.business.api.MaBarMedicineAPI;
import com.taobao.ma.bar.business.api.MaBarShoppingAPI;
import com.taobao.ma.bar.parser.MaBarParSer;
import com.taobao.ma.common.result.MaResult;
import com.taobao.ma.qr.parser.MaQrParSer;

public final class MaServiceImpl implements MaService, com.taobao.tae.sdk.api.MaService {
    private H5WebPageService webPageService;

    public MaServiceImpl(H5WebPageService webPageService) {
        this.webPageService = webPageService;
    }

    @Override
    public final void showMedicinePage(Activity activity, FailureCallback failureCallback, UiSettings uiSettings, String barCode) {
        openPage(activity, failureCallback, uiSettings, MaBarMedicineAPI.getMedicinePageUrl(barCode));
    }

    @Override
    public final void showLandingPage(Activity activity, FailureCallback failureCallback, UiSettings uiSettings, String barCode) {
        openPage(activity, failureCallback, uiSettings, MaBarShoppingAPI.getLandingPageUrl(barCode));
    }

    private void openPage(Activity activity, FailureCallback fc, UiSettings uiSettings, String url) {
        // A null or empty URL from the business API is reported to the failure callback with
        // result code 501, and no page is opened.
        if (TextUtils.isEmpty(url)) {
            CommonUtils.onFailure(fc, ResultCode.create(501));
        } else {
            Uri maurl = Uri.parse(url);
            Uri.Builder builder = maurl.buildUpon();
            // Appends openType=tae after any existing query, so a URL ending in ?code=1 becomes
            // ?code=1&openType=tae.
            builder.appendQueryParameter("openType", "tae");
            webPageService.showPage(activity, fc, uiSettings, builder.build().toString());
        }
    }

    @Override
    public final MaResult decode(byte[] vrCode, Camera camera, Rect dataRect) {
        YuvImage yuvImage = MaAnalyzeHelper.buildYuvImage(vrCode, camera);
        if (yuvImage != null) {
            // New parser instances are registered with MaAnalyzeAPI on every call, so each frame
            // passed in registers another pair.
            MaAnalyzeAPI.registerResultParser(new MaBarParSer());
            MaAnalyzeAPI.registerResultParser(new MaQrParSer());
            return MaAnalyzeAPI.decode(yuvImage, dataRect);
        } else {
            return null;
        }
    }

    @Override
    public final MaResult decode(YuvImage image, Rect barcodeRect) {
        MaAnalyzeAPI.registerResultParser(new MaBarParSer());
        MaAnalyzeAPI.registerResultParser(new MaQrParSer());
        return MaAnalyzeAPI.decode(image,barcodeRect);
    }

}
