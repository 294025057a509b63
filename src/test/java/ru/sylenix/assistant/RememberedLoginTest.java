package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Remembered logins, "store password", "auto sign-in" and sign out (func 42) (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class RememberedLoginTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    static String loginButton(Activity main) {
        return ((Button) main.findViewById(R.id.login_button)).getText().toString();
    }

    @Test
    public void storedLoginSignsInAtStartAfterSignOut() throws Exception {
        LoginActivity login = LoginTest.openLogin();
        login.storePassSwitch.performClick();
        assertTrue(login.autoLoginSwitch.isEnabled());
        login.autoLoginSwitch.performClick();
        LoginTest.submit(login, "demo@example.org", "demo");
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof MainActivity && AppState.sessionActive, 10000));

        // sign out from the sign-in screen
        AppHost.top().findViewById(R.id.login_button).performClick();
        AppHost.run(300);
        LoginActivity signedIn = (LoginActivity) AppHost.top();
        assertEquals("Выйти", signedIn.buttonLogin.getText().toString());
        signedIn.buttonLogin.performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof MainActivity, 10000));
        assertFalse(AppState.sessionActive);
        assertEquals("", AppState.account.accessToken);
        assertEquals("Вход", loginButton(AppHost.top()));
        assertFalse(AppHost.top().findViewById(R.id.devices_button).isEnabled());

        // the login and its password are remembered
        AppHost.top().findViewById(R.id.login_button).performClick();
        AppHost.run(300);
        LoginActivity again = (LoginActivity) AppHost.top();
        assertEquals("demo@example.org", again.emailInput.getText().toString());
        assertEquals("demo", again.passwordInput.getText().toString());
        assertEquals("demo@example.org", again.emailInput.getAdapter().getItem(0));
        assertTrue(again.autoLoginSwitch.isChecked());
        again.onBackPressed();
        AppHost.run(300);

        // the next start signs in by itself
        AppHost.shutdown();
        AppHost.startServer();
        Activity main = AppHost.launch();
        assertTrue(AppHost.waitFor(() -> AppState.sessionActive && loginButton(main).equals("Демо Пользователь"), 20000));
        assertTrue(main.findViewById(R.id.devices_button).isEnabled());
    }
}
