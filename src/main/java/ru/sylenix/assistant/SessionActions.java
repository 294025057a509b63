package ru.sylenix.assistant;

import android.app.Activity;
import android.content.Intent;

import app.core.Seance;

/** Opens the modules of a seance once the peer has started them, and takes the captured frames. */
public final class SessionActions {
    /** Size in bytes of the last frame put into AppState.buffer. */
    public static volatile int filledSize;

    private SessionActions() {
    }

    /** The remote desktop of the seance; answer = the control mode the peer gave (0 full, 1 view). */
    public static void openRemoteDesktop(int seanceId, Activity activity, int answer) {
        Seance seance = AstService.seances.get(seanceId);
        if (seance == null || !seance.isConnected()) {
            return;
        }
        AstUtils.log("", "openRemoteDesktop(" + seanceId + "), mode = " + answer);
        seance.desktopStarted = true;
        Intent intent = new Intent(activity, RemoteDesktopActivity.class);
        intent.putExtra("seanceId", seanceId);
        activity.startActivity(intent);
    }

    public static void openFileManager(int seanceId, Activity activity) {
        Seance seance = AstService.seances.get(seanceId);
        if (seance == null || !seance.isConnected()) {
            return;
        }
        Intent intent = new Intent(activity, FileManActivity.class);
        intent.putExtra("iSeanceId", seanceId);
        activity.startActivity(intent);
    }

    public static void openSysInfo(int seanceId, Activity activity) {
        Seance seance = AstService.seances.get(seanceId);
        if (seance == null || !seance.isConnected()) {
            return;
        }
        Intent intent = new Intent(activity, SysInfoActivity.class);
        intent.putExtra("seanceId", seanceId);
        activity.startActivity(intent);
    }

    /**
     * The capture has put a frame of size bytes into AppState.buffer (AppState.imageSize gives its
     * geometry); the VED thread of astrct takes it from there and sends what changed.
     */
    public static void fill(int size) {
        filledSize = size;
    }
}
