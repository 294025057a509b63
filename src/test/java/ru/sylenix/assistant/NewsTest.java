package ru.sylenix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prefs.PreferencesUtils;

/** What's new (issue 15): shown at the first start after an update, and not again once closed. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void newsShownOnceAfterUpdate() throws Exception {
        AppHost.startServer();
        AppHost.settings("showedNews=4.8");
        AppHost.restart();
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof NewsActivity, 5000));
        assertEquals("Версия 4.9", ((TextView) AppHost.top().findViewById(R.id.version)).getText().toString());
        assertTrue(AppHost.click("upsite"));
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof MainActivity, 10000));
        assertEquals("4.9", PreferencesUtils.getPreferences(AppHost.app()).getString("showedNews", ""));

        AppHost.restart();
        AppHost.run(2000);
        assertTrue(AppHost.top() instanceof MainActivity);
        assertEquals(1, AppHost.stack.size());
    }
}
