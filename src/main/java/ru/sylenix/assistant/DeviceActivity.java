package ru.sylenix.assistant;

import app.core.AccountData;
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import Globals.TwoColumnAdapter;
import devices.DeviceItem;
import app.fileops.ClickDispatcher;
import watchers.TextChangeWatcher;

public class DeviceActivity extends ui.BaseActivity {
	public Button cancelButton;
	public Button confirmButton;
	public int deviceMode = 0;
	public DeviceItem deviceInfo;
	public Spinner groupSpinner;
	public Spinner typeSpinner;
	public Switch enabledSwitch;
	public boolean readOnly = false;
	public TextView passwordLabel;
	public TextView groupLabel;
	public TextView typeLabel;
	public String passwordHash = "";
	public boolean passwordChanged = false;
	public String savedPassword = "";
	public String savedHash = "";
	public ProgressDialog progressDialog;

	public EditText nameInput;
	public EditText deviceIdInput;
	public EditText passwordInput;
	public EditText commentInput;
	public TwoColumnAdapter groupAdapter;
	public TwoColumnAdapter typeAdapter;
	public static MessageHandler handler;

	public void onClick(View view) {
		boolean commandSent;
		switch(view.getId()) {
			case R.id.device_cancel_button:
				finish();
				break;
			case R.id.device_save_button:
				if(AstUtils.formatGroupedDigits(deviceIdInput.getText().toString()).length() != 11) {
					AstUtils.sendStatusError(0, AstUtils.getResString(R.string.device_wrong_id));
				} else {
					if(nameInput.getText().toString().trim().isEmpty()) {
						AstUtils.sendStatusError(0, AstUtils.getResString(R.string.device_no_name));
					} else {
						boolean forbiddenCharsCheck1 = AstUtils.checkForbiddenChars(nameInput.getText().toString(), false);
						boolean forbiddenCharsCheck2 = forbiddenCharsCheck1 && AstUtils.checkForbiddenChars(commentInput.getText().toString(), false);
						if(forbiddenCharsCheck1 && forbiddenCharsCheck2) {
							String hashedPassword;
							String transTag;
							if( (deviceInfo.accountId <= 0) || (deviceInfo.id != 0) || AppState.restrictions.legacyEdit == true) {
								String groupTag = "\u0003";
								String accountTag = "\u0003";
								String typeTag = "\u0003";
								if(deviceInfo.accountId > 0) {
									accountTag = "\u0003" + deviceInfo.accountId;
									groupTag = "\u0003" + groupAdapter.getValue(groupAdapter.selected);
									typeTag = "\u0003" + typeAdapter.getValue(typeAdapter.selected);
								}
								if (passwordHash.startsWith(passwordInput.getText().toString())) {
									hashedPassword = passwordHash;
								} else {
									hashedPassword = AstUtils.md5Hex(passwordInput.getText().toString());
								}
								if (passwordInput.getText().toString().isEmpty()) { passwordHash = ""; } 
								transTag = "\u0003";
								if (enabledSwitch.getVisibility() != View.GONE) { transTag = "\u0003" + (!enabledSwitch.isChecked() ? 1 : 0); }

								AppState.deviceSaveRequestId = AstUtils.generateGuid();
								StringBuilder request = new StringBuilder("p1\u0002");
								AccountData account = AppState.account;
								request.append(account.accessToken).append("\u0003");
								request.append(account.refreshToken).append("\u0003");
								request.append(deviceInfo.id).append(accountTag)
								.append("\u0003").append(deviceInfo.key)
								.append("\u0003").append(deviceIdInput.getText().toString().trim())
								.append("\u0003").append(hashedPassword).append("\u0003") 
								.append(nameInput.getText().toString().trim()).append(groupTag)
								.append("\u0003").append(commentInput.getText().toString().trim()).append(transTag)
								.append(typeTag);

								commandSent = AstUtils.callIdSrvFunc(23, request.toString(), AppState.deviceSaveRequestId);
								if(!commandSent) {
									AstUtils.sendErrorRes(23);
									return;
								}
								progressDialog.show();
							} else {
								String typeTag = "\u0003";
								if(enabledSwitch.getVisibility() != View.GONE) { typeTag = "\u0003" + (!enabledSwitch.isChecked() ? 1 : 0); }
								transTag = "\u0003" + typeAdapter.getValue(typeAdapter.selected);

								AppState.deviceAddRequestId = AstUtils.generateGuid();
								StringBuilder request = new StringBuilder("p1\u0002");
								AccountData account = AppState.account;
								request.append(account.accessToken).append("\u0003");
								request.append(account.refreshToken).append("\u0003");
								request.append(deviceInfo.accountId).append("\u0003");
								request.append(deviceInfo.key).append("\u0003");
								request.append(deviceIdInput.getText().toString().trim()).append("\u0003");
								request.append(nameInput.getText().toString().trim()).append("\u0003");
								request.append(groupAdapter.getValue(groupAdapter.selected));
								request.append("\u0003").append(commentInput.getText().toString())
								.append("").append(typeTag)
								.append(transTag);

								commandSent = AstUtils.callIdSrvFunc(53, request.toString(), AppState.deviceAddRequestId);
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
		this.setContentView(R.layout.activity_device);
		Intent intent = getIntent();
		this.deviceMode = intent.getIntExtra("deviceMode", this.deviceMode);
		deviceInfo = intent.getParcelableExtra("deviceInfo");
		if(deviceInfo.accountId < 1) {
			readOnly = true;
		}
		this.deviceIdInput = findViewById(R.id.device_id_input);
		nameInput = findViewById(R.id.device_name_input);
		nameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128) });
		nameInput.setFilters(new InputFilter[] { new TextLengthFilter() });
		nameInput.setSingleLine(true);
		passwordLabel = findViewById(R.id.device_password_label);
		passwordInput = findViewById(R.id.device_password_input);
		passwordInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128) });
		groupLabel = findViewById(R.id.device_group_label);
		typeLabel = findViewById(R.id.device_type_label);
		enabledSwitch = findViewById(R.id.device_enabled_switch);
		commentInput = findViewById(R.id.device_comment_input);
		commentInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128) });
		groupSpinner = findViewById(R.id.device_group_spinner);
		typeSpinner = findViewById(R.id.device_type_spinner);
		cancelButton = findViewById(R.id.device_cancel_button);
		confirmButton = findViewById(R.id.device_save_button);
		confirmButton.setOnClickListener(new ClickDispatcher(this, 2));
		cancelButton.setOnClickListener(new ClickDispatcher(this, 2));
		this.deviceIdInput.addTextChangedListener(new watchers.TextChangeWatcher(this, 3));
		this.deviceIdInput.setOnFocusChangeListener(new FocusChangeHandler(this, 0));
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(AstUtils.getResString(R.string.device_saving));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		if (Build.VERSION.SDK_INT > 23) {
            Resources res = getResources();
            Drawable dr = androidx.core.content.res.ResourcesCompat.getDrawable(res, R.drawable.progress_spinner, null);
            this.progressDialog.setIndeterminateDrawable(dr);
        }
		if( (this.deviceInfo.locked) || (this.deviceMode == 0) ) {
			this.confirmButton.setVisibility(View.GONE);
			this.cancelButton.setText(AstUtils.getResString(R.string.close));
		}

		if(this.deviceMode == 0) {
			this.groupSpinner.setEnabled(false);
			this.typeSpinner.setEnabled(false);
			this.nameInput.setEnabled(false);
			this.commentInput.setEnabled(false);
			this.enabledSwitch.setEnabled(false);
		}

		this.deviceIdInput.setEnabled(this.deviceInfo.id == 0);
		this.setupSpinners(null, null);
		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor( AstUtils.getColorFromActivity(this, R.color.colorPrimaryDark) );
		base.TitleBar actionBar = getActionBarCompat();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			Drawable localDrawable = new ColorDrawable( AstUtils.getColorFromActivity(this, R.color.colorPrimaryDark) );
			actionBar.container.setPrimaryBackground(localDrawable);
			if (this.deviceMode == 0) {
				if (this.deviceInfo.locked) { actionBar.setTitle(AstUtils.getResString(R.string.device_title_locked)); }
				else { actionBar.setTitle(AstUtils.getResString(R.string.device_title_view)); }
			} else if (this.deviceInfo.id > 0) {
				actionBar.setTitle(AstUtils.getResString(R.string.device_title_edit));
			} else {
				actionBar.setTitle(AstUtils.getResString(R.string.device_title_new));
			}
		}

		getWindow().setNavigationBarColor( AstUtils.getColorFromActivity(this, R.color.colorPrimaryDark) );
		this.deviceIdInput.setText(this.deviceInfo.phone);
		this.nameInput.setText(this.deviceInfo.name);
		if(this.readOnly) {
			this.groupSpinner.setVisibility(View.GONE);
			this.groupLabel.setVisibility(View.GONE);

			this.typeSpinner.setVisibility(View.GONE);
			this.typeLabel.setVisibility(View.GONE);

			this.enabledSwitch.setVisibility(View.GONE);
		} else {
			this.passwordLabel.setVisibility(View.GONE);
			this.passwordInput.setVisibility(View.GONE);
		}
		if(AppState.restrictions.secondListHidden) {
			this.typeSpinner.setVisibility(View.GONE);
			this.typeLabel.setVisibility(View.GONE);
		}

		this.handler = new MessageHandler(this, 7);
		AstUtils.handlers[7] = handler;
		if(this.deviceInfo.id > 0) {

			AppState.deviceCardRequestId = AstUtils.generateGuid();
			StringBuilder request = new StringBuilder();
			AccountData account = AppState.account;
			request.append(account.accessToken).append("\u0003");
			request.append(account.refreshToken).append("\u0003");
			request.append(this.deviceInfo.id).append("\u0003");
			request.append(AppState.deviceId).append("\u0003");
			request.append(this.deviceInfo.locked ? "1" : "0");

			if (AstUtils.callIdSrvFunc(35, request.toString(), AppState.deviceCardRequestId) != true) { AstUtils.sendErrorRes(35); return; }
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

	// the group and the access type of the card, chosen once the account's lists are in
	public String cardGroupId = "";
	public String cardTypeId = "";

	/** A field of an answer: value of record n (1-based) "pN\u0002value". */
	public static String answerField(String data, int n) {
		return AstUtils.splitAndGet(2, AstUtils.splitAndGet(n, data, "\u0003"), "\u0002");
	}

	/** Answers of the ID server: 35 the card, 26 the account's groups and types, 23/53 saved. */
	public final void onHandlerMessage(android.os.Message msg) {
		Bundle data = msg.getData();
		int resultCode = data.getInt("resultCode");
		String resultData = data.getString("resultData", "");
		String resultMessage = data.getString("resultMessage", "");
		switch (msg.what) {
			case 35:
				if (resultCode != 0) {
					AstUtils.sendStatusError(0, app.core.Connection.getErrorMessage(resultMessage, resultCode, "", false));
					break;
				}
				deviceIdInput.setText(AstUtils.formatGroupedDigits(answerField(resultData, 2)));
				nameInput.setText(answerField(resultData, 3));
				commentInput.setText(answerField(resultData, 5));
				enabledSwitch.setChecked(!"1".equals(answerField(resultData, 6)));
				deviceInfo.key = answerField(resultData, 8);
				cardGroupId = answerField(resultData, 4);
				cardTypeId = answerField(resultData, 7);
				selectCardValues();
				if (!readOnly && deviceMode != 0) {
					syncDeviceSettings();
				}
				break;
			case 26: {
				if (resultCode != 0) {
					AstUtils.sendStatusError(0, app.core.Connection.getErrorMessage(resultMessage, resultCode, "", false));
					break;
				}
				StringBuilder groups = new StringBuilder(AstUtils.getResString(R.string.device_not_set));
				StringBuilder types = new StringBuilder(AstUtils.getResString(R.string.device_not_set));
				for (String record : resultData.split("\u0003")) {
					if (record.startsWith("g\u0002")) {
						groups.append("\u0003").append(record);
					} else if (record.startsWith("t\u0002")) {
						types.append("\u0003").append(record);
					}
				}
				setupSpinners(groups.toString(), types.toString());
				selectCardValues();
				break;
			}
			case 23:
			case 53:
				progressDialog.dismiss();
				if (resultCode != 0) {
					AstUtils.sendStatusError(0, app.core.Connection.getErrorMessage(resultMessage, resultCode, "", false));
					break;
				}
				AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.device_saved));
				if (DevicesActivity.handler != null) {
					DevicesActivity.handler.sendEmptyMessage(1101);
				}
				finish();
				break;
			default:
				break;
		}
	}

	/** Shows the card's group and access type in the spinners when the lists hold them. */
	public final void selectCardValues() {
		int group = groupAdapter.indexOf(cardGroupId);
		if (group >= 0) {
			groupSpinner.setSelection(group, true);
			groupAdapter.selected = group;
		}
		int type = typeAdapter.indexOf(cardTypeId);
		if (type >= 0) {
			typeSpinner.setSelection(type, true);
			typeAdapter.selected = type;
		}
	}

	public final void syncDeviceSettings() {
		if(deviceInfo.accountId != 0) {

			AppState.deviceGroupsRequestId = AstUtils.generateGuid();
			StringBuilder request = new StringBuilder();
			AccountData account = AppState.account;
			request.append(account.accessToken).append("\u0003");
			request.append(account.refreshToken).append("\u0003");
			request.append(deviceInfo.accountId);

			if (AstUtils.callIdSrvFunc(26, request.toString(), AppState.deviceGroupsRequestId) != true) {
				AstUtils.sendErrorRes(26);
			}
		}
	}

	public final void setupSpinners(String groups, String types) {

		if (types == null) types = AstUtils.getResString(R.string.device_not_set);
		this.typeAdapter = new TwoColumnAdapter(this, new String[] { ("" + types) });
		typeSpinner.setPromptId(R.string.device_choose);
		typeSpinner.setAdapter(this.typeAdapter);
		typeSpinner.setSelection(0, true);
		if(groups != null) {
			groupAdapter = new TwoColumnAdapter(this, new String[] { ("" + groups) });
			groupSpinner.setPromptId(R.string.device_choose);
			groupSpinner.setAdapter(this.groupAdapter);
			groupSpinner.setSelection(0, true);
			return;
		}

		if (groups == null) groups = AstUtils.getResString(R.string.device_not_set);
		this.groupAdapter = new TwoColumnAdapter(this, new String[] { ("" + groups) });
		groupSpinner.setPromptId(R.string.device_choose);
		groupSpinner.setAdapter(this.groupAdapter);
		groupSpinner.setSelection(0, true);
		return;
	}
}
