package tgk;

import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts tgk.Engine in MicroEmulator's headless host, once for each test class (each runs in a JVM
 * of its own), and drives it as a user does: the commands on the current screen.
 */
public abstract class HeadlessHost
{
    @BeforeClass
    public static void startHost() throws Exception
    {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "tgk.Engine" });
        waitFor("the main list", () -> current() != null && current() == Engine.getList());
    }

    static void waitFor(String what, BooleanSupplier check) throws InterruptedException
    {
        for (int i = 0; i < 100 && !check.getAsBoolean(); i++)
            Thread.sleep(50);
        if (!check.getAsBoolean())
            throw new AssertionError("no " + what + " on screen " + current().getTitle());
    }

    static Engine engine()
    {
        return (Engine) MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess screen()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current()
    {
        return screen().getCurrent();
    }

    /** Waits for the host's event queue: a screen that was set is then the current one. */
    static void settle() throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        screen().getDisplay().callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    /** Presses the command with this label on the current screen, once the host has shown it. */
    static void press(String label) throws InterruptedException
    {
        settle();
        Displayable shown = current();
        for (Enumeration e = screen().getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();)
        {
            Command c = ((CommandUI) e.nextElement()).getCommand();
            if (c.getLabel().equals(label))
            {
                screen().commandAction(c, shown);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown.getTitle());
    }

    /** Chooses a row of the main list. */
    static void select(int row) throws InterruptedException
    {
        List list = Engine.getList();
        list.setSelectedIndex(row, true);
        screen().commandAction(List.SELECT_COMMAND, list);
        settle();
    }

    /** The item with this label on a form, or null. */
    static Item item(Displayable form, String label)
    {
        for (int i = 0; i < ((Form) form).size(); i++)
            if (label.equals(((Form) form).get(i).getLabel()))
                return ((Form) form).get(i);
        return null;
    }

    static String text(Displayable form, String label)
    {
        return ((StringItem) item(form, label)).getText();
    }

    static String text(String label)
    {
        return text(current(), label);
    }

    static void type(String label, String value)
    {
        ((TextField) item(current(), label)).setString(value);
    }

    /**
     * Configures the timer on screen with no initial delay; next is the index in "Next to run": 0
     * "this-same", 1 to 10 the slots, 11 "none, go back".
     */
    static void configure(int ticks, int sets, int milli, int next) throws InterruptedException
    {
        press("Configure");
        type("Number of ticks ", "" + ticks);
        type("Number of sets ", "" + sets);
        type("Milliseconds per tick ", "" + milli);
        type("Initial Delay ", "0");
        ((ChoiceGroup) item(current(), "Next to run ")).setSelectedIndex(next, true);
        press("Ok");
    }
}
