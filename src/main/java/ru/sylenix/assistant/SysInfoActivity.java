package ru.sylenix.assistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import ru.sylenix.assistant.MessageHandler;
import app.remote.input.Peer;
import ru.sylenix.assistant.classes.SendRecvDataTags;
import ru.sylenix.assistant.messages.TcmSystemInfo;
import app.chat.TaskDispatcher;

public class SysInfoActivity extends ui.BaseActivity {
    /** Количество активных экземпляров */
    public static int activeCount;
    /** Текущий экземпляр окна */
    public static SysInfoActivity current;
    /** HWID сеанса */
    public static String hwid = "";
    /** Запрос к сеансу */
    public app.core.ReceiverBinding request;
    /** Объект, в который выводится информация о ПК */
    public WebView infoView;

    /**
     * Обрабатывает выбор пункта меню, в том числе запрос сведений о ПК
     *
     * @param item Выбранный пункт меню
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1: {
                TcmSystemInfo info = new TcmSystemInfo();
                info.Command = "SYSINFOQ";
                byte[] data = info.toJsonByteArray();
                SendRecvDataTags tags = new SendRecvDataTags();
                tags.data = data;
                AstUtils.sendEncryptedTags((String) ((Peer) request.receiver).hwid, (String) request.owner, tags);
                break;
            }
            case android.R.id.home:
                finish();
                return true;
            default:
                Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
            }
        return super.onContextItemSelected(item);
    }
    /**
    Обработчик обновления окна
     */
    public static MessageHandler refresher;
    /**
     * Создание окна
     *
     * @param savedInstanceState Состояние
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        infoView = findViewById(R.id.sysInfoWebView);
        infoView.getSettings().setSupportZoom(true);

        AstUtils.applyWindowStyle(this,R.string.AppSysInfoTitle,true);

        request = new app.core.ReceiverBinding("{8CAF50DA-92F8-4E0B-97E3-7B64E8CA9F14}");
        Intent intent = getIntent();
        int seanceId = intent.getIntExtra("seanceId", -1);
        hwid = (String) AstService.seances.get(seanceId).pair.hwid;
        Peer receiver = new Peer(3);
        request.receiver = receiver;
        receiver.hwid = (String) AstService.seances.get(seanceId).pair.hwid;

        TcmSystemInfo info = new TcmSystemInfo();
        info.Command = "SYSINFOQ";
        byte[] data = info.toJsonByteArray();
        SendRecvDataTags tags = new SendRecvDataTags();
        tags.data = data;
        AstUtils.sendEncryptedTags((String) ((Peer) request.receiver).hwid, (String) request.owner, tags);
        current = this;
    }

    /**
     * Создание меню
     *
     * @param menu Меню
     * @return Обработана операция или нет
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, Menu.NONE, R.string.SysInfoUpdateString);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public void onPause() {
        super.onPause();
        activeCount--;
    }
    @Override
    public void onResume() {
        refresher = new MessageHandler(this, 17);
        AstUtils.log("", AstUtils.getResString(R.string.AppSysInfoTitle));
        if (AppState.sysInfoDispatcher == null) { // Запускаем диспетчер заданий, если он не заведен
            AppState.sysInfoDispatcher = new TaskDispatcher(2);
            AppState.sysInfoDispatcher.start();
        }
        super.onResume();
        activeCount++;
    }

    /** Message 408 of refresher: the peer's answer ("jsonData", a TcmSystemInfo with HTML). */
    public final void onHandlerMessage(android.os.Message message) {
        if (message.what != 408) return;
        TcmSystemInfo answer = (TcmSystemInfo) new TcmSystemInfo().fromJsonString(message.getData().getString("jsonData", ""));
        String html = answer.info;
        if (html == null || html.isEmpty()) html = answer.e_info == null ? "" : answer.e_info;
        infoView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
