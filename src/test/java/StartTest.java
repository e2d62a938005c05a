/*
 * Checks the start-up. A watcher thread logs the MIDlet's gameState values while Phone.start runs,
 * and the tests then look at the loaded level, the archive's images and MIDI tunes, its counted
 * streams and its texts. The last test restarts the MIDlet from a copy of the JAD without the
 * far-clip property, and Phone.jad keeps pointing at that copy afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: EAS3D's loading screen, the resources it loads and the texts, up to the main menu. */
public class StartTest
{
    /** The MIDlet's gameState values in the order seen while it started. */
    private static final List<Integer> states = new ArrayList<Integer>();

    @BeforeClass
    public static void start() throws Exception
    {
        // Polls every 2 ms, so a state that lasts less than that may not be logged.
        Thread watch = new Thread(() -> {
            while(!Thread.currentThread().isInterrupted())
            {
                GameMIDlet midlet = GameMIDlet.getInstance();
                // -2 marks the time before any instance exists.
                int state = midlet == null ? -2 : midlet.gameState;
                synchronized(states)
                {
                    // The stored Integer is unboxed against the int, so a value is added only when
                    // it differs from the last one: the log holds transitions, not samples.
                    if(states.isEmpty() || (states.get(states.size() - 1) != state))
                        states.add(state);
                }
                try
                {
                    Thread.sleep(2);
                }
                catch(InterruptedException e)
                {
                    return;
                }
            }
        });
        watch.start();
        Phone.start();
        // The interrupt ends the loop either at the flag check or through the InterruptedException
        // from sleep. join makes sure the log is complete before the tests read it.
        watch.interrupt();
        watch.join();
    }

    @Test
    public void loadingScreenBuildsTheLevelThenTheMainMenuComesUp() throws Exception
    {
        // Before the MIDlet (-2), created (-1), loading (3), done (-1).
        synchronized(states)
        {
            // For example, [-2, -1, 3, -1] passes: the value after the first -1 is 3, and the last
            // value is -1.
            assertEquals(states.toString(), 3, (int) states.get(states.indexOf(-1) + 1));
            assertEquals(states.toString(), -1, (int) states.get(states.size() - 1));
        }
        assertTrue((Boolean) Phone.get(Phone.midlet, "levelDone"));
        assertNotNull(Phone.level());
        assertTrue(Phone.board().isLoaded());
        assertEquals(0, GameStore.getState());
        assertEquals(1, GameStore.getMode());
    }

    @Test
    public void archiveHoldsEveryImageAndBlob() throws Exception
    {
        Image[] loaded = (Image[]) Phone.get(ResourceArchive.class, "images");
        // Only these indices are checked. Each must be loaded, and getImage must hand back the
        // very object that the array holds.
        for(int i : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 15})
            assertTrue("image " + i, (loaded[i] != null) && (ResourceArchive.getImage(i) == loaded[i]));
        assertSize(18, 54, ResourceArchive.getImage(0));
        assertSize(80, 10, ResourceArchive.getImage(5));
        assertSize(112, 18, ResourceArchive.getImage(6));
        for(int i = 16; i <= 19; i++)
        {
            byte[] tune = ResourceArchive.readBytes(i);
            assertNotNull("tune " + i, tune);
            // "MThd" is the header of a Standard MIDI File, read as raw ISO-8859-1 bytes.
            assertEquals("tune " + i, "MThd", new String(tune, 0, 4, "ISO-8859-1"));
        }
        // The level stream, the track pieces and the camera path, each led by a count.
        for(int entry : new int[] {0x80000014, 0x80000019, 0x8000001B})
        {
            DataInputStream in = ResourceArchive.openStream(entry);
            assertNotNull(Integer.toHexString(entry), in);
            // A positive leading short is the count that each stream starts with.
            assertTrue(Integer.toHexString(entry), in.readShort() > 0);
            in.close();
        }
    }

    @Test
    public void textsFillTheirParameters()
    {
        // Both arguments must appear in the text, and no % placeholder may be left.
        String steer = ResourceArchive.getString(1, new String[] {"4", "6"});
        assertTrue(steer, steer.contains("4") && steer.contains("6"));
        assertFalse(steer, steer.contains("%"));
        String help = ResourceArchive.getMappedString(11);
        assertNotNull(help);
        assertFalse(help, help.contains("%"));
        assertTrue(help, help.contains(EAS3D.keyNames[8]));
        assertTrue(ResourceArchive.getString(100, new String[] {"123"}).contains("123"));
        assertEquals('0', ResourceArchive.getString(104).charAt(0));
        assertEquals(0, GameStore.getFlag(4));
    }

    @Test
    public void withoutTheFarClipPropertyTheGameStartsWithItsDefault() throws Exception
    {
        File jad = File.createTempFile("EAS3D", ".jad");
        jad.deleteOnExit();
        List<String> properties = new ArrayList<String>(Files.readAllLines(new File(Phone.jad).toPath()));
        // removeIf returns true only if some line was dropped, so this also proves that the JAD
        // had the property.
        assertTrue(properties.removeIf(line -> line.startsWith("Farclip-Plane-Value:")));
        Files.write(jad.toPath(), properties);
        // The running MIDlet is destroyed before Phone.start launches one that reads the edited
        // copy.
        Phone.midlet.destroyApp(true);
        Phone.jad = jad.getPath();
        Phone.start();
        // A delta of 0 requires exactly 4000.
        assertEquals(4000.0f, ((Float) Phone.get(SceneRenderer.class, "farClip")).floatValue(), 0.0f);
    }

    private static void assertSize(int width, int height, Image image)
    {
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }
}
