package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** About with the versions (issue 15), and the licences of the device and the account: none from the server, keys refused by it, an empty key refused here. */
@RunWith(RobolectricTestRunner.class)
public class AboutLicenseTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void aboutShowsVersionsLicenceRefusesKeys() throws Exception {
        Activity main = LoginTest.signedIn();
        assertTrue(AppHost.waitFor(() -> AppState.licenseInfo.savedY == 1 && ((app.core.PositionCache) AppState.account.licenseCache).savedY == 1, 10000));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        AppHost.run(300);
        String version = ((TextView) AppHost.top().findViewById(R.id.tvVersion)).getText().toString();
        assertTrue(version, version.startsWith("Версия 4.9\n") && version.contains("Библиотеки: astclient 1.0, astrct 1.0, astcrp 1.0, hatls 1.0"));

        assertTrue(AppHost.click("Лицензия"));
        AppHost.run(300);
        Activity license = AppHost.top();
        assertTrue(license instanceof LicenseActivity);
        assertEquals("", ((TextView) license.findViewById(R.id.licenseTextName)).getText().toString());
        assertEquals("0", ((TextView) license.findViewById(R.id.licenseTextCount)).getText().toString());
        assertFalse(license.findViewById(R.id.licenseButton2).isShown());
        assertEquals("Нет", ((TextView) license.findViewById(R.id.licenseTextStatus)).getText().toString());
        assertFalse(license.findViewById(R.id.licenseButton1).isShown());

        // an empty key is refused here and the dialog stays open
        assertTrue(AppHost.click("licenseButton3"));
        AppHost.run(300);
        assertTrue(AppHost.click("OK"));
        AppHost.run(300);
        assertEquals("Введите лицензионный ключ", AppHost.toastText());
        assertTrue(AppHost.screenText().contains("[dialog]"));

        // a key goes to the server, which refuses it
        assertTrue(AppHost.type("", "ABCD-EFGH-1234"));
        assertTrue(AppHost.click("OK"));
        assertTrue(AppHost.waitFor(() -> AppHost.toastText().equals("Код не найден"), 5000));
        assertEquals(0, AppState.licenseInfo.savedX);

        // the account's key (func 10) is refused by the server too
        assertTrue(AppHost.click("licenseButton4"));
        AppHost.run(300);
        assertTrue(AppHost.type("", "ABCD-EFGH-1234"));
        assertTrue(AppHost.click("OK"));
        assertTrue(AppHost.waitFor(() -> AppHost.toastText().equals("Операция отклонена сервером"), 5000));
    }
}
