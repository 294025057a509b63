package app.compat;

import android.content.Context;
import android.os.storage.StorageManager;

/**
 * System services of a context; get gives the StorageManager.
 */
public final class AppContextSource {
    public static Object get(Context context) {
        return context.getSystemService(StorageManager.class);
    }
}
