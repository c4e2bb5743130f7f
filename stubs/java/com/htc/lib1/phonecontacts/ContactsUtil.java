// Stand-in for the phone maker's library class com.htc.lib1.phonecontacts.ContactsUtil, which no
// registry serves: contact helpers. The label of a phone number type comes from the platform's
// contacts contract.
package com.htc.lib1.phonecontacts;

import android.content.Context;
import android.provider.ContactsContract;

public class ContactsUtil {

    /**
     * Label of a phone number type such as ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE.
     */
    public static String getPhoneNumberTypeShortString(Context context, int type) {
        return context.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
    }
}
