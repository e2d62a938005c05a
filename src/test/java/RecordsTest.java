/*
 * Checks two GameStore records: the ten-byte "OpenLevels", and the save flag read through
 * GameScreen.hasSaveGame. Level results are fed to LevelProgress as events, and each event that
 * land sends is committed at once. Phone.start gives a fresh phone, with no save record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The "OpenLevels" and "SaveGameAvailable" records. */
public class RecordsTest
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start();
    }

    private static byte[] openLevels() throws Exception
    {
        DataInputStream in = GameStore.openRecord("OpenLevels");
        byte[] levels = new byte[10];
        in.readFully(levels);
        // Nothing left after ten bytes proves the record is exactly ten bytes long.
        assertEquals(0, in.available());
        // Closes the streams so that the next openRecord starts clean.
        GameStore.closeStreams();
        return levels;
    }

    private static void land(int event)
    {
        LevelProgress.handleEvent(event);
        LevelProgress.commitAction();
    }

    @Test
    public void onlyAWonChallengeMarksItsLevelInOpenLevels() throws Exception
    {
        // All ten entries start at 2.
        byte[] levels = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        assertArrayEquals(levels, openLevels());   // written by initGame

        // Level 9 won: all four goals.
        LevelProgress.startLevel(9);
        for(int i = 0; i < 5; i++)
        {
            land(14);
            land(13);
        }
        land(11);
        land(7);
        LevelProgress.handleEvent(15);
        LevelProgress.endLevel();
        // Only index 1 changes, from 2 to 0, after the won level 9.
        levels[1] = 0;
        assertArrayEquals(levels, openLevels());
        assertEquals(0, GameStore.getValue(17));

        // Level 10 lost: no goals.
        LevelProgress.startLevel(10);
        LevelProgress.endLevel();
        // A lost level leaves all ten bytes as they were.
        assertArrayEquals(levels, openLevels());
        assertEquals(2, GameStore.getValue(18));
    }

    @Test
    public void saveFlag()
    {
        assertFalse(GameScreen.hasSaveGame());  // no record on a fresh phone
        GameScreen.writeSaveFlag(true);
        assertTrue(GameScreen.hasSaveGame());
        GameScreen.writeSaveFlag(false);
        assertFalse(GameScreen.hasSaveGame());
    }
}
