package com.valtavo.trackman.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * The key hash the API server knows the app by: the SHA-1 of the package's first signing
 * signature, in Base64.
 */
public class KeyHash {

    public static String GetKeyHashEscapeUrl(Context context) throws Exception {
        byte[] signature = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES)
                .signatures[0].toByteArray();
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(signature);
        // NO_WRAP keeps the Base64 on one line. URL encoding then escapes its +, / and =.
        return URLEncoder.encode(Base64.encodeToString(sha1, Base64.NO_WRAP), "UTF-8");
    }
}
