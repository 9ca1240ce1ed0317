/*
 * Checks that each named sound and the image load as resources, and how TPlayer plays and stops
 * sounds. Holding the lock on Manager.class blocks TPlayer's tone fallback, so a stop that still
 * ends shows the sound went through a Player. The last test drives a timer's ticks by hand and
 * checks which sound each set plays.
 */
package tgk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundTest extends HeadlessHost
{
    /**
     * These eleven Default3 URLs are opened one by one below, and the later tests compare
     * TPlayer.url against some of them.
     */
    static final String[] SOUNDS = { Default3.END_STR, Default3.FOUR_STR, Default3.SIX_STR, Default3.TEN_STR,
            Default3.TWELVE_STR, Default3.SIXTEEN_STR, Default3.TWENTY_STR, Default3.TICK_STR,
            Default3.DOING_GOOD_STR, Default3.SET_STR, Default3.CHANGE_STR };

    static byte[] resource(String path) throws Exception
    {
        InputStream in = SoundTest.class.getResourceAsStream(path);
        assertNotNull(path, in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;)
            out.write(b);
        return out.toByteArray();
    }

    @Test
    public void everyNamedSoundRealizesInAPlayerAndTheImageDecodes() throws Exception
    {
        for (String url : SOUNDS)
        {
            // substring(3) drops the first three characters of the URL, such as "r1:", and the
            // rest is read as a class-path resource; realize fails if the data is not usable WAV.
            Player player = Manager.createPlayer(SoundTest.class.getResourceAsStream(url.substring(3)), "audio/x-wav");
            player.realize();
            player.close();
        }
        assertEquals(16, Image.createImage("/wo1.jpg").getWidth());
    }

    /**
     * Plays url while holding the lock of Manager.playTone, TPlayer's fallback: the playing thread
     * can then end only through a player of its own. Tells whether it ended within 3 s.
     */
    static boolean playsThroughAPlayer(TPlayer player, String url) throws InterruptedException
    {
        Thread stop = new Thread(player::stopSound);
        synchronized (Manager.class)
        {
            player.playSound(url);
            stop.start();
            // While the lock is held, a fallback tone would block on Manager.class and keep the
            // stop thread alive past 3000 ms.
            stop.join(3000);
        }
        boolean ended = !stop.isAlive();
        // Once the lock is released a blocked fallback can go on, so this join lets the stop end
        // before the player is used again.
        stop.join();
        return ended;
    }

    /** Whether a record store holds this sound as its record 1, read without closing the store. */
    static boolean copied(byte[] sound) throws Exception
    {
        // Each store is opened by name; the sound counts as copied when any store's record 1
        // equals the resource bytes.
        for (String name : RecordStore.listRecordStores())
            if (Arrays.equals(sound, RecordStore.openRecordStore(name, false).getRecord(1)))
                return true;
        return false;
    }

    @Test
    public void soundsPlayFromResourcesAndTheirRmsCopyAndAMissingOneFallsBackToTheTone() throws Exception
    {
        TPlayer player = new TPlayer();
        assertTrue(playsThroughAPlayer(player, Default3.SET_STR));
        for (String path : new String[] { "/audio/tick1.wav", "/audio/set.wav" })
        {
            assertTrue(playsThroughAPlayer(player, "rms:" + path));
            // After an "rms:" sound has played, some record store must hold the resource's exact
            // bytes as record 1.
            assertTrue(path, copied(resource(path)));
        }
        // No such resource exists, so TPlayer turns to the tone, which blocks on the held lock:
        // false is expected.
        assertFalse(playsThroughAPlayer(player, "r1:/audio/missing.wav"));
    }

    @Test
    public void twoStopsWaitingForOneSoundBothReturn() throws Exception
    {
        // As when Back is pressed while a timer that ends its last set goes back by itself.
        TPlayer player = new TPlayer();
        Thread[] stops = { new Thread(player::stopSound), new Thread(player::stopSound) };
        synchronized (Manager.class)
        {
            player.playSound("r1:/audio/missing.wav"); // its thread waits here for the fallback tone
            for (Thread stop : stops)
                stop.start();
            // Holding the lock 300 ms lets both stops start and wait on the same sound before the
            // tone can run; both must end once it is released.
            Thread.sleep(300);
        }
        for (Thread stop : stops)
        {
            stop.join(3000);
            assertFalse(stop.isAlive());
        }
    }

    @Test
    public void aSetThatRollsOverPlaysTheSoundForItsNumber() throws Exception
    {
        select(2);
        press("Pause");
        Thread ticks = engine().secUp.secondsThread;
        // Configure waits until the paused ticks thread is WAITING, so no tick from slot 1's 1000
        // ms setting runs during the checks.
        waitFor("the 1000 ms tick under way to end", () -> ticks.getState() == Thread.State.WAITING);
        // One tick per set, five sets, 60000 ms per tick and next 11 ("none, go back"): the clock
        // gives no tick during the test, and each tick1 call ends a set.
        configure(1, 5, 60000, 11);
        press("Pause");
        TPlayer sounds = engine().tPlayer;
        assertEquals(Default3.TICK_STR, sounds.url); // set 2, by Ok's tick
        // The expected sounds for sets 3, 4 and 5, then the change after the last set.
        String[] next = { Default3.TICK_STR, Default3.FOUR_STR, Default3.DOING_GOOD_STR, Default3.CHANGE_STR };
        for (String url : next)
        {
            engine().secUp.ticker.tick1();
            assertEquals(url, sounds.url);
        }
        settle();
        // With next set to "none, go back", that change returns to the main list once queued
        // events have run.
        assertSame(Engine.getList(), current());
    }
}
