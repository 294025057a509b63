package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account asks for its second password (func 2), with a countdown (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class SecondPasswordTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void secondPasswordWithCountdown() throws Exception {
        LoginActivity login = LoginTest.openLogin();
        LoginTest.submit(login, "admin@example.org", "admin");
        assertTrue(AppHost.waitFor(() -> login.secondPasswordInput.getVisibility() == View.VISIBLE
                && login.timerText.getText().toString().startsWith("Код действует ещё 07:"), 10000));
        assertFalse(AppState.sessionActive);

        // the countdown runs out: the second password is no longer asked
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(451));
        assertEquals(View.GONE, login.secondPasswordInput.getVisibility());
        assertFalse(LoginActivity.useSecondPassword);

        LoginTest.submit(login, "admin@example.org", "admin");
        assertTrue(AppHost.waitFor(() -> login.secondPasswordInput.isEnabled(), 10000));
        login.secondPasswordInput.setText("111111");
        login.buttonLogin.performClick();
        assertTrue(LoginTest.toast("Неверный второй пароль"));
        login.secondPasswordInput.setText("246810");
        login.buttonLogin.performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof MainActivity, 10000));
        assertTrue(AppState.sessionActive);
        assertEquals(1002, AppState.account.userId);
    }
}
