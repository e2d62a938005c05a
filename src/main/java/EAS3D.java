/*
 * Runs the game on top of GameMIDlet. initGame reads or creates the ten-byte "OpenLevels" record
 * and caches key names. updateLoading steps a small state machine that builds the GameScreen
 * section by section behind a splash of at least five seconds. After that, keys, commands and
 * frame ticks go either to the menu script (mode 10) or to the level. update turns game events
 * into a pendingAction, which it runs and clears in the same call. save and restore must keep the
 * same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EAS3D extends GameMIDlet implements Scene
{
    /**
     * getLevelCounts returns this table as is: one table holding the single entry 50.
     */
    static final int[][] defaultLevelCounts = {{50}};

    /**
     * Loading state. It is -1 before the first loading tick and 0 for exactly one tick. It is 1
     * while sections load and 3 once the level is ready. Key presses and releases reach the level
     * only in state 3.
     */
    private int state = -1;
    /**
     * Accumulated milliseconds, as passed to updateLoading, before which loading may not finish.
     * It stays -1 until state 0 sets it.
     */
    private int targetTime = -1;
    private Image background = null;
    private Image splashImage = null;
    private GameScreen level;
    private boolean levelDone = false;
    /**
     * Action chosen during a frame and run at the end of update. 0 means nothing; 1 and 2 jump the
     * menu script to those steps. It is reset to 0 after every update.
     */
    private int pendingAction = 0;
    private Command menuCommand = null;
    private Command retryCommand = null;
    private Image commandIcon = null;
    private boolean soundOn;
    private int progress;
    /**
     * True once level.confirm has run for the current round. pauseGame and update check it so
     * confirm is not called twice.
     */
    private static boolean levelStarted = false;
    public static GameMIDlet midlet;
    public static int score;
    private String playerName;
    /**
     * Set from outside to make update open name entry. onCommandKey clears it when a new mode
     * starts.
     */
    public boolean nameEntryRequested;
    private boolean nameEntryOpen;
    public boolean nameEntered;
    /**
     * Device labels for keypad keys, filled in initGame in the order 4, 6, 1, 2, 3, 7, 9, 5, 0.
     */
    public static String[] keyNames;
    private Command[] activeCommands;
    private boolean dialogOpen;
    /**
     * Set when a timed round begins from mode 10. The next onCommandKey in GameScreen.mode 8 then
     * skips its reset once.
     */
    private boolean resumeFlag;

    public EAS3D()
    {
        int[] colors =
        {
            255, 255, 255
        };// white
        this.soundOn = true;
        this.progress = 0;
        this.playerName = "";
    }

    /**
     * Concatenating with an empty string gives the decimal form; for example, -7 becomes "-7".
     */
    public final String intToString(int value)
    {
        return value + "";
    }

    /**
     * Restores which levels are open from the record "OpenLevels". Its ten bytes are copied into
     * array and mirrored into values 16 to 25. When there is no record yet, every entry defaults
     * to 2 and that default is written out, so the next launch reads it.
     */
    protected final void initGame()
    {
        midlet = this;
        GameStore.setValue(7, 1);
        byte[] array = new byte[10];
        try
        {
            DataInputStream dis;
            if((dis = GameStore.openRecord("OpenLevels")) != null)
            {
                int i;
                for(i = 0; i < 10; i++)
                {
                    array[i] = dis.readByte();
                    GameStore.setValue(16 + i, array[i]);
                }
            }
            else
            {
                DataOutputStream dos = GameStore.createRecordWriter("OpenLevels");
                for(int i = 0; i < 10; i++)
                {
                    array[i] = 2;
                    dos.writeByte(2);
                    GameStore.setValue(16 + i, 2);
                }
            }
            // Closing flushes the pending writer into the record store, so the default record is
            // actually stored only by this call.
            GameStore.closeStreams();
        }
        catch(Exception ex)
        {}
        // Called after the record is read or defaulted, so array holds the stored or default
        // bytes.
        LevelProgress.bindStorage(array, this.highScores);
        // Codes 48 to 57 are MIDP's KEY_NUM0 to KEY_NUM9, so each slot holds this device's label
        // for one digit key.
        keyNames = new String[9];
        keyNames[0] = this.display.getKeyName(52);
        keyNames[1] = this.display.getKeyName(54);
        keyNames[2] = this.display.getKeyName(49);
        keyNames[3] = this.display.getKeyName(50);
        keyNames[4] = this.display.getKeyName(51);
        keyNames[5] = this.display.getKeyName(55);
        keyNames[6] = this.display.getKeyName(57);
        keyNames[7] = this.display.getKeyName(53);
        keyNames[8] = this.display.getKeyName(48);
    }

    /**
     * resumeApp calls this only outside loading or in loading state 3. It clears levelStarted so
     * the next pause confirms again. It then restarts track 17 with loop count -1, which loops
     * forever.
     */
    protected final void resumeGame()
    {
        EAS3D.levelStarted = false;
        GameMIDlet.getInstance().sound.play(17, -1);
    }

    /**
     * Restarts the level, then confirms it only if that has not happened this round. In that case
     * it also queues action 2, so the next update jumps the menu script to step 2.
     */
    protected final void pauseGame()
    {
        this.level.restart();
        if(!EAS3D.levelStarted)
        {
            this.level.confirm();
            EAS3D.levelStarted = true;
            this.pendingAction = 2;
        }
    }

    /**
     * Writes to the save flag whether a level is in progress, and stores the player state only in
     * that case. updateLoading checks hasSaveGame after loading to decide whether to restore.
     */
    protected final void releaseGame()
    {
        if(this.level.isStarted())
        {
            GameScreen.writeSaveFlag(true);
            this.level.savePlayerState();
        }
        else
            GameScreen.writeSaveFlag(false);
    }

    /**
     * drawLoading paints image 2 as the backdrop and drawTitle paints image 3. Image -1 is
     * requested but the result is not kept.
     */
    protected final void loadImages()
    {
        this.background = ResourceArchive.getImage(2);
        ResourceArchive.getImage(-1);
        this.splashImage = ResourceArchive.getImage(3);
    }

    /**
     * Called on each loading tick with the accumulated milliseconds; returning false ends loading.
     * Example: if state 0 runs at start 1200, targetTime becomes 6200. Even if every section has
     * loaded by 3000, the method keeps returning true until start passes 6200.
     */
    protected final boolean updateLoading(int start)
    {
        boolean keepRunning = true;
        if(this.state == -1)
        {
            this.state = 0;
        }
        else if(this.state == 0)
        {
            this.targetTime = start + 5000;
            this.state = 1;
        }
        else if(this.state == 1)
        {
            if(this.level == null)
            {
                // Sound flag 3 is forced on before the first track plays, so play does not ignore
                // it.
                GameStore.setFlag(3, 1);
                this.soundOn = true;
                this.sound.play(17, -1);
                this.level = new GameScreen(this);
            }

            // load game objects to screen section wise.
            if(!this.levelDone)
            {
                // Results of loadAssets: -1 restarts from section 0, 1 moves to the next section
                // and 0 means everything is loaded. Any other value retries the same section on
                // the next tick.
                int result;
                if((result = this.level.loadAssets(this.progress)) == -1)
                    this.progress = 0;
                else if(result == 1)
                    this.progress++;
                else if(result == 0)
                    this.levelDone = true;
            }
            if(this.levelDone && (this.targetTime < start))
            { // loading finished and the minimum splash time has passed
                keepRunning = false;
                // State 3 lets keys through to the level. Returning false ends the loading loop in
                // GameMIDlet.
                this.state = 3;
                // A saved game is restored only here, after every section has loaded.
                if(this.level != null)
                    if(GameScreen.hasSaveGame())
                    {
                        this.level.loadPlayerState();
                        GameStore.setValue(7, 0);
                    }
            }
        }
        return keepRunning;
    }

    public final void onKeyPressed(int keyCode, int gameaction)
    {
        if(GameStore.getMode() == 10)
        {
            // In mode 10, key 5 or the FIRE game action (8) acts as the retry command.
            if((keyCode == 53) || (gameaction == 8))
                this.onCommand(this.retryCommand);
            else
                this.menuScene.onKeyPressed(keyCode, gameaction);
        }
        else
        {
            // Before state 3 the level is still being built, so key presses are dropped.
            if(this.state == 3)
                this.level.handleKey(keyCode, gameaction);
        }
    }

    public final void onKeyReleased(int keyCode, int gameAction)
    {
        if(this.state == 3)
            this.level.forwardEvent(keyCode, gameAction);
    }

    /**
     * The main loop calls this each frame with the smoothed frame time while the menu or high
     * score scene is in front. It resets the dialog scroll and advances the level by that amount.
     */
    protected final void loadLevel(int current)
    {
        Dialog.scroll(0);
        this.level.advanceBy(current);
    }

    /**
     * Anchor 20 is TOP|LEFT. The bar is 7/8 of the screen width and 1/32 of its height, sits 1/16
     * of the height above the bottom, and fills in tenths. On a 240x320 screen it is 210x10 at
     * (15, 300). At progress 0 the fill is 21 pixels wide.
     */
    protected final void drawLoading(Graphics g)
    {
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        if(this.background != null)
            g.drawImage(this.background, 0, 0, 20);
        if(this.state == 1)
        {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            int barHeight = GameMIDlet.screenHeight >> 5;
            int barWidth = GameMIDlet.screenWidth - (GameMIDlet.screenWidth >> 3);
            int barX = (GameMIDlet.screenWidth >> 1) - (barWidth >> 1);
            int barY = GameMIDlet.screenHeight - (GameMIDlet.screenHeight >> 4);
            g.setColor(4261632);
            g.drawRect(barX, barY, barWidth, barHeight);
            g.setColor(4261632);
            g.fillRect(barX + 1, barY + 1, (this.progress + 1) * barWidth / 10, barHeight - 1);
        }
    }

    /**
     * The main loop calls this once after each paint, with the smoothed frame time and the
     * accumulated time. In mode 10 the menu script, the level advance and the board redraw all
     * run. In other modes only the level updates by delta.
     */
    public final void onPointerPressed(int delta, int sum)
    {
        if(GameStore.getMode() == 10)
        {
            this.menuScene.onPointerPressed(delta, sum);
            this.loadLevel(delta);
            this.level.refreshBoard();
        }
        else
            this.level.update(delta);
    }

    /**
     * The main loop calls this while the menu scene is current, so a change to sound flag 3 made
     * in the menu takes effect at once.
     */
    protected final void checkSound()
    {
        boolean currentSound = this.soundOn;
        this.soundOn = GameStore.getFlag(3) == 1;
        // Music restarts only when sound goes from off to on, not on every call, and stops when it
        // goes off.
        if((!currentSound) && this.soundOn)
            this.sound.play(17, -1);
        else if(currentSound && !this.soundOn)
            this.sound.stop();
        int mode = GameStore.getMode();
        if((mode == 6) || (mode == 7) || (mode == 8) || (mode == 9)) // the board choice screens show the chosen board
            this.level.refreshBoard();
    }

    /**
     * The main loop calls this when this game becomes the current scene. With flag 8 set, it
     * restores a saved dialog and reactivates the chosen board. In mode 10 with a round active, it
     * instead shows game over and returns. Without flag 8, mode 10 ends the level with game over
     * and returns. Other modes reset score and name entry and start the mode, except once when
     * resuming in mode 8. Paths that do not return play track 16 and add the menu soft command.
     */
    public final void onCommandKey()
    {
        // The menu command and its icon are built on the first entry and then reused. Type 2 is
        // Command.BACK, with priority 1.
        if(this.menuCommand == null)
        {
            this.commandIcon = ResourceArchive.getImage(1);
            this.menuCommand = new Command(ResourceArchive.getMappedString(14), 2, 1);
        }
        if(GameStore.getFlag(8) == 1)
        {
            if(!GameScreen.pendingMessage && Dialog.dirty)
            {
                Dialog.restore(Dialog.savedAlpha, Dialog.savedAlign, Dialog.message, Dialog.savedX,
                        Dialog.savedY, Dialog.savedWidth, Dialog.savedHeight);
                Dialog.scroll(Dialog.savedScroll);
            }
            else if((GameStore.getMode() == 10) && this.level.roundActive)
            {
                this.showGameOver();
                GameStore.setValue(7, 0);
                this.pendingAction = 0;
                EAS3D.levelStarted = false;
                return;
            }
            this.level.setActive(this.level.secondBoard);
            GameStore.setFlag(8, 0);
        }
        else
        {
            if(GameStore.getMode() == 10)
            {
                this.level.deactivate();
                this.showGameOver();
                EAS3D.levelStarted = false;
                return;
            }
            // resumeFlag lets one return in mode 8 keep the current score and name state. It is
            // consumed here.
            if((GameScreen.mode == 8) && this.resumeFlag)
                this.resumeFlag = false;
            else
            {
                this.resumeFlag = false;
                this.nameEntryRequested = false;
                this.nameEntered = false;
                this.dialogOpen = false;
                EAS3D.score = 0;
                this.pendingAction = 0;
                this.level.startMode();
            }
        }
        this.sound.play(16, -1);
        this.level.cancel();
        EAS3D.levelStarted = false;
        // Each entry adds the menu soft command. Both pending actions in update remove it before
        // jumping the script.
        this.display.addSoftCommand(this.menuCommand, this.commandIcon);
        GameStore.setValue(7, 0);
        this.pendingAction = 0;
    }

    public final void onCommand(Command command)
    {
        if(GameStore.getMode() == 10)
        {
            // In mode 10, OK picks the board from the menu choice, where 1 selects true, and ends
            // handling there.
            if(command.getCommandType() == Command.OK)
            {
                this.level.setActive(GameStore.menuChoice == 1);
                return;
            }
        }
        // OK while name entry is open submits the score under the name typed into string slot 0.
        // nameEntered keeps name entry from reopening.
        if(this.nameEntryOpen && (command.getCommandType() == Command.OK))
        {
            String name = GameStore.getString(0);
            this.playerName = name;
            this.nameEntered = true;
            this.highScores.submitScore(0, new int[]
                    {
                        EAS3D.score
                    }, this.playerName);
            this.nameEntryOpen = false;
            // Mode 7 clears the save flag after the score is submitted. Any other mode sets it and
            // stores the player state at once.
            if(GameScreen.mode == 7)
                GameScreen.writeSaveFlag(false);
            else
            {
                GameScreen.writeSaveFlag(true);
                this.level.savePlayerState();
            }
        }
        // The menu soft command queues action 2, which the next update runs.
        if(command == this.menuCommand)
            this.pendingAction = 2;
    }

    /**
     * Per-frame logic while this game is the current scene. First it turns events into
     * pendingAction. In mode 10 a running level starts a timed round and queues 1. Outside mode
     * 10, an active round with no dialog queues 1 and a finished level queues 2. Then it may open
     * name entry. Finally it runs the queued action.
     */
    public final void update()
    {
        if(GameStore.getMode() == 10)
        {
            if(this.level.isRunning())
            {
                Dialog.clear();
                this.dialogOpen = false;
                if(this.retryCommand != null)
                    this.display.removeSoftCommand(this.retryCommand);
                this.level.beginTimedRound();
                this.resumeFlag = true;
                this.pendingAction = 1;
            }
        }
        else if(this.level.roundActive && !this.dialogOpen)
        {
            ScriptPlayer.setJumpStep(1, 10);
            this.pendingAction = 1;
        }
        else if(this.level.isFinished())
        {
            GameStore.setValue(7, 1);
            this.pendingAction = 2;
        }
        // The name entry is opened once. nameEntryOpen blocks it until OK clears it in
        // onCommand.
        if(this.nameEntryRequested && !this.nameEntered && !this.nameEntryOpen)
        {
            this.showNameEntry();
            this.nameEntryOpen = true;
        }
        // Action 1 returns the script to step 1. Action 2 confirms the level if needed, goes to
        // script step 2 and switches the music to track 17.
        switch(this.pendingAction)
        {
        case 0:
            break;
        case 1:
            if(this.menuCommand != null)
                this.display.removeSoftCommand(this.menuCommand);
            this.dialogOpen = false;
            this.menuScene.jump(1);
            EAS3D.levelStarted = false;
            break;
        case 2:
            // In mode 10 the level is not confirmed; ScriptPlayer.setJumpStep(2, 1) is called
            // instead.
            if(GameStore.getMode() == 10)
                ScriptPlayer.setJumpStep(2, 1);
            else if(!EAS3D.levelStarted)
            {
                this.level.confirm();
                EAS3D.levelStarted = true;
            }
            this.dialogOpen = false;
            if(this.menuCommand != null)
                this.display.removeSoftCommand(this.menuCommand);
            this.menuScene.jump(2);
            // stop clears the remembered track, so the play call below starts track 17 afresh even
            // if it was already playing.
            this.sound.stop();
            GameMIDlet.getInstance().sound.play(17, -1);
            break;
        }
        // Cleared after every call, so an action queued outside update runs at the next update and
        // never twice.
        this.pendingAction = 0;
    }

    public final void paintScene(Graphics g)
    {
        if(GameStore.getMode() == 10)
        {
            this.drawTitle(g);
            Dialog.paint(g);
        }
        else
        {
            this.level.paint(g);
        }
    }

    /**
     * Draws only while GameStore.redrawNeeded is set. Anchor 36 is BOTTOM|LEFT, which puts the
     * splash on the bottom edge. When flag 4 is nonzero, the splash is drawn instead from the
     * top-left with transform 2, TRANS_MIRROR.
     */
    protected final void drawTitle(Graphics g)
    {
        if(GameStore.redrawNeeded)
        {
            g.setColor(3310012);
            g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if(GameStore.getFlag(4) == 0)
                g.drawImage(this.splashImage, 0, GameMIDlet.screenHeight, 36);
            else
                g.drawRegion(this.splashImage, 0, 0, this.splashImage.getWidth(),
                        this.splashImage.getHeight(), 2, 0, 0, 20);
            this.level.paintBackground(g);
        }
    }

    /**
     * Checks the current score against table 0, the same table onCommand submits to.
     */
    public final boolean isHighScore()
    {
        return this.highScores.isHighScore(0, new int[]
                {
                    EAS3D.score
                });
    }

    /**
     * Opens name entry: a message dialog, one OK command (type 4) and menu screen 3. String slot 0
     * is prefilled with the last name, and onCommand reads it back from the same slot.
     */
    private void showNameEntry()
    {
        try
        {
            Dialog.showIconMessage(null, 49, 0, 0, 0, -1, -1, null);
            // A message box needs its pages before it is painted, as when the ride ends behind it.
            Dialog.setMessage("");
            this.activeCommands = new Command[]
            {
                new Command(ResourceArchive.getMappedString(13), 4, 1)
            };
            GameStore.setString(0, this.playerName);
            this.menuScene.showScreen(3, 0, this.activeCommands);
        }
        catch(Exception e)
        {}
    }

    /**
     * Builds the game-over list only while no dialog is open. It has a header with the current
     * round number, two items with ids 0 and 1, and the retry OK command. dialogOpen keeps it from
     * being rebuilt each frame until update or onCommandKey clears the flag.
     */
    public final void showGameOver()
    {
        if(!this.dialogOpen)
        {
            if(this.retryCommand == null)
            {
                this.retryCommand = new Command(ResourceArchive.getMappedString(12), 4, 1);
            }
            String[] numberArgs =
            {
                GameScreen.round + ""
            };
            Dialog.showListText(2, null, ResourceArchive.getMappedString(37, numberArgs), 0, 0, 0,
                    GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
            this.activeCommands = new Command[]
            {
                this.retryCommand
            };
            Dialog.addItem(0, null, ResourceArchive.getMappedString(38), 0);
            Dialog.addItem(1, null, ResourceArchive.getMappedString(39), 0);
            this.menuScene.showScreen(0, 2, this.activeCommands);
            this.dialogOpen = true;
        }
    }

    /**
     * Writes an int, a UTF string and then three booleans. restore reads them in exactly this
     * order.
     */
    public final void save(DataOutputStream out)
    {
        try
        {
            out.writeInt(EAS3D.score);
            out.writeUTF(this.playerName);
            out.writeBoolean(this.nameEntryRequested);
            out.writeBoolean(this.nameEntered);
            out.writeBoolean(this.resumeFlag);
        }
        catch(Exception e)
        {}
    }

    /**
     * A short or missing stream stops at the first failed read and leaves the later fields
     * unchanged.
     */
    public final void restore(DataInputStream in)
    {
        try
        {
            EAS3D.score = in.readInt();
            this.playerName = in.readUTF();
            this.nameEntryRequested = in.readBoolean();
            this.nameEntered = in.readBoolean();
            this.resumeFlag = in.readBoolean();
        }
        catch(Exception e)
        {}
    }

    public final int[][] getLevelCounts()
    {
        return EAS3D.defaultLevelCounts;
    }
}
