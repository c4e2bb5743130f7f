// Stand-in for the Google Photos partner check (com.google.android.apps.photos.signature.TrustedPartners):
// a package is trusted when one of its signing certificates has a SHA-256 digest in the trusted
// set, written as hex (upper or lower case, with or without colons).
package com.google.android.apps.photos.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * Trusts a package when a signing certificate's SHA-256 digest, as lowercase hex, matches a given
 * digest once its colons are stripped and its case lowered; a null, unknown or unsigned package
 * fails.
 */
public class TrustedPartners {

    private final Context context;
    private final Set<String> trustedDigests = new HashSet<String>();

    public TrustedPartners(Context context, Set<String> trustedCertificates) {
        this.context = context;
        for (String certificate : trustedCertificates) {
            trustedDigests.add(certificate.replace(":", "").toLowerCase());
        }
    }

    public boolean isTrustedApplication(String packageName) {
        if (packageName == null) {
            return false;
        }
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (info.signatures == null) {
            return false;
        }
        for (Signature signature : info.signatures) {
            if (trustedDigests.contains(sha256(signature.toByteArray()))) {
                return true;
            }
        }
        return false;
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
