package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in in a domain where the server's system settings offer domains (func 122) (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class DomainLoginTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void signInNamesTheChosenDomain() throws Exception {
        LoginActivity login = LoginTest.openLogin();
        assertEquals(View.VISIBLE, login.domainSpinner.getVisibility());
        assertTrue(AppHost.waitFor(() -> login.domainSpinner.getCount() == 2, 10000));
        assertEquals("example.org", login.domainSpinner.getItemAtPosition(1));
        login.domainSpinner.setSelection(1);
        assertTrue(AppHost.waitFor(() -> LoginActivity.domain == 1, 5000));

        // an account outside that domain is refused, the domain's account goes on to its second password
        LoginTest.submit(login, "demo@example.org", "demo");
        assertTrue(LoginTest.toast("Неверный логин или пароль"));
        assertFalse(AppState.sessionActive);
        LoginTest.submit(login, "admin@example.org", "admin");
        assertTrue(AppHost.waitFor(() -> login.secondPasswordInput.isEnabled(), 10000));
    }
}
