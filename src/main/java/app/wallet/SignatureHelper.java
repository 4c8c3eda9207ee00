package app.wallet;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.telbeto.wallet.MainActivity;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * Helpers for reading the app's signing certificates and hashing them.
 */
public abstract class SignatureHelper {
    public static Signature[] getSigningCertificates(MainActivity mainActivity) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = mainActivity.getPackageManager();
        if (Build.VERSION.SDK_INT >= 28) {
            // On API 28+ this asks for signingInfo. With multiple signers it returns the current
            // signers, otherwise the certificate history.
            PackageInfo packageInfo = packageManager.getPackageInfo(mainActivity.getPackageName(), 134217728);
            if (packageInfo.signingInfo == null) {
                return new Signature[0];
            }
            return packageInfo.signingInfo.hasMultipleSigners() ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signingInfo.getSigningCertificateHistory();
        }
        Signature[] signatureArr = packageManager.getPackageInfo(mainActivity.getPackageName(), 64).signatures;
        // A missing signature array becomes empty, so callers never get null.
        return signatureArr == null ? new Signature[0] : signatureArr;
    }

    public static String sha256Hex(byte[] bArr) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bArr);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask stops sign extension, so byte −1 becomes "ff". The output is always 64
                // lowercase hex characters.
                sb.append(String.format(Locale.US, "%02x", Integer.valueOf(b & 255)));
            }
            return sb.toString();
        } catch (Exception unused) {
            // A failed digest returns an empty string rather than throwing.
            return "";
        }
    }
}
