// Stand-in for the Taobao code-scanning SDK's medicine page lookup
// (com.taobao.ma.bar.business.api.MaBarMedicineAPI): the shop's medicine service is a server that
// can't be had, so the page is the shop's public search for the scanned code.
package com.taobao.ma.bar.business.api;

import android.net.Uri;
import android.text.TextUtils;

public class MaBarMedicineAPI {

    private static final String SEARCH_URL = "https://s.taobao.com/search";

    // Null for an empty code
    public static String getMedicinePageUrl(String barCode) {
        if (TextUtils.isEmpty(barCode)) {
            return null;
        }
        return Uri.parse(SEARCH_URL).buildUpon().appendQueryParameter("q", barCode).build().toString();
    }
}
