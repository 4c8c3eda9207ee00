/*
 * Checks fingerprint unlock of MainActivity from start to end, driving the screens with the
 * WalletTestSupport helpers and playing the sensor through SensorShadow. Each test first calls
 * enableFingerprint, which leaves a locked wallet with biometric unlock on, and then taps
 * Fingerprint. From there the tests check three outcomes: a successful touch opens the same
 * wallet, a sensor error is shown as a toast, and a damaged stored value turns the feature off
 * without opening a session.
 */
package com.telbeto.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;

public class FingerprintTest extends WalletTestSupport {
    /** Creates a wallet, locks it, unlocks it with the password and enables the fingerprint. */
    private String enableFingerprint() {
        createWallet();
        String address = activity.session.getAddress();
        tap(screen(), "Lock");
        type(screen(), "Email", EMAIL);
        type(screen(), "Password", PASSWORD);
        tap(screen(), "Unlock");
        // The password unlock is what brings up the offer to enable the fingerprint, so the offer
        // is checked by its opening words before it is accepted.
        assertTrue(dialogMessage().startsWith("Unlock your wallet and export"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling first lets the click reach the prompt, so SensorShadow holds this prompt's
        // callback and not one left over from an earlier test.
        idle();
        SensorShadow.touch();
        assertEquals("Fingerprint unlock enabled.", toast());
        assertTrue(activity.biometricKeys.isBiometricEnabled());
        // Locking again leaves callers at the locked screen, where the Fingerprint button is.
        tap(screen(), "Lock");
        return address;
    }

    @Test
    public void fingerprintUnlocksTheSameWalletAndShowsItsWif() {
        String address = enableFingerprint();
        tap(screen(), "Fingerprint");
        SensorShadow.touch();
        idle();
        assertEquals(address, activity.session.getAddress());
        assertTrue(shows(screen(), address));

        tap(screen(), "Export private key");
        // The export goes through the fingerprint too, so another touch is needed before the key
        // is shown.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        SensorShadow.touch();
        idle();
        // Importing the shown text again must give the same address, which proves the exported key
        // belongs to this wallet.
        activity.session.importWif(dialogMessage());
        assertEquals(address, activity.session.getAddress());
    }

    @Test
    public void aSensorErrorShowsItsText() {
        enableFingerprint();
        tap(screen(), "Fingerprint");
        // The error code and its text go straight to the app's callback; the toast must repeat the
        // text unchanged and no session may be opened.
        SensorShadow.callback.onAuthenticationError(7, "Too many attempts. Try again later.");
        assertEquals("Too many attempts. Try again later.", toast());
        assertNull(activity.session);
    }

    @Test
    public void anUnusableKeyClearsTheFingerprintSettings() {
        enableFingerprint();
        // Overwrites the stored iv with text that can't be used, so the app has to drop the
        // fingerprint settings.
        activity.getSharedPreferences("telbeto_biometric", 0).edit().putString("iv", "%%").commit();
        tap(screen(), "Fingerprint");
        assertTrue(toast(), toast().startsWith("Biometric unlock needs to be enabled again."));
        assertFalse(activity.biometricKeys.isBiometricEnabled());
        assertNull(activity.session);
    }
}
