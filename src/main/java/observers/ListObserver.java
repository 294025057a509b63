package observers;

import android.database.DataSetObserver;

import ru.sylenix.assistant.AppState;
import ru.sylenix.assistant.ConnectionsListActivity;

/** Watches the connections list (mode 2): when the last connection is gone the screen closes. */
public final class ListObserver extends DataSetObserver {
    public final Object owner;

    public ListObserver(Object owner, int mode) {
        this.owner = owner;
    }

    @Override
    public void onChanged() {
        if (AppState.connectionsAdapter.connections.size() == 0) {
            ((ConnectionsListActivity) owner).finish();
        }
    }
}
