package ru.sylenix.assistant;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import Globals.TwoColumnAdapter;
import devices.DeviceItem;
import app.fileops.ClickDispatcher;
import watchers.TextChangeDispatcher;

public class DeviceActivity extends e.l_2 {
	public Button cancelButton;
	public Button confirmButton;
	public int deviceMode = 0;
	public DeviceItem deviceInfo;
	public Spinner firstSpinner;
	public Spinner secondSpinner;
	public Switch enabledSwitch;
	public boolean readOnly = false;
	public TextView label1;
	public TextView label2;
	public TextView label3;
	public String lastAddress = "";
	public boolean passwordChanged = false;
	public String savedPassword = "";
	public String savedHash = "";
	public ProgressDialog progressDialog;

	public EditText nameInput;
	public EditText phoneInput;
	public EditText addressInput;
	public EditText passwordInput;
	public TwoColumnAdapter firstSpinnerAdapter;
	public TwoColumnAdapter secondSpinnerAdapter;
	public static Globals.UiHandler refreshTask;

	public void onClick(View view) {
		boolean commandSent;
		switch(view.getId()) {
			case 2131296371:
				finish();
				break;
			case 2131296372:
				if(AstUtils.formatGroupedDigits(phoneInput.getText().toString()).length() != 11) {
					AstUtils.sendStatusTextB(0, AstUtils.getResString(2131820907));
				} else {
					if(nameInput.getText().toString().trim().isEmpty()) {
						AstUtils.sendStatusTextB(0, AstUtils.getResString(2131820908));
					} else {
						boolean forbiddenCharsCheck1 = AstUtils.checkForbiddenChars(nameInput.getText().toString(), false);
						boolean forbiddenCharsCheck2 = forbiddenCharsCheck1 && AstUtils.checkForbiddenChars(passwordInput.getText().toString(), false);
						if(forbiddenCharsCheck1 && forbiddenCharsCheck2) {
							String hashedPhone;
							String transTag;
							if( (deviceInfo.accountId <= 0) || (deviceInfo.id != 0) || Globals.AppState.restrictions.legacyEdit == true) {
								String authTag = "";
								String defaultTag = "";
								String typeTag = "";
								if(deviceInfo.accountId > 0) {
									defaultTag = "" + deviceInfo.accountId;
									authTag = "" + firstSpinnerAdapter.getValue(firstSpinnerAdapter.selected);
									typeTag = "" + secondSpinnerAdapter.getValue(secondSpinnerAdapter.selected);
								}
								if (lastAddress.startsWith(addressInput.getText().toString())) {
									hashedPhone = lastAddress;
								} else {
									hashedPhone = AstUtils.md5Hex(addressInput.getText().toString());
								}
								if (addressInput.getText().toString().isEmpty()) { lastAddress = ""; } 
								transTag = "";
								if (enabledSwitch.getVisibility() != View.GONE) { transTag = "" + (!enabledSwitch.isChecked() ? 1 : 0); }

								Globals.DesktopState.guidSlot09 = AstUtils.generateGuid();
								StringBuilder tag09 = new StringBuilder("");
								Globals.ValuePair lock09 = Globals.AppState.lock;
								tag09.append((String)lock09.first).append("");
								tag09.append((String)lock09.second).append("");
								tag09.append(deviceInfo.id).append(defaultTag)
								.append("").append(deviceInfo.key)
								.append("").append(phoneInput.getText().toString().trim())
								.append("").append(hashedPhone).append("") 
								.append(nameInput.getText().toString().trim()).append(authTag)
								.append("").append(passwordInput.getText().toString().trim()).append(transTag)
								.append(typeTag);

								commandSent = AstUtils.callIdSrvFunc(23, tag09.toString(), Globals.DesktopState.guidSlot09);
								if(!commandSent) {
									AstUtils.sendErrorRes(23);
									return;
								}
								progressDialog.show();
							} else {
								String typeTag = "";
								if(enabledSwitch.getVisibility() != View.GONE) { typeTag = "" + (!enabledSwitch.isChecked() ? 1 : 0); }
								transTag = "" + secondSpinnerAdapter.getValue(secondSpinnerAdapter.selected);

								Globals.DesktopState.guidSlot27 = AstUtils.generateGuid();
								StringBuilder tag53 = new StringBuilder("");
								Globals.ValuePair currTag27 = Globals.AppState.lock;
								tag53.append((String)currTag27.first).append("");
								tag53.append((String)currTag27.second).append("");
								tag53.append(deviceInfo.accountId).append("");
								tag53.append(deviceInfo.key).append("");
								tag53.append(phoneInput.getText().toString().trim()).append("");
								tag53.append(nameInput.getText().toString().trim()).append("");
								tag53.append(firstSpinnerAdapter.getValue(firstSpinnerAdapter.selected));
								tag53.append("").append(passwordInput.getText().toString())
								.append("").append(typeTag)
								.append(transTag);

								commandSent = AstUtils.callIdSrvFunc(53, tag53.toString(), Globals.DesktopState.guidSlot27);
								if(!commandSent) {
									AstUtils.sendErrorRes(23);
									return;
								}
								progressDialog.show();
							}
						}

					}
				}


		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(2131492895);
		Intent intent = getIntent();
		this.deviceMode = intent.getIntExtra("", this.deviceMode);
		deviceInfo = intent.getParcelableExtra("");
		if(deviceInfo.accountId < 1) {
			readOnly = true;
		}
		this.phoneInput = ((EditText)findViewById(2131296478));
		nameInput = ((EditText)findViewById(2131296479));
		nameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128) });
		nameInput.setFilters(new InputFilter[] { new NameInputFilter() });
		nameInput.setSingleLine(true);
		label1 = ((TextView)findViewById(2131296913));
		addressInput = ((EditText)findViewById(2131296480));
		addressInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128) });
		label2 = ((TextView)findViewById(2131296912));
		label3 = ((TextView)findViewById(2131296911));
		enabledSwitch = ((Switch)findViewById(2131296843));
		passwordInput = ((EditText)findViewById(2131296477));
		passwordInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128) });
		firstSpinner = ((Spinner)findViewById(2131296813));
		secondSpinner = ((Spinner)findViewById(2131296812));
		cancelButton = ((Button)findViewById(2131296371));
		confirmButton = ((Button)findViewById(2131296372));
		confirmButton.setOnClickListener(new ClickDispatcher(this, 2));
		cancelButton.setOnClickListener(new ClickDispatcher(this, 2));
		this.phoneInput.addTextChangedListener(new TextChangeDispatcher(this, 3));
		this.phoneInput.setOnFocusChangeListener(new FocusChangeHandler(this, 0));
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(AstUtils.getResString(2131820961));
		progressDialog.setProgressStyle(0);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		if (Build.VERSION.SDK_INT > 23) {
            Resources res = getResources();
            Drawable dr = J.i_2.a(res, 2131230817, null);
            this.progressDialog.setIndeterminateDrawable(dr);
        }
		if( (this.deviceInfo.locked) || (this.deviceMode == 0) ) {
			this.confirmButton.setVisibility(View.GONE);
			this.cancelButton.setText(AstUtils.getResString(2131820651));
		}

		if(this.deviceMode == 0) {
			this.firstSpinner.setEnabled(false);
			this.secondSpinner.setEnabled(false);
			this.nameInput.setEnabled(false);
			this.passwordInput.setEnabled(false);
			this.enabledSwitch.setEnabled(false);
		}

		this.phoneInput.setEnabled(this.deviceInfo.id == 0);
		this.setupSpinners(null, null);
		Window window = getWindow();
		window.clearFlags(67108864);
		window.addFlags(-2147483648);
		window.setStatusBarColor( AstUtils.getColorFromActivity(this, 2131099692) );
		e.P_2 actionBar = k();
		if (actionBar != null) {
			actionBar.v0(true);
			Drawable localDrawable = new ColorDrawable( AstUtils.getColorFromActivity(this, 2131099692) );
			actionBar.r.setPrimaryBackground(localDrawable);
			if (this.deviceMode == 0) {
				if (this.deviceInfo.locked) { actionBar.x0(AstUtils.getResString(2131820739)); }
				else { actionBar.x0(AstUtils.getResString(2131820738)); }
			} else if (this.deviceInfo.id > 0) {
				actionBar.x0(AstUtils.getResString(2131820729));
			} else {
				actionBar.x0(AstUtils.getResString(2131820734));
			}
		}

		getWindow().setNavigationBarColor( AstUtils.getColorFromActivity(this, 2131099692) );
		this.phoneInput.setText(this.deviceInfo.phone);
		this.nameInput.setText(this.deviceInfo.name);
		if(this.readOnly) {
			this.firstSpinner.setVisibility(View.GONE);
			this.label2.setVisibility(View.GONE);

			this.secondSpinner.setVisibility(View.GONE);
			this.label3.setVisibility(View.GONE);

			this.enabledSwitch.setVisibility(View.GONE);
		} else {
			this.label1.setVisibility(View.GONE);
			this.addressInput.setVisibility(View.GONE);
		}
		if(Globals.AppState.restrictions.secondListHidden) {
			this.secondSpinner.setVisibility(View.GONE);
			this.label3.setVisibility(View.GONE);
		}

		this.refreshTask = new Globals.UiHandler(this, 7);
		if(this.deviceInfo.id > 0) {

			Globals.DesktopState.guidSlot16 = AstUtils.generateGuid();
			StringBuilder tag = new StringBuilder();
			Globals.ValuePair tuple = Globals.AppState.lock;
			tag.append((String)tuple.first).append("");
			tag.append((String)tuple.second).append("");
			tag.append(this.deviceInfo.id).append("");
			tag.append(Globals.AppState.lastHash).append("");
			tag.append(this.deviceInfo.locked ? "" : "");

			if (AstUtils.callIdSrvFunc(35, tag.toString(), Globals.DesktopState.guidSlot16) != true) { AstUtils.sendErrorRes(35); return; }
		} else {
			if( (!this.readOnly) && (this.deviceMode != 0) ) {
				this.syncDeviceSettings();
			}
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
		}

		return super.onContextItemSelected(item);
	}

	public final void syncDeviceSettings() {
		if(deviceInfo.accountId != 0) {

			Globals.DesktopState.guidSlot12 = AstUtils.generateGuid();
			StringBuilder tag = new StringBuilder();
			Globals.ValuePair tuple = Globals.AppState.lock;
			tag.append((String)tuple.first).append("");
			tag.append((String)tuple.second).append("");
			tag.append(deviceInfo.accountId);

			if (AstUtils.callIdSrvFunc(26, tag.toString(), Globals.DesktopState.guidSlot12) != true) {
				AstUtils.sendErrorRes(26);
			}
		}
	}

	public final void setupSpinners(String backgrColor, String textColor) {

		if (textColor == null) textColor = AstUtils.getResString(2131820687);
		this.secondSpinnerAdapter = new TwoColumnAdapter(this, new String[] { ("" + textColor) });
		secondSpinner.setPromptId(2131820700);
		secondSpinner.setAdapter(this.secondSpinnerAdapter);
		secondSpinner.setSelection(0, true);
		if(backgrColor != null) {
			firstSpinnerAdapter = new TwoColumnAdapter(this, new String[] { ("" + backgrColor) });
			firstSpinner.setPromptId(2131820700);
			firstSpinner.setAdapter(this.firstSpinnerAdapter);
			firstSpinner.setSelection(0, true);
			return;
		}

		if (backgrColor == null) backgrColor = AstUtils.getResString(2131820687);
		this.firstSpinnerAdapter = new TwoColumnAdapter(this, new String[] { ("" + backgrColor) });
		firstSpinner.setPromptId(2131820700);
		firstSpinner.setAdapter(this.firstSpinnerAdapter);
		firstSpinner.setSelection(0, true);
		return;
	}
}
