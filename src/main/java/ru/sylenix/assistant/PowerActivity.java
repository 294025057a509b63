/*
 * Presents power options for one remote session and sends the chosen command to that peer.
 * onCreate reads the session id from the intent and shows, hides or disables options through
 * setControls, based on the peer's client build and whether the assistant is installed there. It
 * then enables the fields through updateFields and restores the saved WOL MAC address and port.
 * sendPowerCommand turns a TcmPowerCommand into JSON and sends it encrypted to the session's hwid.
 * onPause saves the MAC and port under that hwid.
 */
package ru.sylenix.assistant;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.core.Seance;
import prefs.PreferencesUtils;
import ru.sylenix.assistant.classes.SendRecvDataTags;
import ru.sylenix.assistant.messages.TcmPowerCommand;
import ui.BaseActivity;

public class PowerActivity extends BaseActivity {
    /**
     * Static and set to the newest instance in onCreate, so it points at the last power screen
     * created.
     */
    public static PowerActivity activeInstance = null;
    public RadioButton defaultRadio;
    public CheckBox forceCheckBox;
    public RadioButton suspendRadio;
    public RadioButton shutdownRadio;
    public RadioButton rebootRadio;
    public RadioButton hibernateRadio;
    public CheckBox advancedCheckBox;
    public RadioButton wolRadio;
    public EditText macEdit;
    public TextView portLabel;
    public EditText portEdit;
    public int seanceId = -1;
    /**
     * Static count, raised in onResume and lowered in onPause, so it is above zero while a power
     * screen is in the foreground.
     */
    public static int resumeCount = 0;

    /**
     * Static copy of the session's hwid set in onCreate; with spaces removed it forms the
     * preferences key under which onPause saves MAC and port.
     */
    public static String hwid = "";

    /**
     * Index 0 is a placeholder; the other entries are resolved once, when the class is first
     * loaded.
     */
    public static final String[] powerModes = new String[]{"not defined", AstUtils.getResString(R.string.power_mode_logoff), AstUtils.getResString(R.string.power_mode_suspend), AstUtils.getResString(R.string.power_mode_shutdown), AstUtils.getResString(R.string.power_mode_reboot), AstUtils.getResString(R.string.power_mode_hibernate), AstUtils.getResString(R.string.power_mode_wol), AstUtils.getResString(R.string.power_mode_logoff_force)};

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public final void onResume() {
        AstUtils.log("D", "Start power management");
        super.onResume();
        resumeCount++;
    }

    /**
     * mac must not be null; an empty mac leaves the command's mac field unset. Returns the result
     * of AstUtils.sendEncryptedTags.
     */
    public final boolean sendPowerCommand(int cmd, int WOLPort, String mac, boolean force) {
        TcmPowerCommand command = new TcmPowerCommand();
        // The remaining fields are copied straight from the arguments; no range check is made on
        // cmd or WOLPort.
        command.Command = "POWERCOMMAND";
        command.PowerCommand = cmd;
        command.Force = force;
        command.WOLPort = WOLPort;
        // An empty MAC leaves command.mac at its default rather than sending an empty string.
        if (!mac.isEmpty())
            command.mac = mac;

        byte[] json = command.toJsonByteArray();
        SendRecvDataTags tags = new SendRecvDataTags();
        tags.data = json;
        // The target hwid is looked up again from seanceId at send time, and the fixed identifier
        // string is passed as is.
        return AstUtils.sendEncryptedTags((String) AstService.instance.getSeance(seanceId).pair.hwid, "{7042F718-5811-4979-AA1B-4E235546418A}", tags);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // -1 is used when the intent carries no session id, and the same id is passed to getSeance
        // just below.
        seanceId = intent.getIntExtra("seanceId", -1);
        hwid = (String) AstService.instance.getSeance(seanceId).pair.hwid;
        activeInstance = this;

        // Set layout file
        setContentView(R.layout.power_activity);
        AstUtils.applyWindowStyle(this, R.string.Power_Activity_Title, true);

        defaultRadio = (RadioButton) findViewById(R.id.DefaultRadioButton);
        // Each plain power option gets mode 0, the WOL option mode 1 and the execute button mode
        // 2.
        defaultRadio.setOnClickListener(new ItemClickListener(this, 0));

        forceCheckBox = (CheckBox) findViewById(R.id.ForceCheckBox);
        suspendRadio = (RadioButton) findViewById(R.id.SuspendRadioButton);
        suspendRadio.setOnClickListener(new ItemClickListener(this, 0));

        shutdownRadio = (RadioButton) findViewById(R.id.ShutdownRadioButton);
        shutdownRadio.setOnClickListener(new ItemClickListener(this, 0));

        rebootRadio = (RadioButton) findViewById(R.id.RebootRadioButton);
        rebootRadio.setOnClickListener(new ItemClickListener(this, 0));

        hibernateRadio = (RadioButton) findViewById(R.id.HibernateRadioButton);
        hibernateRadio.setOnClickListener(new ItemClickListener(this, 0));

        advancedCheckBox = (CheckBox) findViewById(R.id.AdvancedCheckBox);

        wolRadio = (RadioButton) findViewById(R.id.WOLRadioButton);
        wolRadio.setOnClickListener(new ItemClickListener(this, 1));

        macEdit = (EditText) findViewById(R.id.MacEdit);
        portLabel = (TextView) findViewById(R.id.PortLabel);
        portEdit = (EditText) findViewById(R.id.PortEdit);

        Button powerButton = (Button) findViewById(R.id.ExecuteButton);
        powerButton.setOnClickListener(new ItemClickListener(this, 2));

        TextView userSiteName = (TextView) findViewById(R.id.UserSiteNameTextView);
        userSiteName.setText(String.format(AstUtils.getResString(R.string.Message_Machine_Title),
                AstService.instance.getSeance(seanceId).getDisplayName()));

        // The default option is checked first, so that setControls can then switch to WOL for
        // peers where only WOL is usable.
        defaultRadio.setChecked(true);
        // setControls must run before updateFields, because updateFields reads the force check
        // box's visibility, which setControls sets.
        setControls(null);
        updateFields();

        // The watcher is added before the saved values are restored below, so it also sees those
        // setText calls.
        macEdit.addTextChangedListener(new InputTextWatcher(this));

        // The saved value has the form mac + ":" + port, as written by onPause; if nothing is
        // saved, ":" is used, which yields empty fields.
        String macPortString = this.getSharedPreferences(PreferencesUtils.getPreferencesName(this), Context.MODE_PRIVATE)
                .getString(hwid.replace(" ", "") + "wol", ":");
        macEdit.setText(AstUtils.splitAndGet(1, macPortString, ":"));
        portEdit.setText(AstUtils.splitAndGet(2, macPortString, ":"));
        // With no saved port the field falls back to 4343.
        if (portEdit.getText().toString().isEmpty())
            portEdit.setText("4343");
    }

    @Override
    public final void onPause() {
        super.onPause();
        resumeCount--;
        SharedPreferences.Editor prefs = this.getSharedPreferences(PreferencesUtils.getPreferencesName(this), Context.MODE_PRIVATE).edit();
        // MAC and port are saved on every pause, even when WOL is not selected, and apply writes
        // them asynchronously.
        prefs.putString(hwid.replace(" ", "") + "wol", macEdit.getText() + ":" + portEdit.getText());
        prefs.apply();
    }

    private void onClick(View v) {
        updateFields();
    }

    public void setControls(View v) {
        // Show controls according to the remote version
        Seance seance = AstService.instance.getSeance(seanceId);
        // Non-Windows peers lose shutdown, reboot, hibernate and the advanced box.
        if (AstUtils.isNonWindowsBuild((int) seance.clientBuild)) {
            shutdownRadio.setVisibility(View.GONE);
            advancedCheckBox.setVisibility(View.GONE);
            rebootRadio.setVisibility(View.GONE);
            hibernateRadio.setVisibility(View.GONE);
        }

        // The WOL port is shown only where the remote version supports it
        int version = (int) seance.clientBuild;
        // A Windows build needs 12 or more and a Mac build 306 or more; any other non-Windows
        // build needs 3001 or more and must not be Android. For example, Mac build 305 gives
        // false.
        boolean portSupported = !AstUtils.isNonWindowsBuild(version) ? version >= 12
                : AstUtils.isMacBuild(version) ? version >= 306
                : !AstUtils.isAndroidBuild(version) && version >= 3001;
        // Legacy builds hide the port even when portSupported is true.
        if (!(!AstUtils.isLegacyBuild(version) && portSupported)) {
            portLabel.setVisibility(View.GONE);
            portEdit.setVisibility(View.GONE);
        }


        if (seance.assistantInstalled) {
            // all enabled by default
        } else {
            // Without the assistant installed on it, a non-Windows peer keeps only WOL usable and preselects it.
            if (AstUtils.isNonWindowsBuild((int) seance.clientBuild)) {
                defaultRadio.setEnabled(false);
                suspendRadio.setEnabled(false);
                rebootRadio.setEnabled(false);
                hibernateRadio.setEnabled(false);
                wolRadio.setChecked(true);
            }
        }
        // hide the force check box where it is not supported
        if ((AstUtils.isLegacyBuild((int) seance.clientBuild))
                || AstUtils.isLiteBuild((int) seance.clientBuild)
                || AstUtils.isAndroidBuild((int) seance.clientBuild)
                || AstUtils.isMacBuild((int) seance.clientBuild)
                || AstUtils.isNonWindowsBuild((int) seance.clientBuild)) {
            forceCheckBox.setVisibility(View.GONE);
        } else if ((int) seance.clientBuild < 20015 || !seance.assistantInstalled) {
            forceCheckBox.setVisibility(View.GONE);
        }
    }

    public final void updateFields() {
        boolean isWOL = wolRadio.isChecked();
        // MAC and port can be edited only while WOL is selected.
        macEdit.setEnabled(isWOL);
        portEdit.setEnabled(isWOL);
        // A hidden force check box is left untouched. A visible one is usable only when the
        // default option is both enabled and checked.
        if (forceCheckBox.getVisibility() == View.VISIBLE)
            forceCheckBox.setEnabled(defaultRadio.isEnabled() && defaultRadio.isChecked());
    }

    /**
     * Reapplies build-based visibility, then refreshes the enabled state of the fields to match.
     */
    public void setControlsWithClick(View v) {
        setControls(v);
        onClick(v);
    }
}
