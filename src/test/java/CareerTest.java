import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Career (mode 5): levels 1-7 in order, each opened by its goal box and won by its keys. */
public class CareerTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    private static int level() throws Exception
    {
        return ((Integer) Phone.get(LevelProgress.class, "level")).intValue();
    }

    /** The career's level counter, which goes on once a won level's summary is closed. */
    private static int counter()
    {
        return ((Integer) Phone.get(Phone.level(), "counter")).intValue();
    }

    /** Waits for the board's state, or for a box that a failed try opened; true for the board. */
    private static boolean waitForBoard(int state) throws Exception
    {
        Phone.waitFor(() -> Dialog.dirty || (Phone.board().getState() == state), 40000);
        return !Dialog.dirty;
    }

    /** 5 and then a trick key at once, so the trick ends before the board lands. */
    private static void jumpWith(int trick) throws Exception
    {
        Phone.screen.keyPressed('5');
        Phone.screen.keyReleased('5');
        Phone.screen.keyPressed(trick);
        Thread.sleep(50);
        Phone.screen.keyReleased(trick);
    }

    /** One try at the goal of the level, as a player would: the keys its goal text names. */
    private static void tryGoal(int level) throws Exception
    {
        if(level == 1)
        {
            Phone.press('4');
            Phone.press('6');
        }
        else if((level == 2) && waitForBoard(0))
            jumpWith('1');
        else if((level == 3) && waitForBoard(3) && waitForBoard(1))
            Phone.press('9');
        else if((level == 6) && waitForBoard(2))
            jumpWith('1');
        else if((level == 7) && waitForBoard(0))
        {
            jumpWith('1');
            Thread.sleep(300);
            if(waitForBoard(0))
                jumpWith('2');
        }
        // A combo counts once its points have drained into the score.
        Phone.waitFor(() -> Dialog.dirty || (LevelProgress.getPendingPoints() == 0), 20000);
        Thread.sleep(200);
        // Each try ends in its summary: a won level's opens the next level, a lost one starts it
        // again.
        if(Dialog.dirty)
            Phone.press('5');
    }

    @Test
    public void careerPlaysLevelsOneToSevenThenReturnsToTheMenu() throws Exception
    {
        Phone.press('5');
        Phone.press('5');
        Phone.press('5');
        Phone.waitFor(() -> GameStore.getState() == 1, 5000);
        assertEquals(5, GameStore.getFlag(11));
        for(int n = 1; n <= 7; n++)
        {
            String goal = Phone.box(10000);
            assertEquals(n, level());
            assertTrue(goal, goal.length() > 0);
            Phone.press('5');
            long giveUp = System.currentTimeMillis() + 300000;
            while(counter() == n)
            {
                assertTrue("level " + n + " not won in 5 minutes", System.currentTimeMillis() < giveUp);
                tryGoal(n);
            }
        }
        Phone.waitFor(() -> GameStore.getState() == 0 && GameStore.getMode() == 1, 10000);
        assertEquals(1, GameStore.getValue(7));
    }
}
