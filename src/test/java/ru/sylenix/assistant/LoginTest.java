package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in to the account (issue 5) from the main screen's sign-in button. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    static int port;

    /** Starts the app at the stand-in server and opens the sign-in screen from the main screen. */
    static LoginActivity openLogin() throws Exception {
        port = AppHost.startServer();
        Activity main = AppHost.launch();
        if (!AppHost.waitFor(() -> !AppState.deviceId.isEmpty() && AppState.serverFlags.domainEnabled, 20000)) {
            throw new AssertionError("no system settings from the server");
        }
        main.findViewById(R.id.login_button).performClick();
        AppHost.run(300);
        return (LoginActivity) AppHost.top();
    }

    /** Starts the app and signs in as the demo account; returns the main screen. */
    static MainActivity signedIn() throws Exception {
        submit(openLogin(), "demo@example.org", "demo");
        if (!AppHost.waitFor(() -> AppHost.top() instanceof MainActivity && AppState.sessionActive, 10000)) {
            throw new AssertionError("not signed in");
        }
        return (MainActivity) AppHost.top();
    }

    static void submit(LoginActivity login, String email, String password) {
        login.emailInput.setText(email);
        login.passwordInput.setText(password);
        login.buttonLogin.performClick();
    }

    /** Waits for a toast with that text. */
    static boolean toast(String text) {
        return AppHost.waitFor(() -> AppHost.toastText().contains(text), 10000);
    }

    @Test
    public void signInRefusesEmptyLoginAndWrongPassword() throws Exception {
        LoginActivity login = openLogin();
        AppState.loginRequestId = null;
        submit(login, " ", "demo");
        assertTrue(toast("Введите логин"));
        assertNull(AppState.loginRequestId);

        submit(login, "demo@example.org", "wrong");
        assertTrue(toast("Неверный логин или пароль"));
        assertFalse(AppState.sessionActive);
        assertTrue(AppHost.top() == login);

        submit(login, "demo@example.org", "demo");
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof MainActivity, 10000));
        MainActivity main = (MainActivity) AppHost.top();
        assertTrue(AppState.sessionActive);
        assertEquals(1001, AppState.account.userId);
        assertEquals("Демо Пользователь", ((Button) main.findViewById(R.id.login_button)).getText().toString());
        assertTrue(main.findViewById(R.id.devices_button).isEnabled());
    }
}
