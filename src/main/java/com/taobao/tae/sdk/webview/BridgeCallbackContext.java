package com.taobao.tae.sdk.webview;

import android.app.Activity;
import android.webkit.WebView;

import com.taobao.tae.sdk.b_2;
import com.taobao.tae.sdk.constant.ResultCode;
import com.taobao.tae.sdk.model.Result;
import com.taobao.tae.sdk.util.j;

public class BridgeCallbackContext {

	public int requestId;
	public WebView webView;

	// Escapes backslashes so the text can be embedded in a javascript: URL
	static String access$11800(String text) {
		// For example, a\b becomes a\\b; quotes and other characters are left unchanged.
		return text.replace("\\", "\\\\");
	}

	// Loads the given URL into the bridged WebView, if one is attached
	static void access$11900(BridgeCallbackContext context, String url) {
		if (context.webView != null) {
			context.webView.loadUrl(url);
		}
	}
	
	public Activity getActivity(){
		// Throws NullPointerException if webView is unset, and ClassCastException if its context
		// is not an Activity.
		return (Activity) webView.getContext();
	}
	
	public void onFailure(ResultCode resultCode) {
		Result<?> result = Result.result(resultCode);
		onFailure(result);
	}

	public void onFailure(Result<?> result) {
		String json = j.a(result);
		onFailure(json);
	}

	public void onFailure(final String json){
		b_2.a(new e(this, json));
	}
	
	public void success(Result<?> result) {
		String json = j.a(result);
		success(json);
	}
	
	public void success(final String json){
		b_2.a(new d(this, json));
	}
}
