import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * The screen the game draws on: it hands paint, keys and commands to the GameMIDlet given to
 * setListener and holds the current screen's commands.
 */
public interface CommandHost
{
    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getGameAction(int keyCode);

    public abstract String getKeyName(int keyCode);

    public abstract void setListener(GameMIDlet midlet);

    /** true makes the screen current. */
    public abstract void setRunning(boolean running);

    /** false drops keys while another screen is up; true makes this screen current again. */
    public abstract void setInputEnabled(boolean enabled);

    public abstract void addCommand(Command command);

    public abstract void removeCommand(Command command);

    /** A null listener hands the command to the GameMIDlet. */
    public abstract void setCommandListener(Command command, CommandListener listener);

    public abstract void addSoftCommand(Command command, Image icon);

    public abstract void removeSoftCommand(Command command);
}
