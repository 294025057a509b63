package ru.sylenix.assistant;

import android.content.ClipboardManager;

import java.nio.charset.StandardCharsets;


public final class ClipboardWatcher implements ClipboardManager.OnPrimaryClipChangedListener
{
    @Override
    public final void onPrimaryClipChanged()
    {
        if (!AppState.screenShared && !AppState.remoteDesktopShown) return;
        if (!AstUtils.clipboardListenerEnabled) return;

        try
        {
            if (AstUtils.clipboardManager.getPrimaryClip() == null) return;
            String clipboardText = "";
            if (AstUtils.clipboardManager.getPrimaryClip().getItemAt(0) == null) return;
            if (AstUtils.clipboardManager.getPrimaryClip().getItemAt(0).getText() != null)
            {
                clipboardText = AstUtils.clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
                if (!clipboardText.equals(AstUtils.lastClipboardText))
                {
                    AstUtils.log("", "sendClipboardToCln(): " + clipboardText);
                    try
                    {
                        byte[] buffer = clipboardText.getBytes(StandardCharsets.UTF_16LE);
                        AstRct.sendClipboardToCln(1, buffer, AstUtils.md5Bytes(buffer));
                    }
                    catch (Exception ex)
                    {
                        AstUtils.log("", "onPrimaryClipChangedListener: " + ex.getMessage());
                    }
                }
            }
            AstUtils.lastClipboardText = clipboardText;
        }
        catch (Exception ex)
        {
            AstUtils.log("", ex.getLocalizedMessage());
        }
    }
}
