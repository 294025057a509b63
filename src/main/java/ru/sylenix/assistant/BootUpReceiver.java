package ru.sylenix.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Objects;

import prefs.PreferencesUtils;

public class BootUpReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        if(!Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) return;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) return;
        Log.w("", "Assistant receive ACTION_BOOT_COMPLETED!");
        SharedPreferences prefs = PreferencesUtils.getPreferences(context);

        if (prefs.getBoolean("pref_appAutoStart", false))
        {
            Log.w("", "Assistant autostart enabled");
            Intent i = new Intent(context, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
