/*
 * Contract for the menu, high score and game scenes that GameMIDlet's loop drives. update and
 * onPointerPressed run each frame, onCommandKey runs when a scene becomes current, and paintScene
 * runs inside repaints.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface Scene
{
    public abstract void update();

    public abstract void onCommandKey();

    public abstract void onPointerPressed(int delta, int sum);

    public abstract void paintScene(Graphics graphics);

    public abstract void onKeyPressed(int keyCode , int gameCode);
    public abstract void onKeyReleased(int keyCode, int gameCode);

    public abstract void onCommand(Command command);
}
