/*
 * Full-screen scanner that callers configure through static fields. BARCODE_SCANNER_TITLE sets the
 * title at creation, and LISTENER receives the decoded text. The camera runs only between onResume
 * and onPause, and the first result finishes the screen.
 */
package com.seltario.bloomreeflib.core.barcode.activities;

import android.app.Activity;
import android.os.Bundle;

import com.google.zxing.Result;
import com.seltario.bloomreeflib.interfaces.Interfaces;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Camera scanner screen: reads one barcode or QR code, hands its text to LISTENER and closes.
 */
public class QRActivity extends Activity implements ZXingScannerView.ResultHandler {
    /**
     * This field is static, so it outlives the activity and must be set before the screen starts.
     * When it is null, a scan just closes the screen.
     */
    public static Interfaces.BarCodeListener LISTENER;
    public static String BARCODE_SCANNER_TITLE;
    private ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BARCODE_SCANNER_TITLE != null) setTitle(BARCODE_SCANNER_TITLE);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        if (LISTENER != null) LISTENER.OnRead(result.getText());
        finish();
    }
}
