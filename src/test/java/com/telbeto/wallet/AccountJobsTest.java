/*
 * Robolectric tests that drive MainActivity through its screens and dialogs with the
 * WalletTestSupport helpers, such as launch, tap, type, dialog and toast. They then check visible
 * text, toasts, the clipboard and activity fields. The tests cover the protection screen, creating
 * a wallet, locking and unlocking, the timed refresh, recovery by key, WIF import and export, and
 * the input checks in setup and import. idle() follows each action whose result arrives later,
 * before the result is read.
 */
package com.telbeto.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;

import app.stubs.NodeApiStandIn;
import app.wallet.AddressCodec;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AccountJobsTest extends WalletTestSupport {
    @Test
    public void startShowsTheProtectionScreenToAnAppNotSignedForRelease() {
        // launch(false) gives a start that this test expects to stop at the protection screen.
        launch(false);
        assertTrue(shows(screen(), "not signed with the release key"));
        assertTrue(find(screen(), Button.class, "Authorize modification") != null);
    }

    @Test
    public void wrongModificationLoginIsRefusedAndExitCloses() {
        launch(false);
        tap(screen(), "Authorize modification");
        type(dialogView(), "Modification login", "someone");
        type(dialogView(), "Modification password", "a guess");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A refused login must leave modification_unlocked false in the preference file that
        // onCreate reads.
        assertEquals("Invalid modification login.", toast());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("telbeto_app_protection", 0)
                .getBoolean("modification_unlocked", false));
        tap(screen(), "Exit");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void createdWalletShowsItsKeyThenLocksAndUnlocksToTheSameAddress() {
        String key = tapCreateWallet();
        // A recovery key is four groups of six uppercase hex digits joined by hyphens.
        assertTrue(key, key.matches("[0-9A-F]{6}(-[0-9A-F]{6}){3}"));
        // Copy does not close the dialog, so the same dialog still offers Continue afterwards.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(key, clipboard());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After Continue, a dialog about exporting the private key is shown.
        assertTrue(shows(dialogView(), "Export your private key"));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> shows(d.getWindow().getDecorView(), "Unlock your wallet and export")));
        String address = activity.session.getAddress();
        assertTrue(addressOk(address) && shows(screen(), address));

        // Locking nulls session, and unlocking with the same credentials must give back the same
        // address.
        tap(screen(), "Lock");
        assertNull(activity.session);
        assertTrue(shows(screen(), "Unlock your wallet"));
        type(screen(), "Email", EMAIL);
        type(screen(), "Password", PASSWORD);
        tap(screen(), "Unlock");
        assertEquals(address, activity.session.getAddress());
        assertTrue(shows(screen(), address));
    }

    @Test
    public void refreshRepeatsEveryFifteenSecondsUntilLocked() throws Exception {
        createWallet();
        NodeApiStandIn.credit(activity.session.getAddress(), 100000000L);
        // Idling 15 seconds runs the refresh that scheduleRefresh queued, and the credited
        // 100000000 satoshis must show as 1.00000000 XLN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor("the timed refresh", () -> shows(screen(), "1.00000000 XLN"));
        tap(screen(), "Lock");
        // After locking, a minute of idling must leave no refresh running and nothing queued on
        // the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(activity.refreshStarted);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void recoveryKeyRestoresTheWalletOnANewInstall() {
        String key = createWallet();
        String address = activity.session.getAddress();
        // Clearing these two preference files makes the next launch act like a fresh install.
        for (String name : Arrays.asList("telbeto_security", "telbeto_wallet")) {
            activity.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
        }
        launch(true);
        tap(screen(), "Recover existing wallet");
        // The key is typed in lowercase and is still accepted.
        fillReset(key.toLowerCase(), "another long password");
        assertEquals(address, activity.session.getAddress());
        assertTrue(shows(screen(), address));
    }

    @Test
    public void importedWifGivesItsAddressAndARecoveryKey() {
        launch(true);
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("wif", " " + LEDGER_WIF + "\n"));
        tap(screen(), "Import existing wallet");
        type(dialogView(), "Email", EMAIL);
        type(dialogView(), "Password", PASSWORD);
        type(dialogView(), "Confirm password", PASSWORD);
        AlertDialog importDialog = dialog();
        // The neutral button pastes the WIF into its field without closing the dialog.
        importDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(importDialog.isShowing());
        assertEquals(LEDGER_WIF, text(dialogView(), "Private key (WIF)"));
        importDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LEDGER_ADDRESS, activity.session.getAddress());
        assertTrue(shows(dialogView(), "Write this key down"));
    }

    @Test
    public void unlockAttachesAnEmailWhenNoneIsStoredAndThenChecksIt() {
        createWallet();
        tap(screen(), "Lock");
        // With email_hash removed, any email unlocks and is then stored, so the original email is
        // refused the next time.
        activity.getSharedPreferences("telbeto_security", 0).edit().remove("email_hash").commit();
        type(screen(), "Email", "new@example.org");
        type(screen(), "Password", PASSWORD);
        tap(screen(), "Unlock");
        assertTrue(activity.session != null);
        tap(screen(), "Lock");
        type(screen(), "Email", EMAIL);
        type(screen(), "Password", PASSWORD);
        tap(screen(), "Unlock");
        assertEquals("Invalid email or password.", toast());
        assertNull(activity.session);
    }

    @Test
    public void forgottenPasswordIsResetWithTheRecoveryKey() {
        String key = createWallet();
        String address = activity.session.getAddress();
        tap(screen(), "Lock");
        tap(screen(), "Recover access");
        // A wrong recovery key is refused with a toast before the right one resets the password.
        fillReset("FFFFFF-FFFFFF-FFFFFF-FFFFFF", "a brand new password");
        assertEquals("Invalid email or recovery key.", toast());
        tap(screen(), "Recover access");
        fillReset(key, "a brand new password");
        assertEquals("Password updated.", toast());

        type(screen(), "Email", EMAIL);
        type(screen(), "Password", PASSWORD);
        tap(screen(), "Unlock");
        // After the reset, the old password no longer unlocks.
        assertEquals("Invalid password.", toast());
        assertNull(activity.session);
        type(screen(), "Password", "a brand new password");
        tap(screen(), "Unlock");
        assertEquals(address, activity.session.getAddress());
    }

    private void fillReset(String key, String password) {
        type(dialogView(), "Email", EMAIL);
        type(dialogView(), "Recovery key", key);
        type(dialogView(), "New password", password);
        type(dialogView(), "Confirm password", password);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void exportedWifAfterThePasswordIsTheWalletKeyAndLeavesTheClipboardAfter30Seconds() {
        createWallet();
        tap(screen(), "Export private key");
        AlertDialog passwordDialog = dialog();
        type(dialogView(), "Password", "not the password");
        // A wrong password keeps the export dialog open, because its buttons are bound after it is
        // shown.
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Invalid password.", toast());
        assertTrue(passwordDialog.isShowing());
        type(dialogView(), "Password", PASSWORD);
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String wif = dialogMessage();
        String address = activity.session.getAddress();
        // Importing the exported WIF must give back the same address, which shows that it encodes
        // the wallet's key.
        activity.session.importWif(wif);
        assertEquals(address, activity.session.getAddress());

        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(wif, clipboard());
        // Thirty seconds after copying, the clipboard is emptied and a toast says so.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("", clipboard());
        assertEquals("Clipboard cleared.", toast());
    }

    @Test
    public void setupRefusesMismatchedShortOrEmaillessCredentials() {
        launch(true);
        // Each case breaks one rule. The fields are typed again in every round, and no credentials
        // may be saved.
        String[][] cases = {
                {EMAIL, PASSWORD, PASSWORD + "!", "The passwords do not match."},
                {EMAIL, "too short", "too short", "Use at least 12 characters or a strong passphrase."},
                {"not an email", PASSWORD, PASSWORD, "Enter a valid email."},
        };
        for (String[] c : cases) {
            type(screen(), "Email", c[0]);
            type(screen(), "Password", c[1]);
            type(screen(), "Confirm password", c[2]);
            tap(screen(), "Create wallet");
            assertEquals(c[3], toast());
            assertFalse(activity.walletKeys.hasCredentials());
        }
    }

    @Test
    public void importRefusesAWifWithABadChecksum() {
        // Everything after the first 50 characters is replaced with "C", and the import is
        // expected to fail the Base58Check checksum.
        importWallet(LEDGER_WIF.substring(0, 50) + "C");
        assertEquals("Invalid Base58Check checksum.", toast());
        assertTrue(activity.session == null || !activity.session.hasWallet());
    }

    /**
     * An address passes only if it matches addressPattern and decodes to a 20-byte hash.
     */
    private static boolean addressOk(String address) {
        return MainActivity.addressPattern.matcher(address).matches() && AddressCodec.decodeAddress(address).length == 20;
    }
}
