package app.core;

import android.os.PowerManager;

import java.util.ArrayList;

import app.timer.Bus;
import ru.sylenix.assistant.AstUtils;

/**
 * The seances in the order they were made; an index is a seance id. A deleted seance keeps its
 * place (marked removed), so the ids of the others stay valid. Searches go by the peer's ID.
 */
public final class SeanceList
{
   public final ArrayList<Seance> items = new ArrayList<>();
   // a desktop / file manager request is on its way
   public boolean desktopBusy;
   public boolean fileManagerBusy;
   public PowerManager.WakeLock wakeLock;
   // drops the connections when their allowed time is over
   public Bus listener;

   /** The seance with this id, or null. */
   public final synchronized Seance get(int a_nIndex) {
      if (a_nIndex < 0 || a_nIndex >= items.size()) {
         return null;
      }
      return items.get(a_nIndex);
   }

   /** Marks the seance removed and ends what it still runs. */
   public final synchronized void delete(int a_nIndex) {
      Seance l_pSeance = get(a_nIndex);
      if (l_pSeance == null || l_pSeance.removed) {
         return;
      }
      l_pSeance.removed = true;
      l_pSeance.connected = false;
      l_pSeance.sticky = false;
      AstUtils.log("", "Seance " + a_nIndex + " (" + l_pSeance.pair.hwid + ") removed");
      if (countByFlag(false) == 0 && wakeLock != null && wakeLock.isHeld()) {
         wakeLock.release();
      }
   }

   private boolean matches(Seance a_pSeance, String a_sHwid) {
      return !a_pSeance.removed && AstUtils.equalsIgnoreSpaces((String) a_pSeance.pair.hwid, a_sHwid);
   }

   /** An established seance with the peer, either way. */
   public final synchronized int indexOfActive(String a_sHwid) {
      for (int i = 0; i < items.size(); i++) {
         Seance l_pSeance = items.get(i);
         if (matches(l_pSeance, a_sHwid) && l_pSeance.connected) {
            return i;
         }
      }
      return -1;
   }

   /** An incoming seance with the peer, established or not. */
   public final synchronized int indexOfTitle(String a_sHwid) {
      for (int i = 0; i < items.size(); i++) {
         Seance l_pSeance = items.get(i);
         if (matches(l_pSeance, a_sHwid) && !l_pSeance.outgoing) {
            return i;
         }
      }
      return -1;
   }

   /** A seance with the peer, outgoing or incoming as asked, not yet established. */
   public final synchronized int indexOfPending(String a_sHwid, boolean a_bOutgoing) {
      for (int i = 0; i < items.size(); i++) {
         Seance l_pSeance = items.get(i);
         if (matches(l_pSeance, a_sHwid) && l_pSeance.outgoing == a_bOutgoing && !l_pSeance.connected) {
            return i;
         }
      }
      return -1;
   }

   /** An established seance with the peer, outgoing or incoming as asked. */
   public final synchronized int indexOfFlagged(String a_sHwid, boolean a_bOutgoing) {
      for (int i = 0; i < items.size(); i++) {
         Seance l_pSeance = items.get(i);
         if (matches(l_pSeance, a_sHwid) && l_pSeance.outgoing == a_bOutgoing && l_pSeance.connected) {
            return i;
         }
      }
      return -1;
   }

   /** A seance with the peer, outgoing or incoming as asked. */
   public final synchronized int findIndex(String a_sHwid, boolean a_bOutgoing) {
      for (int i = 0; i < items.size(); i++) {
         Seance l_pSeance = items.get(i);
         if (matches(l_pSeance, a_sHwid) && l_pSeance.outgoing == a_bOutgoing) {
            return i;
         }
      }
      return -1;
   }

   /** A seance with the peer, either way. */
   public final synchronized int getIndex(String a_sHwid) {
      for (int i = 0; i < items.size(); i++) {
         if (matches(items.get(i), a_sHwid)) {
            return i;
         }
      }
      return -1;
   }

   /** Some seance has the desktop of this device on. */
   public final synchronized boolean hasSticky() {
      for (Seance l_pSeance : items) {
         if (!l_pSeance.removed && l_pSeance.sticky) {
            return true;
         }
      }
      return false;
   }

   /** Number of seances, outgoing or incoming as asked. */
   public final synchronized int countByFlag(boolean a_bOutgoing) {
      int l_nCount = 0;
      for (Seance l_pSeance : items) {
         if (!l_pSeance.removed && l_pSeance.outgoing == a_bOutgoing) {
            l_nCount++;
         }
      }
      return l_nCount;
   }

   /** Number of established incoming seances. */
   public final synchronized int incomingCount() {
      int l_nCount = 0;
      for (Seance l_pSeance : items) {
         if (!l_pSeance.removed && !l_pSeance.outgoing && l_pSeance.connected) {
            l_nCount++;
         }
      }
      return l_nCount;
   }
}
