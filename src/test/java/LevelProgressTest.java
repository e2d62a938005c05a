import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** LevelProgress driven as GameCamera and GameScreen drive it: events, commits, ticks, level end. */
public class LevelProgressTest
{
    @BeforeClass
    public static void startPhone() throws Exception
    {
        // Goal and summary texts come from the resource archive, and the summary asks the
        // high score table, so the game must be running.
        Phone.start();
    }

    /** Handles an event and commits it, as a landed trick or track action does. */
    private static void land(int event)
    {
        LevelProgress.handleEvent(event);
        LevelProgress.commitAction();
    }

    @Test
    public void careerGoals()
    {
        // Level 1 needs both steering events.
        LevelProgress.startLevel(1);
        LevelProgress.handleEvent(1);
        assertFalse(LevelProgress.allGoalsDone());
        LevelProgress.handleEvent(2);
        assertTrue(LevelProgress.allGoalsDone());

        // Level 2's grab counts only once it is committed.
        LevelProgress.startLevel(2);
        LevelProgress.handleEvent(7);
        assertFalse(LevelProgress.allGoalsDone());
        LevelProgress.commitAction();
        assertTrue(LevelProgress.allGoalsDone());
    }

    @Test
    public void comboOfDifferentTricksIsBankedWhenThePendingPointsDrain()
    {
        LevelProgress.startLevel(19);
        LevelProgress.handleEvent(7);
        LevelProgress.tick(100);        // comboValue += 20 * 100
        LevelProgress.commitAction();
        LevelProgress.handleEvent(10);
        LevelProgress.tick(100);        // comboValue += 33 * 100
        LevelProgress.commitAction();
        // Pending 10000 + 16384 drains 8 per unit: not empty after 1000 units.
        LevelProgress.tick(1000);
        assertEquals(0, LevelProgress.getTotalScore());
        LevelProgress.tick(3000);
        assertEquals((2 * 5300) >> 8, LevelProgress.getTotalScore());
    }

    @Test
    public void comboIsBankedWhenThePendingPointsDrainToExactlyZero()
    {
        // Level 7's goal is a banked combo of 2 different tricks.
        LevelProgress.startLevel(7);
        land(7);
        land(8);
        // 10000 + 10000 pending, drained 8 per unit, is 0 after 2500 units.
        LevelProgress.tick(2500);
        assertTrue(LevelProgress.allGoalsDone());
    }

    @Test
    public void sameTrickTwiceDoesNotRaiseTheCombo()
    {
        LevelProgress.startLevel(19);
        for(int i = 0; i < 2; i++)
        {
            LevelProgress.handleEvent(7);
            LevelProgress.tick(100);
            LevelProgress.commitAction();
        }
        LevelProgress.tick(5000);
        assertEquals((1 * 4000) >> 8, LevelProgress.getTotalScore());
    }

    @Test
    public void rampAfterACommittedRailAdds400()
    {
        LevelProgress.startLevel(19);
        land(14);
        land(13);
        assertEquals(400, LevelProgress.getTotalScore());
        land(13);   // a ramp after a ramp adds nothing
        assertEquals(400, LevelProgress.getTotalScore());
    }

    @Test
    public void wonChallengeSummaryAddsTierAndLevelBonus()
    {
        LevelProgress.startLevel(9);
        for(int i = 0; i < 5; i++)      // 5 x 400 = 2000 points (goal 3), ramp jumps (goal 1)
        {
            land(14);
            land(13);
        }
        int[] tricks = {8, 9, 10, 11, 7}; // each trick once (tier 1.05); 180 then indy (goal 0)
        for(int i = 0; i < tricks.length; i++)
            land(tricks[i]);
        LevelProgress.handleEvent(15);  // full boost (goal 2)
        assertTrue(LevelProgress.allGoalsDone());
        LevelProgress.endLevel();

        // Tier bonus 5% of 2000, level bonus (9 - 6) * 5% of 2000.
        assertEquals("Challenge complete!\nScore: 2000\nTier bonus: 100\nLevel bonus: 300\n\nTotal: 2400"
                + "\n\nNew high score!", LevelProgress.buildSummary());
        assertEquals(2400, EAS3D.score);
    }

    @Test
    public void timeUpFailsTheChallengeWithOnlyTheTimeUpGoalListed()
    {
        LevelProgress.startLevel(10);
        LevelProgress.timeUp();
        LevelProgress.endLevel();
        assertFalse(LevelProgress.allGoalsDone());
        assertEquals("Challenge failed.\nTime is up!\n\nScore: 0\nTier bonus: 0\n\nTotal: 0",
                LevelProgress.buildSummary());
    }

    private static boolean goalDone(int goal)
    {
        return ((boolean[]) Phone.get(LevelProgress.class, "goalDone"))[goal];
    }

    /** Lands a combo of different tricks and lets its points drain, so it is banked. */
    private static void landCombo(int tricks)
    {
        for(int i = 0; i < tricks; i++)
            land(7 + i % 2);
        LevelProgress.tick(20000);
    }

    @Test
    public void lateChallengeGoalsAskWhatTheirTextsSay()
    {
        // Level 16: "Land a 9-trick combo".
        LevelProgress.startLevel(16);
        landCombo(7);
        assertFalse(goalDone(0));
        LevelProgress.startLevel(16);
        landCombo(9);
        assertTrue(goalDone(0));

        // Level 17: "Score 15000 points".
        LevelProgress.startLevel(17);
        while(LevelProgress.getTotalScore() < 13000)
        {
            land(14);
            land(13);
        }
        assertFalse(goalDone(3));
        while(LevelProgress.getTotalScore() < 15000)
        {
            land(14);
            land(13);
        }
        assertTrue(goalDone(3));
    }

    @Test
    public void tournamentRankingKeepsEachRoundsScoreAfterAnEarlierRanking()
    {
        int[] scores = new int[4];
        for(int round = 1; round <= 3; round++)
        {
            LevelProgress.startLevel(19 + round);
            for(int i = 0; i < round; i++)
            {
                land(14);
                land(13);
            }
            LevelProgress.endLevel();
            LevelProgress.buildSummary();
            scores[round] = EAS3D.score;
            // Rebuilt once more, as a restore during the round's summary does: the ranking so far.
            LevelProgress.buildSummary();
        }
        assertEquals("Tournament ranking\nRound 3: " + scores[3] + "\nRound 2: " + scores[2] + "\nRound 1: "
                + scores[1], LevelProgress.buildSummary());
    }
}
