package qrscan;

import android.app.Activity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** What a QR scan is started with: the calling activity, the scanner activity, extras, request code. */
public final class ScanIntegrator {
    /** The code types the settings scan looks for. */
    public static final List<String> codeTypes = Collections.singletonList("QR_CODE");

    public final Activity activity;
    public final HashMap<String, Object> extras = new HashMap<>();
    public Class<?> captureActivity;
    public int requestCode = 49374;

    public ScanIntegrator(Activity activity) {
        this.activity = activity;
    }
}
