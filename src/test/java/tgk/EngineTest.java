/*
 * Checks the first screens of tgk.Engine: the main list built from store "S", the About and
 * Register forms with their Back and dismiss paths, and the titles of the two default timers. Each
 * navigating test ends on the main list, where the next one starts.
 */
package tgk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EngineTest extends HeadlessHost
{
    @Test
    public void startListsTheDefaultsAndTenStoredSlots() throws Exception
    {
        List list = Engine.getList();
        assertEquals("Exercise Timer 002", list.getTitle());
        // Rows 2 to 11 are slots 1 to 10, each written as the slot number, then s, t and m
        // followed by the first three fields of that slot's record.
        String[] rows = { "Default 1", "Default 2", "1 s 10 t 20 m 1000", "2 s 10 t 20 m 1000",
                "3 s 20 t 10 m 1000", "4 s 6 t 3 m 1000", "5 s 10 t 4 m 1000", "6 s 10 t 20 m 1000",
                "7 s 10 t 20 m 1000", "8 s 10 t 20 m 1000", "9 s 10 t 20 m 1000", "10 s 10 t 20 m 1000" };
        assertEquals(rows.length, list.size());
        for (int i = 0; i < rows.length; i++)
            assertEquals(rows[i], list.getString(i));
        RecordStore store = RecordStore.openRecordStore("S", false);
        assertEquals(10, store.getNumRecords());
        // Record ids follow slot numbers: record 3's first fields 20, 10 and 1000 give row "3 s 20
        // t 10 m 1000", and the stored text ends with a space after its fifth field.
        assertEquals("20 10 1000 -1 2200 ", new String(store.getRecord(3)));
    }

    @Test
    public void aboutShowsTheAboutFormAndBackReturns() throws Exception
    {
        press("About");
        assertEquals("About v 002", current().getTitle());
        press("Back");
        assertSame(Engine.getList(), current());
    }

    @Test
    public void registerOpensItsFormAndAWrongCodeIsRefused() throws Exception
    {
        press("Regsiter");
        Displayable form = current();
        assertEquals("Register", form.getTitle());
        type("Registration code ", "wrong");
        press("Regsiter");
        assertTrue(((Alert) current()).getString().startsWith("Incorrect code try again"));
        // Dismissing the alert must return to the same Register form instance, not a new one.
        press(Alert.DISMISS_COMMAND.getLabel());
        assertSame(form, current());
        press("Back");
        assertSame(Engine.getList(), current());
    }

    @Test
    public void theDefaultTimersAreTitledDefault1And2() throws Exception
    {
        // Rows 0 and 1 hold the defaults; Back after each check puts the list back on screen for
        // the next select.
        for (int row = 0; row < 2; row++)
        {
            select(row);
            assertEquals("Exercise Timer Default " + (row + 1), current().getTitle());
            press("Back");
        }
    }
}
