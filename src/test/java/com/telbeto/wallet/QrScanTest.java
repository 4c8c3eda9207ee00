/*
 * Tests the Scan QR button of the send dialog: MainActivity asks for the camera permission, starts
 * QrScannerActivity for a result, and puts the returned text into the Destination address field,
 * where the send then uses it. Robolectric runs no camera, so each test builds the scanner from
 * the intent that MainActivity started and hands the result back with receiveResult. decode feeds
 * the scanner a text through the callback it registered on its barcode view, reached by
 * reflection.
 */
package com.telbeto.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import app.stubs.NodeApiStandIn;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class QrScanTest extends WalletTestSupport {
    /**
     * The whole URI is put into the field, and the send still reaches SECOND_ADDRESS.
     */
    private static final String SCANNED = "telbeto:" + OnlineJobsTest.SECOND_ADDRESS + "?amount=1";

    /** Opens the send dialog and taps Scan QR; returns the dialog's view. */
    private View scanFromSendDialog(String typed) {
        createWallet();
        tap(screen(), "Send");
        View send = dialogView();
        type(send, "Destination address", typed);
        tap(send, "Scan QR");
        return send;
    }

    /** The camera: hands the scanner's own callback a decoded QR text. */
    private static void decode(QrScannerActivity scanner, String text) {
        // The callback field of the barcode view holds the callback the scanner registered, so
        // calling it acts like a real decode.
        BarcodeCallback camera = ReflectionHelpers.getField(scanner.scannerView.getBarcodeView(), "callback");
        camera.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    @Test
    public void aScannedAddressFillsTheSendDialogAndTheSendGoesThere() throws Exception {
        // With the permission granted beforehand, Scan QR starts the scanner without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        View send = scanFromSendDialog("");
        AlertDialog sendDialog = dialog();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, scan).setup().get();
        decode(scanner, SCANNED);
        // A second decode after the first must not change the result: the scanner finishes with
        // the first text.
        decode(scanner, "telbeto:" + LEDGER_ADDRESS);
        assertTrue(scanner.isFinishing());
        Intent data = shadowOf(scanner).getResultIntent();
        assertEquals(SCANNED, data.getStringExtra("com.telbeto.wallet.QR_VALUE"));
        // Passes the scanner's result to MainActivity as the system would, which fills the field
        // in the still-open dialog.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, data);
        assertEquals(SCANNED, text(send, "Destination address"));

        // 200000000 satoshis credited and 1 XLN sent: 100000000 reaching SECOND_ADDRESS shows that
        // the scanned URI gave the right destination.
        NodeApiStandIn.credit(activity.session.getAddress(), 200000000L);
        type(send, "Amount (XLN)", "1");
        sendDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor("the broadcast dialog", () -> shows(dialogView(), "Transaction broadcast"));
        assertEquals(100000000L, NodeApiStandIn.balance(OnlineJobsTest.SECOND_ADDRESS));
    }

    @Test
    public void withoutCameraPermissionTheScanIsCancelledAndTheFieldKept() {
        // No permission is granted here, so tapping Scan QR makes the activity ask for the camera.
        View send = scanFromSendDialog("typed by hand");
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is given with MainActivity's own request code, as the system would pass it.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CAMERA, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, scan).setup().get();
        // The scanner is still started, but without the permission it finishes at once as
        // cancelled and explains why in a toast.
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertEquals("Camera permission is needed to scan a QR code.", toast());
        // A cancelled result carries no data and must leave the hand-typed text in the field.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("typed by hand", text(send, "Destination address"));
    }
}
