package app.connections;

import java.util.Date;

import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.R;

public final class ConnectionEntry {
    public final String hwid;
    public final String displayName;
    public final boolean connected;
    public final Date createdAt;
    public boolean checked;
    public final int mode;

    public ConnectionEntry(String hwid, int mode, String displayName, boolean connected) {
        this.hwid = hwid;
        // A null or empty name falls back to a string resource, so displayName is never null.
        // createdAt records construction time.
        if (displayName == null || displayName.isEmpty()) {
            this.displayName = AstUtils.appContext.getResources().getString(R.string.conn_no_name);
        } else {
            this.displayName = displayName;
        }
        this.connected = connected;
        this.createdAt = new Date();
        this.checked = false;
        this.mode = mode;
    }
}
