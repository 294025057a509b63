package ru.sylenix.assistant;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.action.CodeAction;
import app.core.Connection;
import app.input.ActionHandler;

import java.util.ArrayList;

import org.json.JSONArray;


public class LoginActivity extends LockableActivity
{
	public AutoCompleteTextView emailInput;
	public EditText passwordInput, secondPasswordInput;
	public EditText userIdInput;
    public TextView
            userIdLabel,
            timerText,
            codeLabel,
            passwordHint;
    public LinearLayout userInfoLayout;
	public RadioGroup modeGroup;
    public RadioButton modeFirstRadio, modeSecondRadio;
    public SwitchCompat modeSwitch, storePassSwitch, autoLoginSwitch;
	public Button buttonLogin;

    public Spinner domainSpinner;
    public TextView domainLabel;

    public static MessageHandler handler;

    public final ArrayList logins = new ArrayList();
    public app.core.UserListAdapter loginsAdapter;

    public static int domain;

    public ModeCountDownTimer lockTimer;
    public static boolean timerRunning;
    public static boolean useSecondPassword;

    public static boolean lockedOut;

	public static LoginActivity instance = null;
    public ProgressDialog progressDialog;

	public static int visibleCount = 0;

    public LoginActivity()
    {
        super(1);
    }

	@Override
	public final void onBackPressed()
	{
		super.onBackPressed();
        timerRunning = false;
        useSecondPassword = false;
        lockedOut = false;
        setLockState(false);

        AppState.setState(1);

        finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		instance = this;



		setContentView(R.layout.activity_login);

		emailInput = findViewById(R.id.email);
		passwordInput = findViewById(R.id.password);
        secondPasswordInput = findViewById(R.id.secondPassword);
		buttonLogin = findViewById(R.id.action_login);
		buttonLogin.setOnClickListener(new LoginClickListener(this, 0));
        storePassSwitch = findViewById(R.id.storePass);
        storePassSwitch.setOnClickListener(new LoginClickListener(this, 1));
        autoLoginSwitch = findViewById(R.id.autologin);
        timerText = findViewById(R.id.timerText);
        userIdInput = findViewById(R.id.userId);
        userIdLabel = findViewById(R.id.userIdLabel);

        codeLabel = findViewById(R.id.codeLabel);
        passwordHint = findViewById(R.id.passwordHint);

        if(AppState.hideLoginStorePassw == 1)
            storePassSwitch.setVisibility(View.GONE);
        if(AppState.hideLoginStorePassw == 1)
            autoLoginSwitch.setVisibility(View.GONE);

        userInfoLayout = findViewById(R.id.userInfoLayout);

		modeSwitch = findViewById(R.id.action_mode);
        modeSwitch.setOnClickListener(new LoginClickListener(this, 2));

        modeGroup = findViewById(R.id.radioMode);
        modeFirstRadio = findViewById(R.id.module1);
        modeFirstRadio.setOnClickListener(new LoginClickListener(this,2));
        modeSecondRadio = findViewById(R.id.module2);
        modeSecondRadio.setOnClickListener(new LoginClickListener(this,2));

        userInfoLayout.setVisibility(View.GONE);

        domainSpinner = findViewById(R.id.domain);
        domainLabel = findViewById(R.id.domainLabel);
        if(!AppState.serverFlags.domainEnabled)
        {
            domainLabel.setVisibility(View.GONE);
            domainSpinner.setVisibility(View.GONE);
        }

		if(AppState.sessionActive)
            AstUtils.applyWindowStyle(this, R.string.login_title_account, true);
		else
            AstUtils.applyWindowStyle(this, R.string.login_title, true);




        emailInput.setText(AstUtils.getSecurePref(this, "loginEmail", ""));
        storePassSwitch.setChecked(AstUtils.getSecurePref(this, "loginStorePass", "0").equals("1"));
        if(storePassSwitch.isChecked()) passwordInput.setText(AstUtils.getSecurePref(this, "loginPass", ""));
        else passwordInput.setText("");
        if(AppState.hideLoginStorePassw == 1)
            passwordInput.setText("");
        autoLoginSwitch.setChecked(AstUtils.getSecurePref(this, "loginAutoLogin", "0").equals("1"));
        autoLoginSwitch.setEnabled(storePassSwitch.isChecked());
        onCfgClick(storePassSwitch);
        autoLoginSwitch.setEnabled(storePassSwitch.isChecked());
        onCfgClick(storePassSwitch);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(AstUtils.getResString(R.string.progress));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        if(Build.VERSION.SDK_INT > 23)
        {
            Resources resources = getResources();
            progressDialog.setIndeterminateDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(resources, R.drawable.progress_indeterminate_holo, null));
        }

        LoginActivity.domain = Integer.parseInt(AstUtils.getSecurePref(this, "loginDomain", "0"));

        // previously used logins are kept as a JSON array
        SharedPreferences preferences = getSharedPreferences("logins", MODE_PRIVATE);
        final String jsonLogins = preferences.getString("logins", null);
        if(jsonLogins != null)
        {
            try
            {
                JSONArray arr = new JSONArray(jsonLogins);
                for (int i = 0; i < arr.length(); i++)
                {
                    final String str = arr.getString(i);
                    if(!logins.contains(str)) logins.add(str);
                }
            }
            catch(Exception ignored) { }
        }
        loginsAdapter = new app.core.UserListAdapter(this, logins, new ActionHandler(this, 4));
        emailInput.setAdapter(loginsAdapter);
        emailInput.setThreshold(0);

        emailInput.setDropDownAnchor(R.id.email);
        emailInput.setDropDownVerticalOffset(0);
        emailInput.setOnFocusChangeListener(new FocusChangeHandler(this, 1));
        emailInput.setOnClickListener(new LoginDropdownListener(this));
        emailInput.addTextChangedListener( new watchers.TextChangeWatcher(this, 4));


    }

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if(id == android.R.id.home)
		{
            timerRunning = false;
            useSecondPassword = false;
            lockedOut = false;
            setLockState(false);

            AppState.setState(1);

			finish();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public final void onPause()
	{
		super.onPause();


        lockedOut = secondPasswordInput.isEnabled();

        AstUtils.saveEncryptedPref(this, "loginEmail", emailInput.getText().toString());
        AstUtils.saveEncryptedPref(this, "loginPass", storePassSwitch.isChecked() ? passwordInput.getText().toString() : "");
        AstUtils.saveEncryptedPref(this, "loginAutoLogin", autoLoginSwitch.isChecked() ? "1" : "0");
        AstUtils.saveEncryptedPref(this, "loginStorePass", storePassSwitch.isChecked() ? "1" : "0");


        visibleCount--;
	}

	@Override
	public final void onResume()
    {
        handler = new MessageHandler(this, 13);
        AstUtils.handlers[8] = handler;

        super.onResume();

        visibleCount++;

        if(AppState.sessionActive)
        {
            buttonLogin.setText(R.string.titleLogoff);
            buttonLogin.setBackgroundResource(R.drawable.button_login_red);
            timerText.setVisibility(View.GONE);

            userIdInput.setText(String.valueOf(AppState.account.userId));
            userIdInput.setVisibility(View.VISIBLE);
            userIdLabel.setVisibility(View.VISIBLE);

            secondPasswordInput.setVisibility(View.GONE);
            codeLabel.setVisibility(View.GONE);
            passwordInput.setVisibility(View.GONE);
            passwordHint.setVisibility(View.GONE);

            userInfoLayout.setVisibility(View.VISIBLE);
            if(AppState.serverFlags.modeEnabled)
                modeGroup.setVisibility(View.VISIBLE);
            else
                modeGroup.setVisibility(View.GONE);

            domainSpinner.setEnabled(false);
        }
        else
        {
            codeLabel.setVisibility(View.VISIBLE);
            secondPasswordInput.setVisibility(View.VISIBLE);
            if(!lockedOut)
            {
                buttonLogin.setText(R.string.action_login);
            }
            else
                buttonLogin.setText(R.string.gf);
            buttonLogin.setBackgroundResource(R.drawable.button_login);
            userIdInput.setVisibility(View.GONE);
            userIdLabel.setVisibility(View.GONE);
            passwordInput.setVisibility(View.VISIBLE);
            passwordHint.setVisibility(View.VISIBLE);

            userInfoLayout.setVisibility(View.GONE);

            domainSpinner.setEnabled(true);


        }
        emailInput.setEnabled(!AppState.sessionActive);
        passwordInput.setEnabled(emailInput.isEnabled());


        if(!lockedOut)
            setLockState(timerRunning);

        AppState.sessionCheckRequestId = AstUtils.generateGuid();
        AstUtils.callIdSrvFunc(34, "p1\u0002"+AppState.account.accessToken+"\u0003" + AppState.account.refreshToken, AppState.sessionCheckRequestId);

        if(AppState.serverFlags.domainEnabled)
        {
            AppState.domainsRequestId = AstUtils.generateGuid();
            String request = AstUtils.buildTaggedField(AppState.account.accessToken, 1, false) + AstUtils.buildTaggedField(AppState.account.refreshToken, 2, true);
            if(!AstUtils.callIdSrvFunc(122, request, AppState.domainsRequestId))
                AstUtils.sendErrorRes(10);
        }

	}

    public void onCfgClick(View view)
    {
        if(AppState.sessionActive)
        {
            storePassSwitch.setEnabled(false);
            return;
        }
        if(!storePassSwitch.isChecked())
        {
            autoLoginSwitch.setChecked(false);
            autoLoginSwitch.setEnabled(false);
        }
        else
        {
            autoLoginSwitch.setEnabled(true);
        }
        modeGroup.setVisibility(AppState.serverFlags.modeEnabled ? View.VISIBLE : View.GONE);
    }


    // Sends the login request: function 2 when a second password is required, 1 otherwise.
    public static void submitLogin(boolean useSecondPassword, String login, String password, String secondPassword)
    {
        int func = 1;
        boolean processed = true;
        if(useSecondPassword)
        {
            func = 2;
            AppState.secondPasswordLoginRequestId = AstUtils.generateGuid();

            String requestBody = "p1\u0002"+login+"\u0003"+password+"\u0003"+secondPassword+"\u0003"+AppState.deviceId.trim();
            processed = AstUtils.callIdSrvFunc(2, requestBody, AppState.secondPasswordLoginRequestId);
        }
        else
        {
            AppState.loginRequestId = AstUtils.generateGuid();

            processed = AstUtils.callIdSrvFunc(1,
                    app.text.Texts.appendTo("p1\u0002"+login+"\u0003"+password+"\u0003"+AppState.deviceId.trim(), "\u0003")
                    .append(AstUtils.buildTaggedField(String.valueOf(LoginActivity.domain), 4, true)).toString(),
                    AppState.loginRequestId);
        }

        if(!processed)
            AstUtils.sendErrorRes(func);
    }

    /** Answers of the ID server: 1/2 sign-in, 34 session check, 122 domains, 10 security mode. */
    public final void onHandlerMessage(android.os.Message msg)
    {
        Bundle data = msg.getData();
        int resultCode = data.getInt("resultCode");
        String resultData = data.getString("resultData", "");
        String resultMessage = data.getString("resultMessage", "");
        switch (msg.what)
        {
            case 1:
            case 2:
            {
                showProgress(false);
                if (resultCode == 4 || resultCode == 5)
                {
                    // the account asks for its second password
                    if (resultCode == 5 || useSecondPassword)
                        AstUtils.sendStatusError(0, Connection.getErrorMessage(resultMessage, resultCode, "", false));
                    timerRunning = true;
                    useSecondPassword = true;
                    setLockState(true);
                    secondPasswordInput.requestFocus();
                    break;
                }
                if (resultCode != 0)
                {
                    AstUtils.sendStatusError(0, Connection.getErrorMessage(resultMessage, resultCode, "", false));
                    break;
                }
                AstCallbacks.onLogin(resultData, new auth.AuthInfo());
                String login = emailInput.getText().toString().trim();
                logins.remove(login);
                logins.add(0, login);
                saveLogins();
                if (lockTimer != null)
                    lockTimer.cancel();
                lockedOut = timerRunning = useSecondPassword = false;
                Connection.requestAccountInfo();
                Connection.requestDevices();
                AstUtils.sendToHandler(1, new CodeAction(2), 261, 0);
                AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.login_done));
                AppState.setState(1);
                finish();
                break;
            }
            case 34:
                // the session of a signed-in account has ended on the server
                if (resultCode == 2 && AppState.sessionActive)
                {
                    AstUtils.sendStatusError(0, Connection.getErrorMessage(resultMessage, resultCode, "", false));
                    Connection.doLogoff();
                    AstUtils.sendToHandler(1, new CodeAction(2), 261, 0);
                    recreate();
                }
                break;
            case 122:
            {
                if (resultCode != 0)
                    break;
                ArrayList<String> domains = new ArrayList<>();
                domains.add(AstUtils.getResString(R.string.login_domain_default));
                for (String record : resultData.split("\u0003"))
                    if (!record.isEmpty())
                        domains.add(AstUtils.splitAndGet(1, record, "\u0002"));
                android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, domains);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                domainSpinner.setAdapter(adapter);
                domainSpinner.setSelection(Math.min(Math.max(LoginActivity.domain, 0), domains.size() - 1));
                domainSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id)
                    {
                        LoginActivity.domain = position;
                        AstUtils.saveEncryptedPref(LoginActivity.this, "loginDomain", String.valueOf(position));
                    }

                    @Override
                    public void onNothingSelected(android.widget.AdapterView<?> parent)
                    {
                    }
                });
                break;
            }
            case 10:
                if (resultCode != 0)
                {
                    AstUtils.sendStatusError(0, Connection.getErrorMessage(resultMessage, resultCode, "", false));
                    modeSwitch.setChecked(!modeSwitch.isChecked());
                    updateModeRadios();
                }
                break;
            default:
                break;
        }
    }

	public final void showProgress(boolean show)
    {
        if(progressDialog == null)
            return;
        if(show)
            progressDialog.show();
        else
            progressDialog.dismiss();
    }

	public void onClick(View view)
	{
		int id = view.getId();
        if(id == R.id.action_mode)
        {
            updateModeRadios();
            sendSecurityRequest();
        }
        if(id == R.id.module2)
            sendSecurityRequest();
        if(id == R.id.module1)
            sendSecurityRequest();
	}

    public void onLoginClick(View view)
    {
        if (AppState.sessionActive)
        {
            if(AstService.seances.countByDirection(true) > 0)
            {
                AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.msgCantDelete));
                return;
            }

            Connection.doLogoff();

            AstUtils.sendToHandler(1, new CodeAction(2), 261, 0);

            AppState.store.isReady = false;
            AppState.store.entries.clear();
            AppState.store.history.clear();

            lockedOut = timerRunning = useSecondPassword = false;
            setLockState(false);

            AppState.setState(1);
            finish();

            return;
        }

        final String loginText = emailInput.getText().toString();
        final String passwordText = passwordInput.getText().toString();
        final String secondPasswordText = secondPasswordInput.getText().toString();
        boolean usingSecondPassword = useSecondPassword;

        if(loginText == null || loginText.trim().isEmpty())
        {
            AstUtils.sendStatusError(0, AstUtils.getResString(R.string.errorLogin));
            return;
        }
        if(passwordText == null || passwordText.trim().isEmpty())
        {
            AstUtils.sendStatusError(0, AstUtils.getResString(R.string.errorPassword));
            return;
        }
        if(usingSecondPassword && (secondPasswordText == null || secondPasswordText.trim().isEmpty()) )
        {
            AstUtils.sendStatusError(0, AstUtils.getResString(R.string.errorSecondPass));
            return;
        }


        String second = "";
        if(useSecondPassword)
            second = secondPasswordInput.getText().toString().trim();



        submitLogin(useSecondPassword, emailInput.getText().toString().trim(), passwordInput.getText().toString().trim(), second);

        showProgress(true);
    }

    // Highlights the second password field and starts the countdown while it is required.
    public final void setLockState(boolean state)
    {
        if(!state)
        {
            secondPasswordInput.setBackgroundResource(R.color.inactive_gray);
            timerText.setVisibility(View.GONE);
            if(!AppState.sessionActive)
                buttonLogin.setText(R.string.action_login);


        }
        else
        {
            secondPasswordInput.setBackgroundResource(R.color.text_light);
            timerText.setVisibility(View.VISIBLE);
            buttonLogin.setText(R.string.gf);




            if(lockTimer != null) lockTimer.cancel();
            lockTimer = new ModeCountDownTimer(this);
            lockTimer.start();

            lockedOut = true;
        }
        secondPasswordInput.setEnabled(state);
        codeLabel.setVisibility(state ? View.VISIBLE : View.GONE);
        secondPasswordInput.setVisibility(state ? View.VISIBLE : View.GONE);
    }


	public final void saveLogins()
    {
        SharedPreferences
                saver = getSharedPreferences("logins", MODE_PRIVATE);
        JSONArray
                jsonLogins = new JSONArray();
        for (final Object forLogin : logins)
            jsonLogins.put((String)forLogin);
        saver.edit().putString("logins", jsonLogins.toString()).apply();
    }

    public final void sendSecurityRequest()
    {
        String
            dataPart = (modeSwitch.isChecked() ?
                    AstUtils.buildTaggedField(modeSecondRadio.isChecked() ? "3" : modeFirstRadio.isChecked() ? "0" : "", 5, false) : "");
        AppState.securityModeRequestId = AstUtils.generateGuid();

        String request = AstUtils.getAuthPayload() + "\u0003" + AstUtils.buildTaggedField(modeSwitch.isChecked() ? "1" : "0", 4, false) + dataPart + "" + AstUtils.buildTaggedField("0", 7, true);
        if(!AstUtils.callIdSrvFunc(10, request, AppState.securityModeRequestId))
            AstUtils.sendErrorRes(10);
    }

    public final void updateModeRadios()
    {
        if(modeSecondRadio.getVisibility() == View.GONE && modeSwitch.isChecked())
            modeFirstRadio.setChecked(true);
        modeSecondRadio.setEnabled(modeSwitch.isChecked());
        modeFirstRadio.setEnabled(modeSwitch.isChecked());
    }


}
