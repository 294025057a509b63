package scanner;

import android.content.Intent;

/** The result of a QR scan, as the scanner activity returns it. */
public final class ScanResult {
    public final String contents;
    public final String formatName;
    public final byte[] rawBytes;
    public final Integer orientation;
    public final String errorCorrectionLevel;
    public final String barcodeImagePath;
    public final Intent originalIntent;

    public ScanResult(String contents, String formatName, byte[] rawBytes, Integer orientation,
                      String errorCorrectionLevel, String barcodeImagePath, Intent originalIntent) {
        this.contents = contents;
        this.formatName = formatName;
        this.rawBytes = rawBytes;
        this.orientation = orientation;
        this.errorCorrectionLevel = errorCorrectionLevel;
        this.barcodeImagePath = barcodeImagePath;
        this.originalIntent = originalIntent;
    }
}
