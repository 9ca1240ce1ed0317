/*
 * Writes two records into store "S", exits the MIDlet and starts it again as a new launch. It then
 * checks that the new main list reads both a five-field record and a two-field one, and that the
 * first opens with no initial delay and "none, go back" as its next.
 */
package tgk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class LoadingTest extends HeadlessHost
{
    @Test
    public void exitClosesTheStoreAndTheNextStartReadsItBack() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("S", false);
        byte[] full = "3 2 300 10 0 ".getBytes();
        byte[] older = "7 4 ".getBytes(); // written before milli, nextId and initialDelay were kept
        store.setRecord(1, full, 0, full.length);
        store.setRecord(2, older, 0, older.length);
        Engine first = engine();
        List firstList = Engine.getList();
        press("Exit");
        // Exit must close the store and release the MIDlet, so the restart below runs a new
        // Engine.
        assertNull(first.recStor);
        assertNotSame(first, MIDletBridge.getCurrentMIDlet());

        // A phone starts the suite again in a new VM: its screens, kept in static fields, are gone.
        Field slots = Engine.class.getDeclaredField("default3s");
        slots.setAccessible(true);
        ((Object[]) slots.get(null))[0] = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // The wait accepts only a list other than firstList, so rows read after it come from the
        // restarted Engine.
        waitFor("the new main list", () -> Engine.getList() != firstList && current() == Engine.getList());
        assertEquals("1 s 3 t 2 m 300", Engine.getList().getString(2));
        // The two-field record has no milli, and its row shows 1000, the value unconfigured slots
        // show.
        assertEquals("2 s 7 t 4 m 1000", Engine.getList().getString(3));
        long start = System.currentTimeMillis();
        select(2);
        assertEquals("none, go back", text("Next "));
        // Record 1 stores 0 as its initial delay, so the timer screen must be up within a second.
        assertTrue("no initial delay", System.currentTimeMillis() - start < 1000);
        press("Back");
    }
}
