package ru.sylenix.assistant;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class SmallCaptureActivity extends CaptureActivity {
    /** Количество видимых экземпляров */
    public static int visibleCount = 0;

    @Override
    public DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.zxing_capture);
        return findViewById(R.id.decorated_barcode_view);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // Clear the translucent status bar flag
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); // Add the flag to draw the background of the system bars
        window.setStatusBarColor(AstUtils.getColorFromActivity(this, R.color.surface_1)); // Set the status bar color
        window.setNavigationBarColor(AstUtils.getColorFromActivity(this, R.color.surface_1)); // Set the navigation bar color
    }

    @Override
    public void onPause() {
        super.onPause();
        visibleCount=visibleCount-1;
    }
    @Override
    public void onResume() {
        super.onResume();
        visibleCount=visibleCount+1;
    }
}
