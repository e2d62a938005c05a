import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;

/**
 * The in-game menu and Continue, and a ride saved when the MIDlet is left and restored by the
 * next start.
 */
public class SaveRestoreTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    private static Vector3 boardPosition()
    {
        Vector3 position = new Vector3();
        Phone.board().copyPositionTo(position);
        return position;
    }

    @Test
    public void theMenuPausesTheRideAndContinueResumesItThenALeftRideIsRestored() throws Exception
    {
        Phone.press('5');
        Phone.press('5');
        Phone.press('5');
        String goal = Phone.box(10000);

        // The menu command pauses into the main menu, where Continue is shown.
        Phone.screen.commandAction((javax.microedition.lcdui.Command) Phone.get(Phone.midlet, "menuCommand"), Phone.screen);
        Phone.waitFor(() -> GameStore.getState() == 0 && GameStore.getMode() == 1, 5000);
        assertEquals(0, GameStore.getValue(7));
        Thread.sleep(500);
        Phone.press('5');
        // Continue: the ride as it was, with its goal box open again.
        Phone.waitFor(() -> GameStore.getState() == 1, 5000);
        assertEquals(goal, Phone.box(5000));
        Phone.press('5');
        Thread.sleep(3000);

        // A full boost (pickup kind 2) ahead is taken just before the MIDlet is left.
        int boostIndex = -1;
        ScaledModel[] segments = (ScaledModel[]) Phone.get(Phone.get(Phone.level(), "levelManager"), "segments");
        HeaderRecord[] pickups = (HeaderRecord[]) Phone.get(Phone.get(Phone.level(), "levelManager"), "pickups");
        for(int j = segments.length - 1; j >= 2; j--)
            for(int i = 0; i < segments[j].count; i++)
                if(pickups[segments[j].indices[i]].pickupState == 2)
                    boostIndex = segments[j].indices[i];
        pickups[boostIndex].pickupState |= 4096;

        // Leaving the MIDlet saves the ride; the next start restores it and offers Continue.
        Phone.midlet.destroyApp(true);
        float y = boardPosition().y;
        assertTrue(y > 1000);
        assertTrue(GameScreen.hasSaveGame());
        RecordStoreManager storage = MIDletBridge.getMicroEmulator().getRecordStoreManager();
        EAS3D earlier = Phone.midlet;
        Phone.start(storage);
        assertTrue(Phone.midlet != earlier);
        assertEquals(0, GameStore.getValue(7));
        assertEquals(1, ((Integer) Phone.get(LevelProgress.class, "level")).intValue());
        assertEquals(y, boardPosition().y, 1.0f);
        // The board is drawn where it was restored, and the boost stays taken.
        float[] matrix = new float[16];
        Phone.board().getTransform().get(matrix);
        assertEquals(y, matrix[7], 1.0f);
        pickups = (HeaderRecord[]) Phone.get(Phone.get(Phone.level(), "levelManager"), "pickups");
        assertEquals(4098, pickups[boostIndex].pickupState);
        Phone.press('5');
        Phone.waitFor(() -> GameStore.getState() == 1 && boardPosition().y > y + 100, 5000);
    }
}
