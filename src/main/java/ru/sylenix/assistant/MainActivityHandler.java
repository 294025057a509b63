package ru.sylenix.assistant;

import app.core.Connection;
import app.core.Seance;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Timer;

import auth.AuthInfo;
import app.chat.ChatMessage;
import app.text.Texts;
import app.util.Logger;
import text.NetworkStatus;
import ru.sylenix.assistant.classes.SendRecvDataTags;
import ru.sylenix.assistant.messages.TcmReaded;
import ru.sylenix.assistant.messages.TcmScreenshot;

public final class MainActivityHandler extends Handler {
    public final MainActivity activity;
    public Seance seance = null;

    public MainActivityHandler(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void handleMessage(final Message msg) {
        if (msg.getData().containsKey("lParam"))
            AstUtils.log("D", "mag has lParam");

        switch (msg.what) {
            case 254:
                if ((seance = AstService.seances.get(msg.getData().getInt("wParam", -1))) != null) {
                    seance.desktopPending = false;
                    int sAnswer = msg.getData().getInt("resultCode");
                    AstUtils.log("D", "Main handler receive MSG_REMOTEDESKTOPSTARTANSWERб sAnswer = " + sAnswer);
                    if (sAnswer == 2) {
                        AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.module_refused));
                    } else {
                        seance.state.mFullControl = (byte) sAnswer;
                        SessionActions.openRemoteDesktop(AstService.seances.items.indexOf(seance), activity, sAnswer);
                    }
                    AstService.seances.desktopBusy = false;
                }
                break;

            case 255:
                if ((seance = AstService.seances.get(msg.getData().getInt("wParam", -1))) != null) {
                    seance.fileManagerPending = false;
                    int sAnswer = msg.getData().getInt("resultCode");
                    if (sAnswer == 2) {
                        AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.module_refused));
                        seance.fileManagerThread.interrupt();
                        seance.fileManagerThread = null;
                    } else {
                        seance.state.mFileTransfer = (byte) sAnswer;
                        SessionActions.openFileManager(AstService.seances.items.indexOf(seance), activity);
                    }
                    AstService.seances.fileManagerBusy = false;
                }
                break;

            case 260:
                if ((seance = AstService.seances.get(msg.getData().getInt("wParam", -1))) != null) {
                    seance.powerPending = false;
                    int sAnswer = msg.getData().getInt("resultCode");
                    if (sAnswer == 2) {
                        AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.module_refused));
                        seance.powerState = 0;
                    } else {
                        seance.state.mPower = (byte) sAnswer;
                        int seanceId = AstService.seances.items.indexOf(seance);
                        if (AstService.seances.get(seanceId).isConnected()) {
                            Intent intent = new Intent(activity, PowerActivity.class);

                            intent.putExtra("seanceId", seanceId);
                            activity.startActivity(intent);
                        }
                    }
                }
                break;

            case 259:
                if ((seance = AstService.seances.get(msg.getData().getInt("wParam", -1))) != null) {
                    seance.sysInfoPending = false;
                    int sAnswer = msg.getData().getInt("resultCode");
                    if (sAnswer == 2) {
                        AstUtils.sendStatusNotice(0, AstUtils.getResString(R.string.module_refused));
                        seance.sysInfoWorker.interrupt();
                        seance.sysInfoWorker = null;
                    } else {
                        seance.state.mInfo = (byte) sAnswer;
                        SessionActions.openSysInfo(AstService.seances.items.indexOf(seance), activity);
                    }
                }
                break;

            case 261:
                MainActivity.refreshAccountMenu(activity);
                break;

            case 293:
                activity.setupDeviceCallback(msg.getData().getString("resultData"));
                break;

            case 49: {
                AstUtils.log("D", "Receive DESKTOPONOFF (main activity handler)");
                AstUtils.log("D", "IDATA = " + MainActivity.projectionData + ", MEDIA_PROJECTION_STARTED = " + MainActivity.captureRunning + ", VED_STARTED = " + false);
                int seanceId = (int) msg.getData().getLong("lParam");
                if (AstService.seances.hasDesktopOn()) {
                    if (AstUtils.needsAccessibilityService(activity.getApplicationContext()))
                        activity.startAccessibilityService();
                    int accessibilityStatus = AstAccesibilityServiceOdd.getStatus(activity.getApplicationContext());
                    if (accessibilityStatus == -2)
                        Logger.sendMessage(1, 410, 0);
                    AstUtils.startVedThread("SM_DESKTOPONOFF in mainThreadHandler");
                    if (MainActivity.projectionData != null && !MainActivity.captureRunning) {
                        if (MainActivity.resumedCount <= 0)
                            activity.setVisible(true);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            activity.requestScreenCapture(-1);
                        } else {
                            AstUtils.log("I", "restartScreenCapture");
                            MainActivity.mediaProjection = activity.projectionManager.getMediaProjection(MainActivity.projectionResultCode, MainActivity.projectionData);
                            activity.screenDensity = activity.getResources().getDisplayMetrics().densityDpi;
                            activity.getWindowManager().getDefaultDisplay();
                            MainActivity.mediaProjection.registerCallback(new ProjectionCallback(activity), activity.mainHandler);
                            activity.createVirtualDisplay();
                            MainActivity.captureRunning = true;
                            activity.startMouseService();
                        }
                    }

                    if ((seance = AstService.seances.get(seanceId)) == null)
                        break;
                    if (!seance.ended) {
                        String title = seance.getTitle();
                        // the notification id is derived from the device hwid
                        int serverId = 10000 + Integer.parseInt(((String) seance.pair.hwid).replace(" ", ""));
                        if (title == null || title.isEmpty())
                            title = (String) seance.pair.hwid;

                        String text = String.format(AstUtils.getResString(R.string.desktop_shown_to), title);

                        activity.addNotification(AstUtils.getResString(R.string.attention), text, seanceId, 3, null, serverId);
                    }
                    seance.ended = true;
                    AstUtils.updateDesktopNotification(activity.getApplicationContext(), -1);
                } else {
                    MouseService.sendKeyEvent(false, 0, 0, 1);
                    if (AppState.recording) {
                        AstUtils.log("RMTDSK", "Release touch pointers");
                        Message msgRelease = AstAccesibilityServiceOdd.handler.obtainMessage(7);
                        AstAccesibilityServiceOdd.handler.sendMessage(msgRelease);
                        AstRct.callAction(1030, "");
                    }
                }
                if (msg.getData().getLong("wParam", 0) == 0) {
                    int serverId = 10000 + Integer.parseInt(((String) AstService.seances.get(seanceId).pair.hwid).replace(" ", ""));
                    try {
                        ((NotificationManager) Objects.requireNonNull(activity.getSystemService(Context.NOTIFICATION_SERVICE))).cancel(serverId);
                    } catch (NullPointerException ex) {
                        Log.w(ex.getMessage(), ex);
                    }
                }
                break;
            }

            case 207: {
                activity.updateAccountViews();
                if (AppState.state == 2 && !activity.connectButton.isEnabled())
                    activity.setButtonEnabled(activity.connectButton, true);
                int status = NetworkStatus.toOrdinal(AppState.state);
                if (status == 0 || status == 7 || status == 20 || status == 2 || status == 3) {
                    AstUtils.setImage(activity.logoImage, ResourcesCompat.getDrawable(activity.getResources(), R.drawable.logo_offline, null));
                    activity.hwidInput.setEnabled(false);
                    activity.hwidInput.setBackgroundColor(Color.LTGRAY);
                    activity.historyButton.setClickable(false);
                    activity.setButtonEnabled(activity.connectButton, false);
                } else {
                    int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                    int logoImage = R.drawable.logo_online_winter;
                    if (day < 355 && day > 7) {
                        logoImage = R.drawable.logo_online;
                    }
                    AstUtils.setImage(activity.logoImage, ResourcesCompat.getDrawable(activity.getResources(), logoImage, null));
                    activity.hwidInput.setEnabled(true);
                    activity.hwidInput.setBackgroundColor(Color.WHITE);
                    activity.historyButton.setClickable(true);
                    if (AppState.state == 2) {
                        activity.setButtonEnabled(activity.connectButton, true);
                    }
                }
                break;
            }

            case 209:
                activity.updateConnectionInfo();
                break;

            case 400:
                if (AppState.connectionsAdapter != null && ConnectionsListActivity.activeCount > 0)
                    AppState.connectionsAdapter.notifyDataSetChanged();
                activity.refreshConnectionsMenu();
                break;

            case 401: {
                String senderUID = msg.getData().getString("resultMessage");
                if (senderUID != null && !senderUID.isEmpty() && ChatActivity.isChatOpen(senderUID) && ChatActivity.messageList != null)
                    ChatActivity.chatHelper.sendEmptyMessage(401);
                break;
            }

            case 409:
                // lParam holds the id of the view to update, wParam its new state
                if (msg.getData().getLong("lParam") == R.id.connect_button)
                    activity.setButtonEnabled(activity.connectButton, msg.getData().getLong("wParam") == 1L);
                if (msg.getData().getLong("lParam") == R.id.login_progress)
                    activity.busyIndicator.update(!(msg.getData().getLong("wParam") == 1L));
                break;

            case 1118:
                if (AppState.mainButtonsVisible)
                    activity.mainButtonsLayout.setVisibility(View.VISIBLE);
                else
                    activity.mainButtonsLayout.setVisibility(View.GONE);
                break;

            case 217: {
                int seanceId = msg.getData().getInt("wParam");
                int seanceResultCode = msg.getData().getInt("resultCode");
                String seanceResultData = msg.getData().getString("resultData");

                Connection.onGetLicenseStatus(seanceResultData, seanceId, msg.getData().getString("resultMessage"), seanceResultCode);
                break;
            }

            case 219: {
                int seanceId = msg.getData().getInt("wParam");
                int seanceResultCode = msg.getData().getInt("resultCode");
                String seanceResultData = msg.getData().getString("resultData");

                Connection.onGetDeviceStatus(seanceResultData, seanceId, msg.getData().getString("resultMessage"), seanceResultCode);
                break;
            }

            case 222: {
                if (msg.getData().getInt("wParam") == 0) {
                    int resultCode = msg.getData().getInt("resultCode");
                    Connection.onGetSysSettings(msg.getData().getString("resultData"), resultCode, msg.getData().getString("resultMessage"), false);
                    AppState.loadSettings();
                    break;
                }
                int resultCode = msg.getData().getInt("resultCode");
                String resultData = msg.getData().getString("resultData");
                if (!Connection.getErrorMessage(msg.getData().getString("resultMessage"), resultCode, "", false).isEmpty())
                    break;
                String[] params = resultData.split("\u0003");
                if (params.length < 8)
                    break;
                boolean flag = AstUtils.splitAndGet(2, params[7], "\u0002").equals("0");
                if (flag != AppState.mb_defaultSettings) {
                    AppState.mb_defaultSettings = flag;
                    if (!flag) {
                        AppState.reconnectCounter = 0;
                        if (AppState.reconnectPending) {
                            AppState.reconnectPending = false;
                            Connection.saveSysSettings(true);
                        }
                    }
                }
                String serverMessage = "";
                if (params.length > 11)
                    serverMessage = AstUtils.splitAndGet(2, params[11], "\u0002");
                if (!serverMessage.equals(AppState.msExtraSetting)) {
                    AppState.msExtraSetting = serverMessage;
                    Logger.sendMessage(1, 407, 0);
                }
                break;
            }

            case 226:
                // a peer asks for the system information of this device
                app.chat.SysInfoWorker.startForPeer((int) msg.getData().getLong("lParam"));
                break;

            case 231:
                // a peer asks to start the file manager of this device
                app.fileops.FileManThread.startForPeer(activity, (int) msg.getData().getLong("lParam"));
                break;

            case 225: {
                int seanceId = (int) msg.getData().getLong("lParam");
                AstUtils.log("I", "doRemoteDesktopStartReq(), MEDIA_PROJECTION_STARTED = " + MainActivity.captureRunning);
                AstUtils.log("I", "doRemoteDesktopStartReq(), DESKTOP_REQUEST = " + AppState.desktopRequest);
                if (AppState.desktopRequest) {
                    AstUtils.sendCommandAnswer(MainActivity.DESKTOP_MODULE, seanceId, AstUtils.getResString(R.string.desktop_request_busy), 2);
                    break;
                }
                AppState.desktopRequest = true;
                if (MainActivity.captureRunning) {
                    AstUtils.sendCommandAnswer(MainActivity.DESKTOP_MODULE, seanceId, "", AppState.defaultPermissions.answerCode);
                    AppState.desktopRequest = false;
                    AstUtils.startVedThread("doRemoteDesktopStartReq");
                    break;
                }
                // find a module that already holds the screen
                String runningModule;
                if (SettingsActivity.isSessionFor("") && SettingsActivity.desktopSettingsMode == 2) {
                    runningModule = AstUtils.getResString(R.string.file_manager);
                } else {
                    runningModule = "";
                }
                if (SettingsActivity.isSessionFor("") && SettingsActivity.desktopSettingsMode == 1) {
                    runningModule = AstUtils.getResString(R.string.remote_desktop);
                }
                if (FileManActivity.isActive("")) {
                    runningModule = AstUtils.getResString(R.string.file_manager);
                }
                if (RemoteDesktopActivity.isShownFor("")) {
                    runningModule = AstUtils.getResString(R.string.remote_desktop);
                }
                if (SmallCaptureActivity.visibleCount > 0) {
                    runningModule = AstUtils.getResString(R.string.qr_scanner);
                }
                if (!runningModule.isEmpty()) {
                    runningModule = String.format(AstUtils.getResString(R.string.module_running), runningModule);
                }
                AstUtils.log("D", "someModuleRunning(): ".concat(runningModule));
                if (!runningModule.isEmpty()) {
                    AstUtils.sendCommandAnswer(MainActivity.DESKTOP_MODULE, seanceId, runningModule, 2);
                    AppState.desktopRequest = false;
                    break;
                }
                activity.requestScreenCapture(seanceId);
                break;
            }

            case 287: {
                Context applicationContext = activity.getApplicationContext();
                String text = msg.getData().getString("resultMessage");
                int kind = msg.getData().getInt("resultCode", 0);
                int duration = msg.getData().getInt("wParam");
                int maxWidth = (int) (applicationContext.getResources().getDisplayMetrics().widthPixels * 0.8F);
                View view = LayoutInflater.from(applicationContext).inflate(R.layout.toast_layout, null);
                if (kind == 1) {
                    view.setBackgroundResource(R.drawable.toast_error_background);
                    duration = Toast.LENGTH_LONG;
                }
                if (kind == 0) {
                    view.setBackgroundResource(R.drawable.toast_notice_background);
                }
                TextView textView = view.findViewById(R.id.toast_text);
                textView.setText(text);
                textView.setMaxWidth(maxWidth);
                Toast toast = new Toast(applicationContext);
                toast.setDuration(duration);
                toast.setView(view);
                toast.show();
                break;
            }

            case 302:
                Connection.onConnectionFailed(msg.getData().getString("resultData"), msg.getData().getString("resultMessage"), true, true);
                break;

            case 324: {
                int pakCode = msg.getData().getInt("pakCode");
                String pushId = msg.getData().getString("pushId");
                String pushData = msg.getData().getString("pushData");
                String outdatedText = "\u0414\u043b\u044f \u0432\u0430\u0448\u0435\u0433\u043e \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435 \u0431\u044b\u043b\u0438 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u044b \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438. \u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0435 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f ("
                        + AstService.seances.incomingCount()
                        + " \u0448\u0442.) \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u044e\u0442 \u0443\u0441\u0442\u0430\u0440\u0435\u0432\u0448\u0438\u0435 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b";
                if (pakCode == 0) {
                    activity.addNotification(activity.getResources().getString(R.string.server_notice), pushData, -1, 2, null, 0);
                } else if (pakCode == 1) {
                    if (pushData == null)
                        break;
                    String[] parts = pushData.split("\u0002");
                    if (parts.length < 3)
                        break;
                    String pushArg = parts[0];
                    ui.AlertBuilder builder = new ui.AlertBuilder(activity);
                    builder.setTitle(R.string.invite_title);
                    String text = parts[2] + "\n\n" + AstUtils.getResString(R.string.invite_question);
                    ui.AlertParams params = builder.params;
                    params.message = text;
                    params.cancelable = false;
                    builder.setPositiveButton(R.string.accept, new InviteResponseListener(0, pushArg, pushId));
                    builder.setNegativeButton(R.string.decline, new InviteResponseListener(1, pushArg, pushId));
                    Dialog dialog = builder.create();
                    dialog.setOnShowListener(new ButtonCountdownShowListener(0));
                    dialog.show();
                    if (MainActivity.resumedCount > 0) {
                        AstUtils.playNotificationSound();
                    } else {
                        activity.addNotification(AstUtils.getResString(R.string.invite_title), parts[2], -1, 3, null, 0);
                    }
                    break;
                } else if (pakCode != 2) {
                    if (pakCode == 3 || pakCode == 4) {
                        if (AstService.seances.incomingCount() > 0)
                            activity.addNotification(activity.getResources().getString(R.string.server_notice), outdatedText, -1, 2, null, 0);
                    } else if (pakCode == 9) {
                        Connection.doGetSysSettingsAgain();
                    } else {
                        pakCode = -1;
                    }
                }
                // confirm the push to the server
                if (pakCode > -1)
                    AstUtils.callIdSrvFunc(55, "p1\u0002" + pushId, "{7E98332C-B697-4FBB-AAF0-8DE92B2D6291}");
                break;
            }

            case 480: {
                int seanceId = msg.getData().getInt("wParam");
                int seanceResultCode = msg.getData().getInt("resultCode");
                String seanceResultData = msg.getData().getString("resultData");
                String seanceResultMessage = msg.getData().getString("resultMessage");
                String errorMessage = "";
                AstUtils.log("D", "<< onConnectToDevice, resultCode = " + seanceResultCode);
                switch (seanceResultCode) {
                    case 1:
                    case -1: {
                        AstUtils.log("C", (String) AstService.seances.get(seanceId).pair.hwid + " does not support new method, try old one");
                        AstUtils.log("D", ">> doGetDeviceStatus, seanceId = " + seanceId);
                        AstService.seances.get(seanceId).statusRequest = AstUtils.generateGuid();
                        AstUtils.callIdSrvFunc(21, "p1\u0002" + (String) AstService.seances.get(seanceId).pair.hwid, AstService.seances.get(seanceId).statusRequest);
                        break;

                    }
                    case 0:
                        String[] param_arr = seanceResultData.split("\u0003");
                        String code = AstUtils.splitAndGet(2, param_arr[1], "\u0002");
                        int status_code = 0;
                        try {
                            status_code = Integer.parseInt(code);
                        } catch (NumberFormatException ex) {
                        }
                        switch (status_code) {
                            case 0: {
                                errorMessage = AstUtils.getResString(R.string.device_id_unknown);
                                break;
                            }
                            case 1: {
                                errorMessage = AstUtils.getResString(R.string.device_not_online);
                                break;
                            }
                            default: {
                            }
                        }
                        if (errorMessage.isEmpty())
                            AstCallbacks.onConnectToDevice(seanceId, seanceResultCode, seanceResultData, seanceResultMessage, false);

                        break;
                    case 2:
                        errorMessage = AstUtils.getResString(R.string.connect_forbidden);
                        break;
                    case 3:
                        errorMessage = AstUtils.getResString(R.string.connect_not_accepted);
                        break;
                    default:
                        errorMessage = Connection.getErrorMessage(seanceResultMessage, seanceResultCode, "", false);
                }

                if (!errorMessage.isEmpty())
                    Connection.doConnectionFailed((String) AstService.seances.get(seanceId).pair.hwid, errorMessage);
                break;
            }

            case 1101:
                activity.infoLayout.setVisibility(View.VISIBLE);
                activity.infoSeparator.setVisibility(View.VISIBLE);
                activity.infoTextView.setText(AppState.infoText);
                break;

            case 1108: {
                if (androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean("autoStartRemoteDesktop", false)) {
                    int iSeanceId = msg.getData().getInt("resultCode");
                    String sHwid = msg.getData().getString("resultData");
                    Intent intent = new Intent(activity, ConnectionsListActivity.class);
                    intent.putExtra("iSeanceId", iSeanceId);
                    intent.putExtra("hwid", sHwid);

                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, ConnectionsListActivity.class);
                    activity.startActivity(intent);
                }
                break;
            }

            case 1104: {
                activity.hwidHistory.load();
                String sHistory = msg.getData().getString("resultMessage");
                String sDesc = msg.getData().getString("textData");
                Objects.requireNonNull(sDesc);
                String entry = sDesc.isEmpty() ? sHistory : sHistory + " - " + sDesc;
                SharedPreferences.Editor editor = activity.hwidHistory.prefs.edit();
                editor.putString("lastHwid", sHistory);
                editor.apply();
                // an entry starts with the 11 characters of its hwid; drop the old one
                ArrayList<String> items = activity.hwidHistory.items;
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    String item = items.get(i);
                    boolean same;
                    try {
                        same = item.substring(0, 11).equals(sHistory);
                    } catch (Exception ex) {
                        Logger.logError(ex, new StringBuilder("Error adding to completion list: "), "E");
                        same = false;
                    }
                    if (same) {
                        activity.hwidHistory.items.remove(i);
                        break;
                    }
                }
                activity.hwidHistory.items.add(0, entry);
                activity.hwidHistory.save();
                break;
            }

            case 1111:
                activity.showStartupNotice();
                break;

            case 2104:
                if (MainActivity.captureRunning) {
                    activity.releaseVirtualDisplay();
                    activity.createVirtualDisplay();
                } else {
                    activity.releaseVirtualDisplay();
                }
                break;

            case 2107:
                activity.addNotification(msg.getData().getString("resultData", ""),
                        msg.getData().getString("resultMessage", ""),
                        msg.getData().getInt("resultCode", -1),
                        msg.getData().getInt("wParam", 2), null, -1);
                break;

            case 410:
                AstUtils.log("D", "Restart accessibility service");
                activity.stopAccessibilityService();
                activity.startAccessibilityService();
                break;

            case 295: {
                String senderUID = msg.getData().getString("resultMessage");
                String sMessage = msg.getData().getString("resultData");
                int msg_type = msg.getData().getInt("wParam", 0);


                Bundle data = new Bundle();
                data.putInt("messageType", msg_type);

                int seanceIdx = AstService.seances.indexOfActive(senderUID);
                ChatMessage chatMessage = new ChatMessage(sMessage, senderUID, false);
                chatMessage.messageType = msg_type;
                chatMessage.messageId = msg.getData().getString("textData");

                AstService.seances.get(msg.getData().getInt("resultCode")).chatAdapter.addOrUpdate(chatMessage);

                if (senderUID != null && !senderUID.isEmpty() && ChatActivity.isChatOpen(senderUID) && ChatActivity.messageList != null) {
                    ChatActivity.messageList.setSelection(ChatActivity.messageList.getCount() - 1);
                    TcmReaded message = new TcmReaded();
                    final SendRecvDataTags sdTags = new SendRecvDataTags();
                    message.Command = "RDDMSG";
                    message.MessageId = "";
                    sdTags.data = message.toJsonByteArray();
                    AstUtils.sendEncryptedTags(ChatActivity.peerName, app.chat.ChatWorker.CHANNEL, sdTags);
                } else {
                    String senderName = seanceIdx > -1 ? AstService.seances.get(seanceIdx).getTitle() : "";

                    if (senderName.isEmpty()) {
                        senderName = senderUID;
                    }
                    activity.addNotification(senderName, sMessage, seanceIdx, 1, data, 0);
                }
                break;
            }

            case 296: {
                String senderUID = msg.getData().getString("resultMessage");
                int seanceIdx = AstService.seances.indexOfActive(senderUID); // find in list
                if (seanceIdx > -1) {
                    for (int mesId = 0; mesId < AstService.seances.get(seanceIdx).chatAdapter.items.size(); mesId++) {
                        ChatMessage chatMessage = AstService.seances.get(seanceIdx).chatAdapter.items.get(mesId);
                        chatMessage.delivered = true;
                    }
                    AstService.seances.get(seanceIdx).chatAdapter.notifyDataSetChanged();
                }
                break;
            }

            case 297: {
                String messageId = msg.getData().getString("resultData");
                ChatMessage chatMessage = AstService.seances.get(msg.getData().getInt("resultCode")).chatAdapter.findItem(messageId);
                if (chatMessage != null) {
                    chatMessage.text = activity.getResources().getString(R.string.msg_deleted);
                    chatMessage.deleted = true;
                    AstService.seances.get(msg.getData().getInt("resultCode")).chatAdapter.notifyDataSetChanged();
                }
                break;
            }

            case 298: {
                int seanceId = msg.getData().getInt("wParam");
                AstUtils.log("D", "askAllowConnect(" + seanceId + ")");
                String deviceInfo = "";
                if (!AstService.seances.get(seanceId).computerDescr.isEmpty())
                    deviceInfo = "\n" + AstService.seances.get(seanceId).computerDescr;

                String deviceName = AstService.seances.get(seanceId).getFullTitle() + deviceInfo;
                deviceInfo = "";
                if (!AppState.defaultPermissions.title.isEmpty())
                    deviceInfo = "\n\n" + AppState.defaultPermissions.title;

                ui.AlertBuilder builder = new ui.AlertBuilder(activity);
                builder.setTitle(R.string.conn_incoming);
                ui.AlertParams params = builder.params;
                params.message = Texts.concat(deviceName, deviceInfo);
                params.cancelable = false;

                builder.setPositiveButton(R.string.allow, new ConfirmDialogListener(seanceId, 0));
                builder.setNegativeButton(R.string.deny, new ConfirmDialogListener(seanceId, 1));

                Dialog dialog = builder.create();
                dialog.setOnShowListener(new CountdownShowListener(seanceId));
                dialog.show();
                if (MainActivity.resumedCount > 0) {
                    AstUtils.playNotificationSound();
                } else {
                    activity.addNotification(AstUtils.getResString(R.string.attention), AstUtils.getResString(R.string.connection_request_from)
                            + deviceName, -1, 3, null, 0);
                }
                break;
            }

            case 292: {
                int screenshotSeanceId = (int) msg.getData().getLong("lParam");
                TcmScreenshot screenshot = new TcmScreenshot();
                screenshot.IsJPEG = true;
                /* get screenshot */
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                View rootView = activity.getWindow().getDecorView().getRootView();
                rootView.setDrawingCacheEnabled(true);
                Bitmap image = Bitmap.createBitmap(rootView.getDrawingCache());
                rootView.setDrawingCacheEnabled(false);
                image.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                /* get screenshot */
                screenshot.Bitmap = AstUtils.toUnsignedIntArray(bos.toByteArray());
                AstUtils.sendQuasaVex((String) AstService.seances.get(screenshotSeanceId).pair.hwid, screenshot.toJsonByteArray(), 47, false);
                if (!AppState.serverFlags.noScreenshots && (AppState.mb_isLogEnabled || !AstService.seances.get(screenshotSeanceId).sessionId.isEmpty())) {
                    String currentDateandTime = new SimpleDateFormat("yyy-MM-dd_HHmmss").format(new Date());
                    String path = activity.getFilesDir().getAbsolutePath() + "/screenshot/";
                    String fileName = path + currentDateandTime + ".jpg";
                    File dir = new File(activity.getFilesDir().getAbsolutePath() + "/screenshot/");
                    if (dir.mkdirs() || dir.isDirectory()) {
                        File file = new File(fileName);
                        try (FileOutputStream outputStream = new FileOutputStream(file)) {
                            image.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                            outputStream.flush();
                        } catch (Exception ex) {
                            Logger.logError(ex, new StringBuilder("Error save screenshot: "), "E");
                            break;
                        }
                        NetworkHub.logDatabase.logToServer(screenshotSeanceId, "Снимок экрана", "", fileName, 1);
                    }
                }
                break;
            }

            case 290:
                activity.setDeviceIdText(AppState.deviceId = AstUtils.getDeviceId());
                break;

            case 291:
                activity.setDeviceIdText(AppState.deviceId);
                break;

            case 404: {
                if (activity.deviceConnWaitTimer != null)
                    activity.deviceConnWaitTimer.cancel();
                activity.deviceConnWaitTimer = new Timer();
                int seanceId = (int) msg.getData().getLong("wParam");
                activity.deviceConnWaitTimer.schedule(new DeviceConnWaitTask(activity, seanceId), 50000L);
                AstUtils.log("D", "restart deviceConnWaitTimer for Seances[" + seanceId + "] to 50000 msec");
                break;
            }

            case 405:
                AstUtils.log("D", "cancel deviceConnWaitTimer");
                if (activity.deviceConnWaitTimer != null)
                    activity.deviceConnWaitTimer.cancel();
                activity.setButtonEnabled(activity.connectButton, true);
                break;

            case 406:
                if ((int) msg.getData().getLong("lParam") == 1)
                    AstService.seances.get((int) msg.getData().getLong("wParam")).autoOpen = true;
                activity.showSeance((int) msg.getData().getLong("wParam"));
                break;

            case 407:
                if (!AppState.msExtraSetting.isEmpty() && !AppState.msExtraSetting.equals(AppState.lastServerMessage))
                    activity.addNotification(AstUtils.getResString(R.string.admin_message), AppState.msExtraSetting, -1, 2, null, 0);
                AppState.lastServerMessage = AppState.msExtraSetting;
                AppState.msExtraSetting = "";
                break;

            case 1114:
                activity.checkPermissions();
                break;

            case 1115:
                if (FraudActivity.shouldShowFraud(activity))
                    activity.startActivity(new Intent(activity, FraudActivity.class));
                break;

            case 1116:
                if (activity.showNews) {
                    activity.showNews = false;
                    activity.startActivity(new Intent(activity, NewsActivity.class));
                }
                break;

            case 1117:
                activity.restartPassLifetimeTimer();
                break;

            case 1120:
                AstUtils.log("I", "MainActivity, msg = MSG_COPY_TO_CLIPBOARD");
                AstUtils.copyToClipboard(activity.getApplicationContext(),msg.getData().getString("textData",""));
                break;

            case 1119:
                AstUtils.log("I", "MainActivity, msg = MSG_SET_SYNCH_CLIPBOARD");
                AstUtils.setClipboardSync(activity.getApplicationContext(),msg.getData().getInt("wParam",0)==1);
                break;

            case 289:
                activity.stopAstService();
                activity.startAstService();
                break;

            case 2100:
                activity.hwidInput.setText(msg.getData().getString("resultData"));
                activity.onClick(activity.connectButton);
                break;

            case 2101: {
                if (AppState.authMode == 1)
                    break;
                String email = AstUtils.getSecurePref(activity, "loginEmail", "");
                Logger.log("Auto login as ", email, "I");
                LoginActivity.submitLogin(false, email, AstUtils.getSecurePref(activity, "loginPass", ""), "");
                activity.setButtonEnabled(activity.connectButton, false);
                AppState.setState(10);
                activity.updateAccountViews();
                break;
            }

            case 2102: {
                AuthInfo authInfo = new AuthInfo();
                int resultCode = msg.getData().getInt("resultCode");
                String resultData = msg.getData().getString("resultData");
                String resultMessage = msg.getData().getString("resultMessage");
                String error;
                if (resultCode != 0) {
                    if (resultCode != 4 && resultCode != 5) {
                        error = Connection.getErrorMessage(resultMessage, resultCode, "", false);
                    } else {
                        LoginActivity.timerRunning = true;
                        LoginActivity.useSecondPassword = true;
                        AppState.setState(11);
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                        error = "";
                    }
                } else {
                    AstCallbacks.onLogin(resultData, authInfo);
                    error = "";
                }
                if (!error.isEmpty()) {
                    AstUtils.log("A", "Auto authentication failed: ".concat(error));
                    if (resultCode != 6) {
                        AstUtils.sendStatusError(0, String.format(AstUtils.getResString(R.string.auto_login_failed),
                                AstUtils.getSecurePref(activity, "loginEmail", ""), error));
                    }
                } else {
                    AstUtils.log("A", "Auto authentication complete");
                    AppState.autoAuthenticated = true;
                    Connection.requestAccountInfo();
                    Connection.requestDevices();
                }
                AppState.setState(1);
                activity.updateAccountViews();
                MainActivity.refreshAccountMenu(activity);
                activity.busyIndicator.update(false);
                activity.setButtonEnabled(activity.connectButton, true);
                break;
            }
        }
    }
}
