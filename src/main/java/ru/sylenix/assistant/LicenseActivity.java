package ru.sylenix.assistant;

import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ui.AlertBuilder;
import app.chat.DialogButtonListener;
import app.core.Connection;
import ru.sylenix.assistant.MessageHandler;
import app.core.PositionCache;
import app.core.AccountData;
import ui.AppAlertDialog;
import ui.AlertParams;
import ui.BaseActivity;

public class LicenseActivity extends BaseActivity {

    public static MessageHandler refreshTask;
    public static LicenseActivity instance;
    public static int resumeCount;
    public TextView nameView;
    public TextView countView;
    // элементы доп. панели
    public LinearLayout container;
    // статус
    public TextView statusView;
    public TextView labelView;
    public TextView valueView;
    public ImageButton firstButton;
    public ImageButton secondButton;
    public ImageButton thirdButton;
    public ImageButton fourthButton;

    public static void submitKey(String serial, boolean upd) {
        String cmdGUID;

        if (!upd) {
            AppState.guidSlot15 = AstUtils.generateGuid();
            cmdGUID = AppState.guidSlot15;
            StringBuilder apiRequest = new StringBuilder("p1\u0002");
            AccountData serverInfo = AppState.account;
            apiRequest.append((String) serverInfo.accessToken).append("\u0003").append((String) serverInfo.refreshToken).append("\u0003").append(serial);
            if (!AstUtils.callIdSrvFunc(10, apiRequest.toString(), cmdGUID)) {
                AstUtils.sendErrorRes(24);
            }
            return;
        }
        Connection.doGetUserInfo(serial);

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(2131492899);
        AstUtils.applyWindowStyle(this, 2131821096, true);

        nameView = findViewById(R.id.licenseTextName);
        countView = findViewById(R.id.licenseTextCount);
        firstButton = findViewById(R.id.licenseButton3);
        secondButton = findViewById(R.id.licenseButton2);

        firstButton.setOnClickListener(new LicenseClickListener(this, 0));
        secondButton.setOnClickListener(new LicenseClickListener(this, 1));
        container = findViewById(R.id.licenseContainer);
        statusView = findViewById(R.id.licenseTextStatus);
        labelView = findViewById(R.id.licenseTextDate);
        valueView = findViewById(R.id.licenseTextCountDate);
        thirdButton = findViewById(R.id.licenseButton4);
        fourthButton = findViewById(R.id.licenseButton1);
        thirdButton.setOnClickListener(new LicenseClickListener(this, 2));
        fourthButton.setOnClickListener(new LicenseClickListener(this, 3));
        AstUtils.refreshButton(secondButton);
        AstUtils.refreshButton(firstButton);
        AstUtils.refreshButton(fourthButton);
        AstUtils.refreshButton(thirdButton);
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
    public final void onPause() {
        super.onPause();
        resumeCount--;
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumeCount++;
        refreshTask = new MessageHandler(this, 11);
        AstUtils.handlers[11] = refreshTask;
        refreshLicenseView();
    }

    public final void confirmKey(String key, boolean upd) {
        String msg;

        if (AstService.logic.isOnline()) {
            AstUtils.sendResNotice(2131820841);
            return;
        }

        if (key.isEmpty()) {
            msg = AstUtils.getResString(AppState.serverFlags.active ? 2131820839 : 2131820837);
            AlertBuilder alert = new AlertBuilder(this);
            AlertParams params = (AlertParams) alert.params;
            params.title = AstUtils.getResString(2131821096);
            params.message = msg;
            params.cancelable = true;
            params.positiveText = AstUtils.getResString(2131821189);
            params.positiveListener = new LicenseConfirmListener(this, key, upd);
            params.negativeText = AstUtils.getResString(2131821024);
            params.negativeListener = new DialogButtonListener(9);
            alert.create().show();
            return;
        }
        submitKey(key, upd);

    }

    public final void showKeyInputDialog(boolean is2) {

        String[] serial = {""};
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.leftMargin = getResources().getDimensionPixelSize(2131165328);
        params.rightMargin = getResources().getDimensionPixelSize(2131165328);
        input.setLayoutParams(params);
        container.addView(input);

        AlertBuilder alert = new AlertBuilder(this);
        alert.setTitle(2131821093);
        ((AlertParams) alert.params).cancelable = false;
        alert.setPositiveButton(android.R.string.yes, null);
        alert.setNegativeButton(android.R.string.cancel, new DialogButtonListener(8));
        ((AlertParams) alert.params).view = container;
        AppAlertDialog dialog = alert.create();
        dialog.setOnShowListener(new SoftInputShowListener(this, input, 1));
        dialog.show();
        dialog.getButton(AppAlertDialog.BUTTON_POSITIVE).setOnClickListener(new LicenseConfirmClickListener(this, serial, input, dialog, is2));
    }

    /** 284: the licence information changed; 10: the server's answer to a key. */
    public final void onHandlerMessage(android.os.Message msg) {
        switch (msg.what) {
            case 10: {
                int resultCode = msg.getData().getInt("resultCode");
                if (resultCode != 0) {
                    AstUtils.sendStatusError(0, app.core.Connection.getErrorMessage(
                            msg.getData().getString("resultMessage", ""), resultCode, "", false));
                }
                refreshLicenseView();
                break;
            }
            default:
                refreshLicenseView();
                break;
        }
    }

    public final void refreshLicenseView() {
        if (AppState.sessionActive == false) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }
        // статус
        statusView.setText((String) ((PositionCache) AppState.account.licenseCache).licenseName);
        valueView.setText(String.valueOf(((PositionCache) AppState.account.licenseCache).count));
        if (((PositionCache) AppState.account.licenseCache).savedX <= 0) {
            statusView.setText(2131821024);
            ((View) fourthButton.getParent()).setVisibility(View.GONE);
            valueView.setVisibility(View.GONE);
            labelView.setVisibility(View.GONE);
        } else {
            ((View) fourthButton.getParent()).setVisibility(View.VISIBLE);
            labelView.setVisibility(View.VISIBLE);
            valueView.setVisibility(View.VISIBLE);
        }
        // имя и кол-во
        if (AppState.licenseInfo.savedX <= 0) {
            ((View) secondButton.getParent()).setVisibility(View.GONE);
        } else {
            ((View) secondButton.getParent()).setVisibility(View.VISIBLE);
        }
        nameView.setText((String) AppState.licenseInfo.licenseName);
        countView.setText(String.valueOf(AppState.licenseInfo.count));
    }
}
