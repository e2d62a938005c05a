import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tournament (mode 8): rounds 1 and 2, the board chosen between them on step 10's screen,
 * then the ranking of the rounds.
 */
public class TournamentTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    /** The round's goal box, the ride to the end, its summary and the name entry it opens. */
    private static void rideRound(int round) throws Exception
    {
        Phone.waitFor(() -> Dialog.dirty, 10000);
        assertEquals(round, GameScreen.round);
        Phone.press('5');
        String summary = Phone.box(240000);
        assertTrue(summary, summary.indexOf("Total: " + EAS3D.score) >= 0);
        Phone.press('5');
        Phone.enterName("R" + round);
    }

    @Test
    public void twoRoundsWithTheBoardChosenBetweenThemThenTheRanking() throws Exception
    {
        Phone.press('5');
        Phone.press('8');
        Phone.press('8');
        Phone.press('8');
        Phone.press('5');
        Phone.press('8');
        Phone.press('5');
        assertEquals(2, GameStore.getFlag(13));
        Phone.press('5');
        assertEquals(8, GameStore.getFlag(11));
        rideRound(1);
        // Between the rounds: step 10, where 8 picks the second board and 5 goes on.
        Phone.waitFor(() -> GameStore.getMode() == 10 && GameStore.getState() == 1, 20000);
        Thread.sleep(500);
        Phone.press('8');
        Phone.press('5');
        Phone.waitFor(() -> GameStore.getMode() == 11, 5000);
        assertTrue(Phone.level().secondBoard);
        rideRound(2);
        String ranking = Phone.box(20000);
        assertTrue(ranking, ranking.startsWith("Tournament ranking"));
        assertTrue(ranking, ranking.indexOf("Round 1: ") > 0 && ranking.indexOf("Round 2: ") > 0);
        Phone.press('5');
        Phone.waitFor(() -> GameStore.getState() == 0 && GameStore.getMode() == 1, 10000);
    }
}
