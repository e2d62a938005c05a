import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The single ride (mode 7, level 19): to the track end, the summary, then name entry into "HoF". */
public class SingleRideTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    @Test
    public void rideToTheEndThenTheNameAndScoreGoIntoTheTable() throws Exception
    {
        Phone.press('5');
        Phone.press('8');
        Phone.press('8');
        Phone.press('5');
        Phone.press('5');
        Phone.waitFor(() -> Dialog.dirty, 10000);
        assertEquals(7, GameScreen.mode);
        Phone.press('5');
        // The clear's jingle, which plays out before the summary opens.
        Phone.waitFor(() -> MusicTest.track() == 18, 240000);
        String summary = Phone.box(10000);
        assertTrue(summary, summary.indexOf("Total: " + EAS3D.score) >= 0);
        assertTrue(EAS3D.score > 0);
        Phone.press('5');
        Phone.enterName("ACE");
        Phone.waitFor(() -> GameStore.getState() == 0 && GameStore.getMode() == 1, 10000);
        DataInputStream hof = GameStore.openRecord("HoF");
        hof.readUTF();
        assertEquals("ACE", hof.readUTF());
        assertEquals(EAS3D.score, hof.readInt());
        GameStore.closeStreams();
    }
}
