package ru.sylenix.assistant;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import ru.sylenix.assistant.classes.SendRecvDataTags;
import ru.sylenix.assistant.messages.TcmChatEnter;
import ru.sylenix.assistant.messages.TcmChatExit;
import ru.sylenix.assistant.messages.TcmDeleteMessage;
import ru.sylenix.assistant.messages.TcmReaded;
import ru.sylenix.assistant.messages.TcmTextMessage;

import app.chat.ChatMessage;
import app.chat.MessageListAdapter;
import app.fileops.ClickDispatcher;
import ui.BaseActivity;
import base.TitleBar;
import app.core.Seance;
import ru.sylenix.assistant.MessageHandler;

public class ChatActivity extends BaseActivity
{
    public static String peerName = "";

    public DelayedMessageThread keyHandler;
    public EditText inputField;
    public ImageView sendButton;

    public static ListView messageList;

    public MessageListAdapter msgAdapter;

    public TextView statusText;
    public static ChatActivity instance;
    public static MessageHandler chatHelper;
    public static int resumedCount;

    public static void deleteMessage(AdapterView.AdapterContextMenuInfo info, boolean deleteFromAdapter)
    {
        ChatMessage message = AstService.seances.get(AstService.seances.indexOfActive(peerName)).chatAdapter.items.get(info.position);
        message.deleted = true;
        AstService.seances.get(AstService.seances.indexOfActive(peerName)).chatAdapter.notifyDataSetChanged();

        if (deleteFromAdapter)
        {
            TcmDeleteMessage deleteMsg = new TcmDeleteMessage();
            deleteMsg.Command = "DELMSG";
            deleteMsg.MessageId = message.messageId;
            SendRecvDataTags data = new SendRecvDataTags();
            data.data = deleteMsg.toJsonByteArray();
            AstUtils.sendEncryptedTags(peerName, "{66DF02C0-E4C2-4BB0-97D5-A2BC1472712A}", data);
        }
    }

    public static String formatMessage(ChatMessage message)
    {
        if (message.deleted) return null;
        return message.author + " - " + message.time + System.lineSeparator() + message.text;
    }

    public static boolean isChatOpen(String peerName)
    {
        boolean result = resumedCount > 0;

        if (!(!peerName.isEmpty())) return result;
        return result && ChatActivity.peerName.equals(peerName);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        chatHelper = new MessageHandler(this, 6);
        keyHandler = new DelayedMessageThread();
        Seance seance = AstService.seances.get(getIntent().getIntExtra("seanceId", -1));
        peerName = (String) seance.pair.hwid;
        String fullTitle = seance.getFullTitle();

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(AstUtils.getColorFromActivity(this, R.color.colorPrimaryDark));

        TitleBar actionBar = getActionBarCompat();

        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            ColorDrawable ab = new ColorDrawable(AstUtils.getColorFromActivity(this, R.color.colorPrimaryDark));
            actionBar.container.setPrimaryBackground(ab);
            actionBar.setTitle(String.format(getResources().getString(R.string.chat_title), fullTitle));
        }

        getWindow().setNavigationBarColor(AstUtils.getColorFromActivity(this, R.color.colorPrimaryDark));

        setContentView(R.layout.chat_layout);

        inputField = findViewById(R.id.etInput);
        inputField.setOnKeyListener(new ChatKeyListener(this));

        sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new ClickDispatcher(this, 1));
        sendButton.setOnLongClickListener(new ItemLongClickListener(this, 0));
        registerForContextMenu(sendButton);
        statusText = findViewById(R.id.statusTextView);
        statusText.setTextColor(AstUtils.getColorFromActivity(this, R.color.colorPrimaryDark));

        msgAdapter = AstService.seances.get(getIntent().getIntExtra("seanceId", -1)).chatAdapter;
        messageList = findViewById(R.id.listMessages);
        messageList.setAdapter(msgAdapter);

        inputField.addTextChangedListener(new InputTextWatcher(this));
        registerForContextMenu(messageList);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int idx = AstService.seances.indexOfActive(peerName);

        if (idx >= 0)
        {
            getMenuInflater().inflate(R.menu.chat_menu, menu);
        }
        else return;

        if (v.getId() == R.id.sendButton)
        {
            menu.findItem(R.id.action_send_alt).setVisible(true);
            menu.findItem(R.id.action_del_stack).setVisible(false);
            menu.findItem(R.id.action_del_msg).setVisible(false);
            menu.findItem(R.id.action_edit_msg).setVisible(false);
            menu.findItem(R.id.action_copy_msg).setVisible(false);
            menu.findItem(R.id.action_copy_unread).setVisible(false);
            return;
        }

        ChatMessage message = AstService.seances.get(idx)
                .chatAdapter.items.get(info.position);
        if (message != null)
        {
            boolean outgoing = message.outgoing;
            boolean deleted = message.deleted;
            menu.findItem(R.id.action_send_alt).setVisible(false);
            menu.findItem(R.id.action_del_stack).setVisible((outgoing && !deleted));
            menu.findItem(R.id.action_del_msg).setVisible(!deleted);
            menu.findItem(R.id.action_copy_msg).setVisible(!deleted);
            menu.findItem(R.id.action_edit_msg).setVisible((outgoing && !deleted));
        }
        else return;
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemId = item.getItemId();
        if (itemId == R.id.action_send_alt)
        {
            sendMessage(1);
            return true;
        }
        else
        {
            if (info == null)
            {
                return super.onContextItemSelected(item);
            }
            else
            {
                if (itemId == R.id.action_copy_msg)
                {
                    ChatMessage m = AstService.seances.get(AstService.seances.indexOfActive(peerName)).chatAdapter.items.get(info.position);
                    String clipboardText = formatMessage(m);
                    copyToClipboard(clipboardText);
                    return true;
                }
                else if (itemId == R.id.action_copy_unread)
                {
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < msgAdapter.items.size(); i++)
                    {
                        ChatMessage m = msgAdapter.items.get(i);
                        boolean deleted = m.deleted;
                        if (!deleted) b.append(formatMessage(m)).append(System.lineSeparator());
                    }
                    String clipboardText = new StringBuilder(b.toString().trim()).toString();
                    copyToClipboard(clipboardText);
                    return true;
                }
                else if (itemId == R.id.action_edit_msg)
                {
                    ChatMessage m = AstService.seances.get(AstService.seances.indexOfActive(peerName)).chatAdapter.items.get(info.position);
                    inputField.setText(m.text);
                    inputField.setTag(m.messageId);
                    return true;
                }
                else if (itemId == R.id.action_del_msg)
                {
                    deleteMessage(info, false);
                    return true;
                }
                else if (itemId == R.id.action_del_stack)
                {
                    deleteMessage(info, true);
                    return true;
                }
                else return super.onContextItemSelected(item);
            }
        }
    }

    public void onClick(final View view)
    {
        if (view.getId() == R.id.sendButton) sendMessage(0);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            finish();
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    public final void copyToClipboard(String text)
    {
        try
        {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", text);
            clipboard.setPrimaryClip(clip);
        }
        catch (Exception e)
        {
            AstUtils.logException("", "copyToClipboard: " + e.getMessage(), e);
            Log.w(e.getMessage(), e);
        }
    }

    @Override
    public final void onPause()
    {
        super.onPause();
        resumedCount -= 1;

        if (!isChangingConfigurations())
        {
            TcmChatExit chatClientExit = new TcmChatExit();
            chatClientExit.Command = "CHATEXIT";
            SendRecvDataTags data = new SendRecvDataTags();
            data.data = chatClientExit.toJsonByteArray();
            AstUtils.sendEncryptedTags(peerName, "{66DF02C0-E4C2-4BB0-97D5-A2BC1472712A}", data);
        }

        int index = messageList.getFirstVisiblePosition();
        View zeroChild = messageList.getChildAt(0);
        int topEdge = 0;
        if (zeroChild != null) topEdge = zeroChild.getTop();
        msgAdapter.selectedPosition = index;
        msgAdapter.selectedId = topEdge;
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        resumedCount += 1;
        instance = this;

        TcmChatEnter chatClientEnter = new TcmChatEnter();
        chatClientEnter.Command = "CHATENTER";
        SendRecvDataTags data = new SendRecvDataTags();
        data.data = chatClientEnter.toJsonByteArray();
        AstUtils.sendEncryptedTags(peerName, "{66DF02C0-E4C2-4BB0-97D5-A2BC1472712A}", data);

        String inputText = inputField.getText().toString().trim();
        boolean isNonEmpty = !inputText.isEmpty();
        sendButton.setEnabled(isNonEmpty);

        int selectionPos = -1;

        for (int i = 0; i < msgAdapter.items.size(); i ++)
        {
            ChatMessage other = msgAdapter.items.get(i);

            if (other != null)
            {
                if (!other.outgoing)
                {
                    if (!other.delivered)
                    {
                        selectionPos = i;
                        break;
                    }
                }
            }
        }

        if (selectionPos > 0) messageList.setSelection(selectionPos);
        else
        {
            int index = msgAdapter.selectedPosition;
            int topEdge = msgAdapter.selectedId;
            if (index != -1)
            {
                messageList.setSelectionFromTop(index, topEdge);
            }
            else
            {
                if (messageList.getCount() > 0) messageList.setSelection(messageList.getCount() - 1);
            }
        }

        TcmReaded tcmReaded = new TcmReaded();
        SendRecvDataTags data2 = new SendRecvDataTags();
        tcmReaded.Command = "RDDMSG";
        if (msgAdapter.items.size() > 0)
        {
            tcmReaded.MessageId = "";
            data2.data = tcmReaded.toJsonByteArray();
            AstUtils.sendEncryptedTags(peerName, "{66DF02C0-E4C2-4BB0-97D5-A2BC1472712A}", data2);

            for (int i = 0; i < msgAdapter.items.size(); i ++)
            {
                ChatMessage other = msgAdapter.items.get(i);
                if (other != null)
                {
                    if (!other.outgoing) other.delivered = true;
                }
            }
        }
    }

    public final void sendMessage(int op)
    {
        int idx = AstService.seances.indexOfActive(peerName);

        if (idx < 0)
        {
            AstUtils.sendStatusNotice(1, "Собеседник не подключен к вам");
            return;
        }

        String inputText = inputField.getText().toString().trim();
        ChatMessage m;

        if (inputField.getTag() != null)
        {
            String messageId = (String)inputField.getTag();
            m = AstService.seances.get(idx).chatAdapter.findItem(messageId);

            if (m == null) return;

            m.time = AstUtils.formatDate(new Date(), "HH:mm");
            m.text = inputText;
            m.edited = true;
            msgAdapter.addOrUpdate(m);
        }
        else
        {
            m = new ChatMessage(inputText, AppState.deviceId, true);
            m.messageType = op;
            msgAdapter.addOrUpdate(m);
            messageList.setSelection(messageList.getCount() - 1);
        }

        TcmTextMessage tcmTextMessage = new TcmTextMessage();
        tcmTextMessage.Command = "TEXTMESSAGE";
        tcmTextMessage.MessageId = m.messageId;
        tcmTextMessage.TextMessage = inputText;
        tcmTextMessage.MessageType = op;

        SendRecvDataTags data = new SendRecvDataTags();
        data.data = tcmTextMessage.toJsonByteArray();
        AstUtils.sendEncryptedTags(peerName, "{66DF02C0-E4C2-4BB0-97D5-A2BC1472712A}", data);
        inputField.setText("");
        inputField.setTag(null);
    }

    /**
     * Messages of chatHelper: 400 the peer types, 402 typing notice over, 401 a new message, 403 /
     * 404 the peer entered / left the chat.
     */
    public final void onHandlerMessage(android.os.Message message)
    {
        switch (message.what)
        {
            case 400:
                statusText.setText(R.string.chat_typing);
                if (!keyHandler.running)
                {
                    keyHandler = new DelayedMessageThread();
                    keyHandler.start();
                }
                break;
            case 401:
                msgAdapter.notifyDataSetChanged();
                messageList.setSelection(msgAdapter.getCount() - 1);
                break;
            case 402:
                statusText.setText("");
                break;
            case 403:
                statusText.setText(R.string.chat_peer_entered);
                break;
            case 404:
                statusText.setText(R.string.chat_peer_left);
                break;
        }
    }
}
