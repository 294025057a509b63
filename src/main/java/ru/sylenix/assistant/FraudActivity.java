package ru.sylenix.assistant;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;

import app.action.CodeAction;
import app.core.Connection;
import prefs.PreferencesUtils;
import ui.BaseActivity;

// Экран предупреждения о мошенничестве.
// Показывается, пока сохранённое значение showedFraud не совпадает с версией приложения.
public class FraudActivity extends BaseActivity {

    public static final int ZERO = 0;

    public static boolean shouldShowFraud(MainActivity activity) {
        if (!Connection.mbFixedConfig && AstUtils.isIdServerUrl(AppState.idServer.mPassword)) {
            SharedPreferences prefs = activity.getSharedPreferences(
                    PreferencesUtils.getPreferencesName(activity), ZERO);
            AstUtils.log("", "Fraud need: " + prefs.getInt("showedFraud", ZERO) + " / " + AstUtils.getAppVersionCode(activity));

            if (prefs.getInt("showedFraud", ZERO) != AstUtils.getAppVersionCode(activity)) {
                return true;
            }
        }

        return false;
    }

    public Button confirmButton;
    public Button cancelButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fraud);
        AstUtils.applyWindowStyle(this, R.string.fraud_title, false);
        confirmButton = findViewById(R.id.confirmFraud);
        cancelButton = findViewById(R.id.cancelFraud);
        confirmButton.setOnClickListener(new FraudClickListener(this, 0));
        cancelButton.setOnClickListener(new FraudClickListener(this, 1));
        if (savedInstanceState == null) {
            confirmButton.setBackgroundColor(AstUtils.getColorFromActivity(this, R.color.inactive_gray));
            confirmButton.setEnabled(false);
            new ModeCountDownTimer(this).start();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onBackPressed() {
        AstUtils.sendToHandler(1, new CodeAction(2), 1114, 70);
        finish();
        super.onBackPressed();
    }
}
