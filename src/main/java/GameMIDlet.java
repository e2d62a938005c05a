/*
 * Base MIDlet that owns the screen, sound, menu script and high score screen, and runs one game
 * thread. startApp calls initGame and starts run. Every 10 ms, run either steps the loading
 * sequence, when there is no scene yet, or picks a scene from GameStore state, updates it and
 * repaints synchronously. paint draws only while repaintNow is in progress, then sets needsRepaint
 * so onPointerPressed runs once per painted frame. Exit comes from state 4 or destroyApp, and
 * releaseGame runs at most once across both paths.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMIDlet extends MIDlet implements Runnable, Scene
{
    /**
     * Milliseconds accumulated since the last resetTiming, unclamped. It is passed to scenes and
     * to loading as the running time.
     */
    private int frameAccumulator = -1;
    private long lastFrameTime = -1L;
    private int sampleIndex = -1;
    /**
     * Ring of the last eight clamped frame times. smoothedFrameTime holds their sum, so sum >> 3
     * is their mean.
     */
    private int[] frameTimes;
    private int smoothedFrameTime = -1;
    private Scene currentScene;

    protected CommandHost display;
    protected SoundPlayer sound;
    protected ScriptPlayer menuScene;
    protected HighScoreScreen highScores;

    private boolean exitRequested;
    private boolean started;
    private boolean destroyed;
    private boolean paused;
    private boolean resourcesFreed;
    /**
     * True only inside repaintNow, so paint ignores paints the system requests on its own.
     */
    public boolean painting;
    /**
     * Set by each paint so that the next loop pass calls the scene's onPointerPressed.
     */
    private boolean needsRepaint;
    /**
     * True from startApp until the loading sequence ends. pickScene returns no scene during that
     * time.
     */
    private boolean loading;
    /**
     * Loading state: -1 loads images and 3 runs updateLoading. The values 0, 1 and 2 do nothing
     * here.
     */
    public int gameState = -1;
    private boolean firstRun = true;
    private Thread gameThread;
    public static int screenWidth;
    public static int screenHeight;
    private static GameMIDlet instance;
    /**
     * Guards releaseGame, which both destroyApp and the end of run can reach.
     */
    private boolean cleanedUp;

    /**
     * Order matters here. The instance is published first for getInstance. The timing ring exists
     * before resetTiming fills it. The screen size is read before any scene is built. Resources
     * are loaded before Dialog and the high score screen use them.
     */
    public GameMIDlet()
    {
        instance = this;
        try
        {
            this.frameTimes = new int[8];
            this.resetTiming();
            this.display = GameFactory.createScreenManager();
            screenWidth = this.display.getWidth();
            screenHeight = this.display.getHeight();
            this.sound = GameFactory.createSoundPlayer();
            this.menuScene = new ScriptPlayer(this.display);
            ResourceArchive.load();
            Dialog.initialize(ScriptPlayer.getSectionOffsets());
            GameStore.setValue(4, 1);
            this.highScores = GameFactory.createHighScoreScreen();
            this.highScores.init(this, this.menuScene, this.display);
            GameStore.setValue(6, 1);
        }
        catch(Throwable e)
        {}
    }

    public static GameMIDlet getInstance()
    {
        return instance;
    }

    private void freeResources()
    {
        if(!this.resourcesFreed)
        {
            ResourceArchive.closeStreams();
            this.resourcesFreed = true;
        }
    }

    /**
     * A second call resumes instead of initializing again. The first call runs initGame before the
     * listener is set and the thread starts, so the subclass state exists when events arrive.
     */
    protected void startApp()
    {
        try
        {
            if(this.started)
            {
                this.resumeApp();
                return;
            }
            this.loading = true;
            this.initGame();
            this.display.setListener(this);
            this.display.setRunning(true);
            this.gameThread = new Thread(this);
            this.gameThread.start();
            this.started = true;
        }
        catch(Throwable e)
        {}
    }

    protected abstract void initGame();

    protected void pauseApp()
    {
        try
        {
            // While paused is set, run skips updates and painting until resumeApp clears it.
            this.paused = true;
            this.pauseGame();
        }
        catch(Throwable e)
        {}
    }

    protected abstract void resumeGame();

    protected abstract void pauseGame();

    /**
     * Resets lastFrameTime so the time spent paused is not added to frameAccumulator as one long
     * frame.
     */
    protected final void resumeApp()
    {
        try
        {
            if((this.gameState == -1) || (this.gameState == 3))
                this.resumeGame();
            GameStore.redrawNeeded = true;
            this.lastFrameTime = System.currentTimeMillis();
            this.paused = false;
            if(this.gameState != -1)
                Dialog.scroll(0);
        }
        catch(Throwable e)
        {}
    }

    /**
     * Sets both flags so run leaves its loop without calling notifyDestroyed. It then joins the
     * thread, so the loop's cleanup finishes before this returns.
     */
    protected void destroyApp(boolean unconditional)
    {
        try
        {
            this.destroyed = true;
            this.exitRequested = true;
            if(!this.cleanedUp)
            {
                this.cleanedUp = true;
                this.releaseGame();
            }
            if(this.gameThread != null)
            {
                this.gameThread.join();
                this.gameThread = null;
            }
        }
        catch(Throwable e)
        {}
    }

    protected abstract void releaseGame();

    /**
     * Each pass is skipped entirely while paused, then sleeps 10 ms.
     */
    public void run()
    {
        try
        {
            while(!this.exitRequested)
            {
                if(!this.paused)
                {
                    int delta = this.frameDelta();
                    // The scene is picked before update and again after it. A state change made
                    // during update therefore switches scenes in the same pass, and the new scene
                    // gets onCommandKey with fresh timing.
                    this.currentScene = this.pickScene();
                    if(this.currentScene != null)
                    {
                        this.currentScene.update();
                        Scene next;
                        if(this.currentScene != (next = this.pickScene()))
                        {
                            if(next != null)
                            {
                                next.onCommandKey();
                                this.resetTiming();
                            }
                            this.currentScene = next;
                        }
                        else if(this.currentScene == this.menuScene)
                            this.checkSound();
                        if(!this.exitRequested && !this.paused)
                        {
                            // loadLevel is the subclass's per-frame step while the menu or high
                            // score scene is in front.
                            if(this.currentScene != this)
                                this.loadLevel(delta);
                            if(this.needsRepaint)
                            {
                                this.currentScene.onPointerPressed(delta, this.frameAccumulator);
                                this.needsRepaint = false;
                            }
                            this.repaintNow();
                        }
                    }
                    else if(this.loading)
                    {
                        // Repaints only while loading continues, so the pass that ends loading
                        // draws nothing.
                        boolean updated = this.updateState(delta, this.frameAccumulator);
                        if(!this.exitRequested && !this.paused && updated)
                            this.repaintNow();
                    }
                }
                try
                {
                    Thread.sleep(10);
                }
                catch(Exception e)
                {}
            }
            if(this.exitRequested)
            {
                this.sound.stop();
                if(!this.cleanedUp)
                {
                    this.cleanedUp = true;
                    this.releaseGame();
                }
                this.freeResources();
                if(!this.destroyed)
                    notifyDestroyed();
            }
        }
        catch(Throwable e)
        {}
    }

    protected abstract void loadImages();

    protected abstract boolean updateLoading(int time);

    protected abstract void drawLoading(Graphics g);

    protected abstract void drawTitle(Graphics g);

    protected abstract void checkSound();

    public abstract void onKeyPressed(int keyCode, int gameCode);

    /**
     * serviceRepaints blocks until paint has run. painting is therefore true exactly during this
     * thread's own repaint.
     */
    public final void repaintNow()
    {
        this.painting = true;
        Canvas c = (Canvas) this.display;
        c.repaint();
        c.serviceRepaints();
        this.painting = false;
    }

    public final void paint(Graphics g)
    {
        if(!this.painting)
            return;
        if(this.currentScene != null)
        {
            // The title backdrop is drawn under the menu and high score scenes when a redraw was
            // requested. This game draws its own in paintScene.
            if((this.currentScene != this) && (GameStore.redrawNeeded))
                this.drawTitle(g);
            this.currentScene.paintScene(g);
        }
        else
        {
            if(this.loading)
                this.drawState(g);
        }
        this.needsRepaint = true;
    }

    /**
     * If getGameAction throws, the action stays 0. During loading, keys go to dispatchKey, which
     * passes them on only in state 3.
     */
    public final void keyPressed(int keyCode)
    {
        int gameAction = 0;
        try
        {
            gameAction = this.display.getGameAction(keyCode);
        }
        catch(Exception ex)
        {}
        if(this.currentScene != null)
        {
            this.currentScene.onKeyPressed(keyCode, gameAction);
            return;
        }
        if(this.loading)
            this.dispatchKey(keyCode, gameAction);
    }

    public final void keyRepeated(int keyCode)
    {
        if(this.currentScene != null)
            this.display.getGameAction(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        if(this.currentScene != null)
            this.currentScene.onKeyReleased(keyCode, this.display.getGameAction(keyCode));
    }

    private void loadAssets()
    {
        this.loadImages();
    }

    /**
     * State -1 loads images, switches to 3 and recurses once, so updateLoading also runs in the
     * same tick. In state 3, once updateLoading returns false, loading ends. GameStore state 0
     * then makes pickScene choose the menu on the next pass.
     */
    private boolean updateState(int delta, int sum)
    {
        boolean running = true;
        Dialog.scroll(0);
        switch(this.gameState)
        {
        case -1:
            this.loadAssets();
            this.gameState = 3;
            running = this.updateState(delta, sum);
            break;
        case 3:
            if(!this.updateLoading(sum))
            {
                if(!this.firstRun)
                    this.firstRun = true;
                this.gameState = -1;
                this.loading = false;
                running = false;
                GameStore.setState(0);
            }
            break;
        case 0:
        case 1:
        case 2:
        }
        return running;
    }

    private void drawState(Graphics g)
    {
        switch(this.gameState)
        {
        case 3:
            this.drawLoading(g);
            break;
        case -1:
        case 0:
        case 1:
        case 2:
        }
    }

    /**
     * Seeds the ring with eight 40 ms frames, so the sum is 320 and the smoothed frame time starts
     * at 40.
     */
    protected final void resetTiming()
    {
        this.frameAccumulator = 0;
        this.lastFrameTime = System.currentTimeMillis();
        this.sampleIndex = 0;
        for(int i = 0; i < 8; i++)
            this.frameTimes[i] = 40;
        this.smoothedFrameTime = 320;
    }

    /**
     * Adds the raw elapsed time to the accumulator, clamps it to 500 and replaces the oldest of
     * eight samples. Example: after a reset the sum is 320, so a 60 ms frame makes it 340 and
     * returns 42. A 2000 ms stall counts as 500, giving (320 - 40 + 500) >> 3 = 97.
     */
    private int frameDelta()
    {
        long now;
        int dt = (int) ((now = System.currentTimeMillis()) - this.lastFrameTime);
        this.frameAccumulator += dt;
        this.lastFrameTime = now;
        if(dt > 500)
            dt = 500;
        this.smoothedFrameTime -= this.frameTimes[this.sampleIndex];
        this.smoothedFrameTime += dt;
        this.frameTimes[this.sampleIndex] = dt;
        // The mask 7 wraps the index from 7 back to 0.
        this.sampleIndex = (this.sampleIndex + 1) & 7;
        return this.smoothedFrameTime >> 3;
    }

    protected abstract void loadLevel(int delta);

    /**
     * While loading there is no scene. States: 0 is the menu, 1 is this game, 2 is the
     * high score screen, 4 requests exit, and anything else keeps the current scene.
     */
    private Scene pickScene()
    {
        if(this.loading)
            return null;
        switch(GameStore.getState())
        {
        case 0:
            return this.menuScene;
        case 1:
            return this;
        case 2:
            return this.highScores;
        case 3:
            return this.currentScene;
        case 4:
            this.exitRequested = true;
            return null;
        }
        return this.currentScene;
    }

    /**
     * While loading is in its level state, a soft command acts as key 5 with FIRE.
     */
    public final void commandAction(Command cmd)
    {
        if(this.currentScene != null)
        {
            this.currentScene.onCommand(cmd);
            return;
        }
        if((this.loading) && (this.gameState == 3))
            this.dispatchKey(Canvas.KEY_NUM5, Canvas.FIRE);
    }

    public abstract int[][] getLevelCounts();

    public abstract String intToString(int value);

    private void dispatchKey(int keyCode, int gameCode)
    {
        switch(this.gameState)
        {
        case -1:
        case 0:
        case 1:
        case 2:
            return;
        case 3:
            this.onKeyPressed(keyCode, gameCode);
            break;
        }
    }
}
