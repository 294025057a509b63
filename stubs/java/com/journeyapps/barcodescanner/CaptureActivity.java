// Stand-in for zxing-android-embedded (com.journeyapps:zxing-android-embedded, only an AAR that needs its own R): only the members this app calls.
package com.journeyapps.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;

import java.util.Map;

/**
 * Scans one barcode with the camera and returns it to the caller: RESULT_OK with the extras
 * SCAN_RESULT, SCAN_RESULT_FORMAT, SCAN_RESULT_BYTES, SCAN_RESULT_ORIENTATION and
 * SCAN_RESULT_ERROR_CORRECTION_LEVEL; RESULT_CANCELED on back or without camera permission.
 */
public class CaptureActivity extends Activity {
    private static final int CAMERA_PERMISSION_REQUEST = 250;

    private DecoratedBarcodeView barcodeScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barcodeScannerView = initializeContent();
        barcodeScannerView.decodeSingle(this::returnResult);
    }

    /** Sets the content view; returns the scanning view in it. */
    protected DecoratedBarcodeView initializeContent() {
        DecoratedBarcodeView view = new DecoratedBarcodeView(this);
        setContentView(view);
        return view;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeScannerView.resume();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeScannerView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != CAMERA_PERMISSION_REQUEST) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            barcodeScannerView.resume();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void returnResult(Result result) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra("SCAN_RESULT", result.getText());
        intent.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
        byte[] rawBytes = result.getRawBytes();
        if (rawBytes != null && rawBytes.length > 0) {
            intent.putExtra("SCAN_RESULT_BYTES", rawBytes);
        }
        Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
        if (metadata != null) {
            Object orientation = metadata.get(ResultMetadataType.ORIENTATION);
            if (orientation != null) {
                intent.putExtra("SCAN_RESULT_ORIENTATION", ((Number) orientation).intValue());
            }
            Object ecLevel = metadata.get(ResultMetadataType.ERROR_CORRECTION_LEVEL);
            if (ecLevel != null) {
                intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", ecLevel.toString());
            }
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
