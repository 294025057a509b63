package app.chat;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;

import app.core.SendThread;
import ru.sylenix.assistant.AstService;
import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.SysInfoActivity;
import ru.sylenix.assistant.messages.TcmSystemInfo;

/**
 * Worker of the system-information channel. On the controlling side (outgoing seance) the
 * peer's answer goes to SysInfoActivity.refresher as message 408 ("jsonData"); on the reachable
 * side SYSINFOQ is answered with this device's information as HTML.
 */
public final class SysInfoWorker extends SendThread {

    public SysInfoWorker(String channel, int seanceIndex, int kind) {
        super(seanceIndex, channel);
        setName("SysInfoThread");
    }

    public static final String MODULE_GUID = "{8CAF50DA-92F8-4E0B-97E3-7B64E8CA9F14}";

    /**
     * The peer of the seance asks for this device's system information (module start request
     * 226): access 2 of the seance refuses, otherwise the worker is started (once).
     */
    public static void startForPeer(int seanceId) {
        app.core.Seance seance = AstService.seances.get(seanceId);
        if (seance == null) {
            return;
        }
        if (seance.state.mInfo == 2) {
            AstUtils.sendCommandAnswer(MODULE_GUID, seanceId, AstUtils.getResString(ru.sylenix.assistant.R.string.sysinfo_access_denied), 2);
            return;
        }
        Thread worker = seance.sysInfoWorker;
        if (worker == null || !worker.isAlive()) {
            seance.sysInfoWorker = new SysInfoWorker(MODULE_GUID, seanceId, 0);
            seance.sysInfoWorker.start();
        }
        AstUtils.sendCommandAnswer(MODULE_GUID, seanceId, "", seance.state.mInfo);
    }

    @Override
    public final void onPayload(byte[] payload) {
        String json = new String(payload);
        if (AstService.seances.get(index).outgoing) {
            if (SysInfoActivity.refresher != null) {
                Message msg = SysInfoActivity.refresher.obtainMessage(408);
                msg.getData().putString("jsonData", json);
                SysInfoActivity.refresher.sendMessage(msg);
            }
            return;
        }
        TcmSystemInfo request = (TcmSystemInfo) new TcmSystemInfo().fromJsonString(json);
        if (!"SYSINFOQ".equalsIgnoreCase(request.Command)) {
            return;
        }
        TcmSystemInfo answer = new TcmSystemInfo();
        answer.Command = "SYSINFO";
        answer.e_info = "";
        try {
            answer.info = describeDevice();
        } catch (Exception e) {
            answer.info = "";
            answer.e_info = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        AstUtils.writeUserLog(pending, "Сведения о системе");
        send(answer.toJsonByteArray());
    }

    public static String describeDevice() {
        StringBuilder html = new StringBuilder("<html><body><table>");
        row(html, "Производитель", Build.MANUFACTURER);
        row(html, "Модель", Build.MODEL);
        row(html, "Устройство", Build.DEVICE);
        row(html, "Android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        row(html, "Процессоры", String.valueOf(Runtime.getRuntime().availableProcessors()));
        Context context = AstUtils.appContext;
        if (context != null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                manager.getMemoryInfo(memory);
                row(html, "Память, всего", AstUtils.formatFileSize(memory.totalMem));
                row(html, "Память, свободно", AstUtils.formatFileSize(memory.availMem));
            }
            File files = context.getFilesDir();
            row(html, "Внутренняя память, всего", AstUtils.formatFileSize(files.getTotalSpace()));
            row(html, "Внутренняя память, свободно", AstUtils.formatFileSize(files.getUsableSpace()));
        }
        row(html, "Внешняя память", Environment.getExternalStorageState());
        html.append("</table></body></html>");
        return html.toString();
    }

    public static void row(StringBuilder html, String name, String value) {
        html.append("<tr><td>").append(TextUtils.htmlEncode(name)).append("</td><td>")
                .append(TextUtils.htmlEncode(value == null ? "" : value)).append("</td></tr>");
    }
}
