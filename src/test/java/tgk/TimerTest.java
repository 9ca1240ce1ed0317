/*
 * Runs timers on slots 2 to 6 at the 155 ms tick rate, checking their set counts, timing,
 * next-timer chaining, stored record text and the effect of Back, Pause, Resume and Cancel.
 * Configure writes to store "S" and the row text, which the checks read back.
 */
package tgk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TimerTest extends HeadlessHost
{
    /** Record id of store "S", read without closing: MicroEmulator shares one open store. */
    static String record(int id) throws Exception
    {
        return new String(RecordStore.openRecordStore("S", false).getRecord(id));
    }

    @Test
    public void aTimerCountsTurnsAndSetsThenRepeatsStartsItsNextOrGoesBack() throws Exception
    {
        // Row 3 is slot 2: one tick, two sets and next "none, go back", so it finishes by itself
        // and leaves the list on screen.
        select(3);
        configure(1, 2, 155, 11);
        waitFor("the main list after slot 2's last set", () -> current() == Engine.getList());

        select(2);
        Displayable form = current();
        assertEquals("Exercise Timer Custom 1", form.getTitle());
        assertTrue(((Form) form).get(4) instanceof ImageItem);
        // Next 0 is "this-same": after set 2 the timer starts again at set 1 on the same form.
        configure(2, 2, 155, 0);
        long start = System.currentTimeMillis();
        assertEquals("this-same", text("Next "));
        waitFor("set 2", () -> text(form, "Set ").equals("2 of 2 sets"));
        waitFor("set 1 again", () -> text(form, "Set ").equals("1 of 2 sets"));
        long cycle = System.currentTimeMillis() - start;
        // 465 is 3 × 155 ms; the upper bound leaves room for the host's scheduling.
        assertTrue("three ticks of 155 ms and the change took " + cycle, cycle >= 465 && cycle < 2500);
        assertSame(form, current());

        configure(2, 2, 155, 2);
        // Next 2 is slot 2, whose text comes from its configure above: 2 sets, 1 tick, 155 ms.
        assertEquals("2 s 2 t 1 m 155", text("Next "));
        // After this cycle the engine opens slot 2, which goes back to the list by itself since
        // its own next is "none, go back".
        waitFor("slot 2", () -> "Exercise Timer Custom 2".equals(current().getTitle()));
        waitFor("the main list", () -> current() == Engine.getList());
    }

    @Test
    public void configureStoresTheValuesWithTheirFloorsAndCancelKeepsThem() throws Exception
    {
        select(4);
        press("Configure");
        type("Number of ticks ", "");
        // An empty ticks field must be refused, leaving the form on screen.
        press("Ok");
        assertNotNull(item(current(), "Number of ticks "));
        type("Number of ticks ", "3");
        type("Number of sets ", "4");
        type("Milliseconds per tick ", "100");
        type("Initial Delay ", "-5");
        press("Ok");
        assertNull(item(current(), "Number of ticks "));
        // Fields are sets, ticks, milli, next and initial delay: 100 ms is raised to 155 and -5 to
        // 0, and next keeps -1 since none was chosen.
        assertEquals("4 3 155 -1 0 ", record(3));
        press("Configure");
        type("Number of sets ", "9");
        // Cancel drops the edited 9: both the record and the Set label keep 4 sets.
        press("Cancel");
        assertEquals("4 3 155 -1 0 ", record(3));
        assertTrue(text("Set ").endsWith(" of 4 sets"));
        press("Back");
        assertEquals("3 s 4 t 3 m 155", Engine.getList().getString(4));
    }

    @Test
    public void backStopsTheTicksAndRefreshesTheRow() throws Exception
    {
        select(5);
        Displayable form = current();
        configure(20, 7, 155, 0);
        waitFor("ticks of 155 ms", () -> text("Turn ").equals("3 of 20"));
        press("Back");
        assertSame(Engine.getList(), current());
        assertEquals("4 s 7 t 20 m 155", Engine.getList().getString(5));
        String turn = text(form, "Turn ");
        // 400 ms spans more than two 155 ms ticks, so an unchanged Turn shows Back stopped the
        // ticks.
        Thread.sleep(400);
        assertEquals(turn, text(form, "Turn "));
    }

    @Test
    public void pauseHoldsTheTurnAndResumeGoesOn() throws Exception
    {
        select(6);
        configure(20, 10, 155, 0);
        waitFor("ticks of 155 ms", () -> text("Turn ").equals("3 of 20"));
        press("Pause");
        String turn = text("Turn ");
        // As after Back, more than two ticks' time passes with Turn held.
        Thread.sleep(400);
        assertEquals(turn, text("Turn "));
        press("Resume");
        // Resume must restart the ticks on the same form.
        waitFor("the next turn", () -> !turn.equals(text("Turn ")));
        press("Back");
    }
}
