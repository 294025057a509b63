package app.fileops;

import app.core.ReceiverBinding;
import app.remote.input.Peer;

import android.util.Log;

import java.util.Timer;

import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.MaintenanceTimerTask;
import ru.sylenix.assistant.classes.SendRecvDataTags;
import ru.sylenix.assistant.messages.FileFragmentCodec;
import ru.sylenix.assistant.messages.FilenameJsonMessageW;
import ru.sylenix.assistant.messages.TcmCheckFileHashes;
import ru.sylenix.assistant.messages.TcmDelDirOrFile;
import ru.sylenix.assistant.messages.TcmExpandFileList;
import ru.sylenix.assistant.messages.TcmExpandFileListW;
import ru.sylenix.assistant.messages.TcmFileCopyFinish;
import ru.sylenix.assistant.messages.TcmFileExistsQst;
import ru.sylenix.assistant.messages.TcmFileFragment;
import ru.sylenix.assistant.messages.TcmFileFragmentW;
import ru.sylenix.assistant.messages.TcmGetFilesList;
import ru.sylenix.assistant.messages.TcmGetNetList;

public final class FileMessageSender extends ReceiverBinding {
   public boolean useExtendedNames;
   public boolean encodeFragments;
   public Timer timeoutTimer;
   public byte[] speedTestData;

   public FileMessageSender(Object owner) {
      super(owner);
   }

   public final String sendCheckFileHashes(TcmCheckFileHashes hashes) {
      try {
         hashes.Command = "CMCHECKFILEHASHES";
         hashes.PANEL_ID = "";
         this.sendPayload(hashes.toJsonByteArray());
         return "";
      } catch (Exception e) {
         Log.w(e.getMessage(), e);
         return e.getMessage();
      }
   }

   public final String sendFileFragmentRequest(TcmFileFragment fragment) {
      try {
         fragment.Command = "FILEFRAGREQ";
         fragment.PANEL_ID = "";
         this.sendPayload(fragment.toJsonByteArray());
         return "";
      } catch (Exception e) {
         Log.w(e.getMessage(), e);
         return e.getLocalizedMessage();
      }
   }

   public final String sendFileFragmentRequestW(TcmFileFragmentW fragment) {
      try {
         fragment.Command = "FILEFRAGREQ";
         fragment.PANEL_ID = "";
         if (this.encodeFragments) {
            this.sendPayload(new FileFragmentCodec(fragment).TcmFileFragmentWToBytes(fragment));
            return "";
         }
         this.sendPayload(fragment.toJsonByteArray());
         return "";
      } catch (Exception e) {
         Log.w(e.getMessage(), e);
         return e.getLocalizedMessage();
      }
   }

   public final String sendFileFragment(TcmFileFragment fragment) {
      try {
         fragment.Command = "FILEFRAG";
         fragment.PANEL_ID = "";
         this.sendPayload(fragment.toJsonByteArray());
         return "";
      } catch (Exception e) {
         Log.w(e.getMessage(), e);
         return e.getMessage();
      }
   }

   public final String sendFileFragmentW(TcmFileFragmentW fragment) {
      try {
         fragment.Command = "FILEFRAG";
         fragment.PANEL_ID = "";
         if (this.encodeFragments) {
            this.sendPayload(new FileFragmentCodec(fragment).TcmFileFragmentWToBytes(fragment));
            return "";
         }
         this.sendPayload(fragment.toJsonByteArray());
         return "";
      } catch (Exception e) {
         Log.w(e.getMessage(), e);
         return e.getMessage();
      }
   }

   public final String deleteDirOrFile(String fileName) {
      try {
         TcmDelDirOrFile message = new TcmDelDirOrFile();
         message.Command = "DELDIRORFILE";
         message.FileName = fileName;
         message.wFileName = fileName;
         message.InRecycleBin = false;
         message.OnlyIfDirEmpty = false;
         this.sendPayload(message.toJsonByteArray());
         return "";
      } catch (Exception e) {
         Log.w(e.getMessage(), e);
         return e.getMessage();
      }
   }

   public final String expandFileList(TcmExpandFileList list) {
      try {
         list.Command = "EXPANDFILELIST";
         list.PANEL_ID = "";
         list.e_info = "";
         list.AllSize = 0L;
         list.Data = "";
         if (this.useExtendedNames) {
            TcmExpandFileListW wideList = new TcmExpandFileListW();
            wideList.Command = "EXPANDFILELIST";
            wideList.PANEL_ID = "";
            wideList.e_info = "";
            wideList.AllSize = 0L;
            wideList.Data = "";
            wideList.FileMasks = list.FileMasks;
            wideList.Files = new FilenameJsonMessageW[list.Files.length];

            for (int i = 0; i < list.Files.length; ++i) {
               wideList.Files[i] = new FilenameJsonMessageW(list.Files[i].Filename);
            }

            this.sendPayload(wideList.toJsonByteArray());
            return "";
         }
         this.sendPayload(list.toJsonByteArray());
         return "";
      } catch (Exception e) {
         Log.w(e.getMessage(), e);
         return e.getMessage();
      }
   }

   public final String listFiles(String path) {
      try {
         TcmGetFilesList message = new TcmGetFilesList();
         message.Command = "GETTFILESLIST";
         if (this.useExtendedNames) {
            message.wPath = path;
         }

         message.Path = path;
         this.sendPayload(message.toJsonByteArray());
         return "";
      } catch (Exception e) {
         Log.w(e.getMessage(), e);
         return e.getMessage();
      }
   }

   public final String getNetList(NetResource resource) {
      TcmGetNetList message = new TcmGetNetList();
      message.Root = false;
      long usage = resource.dwUsage;
      // a negative usage is replaced by a fixed default
      if (usage < 0L) {
         message.dwUsage = 2147483650L;
      } else {
         message.dwUsage = usage;
      }

      message.dwScope = resource.dwScope;
      message.dwDisplayType = resource.dwDisplayType;
      message.dwType = resource.dwType;
      message.lpProvider = resource.lpProvider;
      message.lpLocalName = resource.lpLocalName;
      message.lpRemoteName = resource.lpRemoteName;

      try {
         this.sendPayload(message.toJsonByteArray());
         return "";
      } catch (Exception e) {
         Log.w(e.getMessage(), e);
         return e.getLocalizedMessage();
      }
   }

   public final String checkFileExists(TcmFileExistsQst question) {
      try {
         question.Command = "FILEEXSTQ";
         this.sendPayload(question.toJsonByteArray());
         return "";
      } catch (Exception e) {
         Log.w(e.getMessage(), e);
         return e.getMessage();
      }
   }

   public final String sendFileCopyFinish(boolean stoppedByUser) {
      TcmFileCopyFinish message = new TcmFileCopyFinish();

      try {
         message.Command = "CMFILECOPYFINISH";
         message.WasStoppedByUser = stoppedByUser;
         byte[] payload = message.toJsonByteArray();
         String ownerId = (String) this.owner;
         Peer connection = (Peer) this.receiver;
         SendRecvDataTags tags = new SendRecvDataTags();
         tags.data = payload;
         AstUtils.sendEncryptedTags((String) connection.hwid, ownerId, tags);
         return "";
      } catch (Exception e) {
         Log.w(e.getMessage(), e);
         return e.getMessage();
      }
   }

   public final boolean sendPayload(byte[] data) {
      this.timeoutTimer = new Timer();
      this.timeoutTimer.schedule(new MaintenanceTimerTask(2), 30000L);
      String ownerId = (String) this.owner;
      Peer connection = (Peer) this.receiver;
      SendRecvDataTags tags = new SendRecvDataTags();
      tags.data = data;
      return AstUtils.sendEncryptedTags((String) connection.hwid, ownerId, tags);
   }
}
