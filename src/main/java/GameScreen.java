/*
 * Runs the in-level flow of a game as four tick-driven state machines, one for each mode value 5,
 * 6, 7 and 8, chosen by startMode() from GameStore flag 11. Each update() adds the elapsed
 * milliseconds to timer, reopens a dialog that was pending from a load, and steps the current
 * mode's machine. It then advances the scene unless a dialog, a five-second pre-play countdown or
 * name entry holds it. paint() draws the scene, the HUD and any open dialog, and handleKey() sends
 * keys to the dialog while one is open and otherwise to the board during play. loadAssets() must
 * return 0 before startMode() or any other method that uses board. The negative state values -5,
 * -6 and -7 are shared between modes, so the current mode decides which machine reads them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen 
{


    /**
     * Mode 8 round counter and its upper bound; startMode() sets round to 1 and roundLimit from
     * GameStore flag 13, and both are saved with the rest of the state.
     */
    public static int round, roundLimit;

    private int state;     //当前关卡状态
    public static int mode;      //游戏模式




    /**
     * Milliseconds gathered by update() since the last reset; every state machine zeroes it on its
     * transitions and compares it with the 1000, 3000, 5000, 30000 and 240000 ms waits.
     */
    private int      timer;
    /**
     * Countdown step during the pre-play states, timer*5/5000, which equals the whole seconds
     * elapsed; for example timer 3400 gives 3. It is passed as idx to drawSideIndicator().
     */
    private int startY;
    /**
     * Millisecond within the current countdown second, timer % 1000, so 3400 gives 400;
     * drawSideIndicator() uses it as a vertical offset.
     */
    private int    ticks;
    /**
     * Level number passed to LevelProgress.startLevel(): mode 5 runs 1 to 7, mode 6 runs from flag
     * 12 plus 7 up to 18, mode 7 uses 19 and mode 8 uses 19 plus round.
     */
    private int    counter;
    /**
     * True while a dialog from showMessage() is open; only FIRE or key 5 in handleKey() clears it.
     * While it is set, the scene does not update and most states wait.
     */
    private boolean        messageShown;
    private SceneRenderer    levelManager;
    private GameCamera    board;
    private Image         iconImage;
    private Image         digitsImage;
    private Image         markerImage;
    private Image         arrowImage;
    private Font            font;

    /**
     * Set when a mode's last step completes; the caller polls it through isFinished().
     */
    private    boolean        finished;    
    private EAS3D    engine;
    /**
     * The low four bits of each key code pressed during play, shifted in four bits at a time, so
     * the int holds the last eight keys and older presses fall off the top.
     */
    private int    keyHistory;
    /**
     * Set when the key sequence ends the level; in mode 6 it sends the name-entry exit to the next
     * level even though the goals were not met.
     */
    private boolean codeEntered;


    /**
     * Board group currently applied through switchGroup(), while secondBoardShown holds the menu
     * choice that startMode() and setActive() copy into it.
     */
    public boolean secondBoard;
    private boolean  secondBoardShown;
    private boolean  active;
    /**
     * True while mode 8 waits in STATE_BOSS_LOAD for the next round; beginTimedRound() clears it.
     */
    public boolean roundActive;

    public static boolean pendingMessage;  //标记等待显示的消息
    /**
     * Set in mode 8 once the last round has been reached, either on entering name entry or after
     * the final round advances.
     */
    public static boolean allRoundsDone;

    // Colours handed to the message box
    private int    palette[] = { 0, 0xFEFEFE, 0x010101 };


    /**
     * Leaves state at 0, so isStarted() returns false, and leaves board null until loadAssets()
     * succeeds.
     */
    public GameScreen( EAS3D engine )
    {
        this.engine = engine;
        levelManager = new SceneRenderer();
        state = 0;
    }
    
    //初始化资源
    public final int loadAssets( int level )
    {
        // Holds the result of levelManager.initialize(); any nonzero value leaves board and the
        // images unset.
        int avail;
        
        if ( (avail = levelManager.initialize( level )) == 0 )
        {
            // board is taken from the scene only after it initialized, so every later call on
            // board depends on this branch having run.
            board   = levelManager.getPlayer();
            iconImage   = ResourceArchive.getImage( 15 );
            digitsImage = ResourceArchive.getImage( 5 );
            markerImage = ResourceArchive.getImage( 7 );
            arrowImage  = ResourceArchive.getImage( 6 );
            font        = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
        }
        return avail;
    }


    public final void startMode()
    {  
        // The board choice made before the mode started (setActive() or refreshBoard()) becomes
        // the applied one.
        secondBoard    = secondBoardShown;
        board.switchGroup( secondBoard );
        finished     = false;
        pendingMessage = false;
        roundActive  = false;
        mode        = GameStore.getFlag( 11 );
        
        // A mode value outside 5 to 8 leaves state as it was, so no state machine starts.
        switch ( mode )
        {
            case 5:
                state = STATE_CAREER_START;
                break;
                
            case 6:
                state = STATE_CHALLENGE_START;
                break;
                
            case 7:
                state = STATE_SURVIVAL_MENU;
                break;
            
            case 8:
                // Mode 8 always starts from round 1; the limit is read fresh from flag 13 each
                // time.
                round = 1;
                roundLimit = GameStore.getFlag( 13 );
                state = STATE_BOSS_START;
                break;
        }
    }
    
    public final boolean isRunning()
    {
        return active;
    }
    
    //启动游戏
    public final void setActive( boolean on )
    {
        // This marks the screen active with either board.
        secondBoardShown = on;
        // secondBoardShown is set before the switch, so a later startMode() keeps the same board.
        board.switchGroup( secondBoardShown );
        secondBoard    = on;
        active = true;
    }
    
    public final void deactivate()
    {
        // Drops back to the first board and clears both board flags, so a following startMode()
        // also uses the first board.
        secondBoard     = false;
        secondBoardShown = false;
        active = false;
        board.switchGroup( false );
    }
    
    public final void update( int dt )
    {    


        // In GameStore mode 10 only the preview advances; timer, dialogs and the state machines do
        // not move.
        if ( GameStore.getMode() == 10 )
        {
            levelManager.updatePreview( dt );
            return;
        }
        

        // A minimum step of 10 ms keeps timer moving, so a zero or tiny dt still makes the timer
        // <= 0 checks in the 00 states pass on the next call.
        if ( dt < 10 )
        {
            dt = 10;
        }
        

        timer += dt;
        

        // pendingMessage is set by readState() when the save had a dialog open; the dialog is
        // rebuilt from the current summary, full height for every mode but 5.
        if ( messageShown && pendingMessage )
        {
            showMessage( LevelProgress.buildSummary(), mode != 5 );
            pendingMessage = false;
        }
        

        switch ( mode )
        {
            case 5:
                updateCareer();
                break;
                
            case 6:
                updateChallenge();
                break;
                
            case 7:
                updateSurvival();
                break;
                
            case 8:
                updateBoss();
                break;
        }
        

        // While the engine asks for name entry, the scene is frozen even though the state machine
        // above has already run.
        if ( engine.nameEntryRequested )
        {
            return;
        }
        
        // The scene is held while a dialog is open and during each mode's five-second countdown,
        // so play starts only when the countdown ends.
        if ( !messageShown && state != STATE_CHALLENGE_PREPLAY && state != STATE_SURVIVAL_PREPLAY && state != STATE_BOSS_PREPLAY )
        {
            levelManager.update( dt );
        }
    }
    
    public final void paint( Graphics g )
    {
        levelManager.render( g );
        drawHud( g );
        if ( messageShown )
        {
            // An open dialog asks for a redraw each frame.
            GameStore.redrawNeeded = true;
            Dialog.paint( g );
            // States 11 to 19 are the mode 5 states after its start state, so the icon shows only
            // on mode 5 dialogs.
            if ( state > STATE_CAREER_START && state < STATE_CHALLENGE_START )
            {
                g.drawImage( iconImage, 16, 31, Graphics.TOP|Graphics.LEFT );
            }
        }
    }
    
    private void drawSideIndicator( Graphics g, int idx, int ofs )
    {
        Image     img;
        // idx is the countdown second (startY) and ofs the millisecond within it (ticks); ofs >> 5
        // moves the image down by 0 to 31 pixels over each second.
        int x = GameMIDlet.screenWidth >> 1;
        int y = (GameMIDlet.screenHeight >> 2) + (ofs >> 5);
        
        // Only idx 1 to 4 draw anything; 0 and 5 or more return without drawing.
        if ( idx < 1 || idx >= 4 )
        {
            if ( idx == 4 )
            {
                // At idx 4 a wider 49 by 18 window shows the part of arrowImage that starts 63
                // pixels in.
                x -= 24;
                y -= 9;
                g.setClip( x, y, 49, 18 );
                img = arrowImage;
                ofs = 63;
            }
            else
            {
                return;
            }
        }
        else
        {
            // For idx 1 to 3 a 21 by 18 window picks one frame: idx 3 uses offset 0, 2 uses 21 and
            // 1 uses 42, so the frames run right to left as the seconds pass.
            x -= 10;
            y -= 9;
            g.setClip( x, y, 21, 18 );
            img = arrowImage;
            ofs = 21 * (3 - idx);
        }
        // Drawing the image shifted left by ofs puts the chosen frame under the clip window; the
        // narrowed clip stays set on return.
        g.drawImage( img, x - ofs, y, Graphics.TOP|Graphics.LEFT );
    }
    
    private void drawHud( Graphics g )
    {
        g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight );
        // Bar length scales 60 pixels to screen width over 176, so a 240-pixel screen gives 81.
        int height = 60 * GameMIDlet.screenWidth / 176;
        // Board speed as a 16.16 fraction of 700; a length of 350 gives 32768, half the bar, and
        // anything above 700 is capped at 0x10000, the full bar.
        int w = (int)(board.getPosition().length() * 65536.0f / 700.0f);

        if ( w > 0x10000 )
        {
            w = 0x10000;
        }
        drawGradientBar( g, 5, 10, height, 11, 0xFF3B02, w, false, true );
        // The green blend bar is drawn over the same box without refilling the background, so it
        // overlays the speed bar.
        if ( board.blend > 0.0f )
        {
            drawGradientBar( g, 5, 10, height, 11, 0x72FF00, (int)(board.blend * 65536.0f), false, false );
        }
        final int pending = LevelProgress.getPendingPoints();
        // While pending points exist, a right-aligned bar takes the pending value directly as its
        // 16.16 ratio and the combo score sits below it at y 23; otherwise the total score is
        // drawn at y 10 with a backing as wide as the bar.
        if ( pending > 0 )
        {
            drawGradientBar( g, GameMIDlet.screenWidth - (height + 5), 10, height, 11, 0xFEDC20, pending, true, true );
            int combo = LevelProgress.getComboScore();
            drawScore( g, GameMIDlet.screenWidth - 5, 23, combo, 0 );
        }
        else
        {
            final int score = LevelProgress.getTotalScore();
            drawScore( g, GameMIDlet.screenWidth - 5, 10, score, height );
        }
        // Clip is reset after the bars, since drawGradientBar() and drawScore() do not restore it.
        g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight );
        String s;
        if ( (s = LevelProgress.getMessage( 0 )) != null )
        {
            g.setFont( font );
            g.setColor( 0 );
            g.drawString( s, 5, 30, Graphics.TOP|Graphics.LEFT );
        }
        
        if ( (s = LevelProgress.getMessage( 1 )) != null )
        {
            g.setFont( font );
            g.setColor( 0 );
            g.drawString( s, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight - 30, Graphics.BOTTOM|Graphics.HCENTER );
        }
        // In board state 2 a meter is centred on screen; the slider sits at swing * width / 200
        // from the centre, so with a 60-pixel panel a swing of 50 moves it 15 pixels right and
        // ±100 reaches the edges.
        if ( board.getState() == 2 )
        {
            int panelW = height;
            int panelH = 11;
            int clipX = (GameMIDlet.screenWidth - panelW) >> 1;
            int clipY = (GameMIDlet.screenHeight - panelH) >> 1;
            int slider = board.getSwing() * panelW / 200 + (GameMIDlet.screenWidth >> 1);
            g.setColor( 0x97BDD2 );
            g.fillRect( clipX, clipY, panelW, panelH );
            // Clipping to the panel keeps the marker from drawing outside it when the swing goes
            // past ±100.
            g.setClip( clipX, clipY, panelW, panelH );
            int y = clipY + 1;
            g.drawImage( markerImage, slider, y, Graphics.TOP|Graphics.HCENTER );
            g.setClip( 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight );
            g.setColor( 0 );
            g.drawRect( clipX, clipY, panelW, panelH );
        }
        // The countdown indicator is drawn only in the three pre-play states, using the values the
        // state machines compute each update.
        if ( state == STATE_CHALLENGE_PREPLAY || state == STATE_BOSS_PREPLAY || state == STATE_SURVIVAL_PREPLAY )
        {
            drawSideIndicator( g, startY, ticks );
        }
    }
    
    private void drawScore( Graphics g, int x, int y, int score, int side )
    {
        g.setColor( 0 );
        // With side > 0 the black backing is side wide and ends at x; otherwise it is 55 wide.
        // Either way the six digits start 54 pixels left of x.
        if ( side > 0 )
        {
            g.fillRect( x - side, y, side, 12 );
            x -= 55;
        }
        else
        {
            x -= 54;
            g.fillRect( x, y, 55, 12 );
        }
        x += 1;
        y += 1;
        int div = 100000;
        int idx;
        // Six digits, most significant first, each an 8 by 10 cell at val*8 in digitsImage and 9
        // pixels apart.
        for ( idx = 0; idx < 6; idx++ )
        {
            int val = score / div;
            score -= val * div;
            // A score of a million or more makes the first digit 9 after its share is subtracted;
            // 1234567 shows as 934567.
            if ( val > 9 )
            {
                val = 9;
            }
            int src = val << 3;
            g.drawRegion( digitsImage, src, 0, 8, 10, 0, x, y, Graphics.TOP|Graphics.LEFT );
            x += 9;
            div /= 10;
        }
    }
    
    private static void drawGradientBar( Graphics g, int x, int y, int w, int h, int col, int ratio, boolean right, boolean fill )
    {
        if ( fill )
        {
            g.setColor( 0x97BDD2 );
            g.fillRect( x, y, w, h );
        }
        // ratio is a 16.16 fraction of w; 0x8000 on a 60-pixel bar fills 30 pixels.
        int step = (ratio * w) >> 16;
        int limit = y + h;
        int rr = (col & 0xFF0000) >> 16;
        int rg = (col & 0xFF00) >> 8;
        int rb = col & 255;
        // Each 2-pixel band scales the colour by frac/h, with frac falling by one per band, so an
        // 11-pixel bar uses six bands from 11/11 down to 6/11 and darkens downward.
        int frac = h;
        if ( right )
        {
            for ( int row = y; row < limit; row += 2 )
            {
                g.setColor( (rr * frac / h << 16) | (rg * frac / h << 8) | (rb * frac / h) );
                // Right-aligned bars fill from the right edge inward.
                g.fillRect( x + (w - step), row, step, 2 );
                frac--;
            }
        }
        else
        {
            for ( int row = y; row < limit; row += 2 )
            {
                g.setColor( (rr * frac / h << 16) | (rg * frac / h << 8) | (rb * frac / h) );
                g.fillRect( x, row, step, 2 );
                frac--;
            }
        }
        g.setColor( 0 );
        g.drawRect( x, y, w, h );
        // Left-aligned bars get dividers at 2/16, 5/16 and 9/16 of their width.
        if ( !right )
        {
            limit = y + h;
            g.drawLine( x + (w * 2 >> 4), y, x + (w * 2 >> 4), limit );
            g.drawLine( x + (w * 5 >> 4), y, x + (w * 5 >> 4), limit );
            g.drawLine( x + (w * 9 >> 4), y, x + (w * 9 >> 4), limit );
        }
    }

    // State machine for mode 5
    private void updateCareer()
    {
        // Mode 5 plays levels 1 to 7 in order; a failed level is retried without advancing
        // counter.
        if ( state == STATE_CAREER_START )
        {
            counter  = 1;
            messageShown = false;
            timer     = 0;
            state       = 11;
            levelManager.setTrackPosition( 0 );
        }
        else if ( state == 11 )
        {
            // Each level opens after a 1000 ms pause, counted from the last timer reset.
            if ( timer <= 1000 )
            {
                return;
            }
            levelManager.clearSegmentFlags();
            LevelProgress.startLevel( counter );
            showMessage( LevelProgress.buildSummary(), false );
            state = 12;
        }
        else if ( state == 12 )
        {
            if ( messageShown )
            {
                return;
            }
            timer = 0;
            state   = 13;
        }
        else if ( state == 13 )
        {
            // Success needs every goal done and board state 0. There is no 240000 ms cut-off here;
            // after 30000 ms the level fails, but only once the board is back in state 0.
            if ( LevelProgress.allGoalsDone() && board.getState() == 0 )
            {
                LevelProgress.endLevel();
                board.startCareerCelebration();
                timer = 0;
                state   = 14;
            }
            else if ( timer <= 30000 || board.getState() != 0 )
            {
                return;
            }
            else
            {
                board.startIdle();
                timer = 0;
                state   = 16;
            }
        }
        else if ( state == 14 )
        {
            // The celebration runs 3000 ms before the summary opens.
            if ( timer <= 3000 )
            {
                return;
            }
            showMessage( LevelProgress.buildSummary(), false );
            timer = 0;
            state   = 15;
        }
        else if ( state == 15 )
        {
            if ( messageShown )
            {
                return;
            }
            counter++;
            timer = 0;
            // After level 7 closes, the mode ends and state returns to 0, so isStarted() becomes
            // false.
            if ( counter > 7 )
            {
                finished = true;
                state = 0;
            }
            else
            {
                state       = 11;
                levelManager.setTrackPosition( 0 );
            }
        }
        else if ( state == 16 )
        {
            // The failed level waits 3000 ms, then ends and shows its summary.
            if ( timer <= 3000 )
            {
                return;
            }
            LevelProgress.endLevel();
            showMessage( LevelProgress.buildSummary(), false );
            timer = 0;
            state   = 17;
        }
        else if ( state == 17 )
        {
            if ( messageShown )
            {
                return;
            }
            timer = 0;
            // counter is not changed, so state 11 restarts the same level after its 1000 ms pause.
            LevelProgress.resetLevel();
            levelManager.clearSegmentFlags();
            levelManager.setTrackPosition( 0 );
            state = 11;
        }
    }

    // State machine for mode 6
    private void updateChallenge()
    {
        if ( state == STATE_CHALLENGE_START )
        {
            codeEntered = false;
            // Starting level is flag 12 plus 7, so flag 0 starts at level 7 and flag 3 at level
            // 10.
            counter  = GameStore.getFlag( 12 ) + 7;
            messageShown = false;
            timer     = 0;
            state   = STATE_CHALLENGE_00;
            levelManager.setTrackPosition( 0 );
        }
        else if ( state == STATE_CHALLENGE_00 )
        {
            // timer is 0 only right after a reset, and update() always adds at least 10 ms, so
            // this waits at most one update.
            if ( timer <= 0 )
            {
                return;
            }
            levelManager.clearSegmentFlags();
            LevelProgress.startLevel( counter );
            showMessage( LevelProgress.buildSummary(), true );
            state = STATE_CHALLENGE_01;
        }
        else if ( state == STATE_CHALLENGE_01 )
        {
            if ( messageShown )
            {
                return;
            }
            timer = 0;
            state   = STATE_CHALLENGE_PREPLAY;
        }
        else if ( state == STATE_CHALLENGE_PREPLAY )
        {
            // timer 0 to 5000 gives countdown steps 0 to 5; when it passes 5000 the level starts
            // with timer back at 0.
            startY = (timer * 5) / 5000;    //绘制PREPAY需要处理的数值
            ticks = timer % 1000;
            if ( timer > 5000 )
            {
                timer  = 0;
                state = STATE_CHALLENGE_PLAY;
            }
        }
        else if ( state == STATE_CHALLENGE_PLAY )
        {
            // A level ends at the track end or after 240000 ms (4 minutes). Only the timeout calls
            // timeUp(), and it does so before endLevel() decides the outcome.
            if ( levelManager.isAtEnd() || timer > 240000 )
            {
                if ( timer > 240000 )
                {
                    LevelProgress.timeUp();
                }
                timer = 0;
                LevelProgress.endLevel();
                if ( LevelProgress.allGoalsDone() )
                {
                    GameMIDlet.getInstance().sound.play( 18, 1 );
                    board.startCelebration();
                    state = STATE_CHALLENGE_CLEAR;
                }
                else
                {
                    GameMIDlet.getInstance().sound.play( 19, 1 );
                    board.startIdle();
                    state = STATE_CHALLENGE_RESULT;
                }
            }
        }
        else if ( state == STATE_CHALLENGE_CLEAR )
        {
            // After 3000 ms of celebration the summary opens, and name entry follows only if the
            // engine reports a high score.
            if ( timer <= 3000 )
            {
                return;
            }
            showMessage( LevelProgress.buildSummary(), true );
            timer  = 0;
            if ( engine.isHighScore() )
            {
                state = STATE_CHALLENGE_END;
            }
            else
            {
                state = STATE_CHALLENGE_ADVANCE;
            }
        }
        else if ( state == STATE_CHALLENGE_END )
        {
            if ( messageShown )
            {
                return;
            }
            // This flag halts scene updates in update() until the engine sets nameEntered.
            engine.nameEntryRequested = true;
            // Waits here until the engine reports the name as entered.
            state    = STATE_CHALLENGE_SAVE;
        }
        else if ( state == STATE_CHALLENGE_SAVE )
        {
            if ( !engine.nameEntered )
            {
                return;
            }
            // A level cleared by the key sequence counts as passed even with goals missing; a
            // level failed on goals and not skipped replays through STATE_CHALLENGE_FINAL.
            if ( !LevelProgress.allGoalsDone() && !codeEntered )
            {
                state = STATE_CHALLENGE_FINAL;
            }
            else
            {
                state = STATE_CHALLENGE_ADVANCE;
            }
            // Both engine flags are cleared so the next name entry starts fresh and update() runs
            // the scene again.
            engine.nameEntryRequested = false;
            engine.nameEntered   = false;
        }
        else if ( state == STATE_CHALLENGE_ADVANCE )
        {
            // Coming from name entry the dialog is already closed, so this step runs on the same
            // update as the next call.
            if ( messageShown )
            {
                return;
            }
            codeEntered = false;
            counter++;
            timer = 0;
            levelManager.setTrackPosition( 0 );
            // Past level 18 mode 6 ends; otherwise state 00 opens the next level's intro dialog.
            if ( counter > 18 )
            {
                finished = true;
                state = 0;
            }
            else
            {
                levelManager.clearSegmentFlags();
                LevelProgress.startLevel( counter );
                GameMIDlet.getInstance().sound.play( 16, -1 );
                state = STATE_CHALLENGE_00;
            }
        }
        else if ( state == STATE_CHALLENGE_RESULT )
        {
            // A failed level shows its summary after 3000 ms, then offers name entry for a high
            // score; both paths end in STATE_CHALLENGE_FINAL.
            if ( timer > 3000 )
            {
                showMessage( LevelProgress.buildSummary(), true );
                timer = 0;
                if ( engine.isHighScore() )
                {
                    state = STATE_CHALLENGE_END;
                }
                else
                {
                    state = STATE_CHALLENGE_FINAL;
                }
            }
        }
        else if ( state == STATE_CHALLENGE_FINAL )
        {
            if ( messageShown )
            {
                return;
            }
            // Replays the same counter value, since only STATE_CHALLENGE_ADVANCE increments it.
            timer = 0;
            levelManager.setTrackPosition( 0 );
            levelManager.clearSegmentFlags();
            LevelProgress.startLevel( counter );
            GameMIDlet.getInstance().sound.play( 16, -1 );
            state = STATE_CHALLENGE_00;
        }
    }


    // State machine for mode 8
    private void updateBoss()
    {
        if ( state == STATE_BOSS_START )
        {
            codeEntered = false;
            roundActive = false;
            allRoundsDone = false;
            // Each round uses level 19 plus round, so round 1 plays level 20 and round 3 plays
            // level 22.
            counter  = 19 + round;
            messageShown = false;
            timer     = 0;
            state   = STATE_BOSS_00;
            levelManager.setTrackPosition( 0 );
        }
        else if ( state == STATE_BOSS_00 )
        {
            if ( timer <= 0 )
            {
                return;
            }
            levelManager.clearSegmentFlags();
            LevelProgress.startLevel( counter );
            showMessage( LevelProgress.buildSummary(), true );
            state = STATE_BOSS_01;
        }
        else if ( state == STATE_BOSS_01 )
        {
            if ( messageShown )
            {
                return;
            }
            timer = 0;
            state = STATE_BOSS_PREPLAY;
        }
        else if ( state == STATE_BOSS_PREPLAY )
        {
            startY = (timer * 5) / 5000;
            ticks = timer % 1000;
            if ( timer > 5000 )
            {
                timer = 0;
                state = STATE_BOSS_PLAY;
            }
        }
        else if ( state == STATE_BOSS_PLAY )
        {
            // There is no fail branch in mode 8: reaching the end or the 240000 ms limit always
            // leads to the celebration.
            if ( !levelManager.isAtEnd() && timer <= 240000 )
            {
                return;
            }
            if ( timer > 240000 )
            {
                LevelProgress.timeUp();
            }
            timer = 0;
            LevelProgress.endLevel();
            GameMIDlet.getInstance().sound.play( 18, 1 );
            board.startCelebration();
            state = STATE_BOSS_CLEAR;
        }
        else if ( state == STATE_BOSS_CLEAR )
        {
            if ( timer <= 3000 )
            {
                return;
            }
            showMessage( LevelProgress.buildSummary(), true );
            timer = 0;
            if ( engine.isHighScore() )
            {
                state = STATE_BOSS_END;
            }
            else
            {
                state = STATE_BOSS_ADVANCE;
            }
        }
        else if ( state == STATE_BOSS_END )
        {
            // Once the summary closes, name entry starts; allRoundsDone is set early when no round
            // follows, for example round 3 with limit 3.
            if ( !messageShown )
            {
                engine.nameEntryRequested = true;
                state    = STATE_BOSS_SAVE;
                if ( (round + 1) > roundLimit )
                {
                    allRoundsDone = true;
                }
            }
        }
        else if ( state == STATE_BOSS_SAVE )
        {
            if ( !engine.nameEntered )
            {
                return;
            }
            state = STATE_BOSS_ADVANCE;
            engine.nameEntryRequested = false;
            engine.nameEntered   = false;
        }
        else if ( state == STATE_BOSS_ADVANCE )
        {
            if ( messageShown )
            {
                return;
            }
            codeEntered = false;
            timer = 0;
            // round is incremented before the test, so with limit 3 a finished round 3 makes round
            // 4 and leads to the final summary.
            round++;
            if ( round <= roundLimit )
            {
                levelManager.clearSegmentFlags();
                // STATE_BOSS_LOAD does nothing on its own; only beginTimedRound() moves on, by
                // restarting at STATE_BOSS_START with the new round.
                state   = STATE_BOSS_LOAD;
                roundActive = true;
                board.setAnimation( 0 );
                return;
            }
            showMessage( LevelProgress.buildSummary(), true );
            allRoundsDone = true;
            state   = STATE_BOSS_FINAL;
        }
        else if ( state == STATE_BOSS_LOAD )
        {
            return;
        }
        else if ( state == STATE_BOSS_FINAL )
        {
            if ( messageShown )
            {
                return;
            }
            // round is put back to 1 so a later start of mode 8 begins at the first round.
            timer = 0;
            round = 1;
            finished = true;
            state = 0;
        }
    }

    public final void beginTimedRound()
    {
        // Returns mode 8 to its start state, which recomputes counter from the already incremented
        // round.
        roundActive = false;
        state = STATE_BOSS_START;
    }

    // State machine for mode 7
    private void updateSurvival()
    {
        if ( state == STATE_SURVIVAL_MENU )
        {               //初始化存活模式状态值
            codeEntered = false;
            // Mode 7 plays only level 19 and ends after it, whether or not a high score was
            // entered.
            counter   = 19;
            messageShown = false;
            timer     = 0;
            state   = STATE_SURVIVAL_00;
            levelManager.setTrackPosition( 0 );
        }
        else if ( state == STATE_SURVIVAL_00 )
        {
            if ( timer <= 0 )
            {
                return;
            }
            levelManager.clearSegmentFlags();
            LevelProgress.startLevel( counter );
            showMessage( LevelProgress.buildSummary(), true );
            state = STATE_SURVIVAL_01;
        }
        else if ( state == STATE_SURVIVAL_01 )
        {
            if ( messageShown )
            {
                return;
            }
            timer = 0;
            state = STATE_SURVIVAL_PREPLAY;
        }
        else if ( state == STATE_SURVIVAL_PREPLAY )
        {
            startY = (timer * 5) / 5000;
            ticks = timer % 1000;
            if ( timer > 5000 )
            {
                timer = 0;
                state = STATE_SURVIVAL_PLAY;
            }
        }
        else if ( state == STATE_SURVIVAL_PLAY )
        {
            // As in mode 8 there is no fail branch; the end of the track or the time limit always
            // leads to the celebration.
            if ( !levelManager.isAtEnd() && timer <= 240000 )
            {
                return;
            }
            if ( timer > 240000 )
            {
                LevelProgress.timeUp();
            }
            timer = 0;
            LevelProgress.endLevel();
            GameMIDlet.getInstance().sound.play( 18, 1 );
            board.startCelebration();
            state = STATE_SURVIVAL_CLEAR;
        }
        else if ( state == STATE_SURVIVAL_CLEAR )
        {
            if ( timer > 3000 )
            {
                showMessage( LevelProgress.buildSummary(), true );
                timer = 0;
                if ( engine.isHighScore() )
                {
                    state = STATE_SURVIVAL_END;
                }
                else
                {
                    state = STATE_SURVIVAL_ADVANCE;
                }
            }
        }
        else if ( state == STATE_SURVIVAL_END )
        {
            if ( messageShown )
            {
                return;
            }
            engine.nameEntryRequested = true;
            state    = STATE_SURVIVAL_SAVE;
        }
        else if ( state == STATE_SURVIVAL_SAVE )
        {
            if ( !engine.nameEntered )
            {
                return;
            }
            state = STATE_SURVIVAL_ADVANCE;
            engine.nameEntryRequested = false;
            engine.nameEntered   = false;
        }
        else if ( state == STATE_SURVIVAL_ADVANCE )
        {
            if ( messageShown )
            {
                return;
            }
            // Reached after the summary closes or straight after name entry; either way mode 7
            // ends here.
            timer = 0;
            finished = true;
            state = 0;
        }
    }
    
    //弹出说明框
    private void showMessage( String text, boolean flag )
    {
        // The box is 8 pixels in from each side. The true layout spans y 32 to 18 pixels above the
        // bottom; the false layout starts lower at y 97 and ends at the same place.
        int w = GameMIDlet.screenWidth - 16;
        int x;
        int y;
        int h;
        int alpha;
        int align;
        
        if ( flag )
        {
            x = 8;
            y = 32;
            h = GameMIDlet.screenHeight - 50;
            alpha = 0xFF;
            align = 0;
        }
        else
        {
            x = 8;
            y = 97;
            h = GameMIDlet.screenHeight - 115;
            alpha = 0xFF;
            align = 1;
        }
        // Box geometry and colours are set before the text so the message is laid out in the new
        // box.
        Dialog.showBox( x, y, w, h, alpha, align, palette );
        Dialog.setMessage( text );
        messageShown = true;
    }
    
    public final void handleKey( int code, int action )
    {       
        // While a dialog is open keys only scroll or close it; other keys are dropped and never
        // reach keyHistory or the board.
        if ( messageShown )
        {
            if ( action == Canvas.UP )
            {
                Dialog.scroll( -1 );
                return;
            }
            if ( action == Canvas.DOWN )
            {
                // Scrolling down stops once the dialog reports its end.
                if ( Dialog.isAtEnd() )
                {
                    return;
                }
                Dialog.scroll( 1 );
                return;
            }
            // FIRE or key 5 closes the dialog, which lets any state waiting on messageShown move
            // on at the next update.
            if ( action == Canvas.FIRE || code == Canvas.KEY_NUM5 )
            {
                Dialog.clear();
                messageShown = false;
                return;
            }
        }
        else if ( state == STATE_CHALLENGE_PLAY || state == STATE_SURVIVAL_PLAY || state == STATE_BOSS_PLAY || state == 13 )
        {   
            // Only keys pressed in the three play states and in mode 5 state 13 are recorded.
            keyHistory = (keyHistory << 4) | (code & 0xF);
            // Secret key sequence that clears the running level
            if ( keyHistory == 0x76966542 ) 
            {
                // In mode 7 the match returns at once; in modes 6 and 8 the same key then falls
                // through to the checks below.
                if ( state == STATE_SURVIVAL_PLAY ) 
                {
                    codeEntered = true;
                    timer = 0;
                    LevelProgress.endLevel();
                    board.startCelebration();
                    state = STATE_SURVIVAL_CLEAR;
                    GameMIDlet.getInstance().sound.play( 18, 1 );
                    return;
                } 
                if ( state == STATE_CHALLENGE_PLAY )
                {
                    codeEntered = true;
                    timer = 0;
                    LevelProgress.endLevel();
                    GameMIDlet.getInstance().sound.play( 18, 1 );
                    board.startCelebration();
                    state = STATE_CHALLENGE_CLEAR;
                }  
                else if ( state == STATE_BOSS_PLAY ) 
                {
                    codeEntered = true;
                    timer = 0;
                    LevelProgress.endLevel();
                    board.startCelebration();
                    state = STATE_BOSS_CLEAR;
                    GameMIDlet.getInstance().sound.play( 18, 1 );
                }
            }
            // Key '0' opens the summary in modes 5 and 6; in modes 7 and 8 it is taken here and
            // never reaches the board.
            if ( code == '0' )
            {
                if ( mode == 6 )
                {
                    showMessage( LevelProgress.buildSummary(), true );
                    return;
                }
                if ( mode == 5 )
                {
                    showMessage( LevelProgress.buildSummary(), false );
                    return;
                }
            }
            else
            {
                board.onKeyPressed( code, action );
            }
        }
    }
    
    public final void refreshBoard()
    {
        // Menu choice 0 shows the first board. Any other choice shows the second.
        secondBoardShown = GameStore.menuChoice != 0;
        // The switch is applied at once, and startMode() later copies the same choice into
        // secondBoard.
        board.switchGroup( secondBoardShown );
    }
    
    public final void forwardEvent( int code, int action )
    {
        // Key releases are dropped while a dialog is open, matching handleKey().
        if ( !messageShown )
        {
            board.onKeyReleased( code, action );
        }
    }
    
    public final boolean isFinished()
    {
        return finished;
    }
    
    public final void advanceBy( int dt )
    {
        // Advances only the preview, as update() does in GameStore mode 10.
        levelManager.updatePreview( dt );
    }
    

    public final void restart()
    {
        board.resetInput();
    }

    public final void paintBackground( Graphics g )
    {
        levelManager.renderPreview( g );
    }
    
    public final void confirm()
    {
        // Saving and restoring the animation both require the board to report itself loaded.
        if ( board.isLoaded() )
        {
            board.saveAnimation();
        }
    }
    
    public final void cancel()
    {
        if ( board.isLoaded() )
        {
            board.restoreAnimation();
        }
    }
    
    public static boolean hasSaveGame()
    {
        DataInputStream dis = null;
        boolean res = false;
        // Returns true only if the record opens and its first int equals the value
        // writeSaveFlag(true) stores; a missing record or any exception gives false.
        try
        {
            dis = GameStore.openRecord( "SaveGameAvailable" );
            if ( dis != null )
            {
                int    data = dis.readInt();
                if ( data == 0x29A )
                {
                    res = true;
                }
                GameStore.closeStreams();
            }
        }
        catch ( Exception e )
        {
        }
        return res;
    }
    
    public static void writeSaveFlag( boolean present )
    {
        DataOutputStream dos = null;
        try
        {
            dos = GameStore.createRecordWriter( "SaveGameAvailable" );
            if ( dos != null )
            {
                // false writes 0, which hasSaveGame() reads as no save.
                dos.writeInt( present ? 0x29A : 0 );
                GameStore.closeStreams();
            }
        }
        
        catch ( Exception e )
        {
        }
    }
    
    public final void savePlayerState()
    {   
        DataOutputStream dos = null;
        try
        {
            // The write order here must match loadPlayerState(): progress, engine, scene, board,
            // then this screen. Any exception is dropped without notice.
            dos = GameStore.createRecordWriter( "PlayerState" );
            if ( dos != null )
            {
                LevelProgress.save( dos );
                engine.save( dos );
                levelManager.saveState( dos );
                board.writeState( dos );
                writeState( dos );
                GameStore.closeStreams();
            }
        }
        
        catch ( Exception e )
        {
        }
    }
    
    public final void loadPlayerState()
    {   
        DataInputStream dis = null;
        try
        {
            // Reads in the same order savePlayerState() wrote; a missing record leaves all state
            // as it was.
            dis = GameStore.openRecord( "PlayerState" );
            if ( dis != null )
            {
                LevelProgress.load( dis );
                engine.restore( dis );
                levelManager.loadState( dis );
                board.readState( dis );
                readState( dis );
                GameStore.closeStreams();
            }
        }
        catch ( Exception e )
        {
        }
    }
    
    public final boolean isStarted()
    {        //游戏开始判断主要依靠状态值
        // state is 0 before startMode() and after a mode completes.
        if ( state != 0 )
        {
            return true;
        }
        return false;
    }

    
    private void writeState( DataOutputStream dos )
    {
        try
        {
            // Eight ints then six booleans; readState() must read them in the same order.
            // secondBoardShown, keyHistory and codeEntered are not saved.
            dos.writeInt( state );
            dos.writeInt( mode );
            dos.writeInt( timer );
            dos.writeInt( startY );
            dos.writeInt( ticks );
            dos.writeInt( counter );
            dos.writeInt( round );
            dos.writeInt( roundLimit );
            dos.writeBoolean( messageShown );
            dos.writeBoolean( finished );
            dos.writeBoolean( secondBoard );
            dos.writeBoolean( active );
            dos.writeBoolean( roundActive );
            dos.writeBoolean( allRoundsDone );
        }

        catch ( Exception e )
        {
        }
    }

    private void readState( DataInputStream dis )
    {
        try
        {
            state       = dis.readInt();
            mode        = dis.readInt();
            timer     = dis.readInt();
            startY    = dis.readInt();
            ticks       = dis.readInt();
            counter  = dis.readInt();
            round   = dis.readInt();
            roundLimit    = dis.readInt();
            messageShown = dis.readBoolean();
            finished    = dis.readBoolean();
            secondBoard     = dis.readBoolean();
            active  = dis.readBoolean();
            roundActive = dis.readBoolean();
            allRoundsDone    = dis.readBoolean();
            // In these states update() does not call levelManager.update(), and the board is given
            // a single 0.001f update here.
            if ( state == STATE_CHALLENGE_PREPLAY || state == STATE_CHALLENGE_01 || state == STATE_SURVIVAL_PREPLAY || state == STATE_SURVIVAL_01 || state == STATE_BOSS_PREPLAY || state == STATE_BOSS_01 )
            {
                board.update( 0.001f );
            }
            // Only secondBoard is restored. secondBoardShown is left unchanged.
            board.switchGroup( secondBoard );
            // The dialog text is not saved with this state, so pendingMessage makes update()
            // rebuild it from the summary.
            if ( messageShown )
            {
                pendingMessage = true;
            }
        }
        catch ( Exception e )
        {
        }
        
    }

    // Mode 5 states
    private static final int    STATE_CAREER_START        = 10,

    // Mode 6 states
                                STATE_CHALLENGE_START     = 20,
                                STATE_CHALLENGE_00       = 21,
                                STATE_CHALLENGE_01       = 22,
                                STATE_CHALLENGE_PREPLAY       = 23,
                                STATE_CHALLENGE_PLAY      = 24,
                                STATE_CHALLENGE_CLEAR     = 25,
                                STATE_CHALLENGE_ADVANCE    = 26,
                                STATE_CHALLENGE_RESULT       = 27,
                                STATE_CHALLENGE_FINAL    = 28,
                                STATE_CHALLENGE_END        = -5,
                                STATE_CHALLENGE_SAVE       = -6,

    // Mode 8 states
                                STATE_BOSS_START          = 30,
                                STATE_BOSS_00        = 31,
                                STATE_BOSS_01        = 32,
                                STATE_BOSS_PREPLAY         = 33,
                                STATE_BOSS_PLAY        = 34,
                                STATE_BOSS_CLEAR      = 35,
                                STATE_BOSS_ADVANCE      = 36,
                                STATE_BOSS_FINAL      = 37,
                                STATE_BOSS_END          = -5,
                                STATE_BOSS_SAVE         = -6,
                                STATE_BOSS_LOAD      = -7,

    // Mode 7 states
                                STATE_SURVIVAL_MENU     = 40,
                                STATE_SURVIVAL_00        = 41,
                                STATE_SURVIVAL_01        = 42,
                                STATE_SURVIVAL_PREPLAY        = 43,
                                STATE_SURVIVAL_PLAY       = 44,
                                STATE_SURVIVAL_CLEAR      = 45,
                                STATE_SURVIVAL_ADVANCE    = 46,
                                STATE_SURVIVAL_END        = -5,
                                STATE_SURVIVAL_SAVE       = -6;

                
}
