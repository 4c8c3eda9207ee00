/*
 * Base of the wallet tests: before each test it installs AndroidKeyStoreStandIn and starts
 * NodeApiStandIn, and subclasses then launch MainActivity and drive it through tap and type. Those
 * find views by walking the view tree for a visible button's text or a field's hint. Results are
 * read from the latest dialog, the latest toast, the screen text and the clipboard. Work posted to
 * the main looper runs only when idle runs it, so tap idles after each click and waitFor keeps
 * idling while background jobs post back. createWallet and importWallet chain these into the usual
 * setups and return once the first refresh has finished.
 */
package com.telbeto.wallet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.stubs.AndroidKeyStoreStandIn;
import app.stubs.NodeApiStandIn;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives MainActivity as a user would: taps buttons by their text and types into fields by hint. */
@RunWith(RobolectricTestRunner.class)
public abstract class WalletTestSupport {
    static final String EMAIL = "owner@example.com";
    static final String PASSWORD = "correct horse battery";
    /** A key and address that stubs/ledger.json funds. */
    static final String LEDGER_WIF = "WPtn1SCgzZuAM24nftFTJGquVGiWA1nTbUkhf3NyxK9YBU63Bi1B";
    static final String LEDGER_ADDRESS = "Le9PocMBKq3U2Xm5z5FX13QAJTttBw5dnz";

    MainActivity activity;

    @Before
    public void standIns() throws Exception {
        AndroidKeyStoreStandIn.install();
        NodeApiStandIn.start();
    }

    /** Launches the app; authorized apps skip the protection screen, as after the modification login. */
    MainActivity launch(boolean authorized) {
        // The flag is written before the activity is built, so MainActivity finds it when it
        // starts; every helper here launches with true.
        if (authorized) {
            Context context = RuntimeEnvironment.getApplication();
            context.getSharedPreferences("telbeto_app_protection", Context.MODE_PRIVATE).edit()
                    .putBoolean("modification_unlocked", true).commit();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    View screen() {
        return activity.getWindow().getDecorView();
    }

    /**
     * Only the most recently shown dialog can be reached, so a helper that opens a new dialog
     * hides the earlier one from these methods.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    static String dialogMessage() {
        return ((TextView) dialogView().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Null when no toast has been shown yet.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void tap(View root, String text) {
        Button button = find(root, Button.class, text);
        assertNotNull("no button " + text, button);
        button.performClick();
        // Idling after the click runs the work the click posted before the test's next step.
        idle();
    }

    static void type(View root, String hint, String text) {
        EditText field = find(root, EditText.class, hint);
        assertNotNull("no field " + hint, field);
        // No idle here, unlike tap; the text is set at once.
        field.setText(text);
    }

    static String text(View root, String hint) {
        // Unlike type, nothing is asserted here: a missing field ends in a NullPointerException.
        return find(root, EditText.class, hint).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type, String label) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            TextView textView = (TextView) view;
            // A field is matched by its hint and any other view by its text, compared character by
            // character as a CharSequence.
            if (label.contentEquals(textView instanceof EditText ? textView.getHint() : textView.getText())) {
                return (T) view;
            }
        }
        // Depth-first, in child order, so the first match wins when two views carry the same
        // label.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean shows(View view, String text) {
        // A substring match with no visibility check, so "3.25000000 XLN" is found inside a longer
        // balance line.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the background work under test has posted its result. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Waits at most 20 seconds, idling every 20 ms so results posted from background threads
        // get to run before the condition is tested.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is set again and polling goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip, so something must have been copied first.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Fills the setup screen and taps Create wallet; returns the recovery key it shows. */
    String tapCreateWallet() {
        launch(true);
        type(screen(), "Email", EMAIL);
        type(screen(), "Password", PASSWORD);
        type(screen(), "Confirm password", PASSWORD);
        tap(screen(), "Create wallet");
        // The recovery key is the text after the last newline; with no newline, lastIndexOf gives
        // -1 and the whole message is returned.
        return dialogMessage().substring(dialogMessage().lastIndexOf('\n') + 1);
    }

    /** Creates a wallet and goes on to the wallet screen; returns the recovery key. */
    String createWallet() {
        String key = tapCreateWallet();
        // The positive button moves on to the wallet screen, which starts the first refresh.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor("the first refresh", () -> !activity.refreshStarted);
        return key;
    }

    /** Imports a wallet by WIF from the setup screen. */
    void importWallet(String wif) {
        launch(true);
        tap(screen(), "Import existing wallet");
        type(dialogView(), "Email", EMAIL);
        type(dialogView(), "Password", PASSWORD);
        type(dialogView(), "Confirm password", PASSWORD);
        type(dialogView(), "Private key (WIF)", wif);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor("the first refresh", () -> !activity.refreshStarted);
    }
}
