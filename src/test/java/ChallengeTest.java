/*
 * Plays challenges through the emulated phone in one test whose steps depend on their order. It
 * wins challenge 1 with tricks and checks the summary, jingle and saved open levels. It then rides
 * challenge 2 without tricks and checks the failure and the retry. Finally it chooses challenge 2
 * from the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Challenges (mode 6): challenge 1 won by tricks opens challenge 2 in OpenLevels and in the menu;
 * challenge 2, ridden without tricks, is lost and retried.
 */
public class ChallengeTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    private static int level()
    {
        return ((Integer) Phone.get(LevelProgress.class, "level")).intValue();
    }

    /** The clear or fail jingle heard on the last ride; it plays out before the summary opens. */
    private static int jingle;

    /** Rides to the summary; with tricks, jumps with a grab on every flat stretch. */
    private static void ride(boolean tricks) throws Exception
    {
        // -1 stays if no track numbered 18 or higher plays during the ride.
        jingle = -1;
        Phone.waitFor(() -> Dialog.dirty, 10000);
        // Closes the goal box, which starts the ride.
        Phone.press('5');
        String grabs = "123";
        for(int n = 0; !Dialog.dirty; n++)
        {
            Vector3 at = new Vector3();
            Phone.board().copyPositionTo(at);
            // The y ranges the test treats as flat stretches.
            boolean flat = (at.y < 4600) || ((at.y > 12000) && (at.y < 24500)) || (at.y > 26000);
            if(tricks && flat && (Phone.board().getState() == 0))
            {
                Phone.screen.keyPressed('5');
                Phone.screen.keyReleased('5');
                // n counts loop passes, not jumps, so the grab key cycles through 1, 2, 3 across
                // passes.
                Phone.screen.keyPressed(grabs.charAt(n % 3));
                Thread.sleep(50);
                Phone.screen.keyReleased(grabs.charAt(n % 3));
            }
            Thread.sleep(50);
            if(MusicTest.track() >= 18)
                jingle = MusicTest.track();
            // Caps the ride at 5000 passes of at least 50 ms each.
            assertTrue(n < 5000);
        }
    }

    @Test
    public void aWonChallengeOpensTheNextAndALostOneIsRetried() throws Exception
    {
        Phone.press('5');
        Phone.press('8');
        Phone.press('5');
        Phone.press('5');
        // Flag 12 holds the chosen challenge, which is 1 here.
        assertEquals(1, GameStore.getFlag(12));
        Phone.press('5');
        ride(true);
        assertEquals(8, level());
        String summary = Phone.box(0);
        assertTrue(summary, summary.startsWith("Challenge complete!"));
        assertTrue(summary, summary.indexOf("Tier bonus: ") > 0 && summary.indexOf("Level bonus: ") > 0);
        // The summary's total must match the score EAS3D keeps.
        assertTrue(summary, summary.indexOf("Total: " + EAS3D.score) > 0);
        assertEquals(18, jingle);
        Phone.press('5');
        Phone.enterName("WIN");
        DataInputStream open = GameStore.openRecord("OpenLevels");
        assertEquals(0, open.readByte());
        // OpenLevels now begins with the bytes 0 and 2, which the class comment ties to challenge
        // 2 being open.
        assertEquals(2, open.readByte());
        GameStore.closeStreams();
        assertEquals(0, GameStore.getValue(16));

        ride(false);
        assertEquals(9, level());
        String failed = Phone.box(0);
        assertTrue(failed, failed.startsWith("Challenge failed."));
        assertEquals(19, jingle);
        Phone.press('5');
        // A lost challenge may or may not ask for a name, so a name is entered only when
        // requested.
        if(Phone.midlet.nameEntryRequested)
            Phone.enterName("LOST");
        Phone.waitFor(() -> Dialog.dirty, 10000);
        // The level is still 9 in mode 6 and the goal box is up again, so the lost challenge is
        // being retried.
        assertEquals(9, level());
        assertEquals(6, GameScreen.mode);

        // The menu now lets challenge 2 be chosen.
        Phone.press('5');
        // The MIDlet's private menu command is sent straight to the screen's commandAction.
        Phone.screen.commandAction((javax.microedition.lcdui.Command) Phone.get(Phone.midlet, "menuCommand"), Phone.screen);
        Phone.waitFor(() -> GameStore.getState() == 0 && GameStore.getMode() == 1, 5000);
        Thread.sleep(500);
        Phone.press('8');
        Phone.press('5');
        Phone.press('8');
        Phone.press('5');
        Phone.press('8');
        Phone.press('5');
        assertEquals(2, GameStore.getFlag(12));
        assertEquals(7, GameStore.getMode());
    }
}
