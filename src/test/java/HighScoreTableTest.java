/*
 * Checks how HighScoreScreen ranks single-score rows and what it writes to the "HoF" record: a tie
 * with tenth place stays out, and a tie with a higher entry goes below it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The high score table as EAS3D uses it: one row, ranked by its one score, kept in "HoF". */
public class HighScoreTableTest
{
    private static HighScoreScreen table;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        Phone.start();
        table = GameMIDlet.getInstance().highScores;
    }

    /** The "HoF" record as "name score" entries; checks the default name and that nothing follows. */
    private static List<String> savedTable() throws Exception
    {
        DataInputStream in = GameStore.openRecord("HoF");
        // The record starts with one default-name string before the ten entries.
        assertEquals("-", in.readUTF());
        List<String> entries = new ArrayList<String>();
        for(int i = 0; i < 10; i++)
            entries.add(in.readUTF() + " " + in.readInt());
        assertEquals(0, in.available());
        GameStore.closeStreams();
        return entries;
    }

    @Test
    public void scoreEqualToTenthPlaceDoesNotEnter() throws Exception
    {
        List<String> before = savedTable();
        String tenth = before.get(9);
        // The score is the text after the last space.
        int t = Integer.parseInt(tenth.substring(tenth.lastIndexOf(' ') + 1));
        // Entering the table needs a score strictly above tenth place.
        assertFalse(table.isHighScore(0, new int[] {t}));
        assertTrue(table.isHighScore(0, new int[] {t + 1}));
        table.submitScore(0, new int[] {t}, "Z");
        // The rejected tie leaves the saved record unchanged.
        assertEquals(before, savedTable());
    }

    @Test
    public void submittedScoresAreSavedInOrderWithATieBelowTheEarlierScore() throws Exception
    {
        table.submitScore(0, new int[] {300}, "A");
        table.submitScore(0, new int[] {100}, "B");
        table.submitScore(0, new int[] {200}, "C");
        // D ties with C and takes third place, counting from 1, below C.
        assertEquals(3, table.submitScore(0, new int[] {200}, "D"));
        // The unused places still hold the default "-" with 0.
        assertEquals(Arrays.asList("A 300", "C 200", "D 200", "B 100", "- 0", "- 0", "- 0", "- 0", "- 0", "- 0"),
                savedTable());
    }
}
