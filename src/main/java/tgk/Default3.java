/*
 * Runs one exercise-timer routine on a form, counting ticks within sets, playing audio cues
 * through TPlayer and showing progress labels. startApp registers this object as the
 * SecondsUpdater's ticker, sets its period to tickMilli and resumes it; tick1 is the per-tick step
 * that advances the counters, plays cues and redraws. After the last set it restarts itself, hands
 * off to another routine through Engine.startDef, or returns through Engine.backDo. When conAllow
 * is true, Configure appends editable fields to the same form, and Ok or Cancel stores the
 * settings through Engine and removes those fields. endCurr is the shared teardown that pauses the
 * updater and detaches the ticker.
 */
package tgk;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class Default3 implements CommandListener, Ticker
{
    /**
     * 0 while the timer view is normal, 1 while the five configuration items are appended to
     * mainForm; endCurr and stateReset rely on it to know whether those items must be removed.
     */
    private int state = 0;
    private boolean conAllow = false;
    private int id1 = 0;
    private TPlayer tPlayer;
    /**
     * One-based position within the current set and the current routine; startApp resets both to 1
     * and tick1 wraps them.
     */
    private int cTicks = 1;
    private int cSets = 1;
    private int no_ticks = 10;
    private int no_sets = 10;
    /**
     * Milliseconds startApp blocks after the set cue before resuming the updater; the
     * configuration form clamps it to at least 0.
     */
    private int initialDelay = 2200;

    public static final String RES = "r1:/audio/";
    public static final String END_STR = RES + "endCurr.wav";
    public static final String FOUR_STR = RES + "Four.wav";
    public static final String SIX_STR = RES + "Six.wav";
    public static final String TEN_STR = RES + "Ten.wav";
    public static final String TWELVE_STR = RES + "Twelve.wav";
    public static final String SIXTEEN_STR = RES + "Sixteen.wav";
    public static final String TWENTY_STR = RES + "Twenty.wav";
    public static final String TICK_STR = RES + "tick1.wav";
    public static final String DOING_GOOD_STR = RES + "DoingGood.wav";
    public static final String SET_STR = RES + "set.wav";
    public static final String CHANGE_STR = RES + "change.wav";
    public static final String NEXT_SAME_STR = "this-same";
    public static final String NEXT_NONE_STR = "none, go back";
    public static final String SINGLE_SPC = " ";
    int[] group1 = { 0, 1, 2, 1 };
    int[][] sets = { { 10000, 40 }, { 4000, 16 }, { 4000, 4 } };
    private Display display;
    private Command backCommand = new Command("Back", Command.BACK, 9);
    private Command resumeCommand = new Command("Resume", Command.ITEM, 1);
    private Command pauseCommand = new Command("Pause", Command.ITEM, 10);
    private Command configStrtCommand = new Command("Configure", Command.ITEM, 2);
    private Command configCnclCommand = new Command("Cancel", Command.CANCEL, 8);
    private Command configSetCommand = new Command("Ok", Command.OK, 2);
    private SecondsUpdater secUp;
    private Form mainForm;
    private TextField txTicks = null, txSets = null, txIniDly = null, txTickMilli = null;
    private ChoiceGroup chooseNext = null;
    /**
     * Encodes the follow-up routine: -1 repeats this one, 0 to info.size()-1 index
     * Engine.getInfo(), and info.size() means none, go back; it equals the popup index minus one.
     */
    private int nextId = -1;
    /**
     * Tick period handed to the updater; the configuration form raises any value below 155 to 155.
     */
    private int tickMilli = 1000;
    private StringItem lblTurn = null, lblSet = null, lblNext = null;
    private ImageItem image1 = null;
    private Engine engine;

    /**
     * Builds the form in a fixed order (three labels, an empty item, then the image if the
     * resource exists); stateReset later deletes the last five items, so the configuration fields
     * must stay the trailing items.
     */
    public Default3(Engine engine, TPlayer tPlayer, Display display, SecondsUpdater secUp, int id, boolean conAllow)
    {
        this.display = display;
        this.id1 = id;
        this.secUp = secUp;
        this.engine = engine;
        this.tPlayer = tPlayer;
        this.conAllow = conAllow;
        Log.log("Def3 idp " + id + " con allow " + conAllow);
        try
        {
            mainForm = new Form("Exercise Timer ");
            mainForm.setCommandListener(this);
            mainForm.addCommand(backCommand);
            // Custom routines show id plus one and defaults show the negated id, so id 0 custom
            // reads Custom 1 and id -2 default reads Default 2.
            if (this.conAllow)
                mainForm.setTitle("Exercise Timer Custom " + (id1 + 1));
            else
                mainForm.setTitle("Exercise Timer Default " + (-id1));
            initialize();
        }
        catch (Exception e)
        {
            Log.logError(e, e);
        }
        mainForm.addCommand(backCommand);
        mainForm.addCommand(pauseCommand);
        lblTurn = new StringItem("", "");
        lblSet = new StringItem("", "");
        lblNext = new StringItem("", "");
        mainForm.append(lblTurn);
        mainForm.append(lblSet);
        mainForm.append(lblNext);
        mainForm.append(new StringItem(null, null));
        try
        {
            // The image is optional; a missing resource gives null and the form simply has no
            // picture, while a decoding failure is only logged.
            InputStream is1 = this.getClass().getResourceAsStream("/wo1.jpg");
            if (is1 != null)
            {
                image1 = new ImageItem("", Image.createImage(is1), ImageItem.LAYOUT_CENTER, "Cheer");
                mainForm.append(image1);
                is1.close();
            }
        }
        catch (Exception e)
        {
            Log.logError(e, e);
        }

        // The configuration fields and the Configure command exist only for custom routines, so
        // commandAction's configuration branch can only be reached when conAllow is true.
        if (conAllow)
            try
            {
                txTicks = new TextField("Number of ticks ", "10", 5, TextField.NUMERIC);
                txSets = new TextField("Number of sets ", "10", 5, TextField.NUMERIC);
                txTickMilli = new TextField("Milliseconds per tick ", "1000", 11, TextField.NUMERIC);
                txIniDly = new TextField("Initial Delay ", initialDelay + "", 7, TextField.NUMERIC);
                chooseNext = new ChoiceGroup("Next to run ", ChoiceGroup.POPUP);
                mainForm.addCommand(configStrtCommand);
            }
            catch (Throwable e)
            {
                Log.logError(e, e);
            }
    }

    public int getTicks()
    {
        return no_ticks;
    }

    public void setTicks(int no_ticks)
    {
        this.no_ticks = no_ticks;
    }

    public int getSets()
    {
        return no_sets;
    }

    public void setSets(int no_sets)
    {
        this.no_sets = no_sets;
    }

    public int getMilli()
    {
        return tickMilli;
    }

    public void setMilli(int tickMilli)
    {
        this.tickMilli = tickMilli;
    }

    public int getNextId()
    {
        return nextId;
    }

    public void setNextId(int nextId)
    {
        this.nextId = nextId;
    }

    public int getInitialDelay()
    {
        return initialDelay;
    }

    public void setInitialDelay(int initialDelay)
    {
        this.initialDelay = initialDelay;
    }

    /**
     * Restarts counting from the first tick of the first set; the updater is paused first so no
     * tick1 arrives while the counters are reset and the delay runs.
     */
    protected void startApp()
    {
        try
        {
            secUp.pause();
            secUp.setTicker(this);
            Log.log("Default 3 start ap startId def 2 id " + id1 + " tPlayer " + tPlayer + " conAllow " + conAllow);
            cTicks = 1;
            cSets = 1;
            draw();
            display.setCurrent(mainForm);
            tPlayer.playSound(SET_STR); // new set message
            // The sleep blocks the calling thread, including the tick1 callback when a routine
            // repeats itself, for the whole initial delay.
            try
            {
                if (initialDelay > 0)
                    Thread.sleep(initialDelay);
            }
            catch (Exception e)
            {
                Log.logError("th slep ini delay " + e, e);
            }
            secUp.setMilli(tickMilli);
            secUp.resume();
        }
        catch (Exception e)
        {
            Log.logError("def2 start ap " + e, e);
        }
    }

    /**
     * Called by the constructor.
     */
    private void initialize()
    {
    }

    /**
     * Called once per tick; cues play only when a set boundary is crossed, otherwise it just
     * redraws. With 10 ticks and 10 sets, the tick after turn 10 wraps to turn 1 of the next set,
     * and the tick after set 10 ends the routine.
     */
    public void tick1()
    {
        try
        {
            cTicks++;
            if (cTicks > no_ticks)
            {
                cTicks = 1;
                cSets++;
                // The routine is over: the end and change cues play, then a short pause lets them
                // be heard before the follow-up is chosen.
                if (cSets > no_sets)
                {
                    cSets = 1;
                    tPlayer.playSound(END_STR);

                    Vector info = engine.getInfo();
                    Log.log("played endCurr nextId " + nextId + " inf.size() " + info.size());
                    tPlayer.playSound(CHANGE_STR);
                    try
                    {
                        Thread.sleep(550);
                    }
                    catch (Exception e)
                    {}
                    // info.size() is the none entry, so the routine returns to the caller without
                    // starting anything else.
                    if (nextId == info.size()) // none
                    {
                        Log.log("go back");
                        goBack(false);
                        return;
                    }
                    // A valid index first tears this routine down through goBack, then starts the
                    // chosen one; the order keeps both from holding the updater at once.
                    if (nextId > -1)
                    {
                        Log.log("start id " + nextId);
                        goBack(true);
                        engine.startDef(nextId);
                        return;
                    }
                    // nextId is -1 (this-same), so the same routine starts over through startApp,
                    // including its initial delay.
                    Log.log("play same " + nextId);
                    startApp();
                    return;
                }
                // Cue for the newly begun set: sets 4, 6, 10, 12, 16 and 20 have their own clip;
                // any other multiple of five, such as 5 or 15, plays the encouragement clip, and
                // the rest play the tick clip.
                switch (cSets)
                {
                    case 4:
                        tPlayer.playSound(FOUR_STR);
                        break;

                    case 6:
                        tPlayer.playSound(SIX_STR);
                        break;

                    case 10:
                        tPlayer.playSound(TEN_STR);
                        break;

                    case 12:
                        tPlayer.playSound(TWELVE_STR);
                        break;

                    case 16:
                        tPlayer.playSound(SIXTEEN_STR);
                        break;

                    case 20:
                        tPlayer.playSound(TWENTY_STR);
                        break;

                    default:
                        if (cSets % 5 == 0)
                            tPlayer.playSound(DOING_GOOD_STR);
                        else
                            tPlayer.playSound(TICK_STR); // new tick message
                }
            }
            draw();
        }
        catch (Exception e)
        {
            Log.logError(e + " cTicks " + cTicks + " cSets " + cSets, e);
        }
    }

    // Updates the turn, set and next labels.
    public void draw()
    {
        lblTurn.setLabel("Turn ");
        lblTurn.setText(cTicks + " of " + no_ticks);

        lblSet.setLabel("Set ");
        lblSet.setText(cSets + " of " + no_sets + " sets");

        lblNext.setLabel("Next ");
        Vector info = engine.getInfo();
        // A follow-up equal to this routine's own id is also shown as this-same; any other nextId
        // outside -1 to info.size() would make elementAt throw.
        if (nextId == -1 || nextId == id1)
            lblNext.setText(NEXT_SAME_STR);
        else if (nextId == info.size())
            lblNext.setText(NEXT_NONE_STR);
        else
            lblNext.setText(info.elementAt(nextId).toString());
    }

    /**
     * All commands from the form arrive here; any exception, including a NumberFormatException
     * from an empty or non-numeric field, is only logged, so a failed Ok leaves the configuration
     * fields in place.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        try
        {
            if (command == backCommand)
            {
                goBack(false);
            }
            if (displayable == mainForm)
            {
                if (command == configStrtCommand)
                {
                    Log.log("configure mainForm " + mainForm + " nxt " + (nextId + 1));
                    Vector info = engine.getInfo();
                    // The popup holds this-same, one entry per info item, then none; if the count
                    // still matches, only the middle labels are refreshed, otherwise the list is
                    // rebuilt in that layout.
                    if (chooseNext.size() == info.size() + 2)
                    {
                        // first entry is this-same and last is none, so
                        // only the entries in between are refreshed.
                        for (int i = 0; i < info.size(); i++)
                        {
                            chooseNext.set(i + 1, info.elementAt(i).toString(), null);
                        }
                    }
                    else
                    {
                        chooseNext.deleteAll();
                        chooseNext.append(NEXT_SAME_STR, null);
                        for (int i = 0; i < info.size(); i++)
                        {
                            chooseNext.append(info.elementAt(i).toString(), null);
                        }
                        chooseNext.append(NEXT_NONE_STR, null);
                    }
                    // A stored nextId beyond the popup falls back to this-same; with three info
                    // items the popup has five entries, so nextId 4 gives index 5 and resets to
                    // -1.
                    if (nextId + 1 >= chooseNext.size())
                    {
                        nextId = -1;
                    }
                    chooseNext.setSelectedIndex(nextId + 1, true);
                    // Configuration stops sound and ticking and swaps Pause and Configure for Ok
                    // and Cancel so no tick changes the counters while they are edited.
                    state = 1;
                    tPlayer.pauseSound();
                    secUp.pause();
                    mainForm.removeCommand(pauseCommand);
                    mainForm.removeCommand(configStrtCommand);
                    mainForm.addCommand(configSetCommand);
                    mainForm.addCommand(configCnclCommand);
                    // Fields are filled from the current values before being appended as the last
                    // five form items, the count and position stateReset depends on.
                    txTicks.setString(no_ticks + "");
                    txSets.setString(no_sets + "");
                    txTickMilli.setString(tickMilli + "");
                    txIniDly.setString(initialDelay + "");
                    mainForm.append(txTicks);
                    mainForm.append(txSets);
                    mainForm.append(txTickMilli);
                    mainForm.append(chooseNext);
                    mainForm.append(txIniDly);
                }
                else if (command == configSetCommand || command == configCnclCommand)
                {
                    // Only Ok copies the field values; Cancel skips straight to storing, so Engine
                    // saves whatever values are already held.
                    if (command == configSetCommand)
                    {
                        no_ticks = Integer.parseInt(txTicks.getString());
                        no_sets = Integer.parseInt(txSets.getString());
                        tickMilli = Integer.parseInt(txTickMilli.getString());
                        initialDelay = Integer.parseInt(txIniDly.getString());
                        if (tickMilli < 155)
                        {
                            tickMilli = 155;
                        }
                        if (initialDelay < 0)
                        {
                            initialDelay = 0;
                        }
                        // Popup index 0 (this-same) becomes -1 and the last index (none) becomes
                        // info.size(), matching the nextId encoding.
                        nextId = chooseNext.getSelectedIndex() - 1;
                        secUp.setMilli(tickMilli);
                    }
                    Log.log("save from d3 " + id1);
                    engine.storeData(id1);
                    engine.saveStore();
                    engine.loadAll();
                    stateReset();
                    // stateReset removes the fields first, then tick1 advances one tick and
                    // redraws the labels with the new totals before ticking resumes.
                    tick1();
                    secUp.resume();
                }
                else if (command == resumeCommand)
                {
                    // Resume and Pause swap, so only one of them is on the form at a time.
                    secUp.resume();
                    mainForm.removeCommand(resumeCommand);
                    mainForm.addCommand(pauseCommand);
                }
                else if (command == pauseCommand)
                {
                    tPlayer.pauseSound();
                    secUp.pause();
                    mainForm.removeCommand(pauseCommand);
                    mainForm.addCommand(resumeCommand);
                }
            }
        }
        catch (Exception e)
        {
            Log.logError(e, e);
        }
    }

    /**
     * Safe to call in either state: configuration items are removed first when present, then sound
     * stops and the updater is paused and left without a ticker so no later tick reaches this
     * object.
     */
    public void endCurr()
    {
        if (state == 1)
        {
            stateReset();
        }
        if (tPlayer != null)
            tPlayer.stopSound();
        if (secUp != null)
        {
            secUp.pause();
            secUp.setTicker(null);
        }
    }

    public void destroyApp(boolean unconditional)
    {
        endCurr();
    }

    public void pauseApp()
    {
    }

    /**
     * Compares the current date with a fixed expiration; past it, an error alert is shown for
     * seven seconds, the thread sleeps slightly longer so the alert is seen, and the application
     * is destroyed, returning true. Otherwise, or on any exception, it returns false.
     */
    boolean validApp()
    {
        try
        {
            Calendar cal;
            cal = Calendar.getInstance();
            Calendar expiration = Calendar.getInstance();
            expiration.set(Calendar.YEAR, 2098);
            expiration.set(Calendar.MONTH, Calendar.OCTOBER);
            expiration.set(Calendar.DAY_OF_MONTH, 1);
            if (cal.after(expiration))
            {
                String end = "Please contact support@timer.example. Evaluation period over ";
                Alert alert = new Alert("Can't run Exercise Timer", end, null, AlertType.ERROR);
                alert.setTimeout(7000);
                display.setCurrent(alert);
                Thread.sleep(7050);
                engine.notifyDestroyed();
                return true;
            }
        }
        catch (Exception e)
        {
            Log.logError(e, e);
        }
        return false;
    }

    /**
     * Returns the form to its timer layout: command set restored and the five configuration items,
     * which are always the last ones appended, deleted from the end.
     */
    private void stateReset()
    {
        state = 0;
        mainForm.removeCommand(resumeCommand);
        mainForm.addCommand(pauseCommand);
        mainForm.addCommand(configStrtCommand);
        mainForm.removeCommand(configSetCommand);
        mainForm.removeCommand(configCnclCommand);
        mainForm.delete(mainForm.size() - 1);
        mainForm.delete(mainForm.size() - 1);
        mainForm.delete(mainForm.size() - 1);
        mainForm.delete(mainForm.size() - 1);
        mainForm.delete(mainForm.size() - 1);

    }

    /**
     * endCurr runs before Engine.backDo so this routine has released the updater before Engine
     * acts on startNext.
     */
    private void goBack(boolean startNext)
    {
        endCurr();
        engine.backDo(id1, startNext, conAllow);
    }
}
