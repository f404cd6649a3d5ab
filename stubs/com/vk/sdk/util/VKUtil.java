/* Stand-in for the VK SDK VKUtil: reports a package's certificate fingerprints. */
package com.vk.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VKUtil {

    /**
     * The SHA-1 fingerprints of the package's signatures as upper-case hex without separators, or
     * null when the package is not found or has no signatures.
     */
    public static String[] getCertificateFingerprint(Context ctx, String packageName) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if( (info.signatures == null) || (info.signatures.length == 0) ) {
                return null;
            }
            String[] fingerprints = new String[info.signatures.length];
            for (int i = 0; i < info.signatures.length; ++i) {
                Signature signature = info.signatures[i];
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(signature.toByteArray())) {
                    hex.append(String.format("%02X", b));
                }
                fingerprints[i] = hex.toString();
            }
            return fingerprints;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
