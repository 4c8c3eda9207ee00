/*
 * Tests the wallet's network jobs against the server that NodeApiStandIn runs: the balance and
 * history refresh, the receive dialog, making a wallet key only on a fully synced API, sending,
 * and the errors that NodeApi reports. Tests change what the server holds with credit and
 * setChain, and read it back with balance. Refreshes and sends finish off the main thread, so the
 * tests poll with waitFor until activity.refreshStarted drops or until the expected toast or
 * dialog appears. SECOND_WIF and SECOND_ADDRESS are the key and the address of one second wallet,
 * which QrScanTest uses as well.
 */
package com.telbeto.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import app.stubs.NodeApiStandIn;
import app.wallet.NodeApi;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class OnlineJobsTest extends WalletTestSupport {
    static final String SECOND_WIF = "WLQz2iv9zSdakxEWuHLKGaiyoNLdUVuaTb3XjvDXuayFDGM7rTqi";
    static final String SECOND_ADDRESS = "LVJNzRKisJYGJgrVfdcnEEp6kDSzDDxHcj";

    @Test
    public void walletScreenShowsBalanceSyncAndTheLastThreeTransactions() {
        importWallet(LEDGER_WIF);
        assertTrue(shows(screen(), "3.25000000 XLN"));
        assertTrue(shows(screen(), "Synced 100.00% · blocks 125000 of 125000 · 8 peers"));
        // Only three history lines are shown, with the fewest confirmations first: 3, then 6, then
        // 11.
        String[] lines = activity.historyView.getText().toString().split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0], lines[0].startsWith("Received 0.75000000 XLN | 3 conf | "));
        assertTrue(lines[1], lines[1].startsWith("Sent 1.00000000 XLN | 6 conf | "));
        assertTrue(lines[2], lines[2].startsWith("Received 2.50000000 XLN | 11 conf | "));
    }

    @Test
    public void anEmptyZeroFromTheApiKeepsTheCachedBalance() {
        createWallet();
        // 500000000 satoshis is 5.00000000 XLN; a new wallet has nothing on the ledger, so the
        // refresh gets a zero that must not replace the cached value.
        activity.cacheBalance(activity.session.getAddress(), 500000000L);
        activity.startBalanceSync();
        waitFor("the refresh", () -> !activity.refreshStarted);
        assertTrue(shows(screen(), "5.00000000 XLN"));
    }

    @Test
    public void anUnreachableApiLeavesTheScreenAsItWas() {
        importWallet(LEDGER_WIF);
        String history = activity.historyView.getText().toString();
        // With the server stopped the refresh fails, and both the balance and the history text
        // must stay exactly as they were.
        NodeApiStandIn.stop();
        activity.startBalanceSync();
        waitFor("the failed refresh", () -> !activity.refreshStarted);
        assertTrue(shows(screen(), "3.25000000 XLN"));
        assertEquals(history, activity.historyView.getText().toString());
    }

    @Test
    public void receiveShowsTheAddressToCopyOrShare() {
        createWallet();
        String address = activity.session.getAddress();
        tap(screen(), "Receive");
        assertEquals("Receive XLN", shadowOf(dialog()).getTitle().toString());
        assertEquals(address, dialogMessage());
        // The positive button copies the address and the neutral one shares it through a chooser
        // whose inner intent carries the address as its text.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(address, clipboard());
        tap(screen(), "Receive");
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(address, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aMissingWalletKeyIsMadeOnlyOnceTheApiIsFullySynced() throws Exception {
        createWallet();
        tap(screen(), "Lock");
        // Clearing the wallet preferences means the unlock finds no wallet key, so Receive has to
        // make one.
        activity.getSharedPreferences("telbeto_wallet", 0).edit().clear().commit();
        type(screen(), "Email", EMAIL);
        type(screen(), "Password", PASSWORD);
        tap(screen(), "Unlock");
        // 990 of 1000 blocks is 99.00% synced, which is not enough; no key may be made yet.
        NodeApiStandIn.setChain(990, 1000);
        tap(screen(), "Receive");
        // String.valueOf turns a null toast into text, since no toast may have been shown yet.
        waitFor("the sync toast", () -> String.valueOf(toast()).startsWith("The API is 99.00% synced."));
        assertFalse(activity.session.hasWallet());

        NodeApiStandIn.setChain(1000, 1000);
        tap(screen(), "Receive");
        waitFor("the receive dialog", () -> activity.session.hasWallet() && dialog().isShowing());
        assertEquals(activity.session.getAddress(), dialogMessage());
        assertTrue(MainActivity.addressPattern.matcher(dialogMessage()).matches());
    }

    @Test
    public void sendMovesCoinsToTheSecondWalletWithChangeBackAndTheFeeTaken() throws Exception {
        createWallet();
        String address = activity.session.getAddress();
        NodeApiStandIn.credit(address, 200000000L);
        // The amount is written with a comma, and 0,5 is taken as 0.5 XLN, which is 50000000
        // satoshis.
        send(SECOND_ADDRESS, "0,5");
        waitFor("the broadcast dialog", () -> shows(dialogView(), "Transaction broadcast"));
        String txid = dialogMessage();
        // The broadcast dialog shows the transaction id as 64 lowercase hex digits, and its
        // neutral button copies it.
        assertTrue(txid, txid.matches("[0-9a-f]{64}"));
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(txid, clipboard());
        // One 2 XLN input, 226 bytes at 10000 satoshis a kilobyte.
        assertEquals(50000000L, NodeApiStandIn.balance(SECOND_ADDRESS));
        // 200000000 less 50000000 sent and a 2260 fee leaves 149997740 satoshis, which the screen
        // shows as 1.49997740 XLN.
        assertEquals(200000000L - 50000000L - 2260L, NodeApiStandIn.balance(address));
        assertTrue(shows(screen(), "1.49997740 XLN"));

        // Clearing both stores sends the app back to setup, so the second key can be imported and
        // its received coins checked.
        for (String name : new String[] {"telbeto_security", "telbeto_wallet"}) {
            activity.getSharedPreferences(name, 0).edit().clear().commit();
        }
        importWallet(SECOND_WIF);
        assertTrue(shows(screen(), "0.50000000 XLN"));
        assertTrue(activity.historyView.getText().toString().startsWith("Received 0.50000000 XLN | 0 conf"));
    }

    @Test
    public void sendRefusesBadAddressBadAmountNoOutputsAndTooLittleMoney() throws Exception {
        createWallet();
        // The checks come in this order: address, amount, unspent outputs and then funds, and each
        // failure is reported only as a toast.
        send("not an address", "1");
        waitFor("the address error", () -> "Invalid destination address.".equals(toast()));
        send(LEDGER_ADDRESS, "0");
        waitFor("the amount error", () -> "Invalid amount.".equals(toast()));
        send(LEDGER_ADDRESS, "1");
        waitFor("the no-outputs error", () -> "No unspent outputs available.".equals(toast()));
        NodeApiStandIn.credit(activity.session.getAddress(), 10000000L);
        send(LEDGER_ADDRESS, "1");
        // The wallet holds 10000000 satoshis; 1 XLN plus the 2260 fee needs 100002260, shown as
        // 1.00002260 XLN.
        waitFor("the funds error", () -> "Insufficient funds: 1.00002260 XLN needed with the fee.".equals(toast()));
        // The refused send leaves the ledger balance unchanged.
        assertEquals(10000000L, NodeApiStandIn.balance(activity.session.getAddress()));
    }

    /**
     * Only taps Send, fills the dialog and confirms it; callers wait with waitFor because the send
     * runs in the background.
     */
    private void send(String destination, String amount) {
        tap(screen(), "Send");
        type(dialogView(), "Destination address", destination);
        type(dialogView(), "Amount (XLN)", amount);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void nodeApiFailuresCarryTheirCause() throws Exception {
        // start gives the HttpServer itself, so the test can add handlers that answer with
        // failures.
        HttpServer server = NodeApiStandIn.start();
        // A bad address makes the server answer 400, and the cause's message starts with the
        // status.
        assertCause("API HTTP 400: ", () -> NodeApi.fetchBalance("nonsense"));
        // A 200 answer whose JSON carries an error field still fails, and that field's text
        // becomes the cause.
        server.createContext("/api/status", exchange -> {
            byte[] body = "{\"error\":\"Node is restarting.\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A 200 answer with HTML fails in getJson itself, not as a cause; the message keeps the
        // body text without its tags, so Maintenance is all that remains.
        server.createContext("/api/fee", exchange -> {
            byte[] body = "<html><body>Maintenance</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            assertCause("Node is restarting.", NodeApi::fetchStatus);
            try {
                NodeApi.getJson("/api/fee");
                fail("invalid JSON accepted");
            } catch (IllegalStateException e) {
                assertEquals("API returned invalid JSON: Maintenance", e.getMessage());
            }
        } finally {
            // The handlers are removed even when an assertion fails, so later calls to these paths
            // don't get the failing answers.
            server.removeContext("/api/status");
            server.removeContext("/api/fee");
        }
        String pin = System.getProperty("telbeto.api.pin");
        // A pin of 32 zero bytes, written as 64 hex digits, matches no certificate, so fetchStatus
        // must fail; the old value is put back afterwards.
        System.setProperty("telbeto.api.pin", "00".repeat(32));
        try {
            assertCause("API certificate pin mismatch.", NodeApi::fetchStatus);
        } finally {
            System.setProperty("telbeto.api.pin", pin);
        }
    }

    /**
     * Passes only when the call throws IllegalStateException whose cause message starts with the
     * prefix; a call that returns fails the test, and any other exception escapes.
     */
    private static void assertCause(String prefix, Runnable call) {
        try {
            call.run();
            fail("no error for " + prefix);
        } catch (IllegalStateException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith(prefix));
        }
    }
}
