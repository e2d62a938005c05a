/*
 * Keeps a hall-of-fame table for each row defined by the level counts, stores it in the "HoF"
 * record through GameStore, and drives the screens that show it or ask for a name. Each table
 * holds ten ranked entries, and each entry is a name plus one or more integer scores. Callers
 * request a screen by setting nextState through submitScore, onCommandKey or onCommand. The next
 * onPointerPressed call passes that request to updateMenu, which builds the Dialog and commands
 * and copies the request into state. A confirm only sets selectPending, and the same
 * onPointerPressed call then lets handleStateChange act on the state being shown; negative states
 * queue a navigator jump that update performs.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HighScoreScreen implements Scene {
    private ScriptPlayer navigator;
    private GameMIDlet midlet;
    /**
     * Screen requested for the next onPointerPressed, where 0 means no change: 2 is the painted
     * table, 4 the text table, 5 the row picker, 6 name entry, and -1 and -2 queue navigator jumps
     * 1 and 2.
     */
    private int nextState;
    /**
     * Indexed [row][slot] with 11 slots, but only slots 0 to 9 are saved, loaded and shown;
     * insertScore pushes the entry that drops off the list into slot 10.
     */
    private String[][] names = (String[][]) null;
    private int[][][] scores = (int[][][]) null;
    private String defaultName;
    /**
     * Holds the submitted score while the name is entered in state 6, so handleStateChange can
     * insert it afterwards.
     */
    private int[] newScore;
    private int selectedRow;
    /**
     * Set to 11 by submitScore and lowered once for each entry that insertScore moves down, so it
     * ends as the new 1-based rank, or stays 11 when nothing was placed yet.
     */
    private int resultCode;
    /**
     * Static, so every instance shares it; in each row, element 0 is the string id of the row
     * title and the later elements are string ids of the score column headings.
     */
    private static int[][] rowCounts;
    private int state;
    /**
     * State that Back or Cancel requests: 5 returns to the row picker, and -2 leaves through
     * navigator jump 2.
     */
    private int menuTarget;
    /**
     * Set by a confirm and consumed by the next onPointerPressed, so the choice is handled after
     * any pending screen change.
     */
    private boolean selectPending;
    private Command[] menuCommands;
    /**
     * Navigator jump queued by a negative state, where 0 means none.
     */
    private int pendingNavigation = 0;
    private static CommandHost screenHost;
    private static Command startCommand;
    private static Command backCommand;
    private static final int rankWidth;
    private static final int rankX;
    private static final int scoreRightX;
    private static final int nameRightX;
    private static final int nameX;
    private static final int scoreX;
    private static final int rowHeight;

    static {
        // The constants 32, 0, 0 select the monospace face, plain style and medium size, the same
        // font that later sets rowHeight.
        Font font = Font.getFont(32, 0, 0);
        rankWidth = font.stringWidth("10. ");
        Font.getFont(32, 0, 0).stringWidth("999999");
        // Columns are measured from the widest rank label "10. ". For example, a screen width of
        // 240 and a rankWidth of 32 give rankX 40, nameX 48 and scoreX 232, while the mirrored
        // layout puts ranks at 200, names ending at 192 and scores from 8.
        rankX = 8 + rankWidth;
        scoreRightX = GameMIDlet.screenWidth - 8 - rankWidth;
        nameRightX = scoreRightX - 8;
        nameX = rankX + 8;
        scoreX = GameMIDlet.screenWidth - 8;
        rowHeight = Font.getFont(32, 0, 0).getHeight();
    }

    public final void init(GameMIDlet midlet, ScriptPlayer navigator, CommandHost screenHost) {
        HighScoreScreen instance;
        
        instance = this;
        instance.screenHost = screenHost;
        instance.midlet = midlet;
        instance.navigator = navigator;
        Display.getDisplay(instance.midlet);
        // This must come first, because the sizes of both tables derive from it.
        instance.rowCounts = instance.midlet.getLevelCounts();
        instance.names = new String[instance.rowCounts.length][11];
        // One int per column heading. For example, a row {title, colA, colB} gives two ints per
        // entry, and a row with only a title still gets one.
        int length = instance.rowCounts[0].length - 1;
        if(length == 0) {
            length = 1;
        }
        instance.newScore = new int[length];
        instance.scores = new int[instance.rowCounts.length][11][length];
        try {
            // The record is opened only to test whether it exists.
            DataInputStream dataInputStream = GameStore.openRecord("HoF");
            if (dataInputStream != null) {
                // The probe is closed before loadScores opens the record again from its start.
                dataInputStream.close();
                GameStore.closeStreams();
                instance.loadScores();
            } else {
                GameStore.closeStreams();
                // On a first run, every slot gets the placeholder name and zero scores, and this
                // default table is written right away so later starts take the load path.
                instance.defaultName = "-";
                for(int i = 0; i < instance.scores.length; i++) {
                    for(int j = 0; j < instance.scores[i].length; j++) {
                        instance.names[i][j] = "-";
                        for(int k = 0; k < instance.scores[i][j].length; k++) {
                            instance.scores[i][j][k] = 0;
                        }
                    }
                }
                instance.saveScores();
            }

        }
        catch(java.lang.Exception ex) {
        }
        return;
    }

    private void saveScores() {
        HighScoreScreen instance;
        
        instance = this;
        try {
            DataOutputStream dataOutputStream = GameStore.createRecordWriter("HoF");
            // Record layout is the remembered name, then for each row ten entries of a UTF name
            // followed by that row's score ints; loadScores must read in exactly this order.
            dataOutputStream.writeUTF(instance.defaultName);
            for(int i = 0; i < rowCounts.length; i++) {
                for(int i2 = 0; i2 < 10; i2++) {
                    dataOutputStream.writeUTF(instance.names[i][i2]);
                    for(int i3 = 0; i3 < instance.scores[i][i2].length; i3++) {
                        dataOutputStream.writeInt(instance.scores[i][i2][i3]);
                    }
                }
            }
            dataOutputStream.close();
            GameStore.closeStreams();
        }
        catch(java.lang.Exception ex) {
        }
        return;
    }

    /**
     * Only the first score decides, and it must be strictly above tenth place, so a tie with tenth
     * place does not qualify.
     */
    public final boolean isHighScore(int rowIndex, int[] score) {
        if(score == null) {
            return false;
        }
        if(score[0] > scores[rowIndex][9][0]) {
            return true;
        }
        return false;
    }

    public final int submitScore(int rowIndex, int[] score, String name) {
        HighScoreScreen instance;
        
        instance = this;
        instance.resultCode = 11;
        // The score must be no longer than newScore, which is sized from rowCounts[0].
        for(int i = 0; i < score.length; i++) {
            instance.newScore[i] = score[i];
        }
        instance.selectedRow = rowIndex;
        // The three outcomes are: with no name, it asks for one in state 6; with a name, it
        // inserts now and leaves through jump 2; below tenth place, it just shows the table.
        if(instance.newScore[0] > instance.scores[rowIndex][9][0]) {
            if(name == null) {
                instance.nextState = 6;
            } else {
                instance.insertScore(instance.newScore, name);
                instance.nextState = -2;
            }
        } else {
            instance.nextState = 4;
        }
        return instance.resultCode;
    }

    /**
     * Applies nextState by clearing the old commands, setting up the Dialog and commands for the
     * new screen, and then recording the new screen in state.
     */
    private void updateMenu() {
        HighScoreScreen instance;
        
        instance = this;
        // Old commands are removed first so each screen carries only its own commands.
        if(instance.menuCommands != null) {
            for(int i = 0; i < instance.menuCommands.length; i++) {
                instance.screenHost.removeCommand(instance.menuCommands[i]);
            }
            instance.menuCommands = null;
        }
        if(instance.nextState == 5) {
            // With a single row there is nothing to choose, so it recurses straight into the table
            // screen for row 0.
            if(rowCounts.length == 1) {
                instance.selectedRow = 0;
                instance.nextState = 2;
                instance.updateMenu();
            } else {
                int length = rowCounts.length;
                Dialog.showList(length, null, -1, 0, 0, 0, -1, -1, null);
                for(int i = 0; i < length; i++) {
                    // The list item index is the row index that handleStateChange later reads from
                    // GameStore.menuChoice.
                    Dialog.addItem(i, null, ResourceArchive.getString(rowCounts[i][0]), 0);
                }
                instance.menuTarget = -2;
                instance.startCommand = new Command(ResourceArchive.getMappedString(12), 4, 1);
                instance.backCommand = new Command(ResourceArchive.getMappedString(14), 2, 1);
                instance.menuCommands = new Command[]{instance.startCommand, instance.backCommand};
                instance.navigator.showScreen(0, length, instance.menuCommands);
            }
        } else if(instance.nextState == 6) {
            Dialog.showIconMessage(null, 49, 0, 0, 0, -1, -1, null);
            // Text slot 0 is prefilled with the last name used, and handleStateChange reads the
            // edited value back from the same slot.
            GameStore.setString(0, instance.defaultName);
            instance.startCommand = new Command(ResourceArchive.getMappedString(13), 4, 1);
            instance.menuCommands = new Command[]{instance.startCommand};
            instance.navigator.showScreen(3, 0, instance.menuCommands);
        } else if(instance.nextState == 2) {
            instance.menuTarget = -2;
            // Only the row title goes in the Dialog; paintScene draws the rows on top with
            // paintScores.
            Dialog.showIconMessage(null, rowCounts[instance.selectedRow][0], 0, 0, 0, -1, -1, "");
            Dialog.setMessage("");
            Command command = new Command(ResourceArchive.getString(-1), 4, 1);
            instance.backCommand = new Command(ResourceArchive.getMappedString(14), 2, 1);
            instance.menuCommands = new Command[]{instance.backCommand};
            instance.navigator.showScreen(1, 1, instance.menuCommands);
        } else if(instance.nextState == 4) {
            instance.menuTarget = -2;
            Dialog.showIconMessage(null, rowCounts[instance.selectedRow][0], 0, 0, 0, -1, -1, "");
            // Here the table is plain text in the Dialog message instead of being painted.
            Dialog.setMessage(instance.buildScoreText());
            Command command = new Command(ResourceArchive.getString(-1), 2, 1);
            instance.startCommand = new Command(ResourceArchive.getMappedString(14), 2, 1);
            instance.menuCommands = new Command[]{instance.startCommand};
            instance.navigator.showScreen(1, 1, instance.menuCommands);
        }
        // Back from the painted table returns to the picker only when there was a picker to come
        // from.
        if(instance.nextState == 2) {
            if(rowCounts.length != 1) {
                instance.menuTarget = 5;
            } else {
                instance.menuTarget = -2;
            }
        }
        // Negative states do not show anything. They queue a navigator jump that update
        // performs later.
        if(instance.nextState == -2) {
            instance.pendingNavigation = 2;
        }
        if(instance.nextState == -1) {
            instance.pendingNavigation = 1;
        }
        // From here on, state is the screen shown, which paintScene, onKeyPressed and
        // handleStateChange test.
        instance.state = instance.nextState;
        return;
    }

    private void handleStateChange() {
        HighScoreScreen instance;
        
        instance = this;
        // Index of the list item chosen in the row picker.
        int menuChoice = GameStore.menuChoice;
        switch(instance.state) {
            case 5:
                instance.selectedRow = menuChoice;
                instance.nextState = 2;
                break;
            case 6:
                instance.nextState = 4;
                // The entered name becomes the default offered next time, and insertScore saves it
                // with the table.
                instance.defaultName = GameStore.getString(0);
                instance.insertScore(instance.newScore, instance.defaultName);
                break;
        }
        return;
    }

    /**
     * Reads fields in the order saveScores writes them; the catch clause keeps whatever was read
     * before a failure.
     */
    private void loadScores() {
        HighScoreScreen instance;
        
        instance = this;
        try {
            DataInputStream dataInputStream = GameStore.openRecord("HoF");
            instance.defaultName = dataInputStream.readUTF();
            for(int i = 0; i < rowCounts.length; i++) {
                for(int i2 = 0; i2 < 10; i2++) {
                    instance.names[i][i2] = dataInputStream.readUTF();
                    for(int i3 = 0; i3 < instance.scores[i][i2].length; i3++) {
                        instance.scores[i][i2][i3] = dataInputStream.readInt();
                    }
                }
            }
            dataInputStream.close();
            GameStore.closeStreams();
        }
        catch(java.lang.Exception ex) {
            // A record shorter than the table leaves the names it does not hold as on a first run.
            if(instance.defaultName == null) {
                instance.defaultName = "-";
            }
            for(int i = 0; i < rowCounts.length; i++) {
                for(int i2 = 0; i2 < 10; i2++) {
                    if(instance.names[i][i2] == null) {
                        instance.names[i][i2] = "-";
                    }
                }
            }
        }
        return;
    }

    private String buildScoreText() {
        HighScoreScreen instance;
        
        instance = this;
        StringBuffer stringBuffer = new StringBuffer();
        // A header line is added only when the row has more than one score column (title id plus
        // at least two headings).
        if(instance.rowCounts[instance.selectedRow].length > 2) {
            stringBuffer.append("  ");
            for(int i = 1; i < instance.rowCounts[instance.selectedRow].length; i++) {
                stringBuffer.append(new StringBuffer().append(ResourceArchive.getString(instance.rowCounts[instance.selectedRow][i])).append("  ").toString());
            }
            stringBuffer.append('\n');
        }
        for(int i = 0; i < 10; i++) {
            // Ranks 1 to 9 get two non-breaking spaces so their text lines up with "10."; with
            // flag 4 set, the padding goes after the number.
            String indent = i < 9? "\u00a0\u00a0": "";
            if(GameStore.getFlag(4) == 1) {
                stringBuffer.append(new StringBuffer().append(i + 1).append(". ").append(indent).toString());
                stringBuffer.append(new StringBuffer().append(instance.names[instance.selectedRow][i]).append(" ").toString());
            } else {
                stringBuffer.append(new StringBuffer().append(indent).append(i + 1).append(". ").toString());
                stringBuffer.append(new StringBuffer().append(instance.names[instance.selectedRow][i]).append(" ").toString());
            }
            for(int j = 0; j < instance.scores[instance.selectedRow][i].length; j++) {
                int pad = instance.scores[instance.selectedRow][i][j];
                String padding = "";
                /* pad with non-breaking spaces so values of different length line up */
                pad = pad < 10? 5: pad < 100? 4: pad < 1000? 3: pad < 10000? 2: pad < 100000? 1: 0;
                for(int k = pad; k > 0; k--) {
                    padding = new StringBuffer().append(padding).append("\u00a0").toString();
                }
                stringBuffer.append(new StringBuffer().append("  ").append(padding).append(instance.midlet.intToString(instance.scores[instance.selectedRow][i][j])).toString());
            }
            // The last row has no trailing newline.
            if(i < 9) {
                stringBuffer.append('\n');
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Places the score in selectedRow by moving each beaten entry one slot down, then writes the
     * table to the record.
     */
    private void insertScore(int[] scoreArray, String playerName) {
        HighScoreScreen instance;
        
        instance = this;
        // A fresh copy is stored, so later writes into newScore do not change the table.
        int[] array = new int[scoreArray.length];
        for(int i = 0; i < scoreArray.length; i++) {
            array[i] = scoreArray[i];
        }
        int inserted = 0;
        /* walk up from the last place, shifting lower entries down until the new score fits */
        for(int i = 9; i >= 0; i--) {
            // For example, if the new score beats the entries at slots 9 and 8 but not slot 7,
            // slots 9 and 8 move to 10 and 9, resultCode falls from 11 to 9, and the check below
            // places the score at slot 8.
            if(scoreArray[0] > instance.scores[instance.selectedRow][i][0] && inserted == 0) {
                instance.scores[instance.selectedRow][i + 1] = instance.scores[instance.selectedRow][i];
                instance.names[instance.selectedRow][i + 1] = instance.names[instance.selectedRow][i];
                instance.resultCode--;
                if(i == 0) {
                    instance.scores[instance.selectedRow][i] = array;
                    instance.names[instance.selectedRow][i] = playerName;
                    inserted = 1;
                }
            }
            // The first entry not beaten stops the walk, and the new score goes just below it.
            if(scoreArray[0] <= instance.scores[instance.selectedRow][i][0] && inserted == 0) {
                instance.scores[instance.selectedRow][i + 1] = array;
                instance.names[instance.selectedRow][i + 1] = playerName;
                inserted = 1;
            }
        }
        instance.saveScores();
        return;
    }

    public final void update() {
        HighScoreScreen instance;
        
        instance = this;
        // The jump runs once and is then cleared.
        if(instance.pendingNavigation != 0) {
            instance.navigator.jump(instance.pendingNavigation);
            instance.pendingNavigation = 0;
        }
        return;
    }

    public final void onCommandKey() {
        HighScoreScreen instance;
        
        instance = this;
        // Flag 9 is a one-shot request to open the row picker, so it is reset once taken.
        if(GameStore.getFlag(9) == 1) {
            instance.nextState = 5;
            GameStore.setFlag(9, 0);
        }
        return;
    }

    /**
     * Applies a pending screen change before acting on a confirm, so handleStateChange sees the
     * screen the user confirmed on; any state it sets is applied on the following call.
     */
    public final void onPointerPressed(int delta, int sum) {
        HighScoreScreen instance;
        
        instance = this;
        if(instance.nextState != 0) {
            instance.updateMenu();
            instance.nextState = 0;
        }
        if(instance.selectPending) {
            instance.handleStateChange();
            instance.selectPending = false;
        } else {
            instance.navigator.onPointerPressed(delta, sum);
        }
        return;
    }

    public final void paintScene(Graphics g) {
        HighScoreScreen instance;
        
        instance = this;
        // In state 2 the Dialog draws only the title, and the rows are painted over it.
        if(instance.state == 2) {
            Dialog.paint(g);
            instance.paintScores(g);
        } else Dialog.paint(g);
        return;
    }

    private void paintScores(Graphics gfx) {
        HighScoreScreen instance;
        
        instance = this;
        gfx.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        StringBuffer stringBuffer = new StringBuffer();
        gfx.setColor(0);
        for(int row = 0; row < 10; row++) {
            // Rows start 64 pixels down, one font height apart.
            int y = 64 + rowHeight * row;
            String str = null;
            // Flag 4 mirrors the row: rank at the right, name right-aligned, score at the left
            // edge. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT.
            if(GameStore.getFlag(4) == 1) {
                str = new StringBuffer().append(row + 1).append(". ").toString();
                gfx.drawString(str, scoreRightX, y, 20);
            } else {
                str = new StringBuffer().append(row + 1).append(". ").toString();
                gfx.drawString(str, rankX, y, 24);
            }
            if(GameStore.getFlag(4) == 1) {
                gfx.drawString(instance.names[instance.selectedRow][row], nameRightX, y, 24);
            } else {
                gfx.drawString(instance.names[instance.selectedRow][row], nameX, y, 20);
            }
            if(GameStore.getFlag(4) == 1) {
                // Only the first score of each entry is painted; the text table in buildScoreText
                // shows every column.
                str = instance.midlet.intToString(instance.scores[instance.selectedRow][row][0]);
                gfx.drawString(str, 8, y, 20);
            } else {
                str = instance.midlet.intToString(instance.scores[instance.selectedRow][row][0]);
                gfx.drawString(str, scoreX, y, 24);
            }
        }
        return;
    }

    public final void onKeyPressed(int keyCode, int gameAction) {
        HighScoreScreen instance;
        
        instance = this;
        // Key code 53 is the '5' key and game action 8 is FIRE. They confirm only in the row
        // picker, and during name entry every key goes to the navigator.
        if((keyCode == 53 || gameAction == 8) && instance.state != 6) {
            if(instance.state == 5) {
                instance.selectPending = true;
            }
        } else {
            instance.navigator.onKeyPressed(keyCode, gameAction);
        }
        return;
    }

    public final void onKeyReleased(int keyCode, int gameAction) {
        return;
    }

    public final void onCommand(Command command) {
        HighScoreScreen instance;
        
        instance = this;
        // Command types 2, 3 and 4 are BACK, CANCEL and OK.
        switch(command.getCommandType()) {
            case 2:
            case 3:
                // During name entry, Back and Cancel go to the text editor. Otherwise they move to
                // menuTarget, applied on the next onPointerPressed.
                if(instance.state == 6) {
                    instance.navigator.onCommand(command);
                } else {
                    instance.nextState = instance.menuTarget;
                    break;
                }
                break;
            case 4:
                // OK commits the name in state 6 or the row choice in state 5, and
                // handleStateChange ignores it in other states.
                instance.selectPending = true;
                break;
        }
        return;
    }

}
