package app.quasavex;

import app.remote.input.Peer;
import app.chat.TaskDispatcher;

import ru.sylenix.assistant.AppState;
import app.core.SeancePermissions;
import app.core.ProtocolFlags;
import app.core.ServerRules;
import app.core.SeanceList;
import app.core.Seance;
import app.core.AccountData;
import app.core.WinAction;

import app.util.Logger;

import ru.sylenix.assistant.NetworkHub;

import app.action.CodeAction;

import app.async.ResultPoster;

import app.fileops.FileFragment;
import app.fileops.FileUtils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import ru.sylenix.assistant.AstClient;
import ru.sylenix.assistant.AstRct;
import ru.sylenix.assistant.AstService;
import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.ConnectionsListActivity;
import ru.sylenix.assistant.FileManActivity;
import ru.sylenix.assistant.RemoteDesktopActivity;
import ru.sylenix.assistant.SettingsActivity;
import ru.sylenix.assistant.classes.SendRecvDataTags;
import ru.sylenix.assistant.messages.IntArrayJsonMessage;
import ru.sylenix.assistant.messages.TcmElevateRctAnswer;
import ru.sylenix.assistant.messages.TcmGetWinVersion;
import ru.sylenix.assistant.messages.TcmScreenshot;
import ru.sylenix.assistant.messages.TsmAsk4ConnectPermissions;
import ru.sylenix.assistant.messages.TsmAuthAnswer;
import ru.sylenix.assistant.messages.TsmAuthData;
import ru.sylenix.assistant.messages.TsmConnectPermissions;
import ru.sylenix.assistant.messages.TsmRunModuleAnswer;
import ru.sylenix.assistant.R;

public final class QuasaVexThread implements Runnable {
	public final int mode;
	public Object hwid;
	public Object data;
	public Object service;

	/**
	 * уведомление о смене версии ОС
	 */
	public void msgNotifyVersionChanged(SendRecvDataTags srd) {
		AstUtils.log("", "jobGetWinVersionA() for " + (String) this.hwid + ", remoteOSVersion = " + srd.tagB + ", ");
		boolean isNew = false;
		int i = AstService.seances.indexOfEstablished((String) this.hwid, true);
		if (i < 0) {
			isNew = true;
		}
		if (i < 0) {
			i = AstService.seances.indexOfPending((String) this.hwid, true);
		}
		if (i < 0) {
			Logger.logInfo(new StringBuilder("No seance found for "), (String) this.hwid, "");
			return;
		}

		if (AppState.rejectLegacy && AstUtils.isLegacyRange((int) srd.tagD)) {
			if (AppState.licenseInfo.targetSrc == 0) {
				AstService.seances.delete(i);
				app.core.Connection.doConnectionFailed((String) this.hwid, "" + AstUtils.getResString(2131820812));
				return;
			}
		}
		Seance seance = AstService.seances.get(i);
		seance.osVersion = srd.tagB;
		ProtocolFlags flags = seance.flags;
		seance.is64Bit = srd.tagC == 1L;
		flags.wideNames = AstUtils.isProtocolV3((int) (seance.clientBuild = srd.tagD));
		flags.binaryFiles = AstUtils.isProtocolV4((int) seance.clientBuild);
		if (isNew) {
			if (AstUtils.isNewProtocolV2((int) seance.clientBuild)) {
				AstUtils.initCrypt4ConnectionAES(i, true);
			}
			String aSidesHwid = (String) seance.pair.hwid;
			AstUtils.log("", ">>> Ask4ConnectPermissions, hwid=\"" + aSidesHwid + "\"");
			int j = AstService.seances.indexOfPending(aSidesHwid, true);
			if (j < 0) {
				Logger.log("Не найдена запись о соединении для ", aSidesHwid, "");
				return;
			}
			if (!AstService.seances.get(j).hasName()) {
				return;
			}
			TsmAsk4ConnectPermissions msg = new TsmAsk4ConnectPermissions();
			msg.e_info = "";
			AccountData credentials = AppState.account;
			msg.Access_Token = credentials.accessToken;
			msg.Refresh_Token = credentials.refreshToken;
			msg.UserName = credentials.userName;
			msg.UserId = credentials.userId;
			msg.OrgId = 0;
			msg.OrgName = "";
			msg.ExchangeSidesFor = false;
			msg.RemoteComputerName = credentials.computerName;
			msg.RemoteOSUserName = credentials.osUserName;
			msg.Remote_USER_LOGGED_ON = true;
			msg.InitiatedByMe = false;
			msg.AssistantInstalled = true;
			AstService.seances.get(j).computerDescr =
					msg.RemoteComputerName + AstUtils.generateGuid();
			msg.RemoteComputerDescr = AstService.seances.get(j).computerDescr;
			if (AstUtils.isNewBuild(AstService.seances.get(j).clientBuild))
				msg.ExtraInfo = AstUtils.buildExtraInfo(j);
			WinAction action = new WinAction();
			action.wParam = j;
			AstUtils.sendWinMsgToHandler(1, action, 404);
			boolean doCrypt = AstUtils.isNewProtocolV2((int) AstService.seances.get(j).clientBuild);
			AstUtils.sendQuasaVex((String) AstService.seances.get(j).pair.hwid, msg.toJsonByteArray(), 50, doCrypt);
		} else {
			String str = "msgNotifyVersionChanged not implemented!";
			AstUtils.log("", str);
		}
	}

	/**
	 * запрос от Центра разрешить управлять
	 */
	public void handleAsk4ConnectPermissions() {
		int i;
		int j;
		String xHwid = (String) this.hwid;
		byte[] bytes = (byte[]) this.data;

		i = AstService.seances.indexOfIncoming(xHwid);

		try {
			String jsonString = new String(bytes);
			TsmAsk4ConnectPermissions msg = (TsmAsk4ConnectPermissions) new TsmAsk4ConnectPermissions().fromJsonString(jsonString);
			if (msg.Access_Token == null) {
				msg.Access_Token = "";
			}
			if (msg.Refresh_Token == null) {
				msg.Refresh_Token = "";
			}
			if (i < 0) // сеанс не найден
			{
				if (!msg.ExchangeSidesFor) {
					AstUtils.log("", "Ошибка вызова onAsk4ConnectPermissions");
					return;
				}
				AstUtils.log("", "Не реализовано");
			}
			Seance seance = AstService.seances.get(i);
			long cryptVariant = seance.clientBuild;
			Peer peer = seance.pair;

			if (AstUtils.isNewProtocolV2((int) cryptVariant)) {
				AstUtils.initCrypt4ConnectionAES(i, false);
			}

			seance.wayland = true;
			int build = (int) seance.clientBuild;
			if (AstUtils.isWindowsBuild(build) && build > 20009)
			{
				seance.elevated = AstUtils.splitAndGet(3, msg.ExtraInfo, "\u0002").equals("1");
			} else {
				seance.elevated = true;
			}

			if (peer.kind == 0) {
				peer.displayName = msg.RemoteComputerName;
			}
			seance.remoteComputerName = msg.RemoteComputerName;
			seance.remoteUserName = msg.UserName;
			seance.userId = msg.UserId;
			long version = seance.clientBuild;
			if (version >= 7L && !AstUtils.startsWithThree(version)) {
				seance.assistantInstalled = msg.AssistantInstalled;
			} else {
				seance.assistantInstalled = true;
			}
			seance.computerDescr = msg.RemoteComputerDescr;
			if (AppState.state == 21) {
				app.core.Connection.checkDeviceAccess(i, 3, "", false);
			} else if (AstUtils.isWindowsBuild(seance.clientBuild)
					&& seance.clientBuild > 19
					|| (AstUtils.startsWithThreeInt((int) seance.clientBuild)
						&& seance.clientBuild > 3003)
					|| (AstUtils.isAndroidBuild((int) seance.clientBuild)
						&& seance.clientBuild >= 4003)) {
				if (AppState.mPasswordRules.mState == 0) {
					String token = "";
					if (!msg.Access_Token.isEmpty()) {
						token = token + msg.Access_Token + "\u0003" + msg.Refresh_Token + "\u0003";
					}
					String src = token + "\u0003" + AppState.deviceId + "\u0003" + (String) peer.hwid;
					String requestId = AstUtils.generateGuid();
					seance.accessRequest = requestId;
					if (!AstUtils.callIdSrvFunc(29, src, requestId)) {
						app.core.Connection.checkDeviceAccess(i, 3, "", false);
					}
				} else {
					SeancePermissions defaults = AppState.defaultPermissions;
					if (defaults.mRemoteDesktop != 2) {
						AstService.seances.get(i).state = defaults;
						app.core.Connection.checkDeviceAccess(i, 0, "", false);
						seance.state.disabled = defaults.disabled;
					} else {
						app.core.Connection.checkDeviceAccess(i, 3, "", false);
					}
				}
			} else {
				String s = "Текущая версия приложения не поддерживает соединение с устройствами под управлением Android";
				s = app.core.Connection.checkDeviceAccess(i, 4, s, false);
				if (!s.isEmpty()) {
					AstUtils.log("", s);
				}
				return;
			}

			AstUtils.log("", "onAsk4ConnectPermissions for " + xHwid + " completed");
			ServerRules rules = AppState.mPasswordRules;
			if (rules.mSetType == 2 && rules.mPassword.isEmpty()) {
				j = 1;
			} else {
				j = 22;
			}
			AstUtils.sendSimpleResult(j);
		} catch (Exception e) {
			app.core.Connection.doConnectionFailedServer(xHwid, "onAsk4ConnectPermissions: " + e.getMessage());
			AstUtils.log("", "onAsk4ConnectPermissions for " + xHwid + " failed: " + e.getMessage());
		}

	}

	/**
	 * проверка полученных данных авторизации и отправка ответа
	 */
	public void handleAuthData() {
		int i;
		ServerRules rules;
		String errMsg;
		String dataWindows;
		String dataLinux;
		int j;
		String description;
		String hwid = (String) this.hwid;
		byte[] bytes = (byte[]) this.data;

		Logger.log("call onAuthData, hwid = ", hwid, "");
		i = AstService.seances.indexOfIncoming(hwid);
		if (i < 0) {
			AstUtils.log("", "Seance for hwid = " + hwid + " not found");
			return;
		}

		TsmAuthData dataIn = new TsmAuthData();
		TsmAuthAnswer dataOut = new TsmAuthAnswer();
		dataOut.ok = true;
		dataOut.e_info = "";

		description = "";
		try {
			String jsonString = new String(bytes);
			dataIn = (TsmAuthData) dataIn.fromJsonString(jsonString);
			if (dataOut.ok) {
				String dat = dataIn.data;
				j = Integer.parseInt(AstUtils.splitAndGet(1, dat, "\u0002"));
				dataOut.ok = false;
				if (j == 1) {
					rules = AppState.mPasswordRules;
					if (rules.mSetType != 2) {
						dataLinux = AstUtils.md5Hex(AppState.lastKey);
						dataWindows = AstUtils.buildSessionKey(dataLinux, AstService.seances.get(i).authDate, false);
						dataOut.ok = dataWindows.equals(dataIn.data);
						description = AstUtils.getResString(R.string.auth_by_password);
					}
					if (!dataOut.ok) {
						dataLinux = rules.mPassword;
						dataWindows = rules.mExtra;
						dataLinux = AstUtils.buildSessionKey(dataLinux, AstService.seances.get(i).authDate, false);
						dataWindows = AstUtils.buildSessionKey(dataWindows, AstService.seances.get(i).authDate, false);
						dataOut.ok = dataLinux.equals(dataIn.data)
								|| dataWindows.equals(dataIn.data);
						description = AstUtils.getResString(R.string.auth_by_fixed_password);
					}
				} else {
					dataOut.e_info = "Неподдерживаемый способ авторизации";
				}
				String str = "*** onAuthData not fully implemented!";
				AstUtils.log("", str);
			}
			errMsg = dataOut.ok ? String.format(description, AstUtils.getResString(R.string.auth_done))
					: String.format(description, AstUtils.getResString(R.string.auth_failed));
			app.core.Connection.addServerLog(i);
			NetworkHub.logDatabase.logToServer(i, "C\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432", errMsg, "", -1);
			dataLinux = (String) AstService.seances.get(i).pair.hwid;
			AstUtils.sendQuasaVex(dataLinux, dataOut.toJsonByteArray(), 53, false);
			if (dataOut.ok) {
				app.core.Connection.onConnectionEstablished(i);
			}
		} catch (Exception e) {
			Logger.logError(e, new StringBuilder("onAuthData failed: "), "");
			dataOut.e_info = "Ошибка авторизации";
			dataOut.ok = false;
			dataLinux = (String) AstService.seances.get(i).pair.hwid;
			AstUtils.sendQuasaVex(dataLinux, dataOut.toJsonByteArray(), 53, false);
		}
	}

	/**
	 * входящее (incoming == true) или исходящее соединение
	 */
	public void handleConnection(boolean incoming) {
		AstService service = (AstService) this.service;
		if (!incoming) {
			Logger.logInfo(new StringBuilder("Outcoming connection: "), (String) this.hwid, "");
			String xHwid = (String) this.hwid;
			if (AstService.seances.indexOfPending(xHwid, true) >= 0) {
				AppState.setState(19);
				TcmGetWinVersion version = new TcmGetWinVersion();
				AstUtils.log("", ">>> doGetRemoteOsVersion, hwid = \"" + xHwid + "\"");
				SendRecvDataTags srd = new SendRecvDataTags();
				srd.taskSessionId = "";
				srd.tagA = 46;
				srd.tagB = 0;
				srd.tagC = 0L;
				srd.tagD = 4012L;
				version.IsVirtual = false;
				srd.data = version.toJsonByteArray();
				AstClient.sendData(xHwid, "", srd);
			}
		} else {
			Logger.logInfo(new StringBuilder("Incoming connection: "), (String) this.hwid, "");
			String xHwid = (String) this.hwid;
			SeanceList list = AstService.seances;
			Seance seance = new Seance();
			ArrayList items = list.items;
			items.add(seance);
			int i = items.size() - 1;
			AstService.seances.get(i).pair.hwid = xHwid;
			Thread thread = service.workerThread;
			if (thread == null || thread.isInterrupted()) {
				service.startWorkerThread();
			}
		}
	}

	/**
	 * результат запуска модуля на удаленной стороне
	 */
	public void handleRunModuleAnswer(SendRecvDataTags srd) {
		int i = AstService.seances.indexOfEstablished((String) this.hwid, true);
		if (i < 0) {
			return;
		}
		String msg = "";
		if (srd.data.length > 0) {
			TsmRunModuleAnswer msgAnswer = (TsmRunModuleAnswer) new TsmRunModuleAnswer().fromJsonString(new String(srd.data));
			msg = msgAnswer.TextMessage;
		}

		if (srd.taskSessionId.equals("{8CAF50DA-92F8-4E0B-97E3-7B64E8CA9F14}")) {
			if (srd.tagB != 2) {
				AstService.seances.get(i).state.mInfo = (byte) srd.tagB;
			}

			AstUtils.sendDialogMsg(1, i, srd.tagB, "", msg, 259);
		}

		if (srd.taskSessionId.equals("{7042F718-5811-4979-AA1B-4E235546418A}")) {
			if (srd.tagB != 2) {
				AstService.seances.get(i).state.mPower = (byte) srd.tagB;
			}

			AstUtils.sendDialogMsg(1, i, srd.tagB, "", msg, 260);
		}

		if (srd.taskSessionId.equals("{4F0EAEEF-9DCF-4E14-97B2-DC80D2596824}")) {
			if (srd.tagB != 2) {
				AstService.seances.get(i).state.mFileTransfer = (byte) srd.tagB;
			}

			AstUtils.sendDialogMsg(1, i, srd.tagB, "", msg, 255);
		}
		if (srd.taskSessionId.equals("{F886827F-12E8-4D32-9D0A-4C273C3C4289}")) {
			if (srd.tagB != 2) {
				AstService.seances.get(i).state.mFullControl = (byte) srd.tagB;
			}

			AstUtils.sendDialogMsg(1, i, srd.tagB, "", msg, 254);
		}
	}

	/**
	 * обработка DESKTOPONOFF: включение или выключение рабочего стола
	 */
	public void handleDesktopOnOff(SendRecvDataTags srd) {
		int i;

		i = AstService.seances.indexOfActive((String) this.hwid);
		Logger.logInfo(new StringBuilder("Receive DESKTOPONOFF, srd.tagB == ").append(srd.tagB).append(", bufHwid = "),
				(String) this.hwid, "");
		if (i < 0) {
			return;
		}
		AstService.seances.get(i).desktopOn = srd.tagB == 1;
		if (srd.tagB == 1) {
			AstUtils.sendShowAndroidButtons(((AstService) this.service).getApplicationContext(), -1);
		}
		if (!AstService.seances.hasDesktopOn()) {
			AstUtils.stopVedThread("jobDesktopOnOff");
		} else {
			AstUtils.startVedThread("jobDesktopOnOff");
		}
		AstUtils.sendSpecialKey(false);
	}

	/**
	 * ответ на запрос повышения прав
	 */
	public void handleElevatedRctAnswer(SendRecvDataTags srd) {
		String msg;

		CodeAction ca = new CodeAction(2);
		TcmElevateRctAnswer obj = new TcmElevateRctAnswer();
		msg = new String(srd.data);
		obj = (TcmElevateRctAnswer) obj.fromJsonString(msg);
		AstUtils.log("", "jobElevatedRctAnswer(), msg = \"" + obj.Msg + "\"");
		ca.resultMessage = obj.Msg;
		if (obj.Msg.isEmpty()) {
			SeanceList seances = AstService.seances;
			int active = seances.indexOfActive((String) this.hwid);
			if (active >= 0) {
				seances.get(active).elevated = true;
			}
		}
		AstUtils.sendToHandler(4, ca, 112, 0);
	}

	/**
	 * ответ на запрос версии ОС
	 */
	public void handleGetWinVersion(SendRecvDataTags srd) {
		AstUtils.log("", "jobGetWinVersion() called");
		SendRecvDataTags srdOut = new SendRecvDataTags();
		srdOut.taskSessionId = "";
		srdOut.tagA = 45;
		srdOut.tagB = 1;
		srdOut.tagC = Build.SUPPORTED_64_BIT_ABIS.length > 0 ? 0L : 1L;
		srdOut.tagD = 4012L;
		int i = AstService.seances.indexOfActive((String) this.hwid);
		if (i < 0) {
			i = AstService.seances.indexOfIncoming((String) this.hwid);
		}
		if (i < 0) {
			Logger.logInfo(new StringBuilder("jobGetWinVersion(): no seance found for "), (String) this.hwid, "");
		} else {
			Seance seance = AstService.seances.get(i);
			long version = srd.tagD;
			if (version > 0L) {
				seance.osVersion = srd.tagB;
				ProtocolFlags flags = seance.flags;
				seance.is64Bit = srd.tagC == 1L;
				seance.clientBuild = version;
				flags.wideNames = AstUtils.isProtocolV3((int) version);
				flags.binaryFiles = AstUtils.isProtocolV4((int) srd.tagD);
			} else {
				seance.osVersion = srdOut.tagB;
				ProtocolFlags flags = seance.flags;
				seance.is64Bit = srdOut.tagC == 1L;
				seance.clientBuild = 4012L;
				flags.wideNames = AstUtils.isProtocolV3(4012);
				flags.binaryFiles = AstUtils.isProtocolV4(4012);
			}
			AstUtils.log("", "Версия ОС удаленного устройства " + AstService.seances.get(i).osVersion);
			AstUtils.log("", "64-х разрядная архитектура " + AstService.seances.get(i).is64Bit);
			AstUtils.log("", "Внутренняя версия клиента " + AstService.seances.get(i).clientBuild);
		}
		srdOut.cbFull = (srdOut.data = (byte[]) this.data).length;
		AstUtils.log("", "sendData called. param1 = " + (String) this.hwid + ", param2 = {00000000-0000-0000-0000-000000000000}");
		AstClient.sendData((String) this.hwid, "", srdOut);
		if (i >= 0 && AstUtils.isNewProtocolV2((int) AstService.seances.get(i).clientBuild)) {
			AstUtils.initCrypt4ConnectionAES(i, false);
		}
	}

	/**
	 * результат глобального теста скорости
	 */
	public void handleGlobalSpeedTest(SendRecvDataTags srd) {
		IntArrayJsonMessage answer;
		SendRecvDataTags srd_out;
		int i;
		long ts1, ts2;

		ts1 = System.currentTimeMillis();
		answer = new IntArrayJsonMessage();
		srd_out = new SendRecvDataTags();
		if (srd.tagD == 1) { // с данными
			ts2 = System.currentTimeMillis();
			answer.Data = new int[srd.tagB];
			// srd.tagB == length
			i = 1;
			for (int j = 1; j <= srd.tagB; j++) {
				answer.Data[j - 1] = i;
				if (i == 255) {
					i = 1;
				} else {
					i++;
				}
			}
			ts2 = System.currentTimeMillis() - ts2;
		} else {// almost empty answer
			answer.Data = new int[1];
			ts2 = 0;
		}
		srd_out.tagC = System.currentTimeMillis(); // time
		if (srd.tagC > 1) {
			srd_out.tagC = srd_out.tagC - ts2;
		}
		srd_out.taskSessionId = "";
		srd_out.tagA = 79;
		srd_out.data = answer.toJsonByteArray();
		srd_out.tagD = 0; // "normal" message
		AstClient.sendData((String) this.hwid, "", srd_out);
		AstUtils.log("", "Reply for GLOBALSPEEDTEST in " + (System.currentTimeMillis() - ts1) + "");
	}

	/**
	 * решение Центра разрешить управлять этим устройством
	 */
	public void handleReceiveConnectPermissions() {
		Peer peer;
		int i;
		boolean canJump;
		String xHwid = (String) this.hwid;
		byte[] bytes = (byte[]) this.data;

		AstUtils.log("", "<<< onReceiveConnectPermissions, hwid = \"" + xHwid + "\"");
		i = AstService.seances.indexOfPending(xHwid, true);
		if (i < 0) {
			app.core.Connection.doConnectionFailed(xHwid, "Не найдена запись о соединении для " + xHwid);
			return;
		}
		TsmConnectPermissions permissions = new TsmConnectPermissions();
		String jsonString = new String(bytes);
		TsmConnectPermissions msg = (TsmConnectPermissions) permissions.fromJsonString(jsonString);
		Seance seance = AstService.seances.get(i);
		if (msg.CanAccess) {
			try {
				if (msg.RemoteComputerDescr.isEmpty()) {
					seance.computerDescr = "";
				}
				if (!AstService.seances.get(i).blocked) {
					AstUtils.initCrypt4Connection(xHwid, (int) seance.clientBuild, AstService.seances.get(i).computerDescr, true);
				}
			} catch (Exception e) {
				Log.w(e.getMessage(), e);
				msg.CanAccess = false;
			}
		}

		if (msg.CanAccess) {
			peer = seance.pair;
			if (((String) peer.displayName).isEmpty() || peer.kind == 0)
				peer.displayName = msg.RemoteComputerName;
			long version = seance.clientBuild;
			if (AstUtils.isLegacyClient((int) version) ? version >= 35L : version >= 7L) {
				seance.assistantInstalled = msg.AssistantInstalled;
			} else {
				seance.assistantInstalled = true;
			}
			seance.remoteComputerName = msg.RemoteComputerName;
			long cryptVariant = seance.clientBuild;
			long minBuild;
			boolean isOk;
			if (AstUtils.startsWithThreeInt((int) cryptVariant)) {
				minBuild = 3003;
			} else {
				minBuild = 15;
			}
			isOk = true;
			if (!msg.Remote_USER_LOGGED_ON && cryptVariant >= minBuild) {
				isOk = false;
			}
			seance.userLoggedOn = isOk;

			AstUtils.log("", "Клиент удаленного устройства");
			AstUtils.log("", "\t Версия: " + seance.clientBuild);
			AstUtils.log("", "\t Установлен: " + seance.assistantInstalled);
			AstUtils.log("", "ОС удаленного устройства");
			if (AstUtils.isWindowsBuild(seance.clientBuild)) {
				AstUtils.log("", "");
			} else if (AstUtils.isAndroidBuild((int) seance.clientBuild)) {
				AstUtils.log("", "");
			} else if (AstUtils.startsWithThreeOrFour((int) seance.clientBuild)) {
				AstUtils.log("", "");
			} else if (AstUtils.startsWithThree(seance.clientBuild)) {
				AstUtils.log("", "");
			}
			AstUtils.log("", "\t Версия: " + seance.osVersion);
			AstUtils.log("", "\t Разрядность: " + ((seance.is64Bit) ? "" : ""));
			seance.state.mRemoteDesktop = msg.DeviceLink;
			seance.state.mFullControl = msg.DesktopManagement;
			seance.state.mFileTransfer = msg.FileExchange;
			seance.state.mPower = msg.PowerManagement;
			seance.state.mInfo = msg.DeviceGetInfo ;
			seance.state.canElevateFileMan = msg.CanElevateFileMan;
			seance.canUseSystemAccount = msg.CanUseSystemAccount;
			AstUtils.log("", "\t CanUseSystemAccount: " + seance.canUseSystemAccount);

			if (AstUtils.isNewBuild(seance.clientBuild)) {
				seance.wayland = AstUtils.splitAndGet(11, msg.ExtraInfo, "\u0002").equals("1");
			} else {
				seance.wayland = false;
			}
			AstUtils.log("", "\t IsWayland: " + seance.wayland);
			if (AstUtils.isNewBuild(seance.clientBuild)) {
				seance.state.autoStart = !AstUtils.splitAndGet(12, msg.ExtraInfo, "\u0002").equals("0");
			} else {
				seance.state.autoStart = true;
			}
			int build = (int) seance.clientBuild;
			if (AstUtils.isWindowsBuild(build) && build > 20009) {
				seance.elevated = AstUtils.splitAndGet(3, msg.ExtraInfo, "\u0002").equals("1");
				AstUtils.log("", "\t Повышенные права: " + seance.canUseSystemAccount);
			} else {
				seance.elevated = true;
			}
			if (AstUtils.isLegacyPlatform((int) seance.clientBuild)) {
				seance.state.denyLockControls = msg.DenyLockControls;
			}
			if (AstUtils.isNewProtocol((int) seance.clientBuild)) {
				seance.state.clipboardAllowed = msg.CanUseClipboard;
			}
		}

		if (msg.CanAccess) { // соединение разрешено
			if (msg.PassNeeded || msg.CertificateAllow || msg.WinAuthAllow) {// нужен дополнительный запрос
				seance.authDate = msg.AuthDate;
				seance.connected = msg.WinAuthAllow;
				seance.sequence = 0;

				WinAction action = new WinAction();
				long index = action.wParam = i;
				AstUtils.sendWinMsgToHandler(1, action, 404);
				canJump = !msg.PassNeeded && msg.WinAuthAllow;
				if (canJump) {
					action.lParam = 1L;
				} else {
					action.lParam = 0L;
				}
				action.wParam = index;
				AstUtils.sendWinMsgToHandler(1, action, 406);
				AstUtils.log("", "onReceiveConnectPermissions");
			} else {
				AstService.seances.get(i).paused = false;
				AstService.seances.get(i).connected = true;
				app.core.Connection.onAuthCompleted(i, (String) seance.pair.hwid);
			}
		}

		if (!msg.CanAccess) {
			if (msg.aMessage.isEmpty()) {
				msg.aMessage = AstUtils.getResString(R.string.access_denied_default);
			}
			if (!msg.CanAccess) {
				AstService.seances.delete(i);
			}
			String rHwid = (String) AstService.seances.get(i).pair.hwid;
			app.core.Connection.onConnectionFailed(rHwid, msg.aMessage, true, true);
		}

	}

	/**
	 * сохранение присланного снимка экрана в файл и в галерею
	 */
	public void handleScreenshot(String hwid, SendRecvDataTags srd) {
		Context context = (AstService) this.service;
		String dir;
		try {
			dir = AppState.screenshotDir;
			if (dir.isEmpty()) {
				File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
				Objects.requireNonNull(externalFilesDir);
				dir = externalFilesDir.getAbsolutePath();
			}
		} catch (NullPointerException e) {
			Log.w(e.getMessage(), e);
			return;
		}
		String jsonString = new String(srd.data);
		TcmScreenshot screenshot = (TcmScreenshot) new TcmScreenshot().fromJsonString(jsonString);
		String fileName = AstUtils.ensureTrailingSeparator(dir) + new SimpleDateFormat("").format(new Date()) + "_" + hwid + ".jpg";
		File file = new File(fileName);
		try {
			if (!file.exists() && !file.createNewFile()) {
				throw new IOException("Can't create file");
			}
			FileFragment fragment = new FileFragment();
			byte[] bytes = AstUtils.intArrayToBytes(screenshot.Bitmap);
			fragment.data = bytes;
			fragment.path = fileName;
			fragment.totalSize = bytes.length;
			fragment.chunkSize = bytes.length;
			FileUtils.writeFileFragment(fragment);
		} catch (IOException e) {
			Log.w(e.getMessage(), e);
			AstUtils.sendStatusError(0, AstUtils.getResString(R.string.screenshot_save_error) + e.getLocalizedMessage());
			return;
		}
		try {
			MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(),
					file.getName());
		} catch (FileNotFoundException e) {
			AstUtils.sendStatusError(0, AstUtils.getResString(R.string.screenshot_save_error) + e.getLocalizedMessage());
			return;
		}
		AstUtils.sendStatusError(0, AstUtils.getResString(R.string.screenshot_saved));
	}

	/**
	 * пакет 70: отметка сеанса и уведомление открытых окон
	 */
	public void handlePause() {
		int i;

		String hwid = (String) this.hwid;
		i = AstService.seances.indexOfActive(hwid);
		if (i > -1) {
			if (!AstService.seances.get(i).paused) {
				AstService.seances.get(i).paused = true;
			}
		}
		if (FileManActivity.isActive(hwid)) {
			Logger.sendMessage(3, 70, 0);
		}
		if (RemoteDesktopActivity.isShownFor(hwid)) {
			Logger.sendMessage(4, 70, 0);
		}
		if (SettingsActivity.isSessionFor(hwid)) {
			Logger.sendMessage(5, 70, 0);
		}
		if (ConnectionsListActivity.activeCount > 0) {
			ConnectionsListActivity.sharedHelper.sendEmptyMessage(0);
		}
	}

	/**
	 * пакет 71: снятие отметки сеанса и уведомление открытых окон
	 */
	public void handleResume() {
		int i;

		String hwid = (String) this.hwid;
		i = AstService.seances.indexOfActive(hwid);
		if (i > -1) {
			if (AstService.seances.get(i).paused) {
				AstService.seances.get(i).paused = false;
			}
		}
		if (FileManActivity.isActive(hwid)) {
			Logger.sendMessage(3, 71, 0);
		}
		if (RemoteDesktopActivity.isShownFor(hwid)) {
			Logger.sendMessage(4, 71, 0);
		}
		if (ConnectionsListActivity.activeCount > 0) {
			ConnectionsListActivity.sharedHelper.sendEmptyMessage(0);
		}
	}

	/**
	 * уведомление о изменении флага;
	 * состояния удаленного рабочего стола
	 */
	public void handleDesktopFlag(SendRecvDataTags srd) {
		int i;

		i = AstService.seances.indexOfActive((String) this.hwid);
		if (i < 0) {
			return;
		}
		AstService.seances.get(i).enabled = srd.tagB == 1;
		if (RemoteDesktopActivity.isShownFor((String) this.hwid)) {
			if (RemoteDesktopActivity.instance != null) {
				AstUtils.sendDialogMsg(4, srd.tagB, 0, "", "", 103);
			}
		}
	}

	/**
	 * уведомление об изменении флага указанного соединения
	 */
	public void handleFlagUpdate(SendRecvDataTags srd) {
		int i = AstService.seances.indexOfActive((String) this.hwid);
		if (i < 0) {
			return;
		}
		AstService.seances.get(i).finished = srd.tagC == 1L;
		Logger.sendMessage(4, 2106, 0);
	}

	/** constructor */
	public QuasaVexThread(AstService aService) {
		this.mode = 1;
		this.service = aService;
	}

	/** constructor */
	public QuasaVexThread() {
		this.mode = 0;
	}


	/**
	 * <p>When an object implementing interface <code>Runnable</code> is used
	 * to create a thread, starting the thread causes the object's
	 * <code>run</code> method to be called in that separately executing
	 * thread.
	 * <p>
	 * The general contract of the method <code>run</code> is that it may
	 * take any action whatsoever.
	 *
	 * @see Thread#run()
	 */
	@Override
	public final void run() {
		boolean connected;
		SendRecvDataTags srd;
		int index;
		WinAction winAction;

		switch (this.mode) {
			case 0: {
				ResultCallable call = (ResultCallable) this.hwid;
				Object obj = null;
				try {
					obj = call.call();
				} catch (Exception e) {
					// при ошибке результат остаётся null
				}
				ResultCallback callback = (ResultCallback) this.data;
				((Handler) this.service).post(new ResultPoster(callback, obj, 5));
				return;
			}
			default: {
				AstService service = (AstService) this.service;
				while (!service.terminated) {
					// первый приём с передачей в AstRct
					boolean sentOk;
					try {
						Thread.sleep(1);
						srd = new SendRecvDataTags();
						if (AstClient.recvData("rct", srd) == 0) {
							AstUtils.log("", "Call AstRct.ProcessRecvData() for " + srd.from + ", tagA = " + srd.tagA);
							sentOk = AstRct.ProcessRecvData("", srd) == 0;
							if (!sentOk) {
								String msg = "ProcessRecvData failed";
								AstUtils.log("", msg);
							}
						}
					} catch (InterruptedException e) {
						// finish thread
						AstUtils.log("", "QuasaVexThread interrupted");
						return;
					} catch (Exception e) {
						// error
						Logger.logError(e, new StringBuilder("Error in AstClient call: "), "");
					}
					// второй приём с разбором пакета
					try {
						Thread.sleep(3);
						srd = new SendRecvDataTags();
						if (AstClient.recvData("", srd) == 0) { // got data
							this.hwid = srd.from;
							String msg = "AstClient.recvData() from = " + srd.from + ", tagA = " + srd.tagA + ", tagB = " + srd.tagB + ", tagD = " + srd.tagD + ", length = " + srd.data.length;
							AstUtils.log("", msg);
							// main processing
							if ((srd.tagD == 1) && !((String) this.hwid).isEmpty() && (srd.tagA != 78)) {
								srd.data = AstUtils.decryptData((String) this.hwid, srd.data);
							}
							this.data = srd.data;
							srd.from = "";
							switch (srd.tagA) {
								case 0:
									service.onCentralServerConnected();
									break;
								case 1:
									connected = srd.tagB == 0;
									handleConnection(connected);
									break;
								case 2:
									AstUtils.log("", "SMCLIENT_NOTYFY__CLN_DISCONNECTED re\u0441eived for " + (String) this.hwid);
									service.onClientDisconnected((String) this.hwid);
									break;
								case 22: {
									int reason = R.string.device_not_online;
									if (srd.tagB == 260203160) {
										reason = R.string.peer_refused_link;
									}
									app.core.Connection.doConnectionFailed((String) this.hwid, AstUtils.getResString(reason));
									break;
								}
								case 40:
									index = AstService.seances.indexOfActive((String) this.hwid);
									if (index < 0) {
										break;
									}
									winAction = new WinAction();
									winAction.lParam = index;
									winAction.wParam = srd.tagB;
									if ("{8CAF50DA-92F8-4E0B-97E3-7B64E8CA9F14}".equals(srd.taskSessionId)) {
										AstUtils.sendWinMsgToHandler(0, winAction, 226);
									}
									if ("{7042F718-5811-4979-AA1B-4E235546418A}".equals(srd.taskSessionId)) {
										AstUtils.sendWinMsgToHandler(0, winAction, 230);
									}
									if ("{4F0EAEEF-9DCF-4E14-97B2-DC80D2596824}".equals(srd.taskSessionId)) {
										AstUtils.sendWinMsgToHandler(0, winAction, 231);
									}
									if ("{F886827F-12E8-4D32-9D0A-4C273C3C4289}".equals(srd.taskSessionId)) {
										AstUtils.sendWinMsgToHandler(0, winAction, 225);
									}
									break;
								case 44:
									TaskDispatcher.post((String) this.hwid, srd);
									break;
								case 41:
									handleRunModuleAnswer(srd);
									break;
								case 45:
									msgNotifyVersionChanged(srd);
									break;
								case 46:
									handleGetWinVersion(srd);
									break;
								case 47:
									handleScreenshot((String) this.hwid, srd);
									break;
								case 48:
									index = AstService.seances.indexOfActive((String) this.hwid);
									if (index < 0) {
										break;
									}
									winAction = new WinAction();
									winAction.lParam = index;
									AstUtils.sendWinMsgToHandler(1, winAction, 292);
									break;
								case 49:
									handleDesktopOnOff(srd);
									break;
								case 50:
									handleAsk4ConnectPermissions();
									break;
								case 51:
									handleReceiveConnectPermissions();
									break;
								case 52:
									handleAuthData();
									break;
								case 53:
									app.core.Connection.onAuthAnswer((String) this.hwid, (byte[]) this.data);
									break;
								case 70:
									handlePause();
									break;
								case 71:
									handleResume();
									break;
								case 78:
									handleGlobalSpeedTest(srd);
									break;
								case 93:
									index = AstService.seances.indexOfActive((String) this.hwid);
									if (index > 0) {
										AstService.seances.get(index);
									}
									break;
								case 96:
									AstService.handleServiceData(service, srd);
									break;
								case 103:
									handleDesktopFlag(srd);
									break;
								case 108: {
									int code = srd.tagC == 1L ? 3101 : 3102;
									AstUtils.sendToHandler(10, new CodeAction(2), code, 0);
									break;
								}
								case 112:
								case 113:
									handleElevatedRctAnswer(srd);
									break;
								case 122:
									handleFlagUpdate(srd);
									break;
								case 125:
									AstService.handleServiceMessage(service, srd, (String) this.hwid);
									break;
								case 666:
									AstUtils.log("", "call AstRct.vedThreadStart() direct");
									AstUtils.startVedThread("recv SM_START_VED");
									break;
							} // end.

						} // got data

					} catch (InterruptedException e) {
						AstUtils.log("", "QuasaVexThread interrupted");
						return;
					} catch (Exception e) {
						AstUtils.logException("", "QuasaVexThread error: " + e.getMessage(), e);
						Log.w(e.getMessage(), e);
					}
				}
			}
		}
	}

}
