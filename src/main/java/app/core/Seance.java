package app.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.chat.MessageListAdapter;
import ru.sylenix.assistant.AstUtils;
import ru.sylenix.assistant.MainActivity;

/**
 * One session with a peer, incoming (this device is controlled) or outgoing (this device
 * controls). Its index in AstService.seances is the seance id.
 */
public final class Seance
{
   // the peer: pair.hwid is its ID
   public final app.remote.input.Peer pair = new app.remote.input.Peer(0);
   // build number of the peer's client
   public long clientBuild;
   // OS version of the peer
   public int osVersion;
   // 64-bit peer
   public boolean is64Bit;
   public final ProtocolFlags flags = new ProtocolFlags();
   public boolean compatMode;
   // the peer runs Wayland
   public boolean wayland;
   // the peer has elevated rights
   public boolean elevated;
   // the peer may use the system account
   public boolean canUseSystemAccount;
   public boolean restricted;
   // the assistant is installed on the peer
   public boolean assistantInstalled;
   public boolean userLoggedOn;

   // rights of this seance
   public SeancePermissions state = new SeancePermissions();

   // module requests of the controlling side
   public boolean desktopPending;
   public boolean desktopStarted;
   public boolean fileManagerPending;
   public Thread fileManagerThread;
   public boolean fileManagerApproved;
   public boolean fileManagerRestricted;
   public boolean fileManagerUnlocked;
   public boolean sysInfoPending;
   public Thread sysInfoWorker;
   public boolean powerPending;
   public int powerState;
   public boolean desktopOn;
   public boolean ended;
   public boolean autoOpen;
   public boolean loaded;
   public boolean enabled;
   public boolean finished;

   // connection and authorisation
   public boolean connected;
   public boolean paused;
   public boolean removed;
   public boolean outgoing;
   public boolean blocked;
   public boolean mwaiting;
   public int authAttempts;
   public boolean msent;
   public String msinfo = "";
   // salt of the session key hashes
   public String authDate = "";
   // log session on the log server
   public String sessionId = "";
   public Date startDate = new Date();
   public int userId;
   public String remoteComputerName = "";
   public String remoteUserName = "";
   // description of the remote computer
   public String computerDescr = "";
   public String accessRequest = "";
   public int sequence;
   // request GUIDs: start connection (11), device card (35), device status (21)
   public String startRequest = "";
   public String deviceInfoRequest = "";
   public String statusRequest = "";
   // request GUID of the device status asked by the connect button (answer: MainActivityHandler 480)
   public String connectRequest = "";

   // chat, file manager
   public final MessageListAdapter chatAdapter = new MessageListAdapter(MainActivity.instance);
   public final List<String> messages = new ArrayList<>();
   public String currentPath = "/";
   public String rootPath = "/";
   public int selectedIndex;
   // file manager: sort type and direction (true = ascending)
   public boolean sortAscending = true;
   public String caption = "";
   public String subtitle = "";
   public String header = "";

   public final boolean hasName() {
      return !((String) pair.hwid).isEmpty();
   }

   public final boolean isConnected() {
      return connected;
   }

   /** Name of the peer: its computer name when known, else its ID. */
   public final String getTitle() {
      String name = (String) pair.displayName;
      if (name == null || name.isEmpty()) {
         name = remoteComputerName;
      }
      if (name == null || name.isEmpty()) {
         return (String) pair.hwid;
      }
      return name;
   }

   public final String getDisplayName() {
      return getTitle();
   }

   /** Name and ID of the peer. */
   public final String getFullTitle() {
      String title = getTitle();
      String hwid = (String) pair.hwid;
      if (title.equals(hwid)) {
         return hwid;
      }
      return title + " (" + hwid + ")";
   }

   /** Power commands can be sent: the seance is established and not paused. */
   public final boolean isPowerAvailable() {
      if (paused) {
         AstUtils.sendStatusNotice(0, "Соединение приостановлено");
         return false;
      }
      return connected;
   }

   /**
    * Whether the module (0 system info, 1 power, 2 file manager, 3 desktop, 4 chat) may be
    * used: the seance is established and the peer did not deny the module. Tells the user why not.
    */
   public final boolean checkAccess(int a_nModule) {
      if (removed || !connected) {
         AstUtils.sendStatusNotice(0, "Соединение не установлено");
         return false;
      }
      boolean l_bDenied;
      switch (a_nModule) {
         case 0:
            l_bDenied = state.mInfo == 2;
            break;
         case 1:
            l_bDenied = state.mPower == 2;
            break;
         case 2:
            l_bDenied = state.mFileTransfer == 2;
            break;
         case 3:
            l_bDenied = state.mFullControl == 2;
            break;
         default:
            l_bDenied = !state.chatAllowed;
            break;
      }
      if (l_bDenied) {
         AstUtils.sendStatusNotice(0, "Доступ запрещён удалённой стороной");
         return false;
      }
      return true;
   }
}
