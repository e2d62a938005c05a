/*
 * Checks the music through the MIDlet's private "sound" object: which track it holds and the state
 * of its MMAPI player, as the menus, the sound option, a ride and the clear jingle go by. Keys go
 * in through Phone.press and soft commands through commandAction. GameStore's state and mode are
 * polled with waitFor, then a short sleep lets the next frames catch up. The single test is one
 * chain in which each step starts where the last left the cursor and screen, so its presses only
 * work in this order after Phone.start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Music through MicroEmulator's MMAPI player: 17 in the menus, 16 on the ride, and the sound setting. */
public class MusicTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    static int track()
    {
        // Phone.get walks up the superclasses until it finds the private field, so currentTrack is
        // read wherever the sound class declares it.
        return ((Integer) Phone.get(Phone.get(Phone.midlet, "sound"), "currentTrack")).intValue();
    }

    static Player player()
    {
        // Null once the sound option is off, as the asserts below expect.
        return (Player) Phone.get(Phone.get(Phone.midlet, "sound"), "player");
    }

    @Test
    public void menusPlay17TheRide16AndTheSoundSettingSilencesAndRestoresThem() throws Exception
    {
        assertEquals(17, track());
        assertEquals(Player.STARTED, player().getState());
        // Options: sound off stops the music, and the ride then starts none.
        Phone.press('8');
        Phone.press('8');
        Phone.press('5');
        Phone.press('5');
        assertEquals(0, GameStore.getFlag(3));
        assertNull(player());
        // Sends the second of ScriptPlayer's commands, then waits for step 1 of the menu.
        Phone.screen.commandAction(((javax.microedition.lcdui.Command[]) Phone.get(ScriptPlayer.class, "commands"))[1], Phone.screen);
        Phone.waitFor(() -> GameStore.getMode() == 1, 5000);
        Thread.sleep(500);
        // Two presses of 2 bring the cursor from Options back up to the first row, and the three
        // 5s go through New game, the first mode and its confirm, into state 1.
        Phone.press('2');
        Phone.press('2');
        Phone.press('5');
        Phone.press('5');
        Phone.press('5');
        Phone.waitFor(() -> GameStore.getState() == 1, 5000);
        Thread.sleep(500);
        assertNull(player());
        // Back in the menu, sound on brings the menu music back; the ride then plays 16.
        Phone.screen.commandAction((javax.microedition.lcdui.Command) Phone.get(Phone.midlet, "menuCommand"), Phone.screen);
        Phone.waitFor(() -> GameStore.getState() == 0 && GameStore.getMode() == 1, 5000);
        Thread.sleep(500);
        // The menu now leads with Continue, so Options sits one row lower and needs three presses
        // of 8.
        Phone.press('8');
        Phone.press('8');
        Phone.press('8');
        Phone.press('5');
        Phone.press('5');
        assertEquals(1, GameStore.getFlag(3));
        Thread.sleep(300);
        assertEquals(17, track());
        assertEquals(Player.STARTED, player().getState());
        Phone.screen.commandAction(((javax.microedition.lcdui.Command[]) Phone.get(ScriptPlayer.class, "commands"))[1], Phone.screen);
        Phone.waitFor(() -> GameStore.getMode() == 1, 5000);
        Thread.sleep(500);
        // Three presses of 2 go back from Options to Continue, and 5 resumes the ride.
        Phone.press('2');
        Phone.press('2');
        Phone.press('2');
        Phone.press('5');
        Phone.waitFor(() -> GameStore.getState() == 1, 5000);
        Thread.sleep(500);
        assertEquals(16, track());
        assertEquals(Player.STARTED, player().getState());

        // The clear jingle plays out, and the next clear plays it again.
        SoundPlayer sound = (SoundPlayer) Phone.get(Phone.midlet, "sound");
        // Once played out, the jingle's player reaches CLOSED, and the second play must start a
        // new STARTED player.
        sound.play(18, 1);
        assertEquals(Player.STARTED, player().getState());
        Phone.waitFor(() -> player().getState() == Player.CLOSED, 10000);
        sound.play(18, 1);
        assertEquals(Player.STARTED, player().getState());
    }
}
