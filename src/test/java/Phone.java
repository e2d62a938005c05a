import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * EAS3D started in MicroEmulator in this JVM (record stores in memory), as README's headless
 * command starts it, with the phone's keys.
 */
final class Phone
{
    static EAS3D midlet;
    static GameScreen2 screen;
    /** The JAD whose app properties the MIDlet reads. */
    static String jad = "src/main/jad/EAS3D.jad";

    /** Starts the MIDlet and waits for its loading screen to end in the main menu. */
    static void start() throws Exception
    {
        start(null);
    }

    /** Starts the MIDlet again on a phone that keeps the given record stores of an earlier start. */
    static void start(RecordStoreManager storage) throws Exception
    {
        GameMIDlet earlier = GameMIDlet.getInstance();
        Headless.main(new String[] {"--appclassloader", "system", "--device", "org/microemu/device/large/device.xml",
            "--propertiesjad", jad, "EAS3D"});
        if(storage != null)
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(storage);
        waitFor(() -> GameMIDlet.getInstance() != earlier, 20000);
        midlet = (EAS3D) GameMIDlet.getInstance();
        screen = (GameScreen2) midlet.display;
        // The menu's state is left from an earlier start, so the new MIDlet's loading must end too.
        waitFor(() -> ((Integer) get(midlet, "state")).intValue() == 3 && GameStore.getState() == 0
            && GameStore.getMode() == 1, 30000);
        // The menu takes its first keys once its entries are loaded, on the next frames.
        Thread.sleep(500);
    }

    /** A private field of the target (or of the class given), as the game holds it now. */
    static Object get(Object target, String name)
    {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        while(!hasField(type, name))
            type = type.getSuperclass();
        try
        {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        }
        catch(ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private static boolean hasField(Class type, String name)
    {
        try
        {
            type.getDeclaredField(name);
            return true;
        }
        catch(NoSuchFieldException e)
        {
            return false;
        }
    }

    /** Types the name into the name-entry form that ScriptPlayer shows, and presses its OK. */
    static void enterName(String name) throws Exception
    {
        waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof Form, 60000);
        Form form = (Form) Display.getDisplay(midlet).getCurrent();
        ((TextField) form.get(0)).setString(name);
        ((CommandListener) get(form, "listener")).commandAction(((Command[]) get(midlet, "activeCommands"))[0], form);
    }

    static GameScreen level()
    {
        return (GameScreen) get(midlet, "level");
    }

    static GameCamera board()
    {
        return (GameCamera) get(level(), "board");
    }

    static void press(int keyCode) throws InterruptedException
    {
        screen.keyPressed(keyCode);
        Thread.sleep(120);
        screen.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Waits for a box to open and returns its message, which is set just after the box opens. */
    static String box(long millis) throws InterruptedException
    {
        waitFor(() -> Dialog.dirty, millis);
        Thread.sleep(100);
        return Dialog.message;
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }
}
