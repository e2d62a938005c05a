/*
 * Canvas that paints by calling the GameMIDlet given to setListener, and passes that MIDlet key
 * presses, repeats and releases while input is enabled. Every command arrives at its own
 * commandAction: a listener registered for that command through setCommandListener takes it,
 * otherwise the MIDlet does, but only while input is enabled. setListener has to come first,
 * because painting and making the screen current both go through the stored MIDlet.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's Canvas: paints through the GameMIDlet and hands it keys and commands.
 */
public final class GameScreen2 extends Canvas implements CommandHost, CommandListener
{
    private GameMIDlet midlet;
    private boolean inputEnabled = true;
    /**
     * Per-command listeners, keyed by the Command object.
     */
    private Hashtable listeners = new Hashtable();

    public GameScreen2()
    {
        // This is the one-argument Canvas method, so every command on this screen reaches
        // commandAction below.
        super.setCommandListener(this);
    }

    public final void setListener(GameMIDlet midlet)
    {
        this.midlet = midlet;
    }

    public final void setRunning(boolean running)
    {
        // false changes nothing here.
        if(running)
            Display.getDisplay(this.midlet).setCurrent(this);
    }

    public final void setInputEnabled(boolean enabled)
    {
        this.inputEnabled = enabled;
        if(enabled)
            Display.getDisplay(this.midlet).setCurrent(this);
    }

    public final void setCommandListener(Command command, CommandListener listener)
    {
        if(listener == null)
            this.listeners.remove(command);
        else
            this.listeners.put(command, listener);
    }

    /**
     * The icon is not used; the command is added like any other.
     */
    public final void addSoftCommand(Command command, Image icon)
    {
        addCommand(command);
    }

    public final void removeSoftCommand(Command command)
    {
        removeCommand(command);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        CommandListener listener = (CommandListener) this.listeners.get(command);
        // A registered listener gets its command even while input is disabled; only the fallback
        // to the MIDlet is gated.
        if(listener != null)
            listener.commandAction(command, displayable);
        else if(this.inputEnabled)
            this.midlet.commandAction(command);
    }

    protected final void paint(Graphics g)
    {
        this.midlet.paint(g);
    }

    protected final void keyPressed(int keyCode)
    {
        // Keys are dropped while input is disabled.
        if(this.inputEnabled)
            this.midlet.keyPressed(keyCode);
    }

    protected final void keyRepeated(int keyCode)
    {
        if(this.inputEnabled)
            this.midlet.keyRepeated(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        if(this.inputEnabled)
            this.midlet.keyReleased(keyCode);
    }
}
