package app.connections;

import app.core.Seance;
import app.core.Connection;

import app.fileops.FileManThread;

import app.chat.SysInfoWorker;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import ru.sylenix.assistant.AstService;
import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.ChatActivity;
import ru.sylenix.assistant.PowerActivity;
import ru.sylenix.assistant.UserLogActivity;
import ru.sylenix.assistant.SessionActions;
import ru.sylenix.assistant.R;

/**
 * One listener per row button. action picks the operation: 0 chat, 1 close, 2 pause toggle, 3
 * power, 4 system info, 5 user log, 6 file manager. Any other value requests the remote desktop.
 */
public final class ConnectionActionListener implements View.OnClickListener {
    public final int action;
    public final ConnectionsAdapter adapter;
    public final ConnectionEntry entry;

    public ConnectionActionListener(ConnectionsAdapter adapter, ConnectionEntry entry, int action) {
        this.action = action;
        this.adapter = adapter;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        int seanceIndex;
        Intent intent;
        Seance seance;
        switch (action) {
            case 0:
                String hwid = entry.hwid;
                // Chat looks the session up with getIndex. Power, system info and file manager use
                // findIndex(hwid, true).
                int seanceIdx = AstService.seances.getIndex(hwid);
                if (seanceIdx < 0) {
                    AstUtils.sendStatusNotice(0, "Error, connection not found");
                    break;
                } else {
                    if (AstService.seances.get(seanceIdx).checkAccess(4)) {
                        intent = new Intent(adapter.activity, ChatActivity.class);
                        intent.putExtra("hwid", hwid);
                        // The extra is a position in seances, not an identifier.
                        intent.putExtra("seanceId", seanceIdx);
                        adapter.activity.startActivity(intent);
                    }
                    break;
                }
            case 1:
                AstUtils.log("C", "User close connection with " + entry.hwid);
                Connection.detachClient(entry.hwid, false);
                adapter.notifyDataSetChanged();
                break;
            case 2:
                seanceIndex = AstService.seances.getIndex(entry.hwid);
                if (seanceIndex >= 0) {
                    // The old flag is read before it is flipped. Pausing (false to true) sets
                    // checked to true and sends code 70; resuming sends 71. getView uses checked
                    // to pick the pause icon.
                    boolean paused = AstService.seances.get(seanceIndex).paused;
                    AstService.seances.get(seanceIndex).paused = !paused;
                    entry.checked = !paused;
                    AstUtils.sendQuasaVex(entry.hwid, new byte[1], !paused ? 70 : 71, false);
                    adapter.notifyDataSetChanged();
                    break;
                }
                // A hwid with no session does nothing here and shows no message.
                break;
            case 3:
                int i = AstService.seances.findIndex(entry.hwid, true);
                if (i < 0) {
                    AstUtils.sendStatusNotice(0, "Error, connection not found");
                    break;
                } else {
                    Seance powerSeance = AstService.seances.get(i);
                    if (powerSeance.checkAccess(1)) {
                        // A pending request only reports status. With powerState 0, the first
                        // click sets powerState to 1 and sends the task command; mode 1 also marks
                        // it pending. Later clicks open PowerActivity unless the mode is 1 or
                        // power is unavailable.
                        if (powerSeance.powerPending) {
                            AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.request_sent));
                        } else if (powerSeance.powerState == 0) {
                            if (powerSeance.paused) {
                                AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.connection_paused));
                            } else {
                                powerSeance.powerState = 1;
                                if (powerSeance.state.mPower == 1) {
                                    AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.request_sent));
                                    powerSeance.powerPending = true;
                                }
                                AstUtils.sendTaskCommand((String) powerSeance.pair.hwid, "{7042F718-5811-4979-AA1B-4E235546418A}", powerSeance.state.mPower);
                            }
                        } else if (powerSeance.state.mPower != 1) {
                            Activity activity = adapter.activity;
                            if (AstService.seances.get(i).isPowerAvailable()) {
                                intent = new Intent(activity, PowerActivity.class);
                                intent.putExtra("seanceId", i);
                                activity.startActivity(intent);
                                break;
                            }
                        }
                    }
                    break;
                }
            case 4:
                int seanceId = AstService.seances.findIndex(entry.hwid, true);
                if (seanceId < 0) {
                    AstUtils.sendStatusNotice(0, "Error, connection not found");
                    break;
                } else {
                    Seance infoSeance = AstService.seances.get(seanceId);
                    if (infoSeance.checkAccess(0)) {
                        if (infoSeance.sysInfoPending) {
                            AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.request_sent));
                        } else if (infoSeance.sysInfoWorker == null) {
                            if (infoSeance.paused) {
                                AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.connection_paused));
                            } else {
                                // The worker is created and started before the command goes out.
                                // Once it is non-null, later clicks open the view instead of
                                // resending.
                                infoSeance.sysInfoWorker = new SysInfoWorker("{8CAF50DA-92F8-4E0B-97E3-7B64E8CA9F14}", seanceId, 1);
                                infoSeance.sysInfoWorker.start();
                                if (infoSeance.state.mInfo == 1) {
                                    AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.request_sent));
                                    infoSeance.sysInfoPending = true;
                                }
                                AstUtils.sendTaskCommand((String) infoSeance.pair.hwid, "{8CAF50DA-92F8-4E0B-97E3-7B64E8CA9F14}", infoSeance.state.mInfo);
                            }
                        } else if (infoSeance.state.mInfo != 1) {
                            SessionActions.openSysInfo(seanceId, adapter.activity);
                        }
                    }
                    break;
                }
            case 5:
                intent = new Intent(adapter.activity, UserLogActivity.class);
                intent.putExtra("activityHwid", entry.hwid);
                adapter.activity.startActivity(intent);
                break;
            case 6:
                int s = AstService.seances.findIndex(entry.hwid, true);
                if (s < 0) {
                    AstUtils.sendStatusNotice(0, "Error, connection not found");
                } else {
                    seance = AstService.seances.get(s);
                    if (seance.checkAccess(2)) {
                        // Access needs approval, no restriction, or an unlock. Otherwise the
                        // denial message is shown.
                        if (seance.fileManagerApproved || !seance.fileManagerRestricted || seance.fileManagerUnlocked) {
                            if (seance.paused) {
                                AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.connection_paused));
                                // fileManagerBusy is one flag for the whole list, and this path
                                // clears it.
                                AstService.seances.fileManagerBusy = false;
                            } else if (seance.fileManagerPending || AstService.seances.fileManagerBusy) {
                                AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.request_sent));
                            } else {
                                // Set before either branch, so it becomes true even when the
                                // thread already exists.
                                AstService.seances.fileManagerBusy = true;
                                if (seance.fileManagerThread == null) {
                                    seance.fileManagerThread = new FileManThread(s, "{4F0EAEEF-9DCF-4E14-97B2-DC80D2596824}");
                                    seance.fileManagerThread.start();
                                    if (seance.state.mFileTransfer == 1) {
                                        seance.fileManagerPending = true;
                                        AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.request_sent));
                                    }
                                    AstUtils.sendTaskCommand((String) seance.pair.hwid, "{4F0EAEEF-9DCF-4E14-97B2-DC80D2596824}", seance.state.mFileTransfer);
                                } else if (seance.state.mFileTransfer != 1) {
                                    SessionActions.openFileManager(s, adapter.activity);
                                }
                            }
                        } else {
                            AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.fm_not_allowed));
                        }
                    }
                }
                break;
            default:
                // Covers action 7, the desktop button.
                adapter.requestSession(entry.hwid);
                break;
        }
    }
}
