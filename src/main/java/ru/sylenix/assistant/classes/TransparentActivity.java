package ru.sylenix.assistant.classes;

import android.app.Activity;
import android.os.Bundle;

import ru.sylenix.assistant.R;

/**
 * Minimal activity whose only content is the transparent layout.
 */
public class TransparentActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.transparent_layout);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The window exists once the activity is attached, so it is resized here to 100 by 100
        // pixels.
        getWindow().setLayout(100, 100);
    }
}
