/*
 * Drives the High scores entry of the main menu on the emulated phone and checks what the table
 * scene draws, by recording every drawString of one painted frame. The methods run in name order,
 * so the first test fills the table with eleven scores. The second then overwrites "HoF" with a
 * five-place record and has the table reload it. Both tests leave through the Back command and
 * wait for the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** The main menu's High scores: the scene that shows the ten places of "HoF", and its Back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoresTest
{
    /**
     * Eleven names, one more than the ten places.
     */
    private static final String[] NAMES = {"Ann", "Bob", "Cy", "Dee", "Eve", "Fay", "Gus", "Hal", "Ivy", "Jo", "Kim"};

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    /** The bottom of the last place's row, as last painted. */
    private static int lastRowBottom;

    /** The strings the table scene draws in one frame, in drawing order. */
    private static List<String> paintedStrings(HighScoreScreen table)
    {
        final List<String> drawn = new ArrayList<String>();
        // An offscreen image the size of the screen, so one frame can be painted without the
        // display.
        J2SEMutableImage image = (J2SEMutableImage) Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        Graphics2D awt = ((BufferedImage) image.getImage()).createGraphics();
        awt.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        // A subclass whose drawString records each string before drawing it as usual.
        table.paintScene(new J2SEDisplayGraphics(awt, image)
        {
            public void drawString(String text, int x, int y, int anchor)
            {
                drawn.add(text);
                // The tenth place's label gives the last row; y plus the font height is taken as
                // the row's bottom.
                if(text.equals("10. "))
                    lastRowBottom = y + getFont().getHeight();
                super.drawString(text, x, y, anchor);
            }
        });
        return drawn;
    }

    @Test
    public void highScoresShowTheTopTenNamesAndScoresAndBackReturnsToTheMenu() throws Exception
    {
        HighScoreScreen table = GameMIDlet.getInstance().highScores;
        // Eleven entries, Ann 100 to Kim 1100, in a mixed order: Ann falls off the table.
        for(int i = 0; i < NAMES.length; i++)
        {
            // 7 and 11 share no factor, so n visits each index once: i = 0, 1, 2, 3 give n = 0, 7,
            // 3, 10.
            int n = (i * 7) % NAMES.length;
            table.submitScore(0, new int[] {(n + 1) * 100}, NAMES[n]);
        }
        // Menu choice 1 is High scores.
        Phone.press('8');
        assertEquals(1, GameStore.menuChoice);
        Phone.press('5');
        Phone.waitFor(() -> GameStore.getState() == 2 && ((Integer) Phone.get(table, "state")).intValue() == 2, 10000);
        Thread.sleep(300);

        List<String> drawn = paintedStrings(table);
        List<String> places = new ArrayList<String>();
        for(int place = 1; place <= 10; place++)
        {
            // Place p holds name 11 - p, so place 1 is Kim 1100 and place 10 is Bob 200.
            int n = NAMES.length - place;
            places.add(place + ". ");
            places.add(NAMES[n]);
            places.add((n + 1) * 100 + "");
        }
        int first = drawn.indexOf("1. ");
        assertTrue(drawn.toString(), first >= 0 && first + places.size() <= drawn.size());
        // The thirty strings from "1. " on must be label, name and score for each place in turn.
        assertEquals(places, drawn.subList(first, first + places.size()));
        assertFalse(drawn.contains("Ann"));
        assertFalse(drawn.contains("11. "));
        // The tenth row must end within the screen.
        assertTrue("place 10 ends at y " + lastRowBottom, lastRowBottom <= GameMIDlet.screenHeight);

        // The scene's Back command leads to the main menu.
        Command back = (Command) Phone.get(HighScoreScreen.class, "backCommand");
        assertEquals(Command.BACK, back.getCommandType());
        // The command goes straight to commandAction, with no key press.
        Phone.screen.commandAction(back, Phone.screen);
        Phone.waitFor(() -> GameStore.getState() == 0 && GameStore.getMode() == 1, 10000);
    }

    @Test
    public void shortScoreRecordShowsItsPlacesThenEmptyOnes() throws Exception
    {
        // A "HoF" record with five places, as a table of fewer places left it.
        int columns = ((int[][][]) Phone.get(GameMIDlet.getInstance().highScores, "scores"))[0][0].length;
        // The record holds a default name, then five places of a name and one int per column: Bob
        // 900 down to Fay 500.
        DataOutputStream out = GameStore.createRecordWriter("HoF");
        out.writeUTF("Zed");
        for(int place = 1; place <= 5; place++)
        {
            out.writeUTF(NAMES[place]);
            for(int column = 0; column < columns; column++)
                out.writeInt(1000 - place * 100);
        }
        GameStore.closeStreams();
        // The table reads it as the MIDlet's start does.
        HighScoreScreen table = GameMIDlet.getInstance().highScores;
        // Re-reads "HoF" so the five-place record is what the scene shows.
        table.init(Phone.midlet, (ScriptPlayer) Phone.get(Phone.midlet, "menuScene"), Phone.screen);
        // 2 moves the choice up and 8 moves it down, until it reaches High scores.
        while(GameStore.menuChoice != 1)
            Phone.press(GameStore.menuChoice > 1 ? '2' : '8');
        Phone.press('5');
        Phone.waitFor(() -> GameStore.getState() == 2 && ((Integer) Phone.get(table, "state")).intValue() == 2, 10000);
        Thread.sleep(300);
        List<String> drawn = paintedStrings(table);
        int fifth = drawn.indexOf("5. ");
        assertTrue(drawn.toString(), fifth >= 0);
        assertEquals(NAMES[5], drawn.get(fifth + 1));
        // Each place draws three strings, so the next label comes three on.
        assertEquals("6. ", drawn.get(fifth + 3));
        // Places past the record's five show "-" as the name.
        assertEquals("-", drawn.get(fifth + 4));
        assertTrue(drawn.toString(), drawn.contains("10. "));
        Phone.screen.commandAction((Command) Phone.get(HighScoreScreen.class, "backCommand"), Phone.screen);
        Phone.waitFor(() -> GameStore.getState() == 0 && GameStore.getMode() == 1, 10000);
    }
}
