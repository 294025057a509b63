package app.core;

import android.os.PowerManager;

import java.util.ArrayList;
import java.util.function.Predicate;

import app.timer.DropConnectionByTimeTask;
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
   public DropConnectionByTimeTask listener;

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
      l_pSeance.desktopOn = false;
      AstUtils.log("", "Seance " + a_nIndex + " (" + l_pSeance.pair.hwid + ") removed");
      if (countByDirection(false) == 0 && wakeLock != null && wakeLock.isHeld()) {
         wakeLock.release();
      }
   }

   /** The first seance with the peer (not removed) that passes the test. */
   private int find(String a_sHwid, Predicate<Seance> a_pTest) {
      for (int i = 0; i < items.size(); i++) {
         Seance l_pSeance = items.get(i);
         if (!l_pSeance.removed && AstUtils.equalsIgnoreSpaces((String) l_pSeance.pair.hwid, a_sHwid) && a_pTest.test(l_pSeance)) {
            return i;
         }
      }
      return -1;
   }

   /** An established seance with the peer, either way. */
   public final synchronized int indexOfActive(String a_sHwid) {
      return find(a_sHwid, s -> s.connected);
   }

   /** An incoming seance with the peer, established or not. */
   public final synchronized int indexOfIncoming(String a_sHwid) {
      return find(a_sHwid, s -> !s.outgoing);
   }

   /** A seance with the peer, outgoing or incoming as asked, not yet established. */
   public final synchronized int indexOfPending(String a_sHwid, boolean a_bOutgoing) {
      return find(a_sHwid, s -> s.outgoing == a_bOutgoing && !s.connected);
   }

   /** An established seance with the peer, outgoing or incoming as asked. */
   public final synchronized int indexOfEstablished(String a_sHwid, boolean a_bOutgoing) {
      return find(a_sHwid, s -> s.outgoing == a_bOutgoing && s.connected);
   }

   /** A seance with the peer, outgoing or incoming as asked. */
   public final synchronized int findIndex(String a_sHwid, boolean a_bOutgoing) {
      return find(a_sHwid, s -> s.outgoing == a_bOutgoing);
   }

   /** A seance with the peer, either way. */
   public final synchronized int getIndex(String a_sHwid) {
      return find(a_sHwid, s -> true);
   }

   /** Some seance has the desktop of this device on. */
   public final synchronized boolean hasDesktopOn() {
      for (Seance l_pSeance : items) {
         if (!l_pSeance.removed && l_pSeance.desktopOn) {
            return true;
         }
      }
      return false;
   }

   /** Number of seances, outgoing or incoming as asked. */
   public final synchronized int countByDirection(boolean a_bOutgoing) {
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
