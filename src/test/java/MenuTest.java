import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The menu script of tools/make_menu.py, by keys and soft commands; in name order, each from step 1 to step 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    private static final int OK = Command.OK, BACK = Command.BACK, EXIT = Command.EXIT;
    private static final List<String> MAIN = Arrays.asList("New game", "High scores", "Options", "Help", "About", "Exit");

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    /** The rows of the list on screen, the first line of each, as the player reads them. */
    private static List<String> rows()
    {
        String[][] lines = (String[][]) Phone.get(Dialog.class, "itemLines");
        List<String> rows = new ArrayList<String>();
        for(int i = 0; i < ((Integer) Phone.get(Dialog.class, "itemCount")).intValue(); i++)
            rows.add(lines[i][0]);
        return rows;
    }

    /** The commands the phone's screen holds now (MicroEmulator's package-private list). */
    private static List<Command> commands()
    {
        try
        {
            Method list = Displayable.class.getDeclaredMethod("getCommands");
            list.setAccessible(true);
            return new ArrayList<Command>((List<Command>) list.invoke(Phone.screen));
        }
        catch(ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private static List<Integer> commandTypes()
    {
        List<Integer> types = new ArrayList<Integer>();
        for(Command c : commands())
            types.add(c.getCommandType());
        return types;
    }

    /** Sends the screen's Back command, as its soft key would. */
    private static void back() throws Exception
    {
        int at = commandTypes().indexOf(BACK);
        assertTrue("no Back in " + commandTypes(), at >= 0);
        Phone.screen.commandAction(commands().get(at), Phone.screen);
    }

    /** Waits until the menu shows the step with its rows loaded. */
    private static void awaitStep(int step) throws Exception
    {
        Phone.waitFor(() -> GameStore.getState() == 0 && GameStore.getMode() == step
                && !((Boolean) Phone.get(ScriptPlayer.class, "needsInit")).booleanValue(), 20000);
        Thread.sleep(100);
    }

    /** Moves the cursor to the labelled row with 2 and 8, selects it with 5, awaits the step if > 0. */
    private static void choose(String label, int step) throws Exception
    {
        int row = rows().indexOf(label);
        assertTrue(label + " not in " + rows(), row >= 0);
        for(int i = 0; i < 12 && GameStore.menuChoice != row; i++)
            Phone.press(GameStore.menuChoice < row ? '8' : '2');
        assertEquals(row, GameStore.menuChoice);
        Phone.press('5');
        if(step > 0)
            awaitStep(step);
    }

    /** New game, the mode (and the choice on its next step), the first board, the ride, and back. */
    private static void ride(String mode, int modeStep, String choice, int boardStep, int flag11) throws Exception
    {
        choose("New game", 2);
        choose(mode, modeStep);
        if(choice != null)
            choose(choice, boardStep);
        assertEquals(Arrays.asList(OK, BACK), commandTypes());
        Phone.press('5');
        Phone.waitFor(() -> GameStore.getState() == 1 && Phone.get(Phone.midlet, "menuCommand") != null
                && !commands().isEmpty(), 20000);
        assertEquals(11, GameStore.getMode());
        assertEquals(flag11, GameStore.getFlag(11));
        // The ride's screen holds its menu command only, nothing left from the menu screens.
        Command menu = (Command) Phone.get(Phone.midlet, "menuCommand");
        assertEquals(Arrays.asList(menu), commands());
        assertEquals(BACK, menu.getCommandType());
        Phone.screen.commandAction(menu, Phone.screen);
        awaitStep(1);
        assertEquals(0, GameStore.getValue(7));
        assertEquals("Continue", rows().get(0));
        assertEquals(MAIN, rows().subList(1, rows().size()));
        assertEquals(Arrays.asList(OK, EXIT), commandTypes());
    }

    @Test
    public void a_eachModeRidesFromTheMenuAndItsMenuCommandLeadsBack() throws Exception
    {
        assertEquals(MAIN, rows());
        assertEquals(Arrays.asList(OK, EXIT), commandTypes());
        ride("Career", 6, null, 6, 5);
        ride("Challenges", 5, "Challenge 1", 7, 6);
        assertEquals(1, GameStore.getFlag(12));
        ride("Single ride", 8, null, 8, 7);
        ride("Tournament", 12, "2 rounds", 9, 8);
        assertEquals(2, GameStore.getFlag(13));
    }

    @Test
    public void b_highScoresOpenTheirSceneAndBackReturns() throws Exception
    {
        choose("High scores", 0);
        Phone.waitFor(() -> GameStore.getState() == 2 && !commands().isEmpty(), 20000);
        assertEquals(Arrays.asList(BACK), commandTypes());
        back();
        awaitStep(1);
        assertEquals(Arrays.asList(OK, EXIT), commandTypes());
    }

    @Test
    public void c_fiveAndSixToggleTheSoundOptionAndBackReturns() throws Exception
    {
        choose("Options", 4);
        assertEquals(1, GameStore.getFlag(3));
        assertEquals(Arrays.asList("Sound [On]"), rows());
        Phone.press('5');
        assertEquals(0, GameStore.getFlag(3));
        assertEquals(Arrays.asList("Sound [Off]"), rows());
        Phone.press('6');
        assertEquals(1, GameStore.getFlag(3));
        assertEquals(Arrays.asList("Sound [On]"), rows());
        back();
        awaitStep(1);
    }

    @Test
    public void d_lockedChallengeCannotBeSelected() throws Exception
    {
        choose("New game", 2);
        choose("Challenges", 5);
        assertEquals(2, GameStore.getValue(16));
        choose("Challenge 2", 0);
        Thread.sleep(500);
        assertEquals(0, GameStore.getState());
        assertEquals(5, GameStore.getMode());
        back();
        awaitStep(2);
        back();
        awaitStep(1);
    }

    @Test
    public void e_exitEndsTheMidlet() throws Exception
    {
        Thread game = (Thread) Phone.get(Phone.midlet, "gameThread");
        assertTrue(game.isAlive());
        choose("Exit", 0);
        Phone.waitFor(() -> GameStore.getState() == 4, 20000);
        game.join(5000);
        assertFalse(game.isAlive());
        // The game thread ended through notifyDestroyed: the phone holds no context for the MIDlet.
        assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
    }
}
