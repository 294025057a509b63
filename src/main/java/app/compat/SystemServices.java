package app.compat;

import android.content.Context;
import android.os.storage.StorageManager;

/**
 * System services of a context: its StorageManager.
 */
public final class SystemServices {
    public static Object getStorageManager(Context context) {
        return context.getSystemService(StorageManager.class);
    }
}
