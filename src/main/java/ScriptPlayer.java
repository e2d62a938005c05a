import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class ScriptPlayer implements Scene {
    private static int[] sectionOffsets; // nine values read from the script header
    /**
     * Fields: 0 flag index, 1 target step, 2 action byte, 3 label count, 4 first label slot, 5
     * value count, 6 first value slot, 7 entry type (0 = actionable).
     */
    private static int[][] entryTable;   // per-entry descriptors [entry][field]
    private static String[] entryLabels; // option label strings
    private static int[] choiceTargets;  // flat list of per-entry values
    private static int entryCount;       // entries in current screen
    private static byte[] scriptData;    // entire script blob (756 bytes)
    private static int returnIndex;      // step loaded by jump(1) and by bit 0 on text screens
    private static int secondaryIndex;   // step loaded by jump(2), back and the box screen
    private static int screenType;       // current screen kind (action byte)
    private static DataInputStream scriptStream;
    private static boolean needsInit;    // true: load the screen entries on next tick
    private static boolean actionPending; // true: run the selected entry's action on next tick
    private static boolean backPending;  // true: load secondaryIndex on next tick
    private static int scrollDelta;       // -1=up, +1=down, set by key events
    private static int keyStep;           // -1 = left, +1 = right, set by key events
    private static CommandHost screenManager; // host that receives this scene's commands
    private static Command[] commands;    // commands for the current screen
    private static boolean needsRepaint;  // true: apply nextState on next update()
    private static int nextState;         // pending state set by screen-type dispatch
    private StringBuffer inputBuffer;    // checked when registering commands
    private int inputValue;               // string slot the typed text is stored into
    private Form form;                    // LCDUI Form hosting the TextField
    private TextField inputField;         // TextField instance for input screen
    private boolean resetOnEnter;        // reset the selected entry on next loadEntries()

    public static int[] getSectionOffsets()
    {
        return sectionOffsets;
    }

    /**
     * @param screenManager host that the ScriptPlayer uses to add commands
     *                        and set input-enabled state
     */
    public ScriptPlayer(CommandHost screenManager)
    {
        try {
            ScriptPlayer.screenManager = screenManager;

            // Load the whole m resource (756 bytes) into a byte array
            // so that each step can re-open a stream over it
            scriptStream = new DataInputStream(getClass().getResourceAsStream("m"));
            scriptData = new byte[756];
            scriptStream.readFully(scriptData);
            scriptStream.close();

            // Re-open stream over the byte array for sequential header parsing.
            // readValue(negative n) skips n bytes.
            scriptStream = new DataInputStream(new ByteArrayInputStream(scriptData));

            // --- Header parse ---
            sectionOffsets = new int[9];
            // Read the mode-counter count (unsigned byte at offset 0) and skip that many 2-byte values
            int modeCount;
            // This skips the step offset table. With 20 steps it skips 40 bytes, so the nine ints
            // start at byte 41.
            readValue(-(modeCount = readValue(2)) * 2);
            // Read 9 ints
            for (int i = 0; i < 9; i++)
            {
                sectionOffsets[i] = readValue(0x04);
            }
            scriptStream.close();
            scriptStream = null;
            // There is one saved cursor per step, indexed as step-1.
            GameStore.counters = new int[modeCount];

            // Step 1 is where the script starts.
            loadStep(1);
        } catch(Exception e) {}
    }

    /**
     * Sets up a new screen description: stores the screen type and entry count,
     * shows a TextField form for input screens and registers the commands.
     */
    public final void showScreen(int screenType, int entryCount, Command[] commands)
    {
        ScriptPlayer.screenType = screenType;
        ScriptPlayer.entryCount = entryCount;
        GameStore.menuChoice = 0;
        if(ScriptPlayer.screenType == 3) // screen type 3 = input screen (TextField)
        {
            int inputType = 0;
            // For input screens, entryCount only selects the TextField constraint.
            switch(entryCount)
            {
            case 1: // PHONENUMBER constraint
                inputType = TextField.PHONENUMBER;
                break;
            }
            // Build the Form wrapping a TextField and the given commands
            form = new Form(Dialog.getText());
            // The maximum length is 6. The initial text comes from string slot 0, the same slot
            // the listener writes back to.
            inputField = new TextField("", GameStore.getString(0), 6, inputType);
            form.append(inputField);
            for(int i = 0; i < commands.length; i++)
                form.addCommand(commands[i]);

            // CommandListener that stores the typed string in GameStore,
            // drops the form and tells the screen manager to re-enable input.
            CommandListener listener = new CommandListener() {

                /**
                 * Called when the user selects a command from the form.
                 * Stores the typed string, releases the form, and restores input.
                 */
                public final void commandAction(Command command, Displayable displayable)
                {
                    inputValue = 0;
                    GameStore.setString(inputValue, inputField.getString());
                    form = null;
                    inputField = null;
                    screenManager.setInputEnabled(true);
                    GameMIDlet.getInstance().commandAction(command);
                }


            };
            form.setCommandListener(listener);
            // Input stays off while the form is shown; the listener turns it back on.
            screenManager.setInputEnabled(false);
            Display.getDisplay(GameMIDlet.getInstance()).setCurrent(form);  // bring up the TextField form
        }
        ScriptPlayer.commands = commands;
        if(commands != null)
            updateCommands();
    }

    /**
     * Dispatches a step: looks up step nr, reads the action byte,
     * and either follows a flag-dependent jump or reads the return steps
     * and requests the screen to be loaded on the next tick.
     */
    private void loadStep(int step)
    {
        // Step 15 is not a screen: it runs action 2 immediately.
        if(step == 15)
        {
            // Action 2 only requests state 4. No stream is opened, and the mode and return steps
            // are left unchanged.
            runActions(2);
            return;
        }
        // Re-open the step stream at position 0
        scriptStream = new DataInputStream(new ByteArrayInputStream(scriptData));

        // Navigate to this step's byte-offset table entry and read its offset
        int skip = 2 * step - 1;
        // Each step owns a 2-byte offset at byte 2*step-1, just after the count byte. Step 3 skips
        // 5 bytes and reads bytes 5 and 6.
        readValue(-skip);
        // The stored offset counts from the end of that table entry, so it is skipped from the
        // current position, not from the start of the data.
        readValue(-readValue(0x03));

        // The stream is left open at the screen data, and loadEntries reads on from here on the
        // next tick. Nothing may call readValue in between.
        screenType = readValue(0x02);

        // action 7: skip ahead by the value of a flag, then load the step found there
        if(screenType == 7)
        {
            readValue(2); // unused step param
            // The flag value picks one of the following target bytes. Flag 0 loads the first byte;
            // flag 2 skips two bytes and loads the third.
            readValue(-GameStore.getFlag(readValue(2))); // flag index
            loadStep(readValue(2));
        } else
        {
            // These two steps stay in force until the next loadStep or setState.
            returnIndex = readValue(0x02);
            secondaryIndex = readValue(0x02);

            // Screen-type dispatch:
            switch(screenType)
            {
            case 4:
                nextState = 1;
                break;

            case 5:
                nextState = 2;
                break;

            case 6:
                nextState = 3;
                break;

            default: // a screen of this scene: load its entries on the next tick
                nextState = 0;
                needsInit = true;
                break;
            }
            // Current-state check: if the requested state differs from the active
            // state, turn on needsRepaint (update() will change the state)
            if(GameStore.getState() != nextState)
                needsRepaint = true;
            // The step is stored as the mode, which later indexes counters as mode-1.
            GameStore.setMode(step);
        }
        // After an action-7 recursion the inner call has already set commands to null, so this
        // block runs once per chain.
        if(commands != null)
        {
            for(int i = 0; i < commands.length; i++)
                if(commands[i] != null)
                    screenManager.removeCommand(commands[i]);

        }
        commands = null;  // clear the previous screen's commands
    }

    /**
     * Initialises the current screen from the script stream.
     * Reads the screen parameters (image index, text, entries, etc.)
     * and sets up the dialog for them.
     */
    private void loadEntries()
    {
        // Read the common screen header
        int colorParam = readValue(0x02);
        int refId = readValue(0x03);

        // Initialise or reset the 2D entry table (1 row, 8 fields)
        entryTable = new int[1][8];

        // --- Box screen (type 2): no image, commands or entries ---
        if(screenType == 2)
        {
            // The box is inset 20 pixels on every side. A 240x320 screen gives a 200x280 box at
            // (20,20).
            Dialog.showBox(20, 20, GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 40, 0xff, colorParam, new int[] {
                -1, -1, -1
            });
            Dialog.setMessage(ResourceArchive.getMappedString(refId));
            return;
        }
        // Read the image index and a flag that replaces the text id with -2
        int imageIdx; // reference image index
        Image image = ResourceArchive.getImage(imageIdx = readValue(0x04));
        // A nonzero byte here replaces the text id with -2.
        if(readValue(1) != 0)
            refId = -2;

        // Build command array
        int cmdCount;
        commands = new Command[cmdCount = readValue(2)];
        for(int i = 0; i < cmdCount; i++)
            // Each command: label string index, command type; priority 1
            commands[i] = new Command(ResourceArchive.getMappedString(readValue(3)), readValue(2), 1);

        // --- Screen type 0: Entry list ---
        if(screenType == 0)
        {
            // entryCount counts kept rows only, so it can end below rows.
            entryCount = 0;
            // Mode 14 gets no entries
            if(GameStore.getMode() != 14)
            {
                // Initialise the interactive list component
                int rows = readValue(0x02);
                Dialog.showList(rows, image, refId, colorParam, 0, 0, -1, -1, null);

                // Prepare dynamic tables  sized for actual entries
                entryTable = new int[rows][8];     // per-entry descriptor 8 fields
                // These sizes come from the script and must cover kept entries only; skipped
                // entries store no labels or values.
                entryLabels = new String[readValue(0x02)]; // label strings (flag-dependent [ ]/][ ])
                choiceTargets = new int[readValue(0x02)]; // flat value list

                int labelSlot = 0; // next free slot in entryLabels
                int targetSlot = 0; // next free slot in choiceTargets

                // --- Read each entry descriptor ---
                for(int idx = 0; idx < rows; idx++)
                {
                    // unsigned byte: entry key
                    int maxValue = readValue(0x02);

                    // unsigned byte: if not 0, the entry type is the GameStore value for the key
                    int initialValue = readValue(0x02); // entry type (1 = skip)
                    if(initialValue != 0)
                        initialValue = GameStore.getValue(maxValue);
                    // This is written before the skip test. A skipped entry's row is overwritten
                    // by the next kept entry because entryCount does not advance.
                    entryTable[entryCount][7] = initialValue;
                    if(initialValue != 1) // entry type 1 = skip this entry
                    {
                        entryTable[entryCount][0] = maxValue;

                        // short: label string index
                        String s1 = ResourceArchive.getMappedString(readValue(0x03));

                        // int: image index
                        Image image1 = ResourceArchive.getImage(readValue(0x04));
                        entryTable[entryCount][1] = readValue(0x02);
                        entryTable[entryCount][2] = readValue(0x02);

                        // unsigned byte: label count   sub-labels with flag-dependent bracket style
                        int labelCount = readValue(0x02);
                        entryTable[entryCount][3] = labelCount;
                        entryTable[entryCount][4] = labelSlot;
                        if(labelCount > 0)
                        {
                            // Field 0 is replaced here, so an entry with sub-labels is keyed by
                            // the flag that selects among them.
                            entryTable[entryCount][0] = readValue(0x02);
                            // Label currently selected by the entry's flag
                            int labelBase = labelSlot + GameStore.getFlag(entryTable[entryCount][0]);
                            for(int labelLoop = 0; labelLoop < labelCount; labelLoop++)
                            {
                                String[] s;
                                int i = labelSlot;
                                StringBuffer stringbuffer;
                                String s2;
                                // Flag 4 picks the bracket style. With label "A" and sub-label "B"
                                // this gives "A [B]" or "A ]B[".
                                if(GameStore.getFlag(4) == 0)
                                {
                                    s = entryLabels;
                                    stringbuffer = (new StringBuffer()).append(s1).append(" [").append(ResourceArchive.getMappedString(readValue(0x03)));
                                    s2 = "]";
                                } else
                                {
                                    s = entryLabels;
                                    stringbuffer = (new StringBuffer()).append(s1).append(" ]").append(ResourceArchive.getMappedString(readValue(0x03)));
                                    s2 = "[";
                                }
                                s[i] = stringbuffer.append(s2).toString();
                                labelSlot++;
                            }

                            // The row shows the currently selected sub-label instead of the plain
                            // label.
                            s1 = entryLabels[labelBase];
                        }
                        // unsigned byte: value count, then that many unsigned bytes
                        int choiceCount = readValue(0x02);
                        entryTable[entryCount][5] = choiceCount;
                        entryTable[entryCount][6] = targetSlot;
                        if(choiceCount > 0)
                        {
                            for(int t = 0; t < choiceCount; t++)
                            {
                                choiceTargets[targetSlot] = readValue(0x02);
                                targetSlot++;
                            }

                        }
                        // Add entry to the UI display list with selected label and type
                        Dialog.addItem(entryCount, image1, s1, initialValue);
                        entryCount++;
                    } else
                    {
                        // Skip disabled entry: string index, image index and two bytes
                        readValue(-8);
                        // Sub-labels: one flag byte plus a string index each
                        int extra = readValue(0x02);
                        // There is a flag byte only when sub-labels exist: 3 labels skip 7 bytes,
                        // and 0 labels skip none.
                        readValue(-(extra * 2 + Math.min(1, extra)));
                        // Values, one byte each
                        int extra2 = readValue(0x02);
                        readValue(-extra2);
                    }
                }


            }
        } else
        {
            // --- Other screen types; type 1 also carries a text ---
            String s1 = screenType == 1 ? ResourceArchive.getMappedString(readValue(0x03)) : ((String) (null));
            // Non-list screens act as a single entry that is always actionable, with returnIndex
            // as its target and its action byte from the script.
            entryTable[0][7] = 0;
            entryTable[0][1] = returnIndex;
            entryTable[0][2] = readValue(0x02);
            int choiceLen = readValue(0x02);
            entryTable[0][5] = choiceLen;
            choiceTargets = new int[choiceLen * 2];
            for(int i = 0; i < choiceLen; i++)
                choiceTargets[i] = readValue(0x02);

            Dialog.showIconMessage(image, refId, colorParam, 0, 0, -1, -1, null);
            Dialog.setMessage(s1);
        }
        // Release stream resources
        try
        {
            scriptStream.close();
        }
        catch(Exception _ex) { }
        scriptStream = null;

        // Restore or reset the selected entry
        GameStore.menuChoice = GameStore.counters[GameStore.getMode() - 1];
        // resetOnEnter is set by jump when leaving state 1 while value 7 is 0. It overrides the
        // saved cursor.
        if(resetOnEnter)
        {
            GameStore.menuChoice = 0;
            resetOnEnter = false;
        }
        updateCommands();                              // display commands for the current screen
        Dialog.scroll(0);                             // snap view to the selected entry
    }

    /**
     * Registers this screen's commands with the screen manager.
     */
    private void updateCommands()
    {
        // Input screens keep their commands on the form rather than on the screen manager.
        if(screenType == 3)
            return;
        for(int i = 0; i < commands.length; i++)
        {
            screenManager.addCommand(commands[i]);
            if(screenType == 3 && inputBuffer.length() != 0 && commands[i].getCommandType() == 2)
                continue;
            screenManager.setCommandListener(commands[i], null);
        }

    }

    /**
     * Bits are removed from high to low by subtraction, so higher bits act first. For 33, the
     * flags are set (bit 5) before the target step is loaded (bit 0). Bits with no case are still
     * consumed.
     */
    private void runActions(int actions)
    {
        // Decompose the action byte into its set bits (bit index 7..0)
        for(int bit = 7; bit >= 0; bit--)
        {
            int bitValue = 1;
            for(int shift = 0; shift < bit; shift++)
                bitValue <<= 1;

            // Only process bits that are set
            if(actions >= bitValue)
            {
                switch(bit)
                {
                // Bit 0: load the selected entry's target step
                case 0:
                    int entryIndex = entryTable[GameStore.menuChoice][1];
                    // The target screen's saved cursor is cleared so it opens on its first entry.
                    // The target step must be at least 1.
                    GameStore.counters[entryIndex - 1] = 0;
                    loadStep(entryIndex);
                    break;
                case 1: // request state 4
                    nextState = 4;
                    needsRepaint = true;
                    break;
                case 2: // cycle the selected entry's option by keyStep
                    int next;
                    // Java's % keeps the sign, so stepping left from option 0 gives -1, which
                    // wraps to the last option. Stepping right from option 2 of 3 gives 0. The
                    // label count must be nonzero.
                    if((next = (GameStore.getFlag(entryTable[GameStore.menuChoice][0]) + keyStep) % entryTable[GameStore.menuChoice][3]) < 0)
                        next = entryTable[GameStore.menuChoice][3] - 1;
                    GameStore.setFlag(entryTable[GameStore.menuChoice][0], next);
                    // Only this row is redrawn, with the newly chosen label.
                    Dialog.addItem(GameStore.menuChoice, null, entryLabels[entryTable[GameStore.menuChoice][4] + next], 0);
                    Dialog.scroll(0);
                    break;
                case 5: // set flags from (flag, value) pairs
                    int count = entryTable[GameStore.menuChoice][5];
                    int base = entryTable[GameStore.menuChoice][6];
                    // Values are read as (flag, value) pairs, so the value count must be even. The
                    // values [3,1,7,0] set flag 3 to 1 and flag 7 to 0.
                    for(int j = 0; j < count; j += 2)
                        GameStore.setFlag(choiceTargets[base + j], choiceTargets[base + j + 1]);

                    break;

                }
                actions -= bitValue;
            }
        }
    }

    public final void jump(int i)
    {
        if(GameStore.getState() == 1 && GameStore.getValue(7) == 0)
            resetOnEnter = true;
        GameStore.setState(0);
        // Any other value still resets the state to 0 but loads no step.
        switch(i)
        {
        case 1: // return index
            loadStep(returnIndex);
            break;

        case 2: // secondary index
            loadStep(secondaryIndex);
            break;
        }
    }

    public final void update()
    {
        if(needsRepaint)
        {
            // The dialog is cleared before the state switch.
            Dialog.clear();
            GameStore.setState(nextState);
            needsRepaint = false;
        }
    }

    public final void onCommandKey()
    {
    }

    public final void onPointerPressed(int x, int y)
    {
        // Deferred init: first call after loadStep() requested it
        if(needsInit)
        {
            // Loading the entries drops any key input queued while the screen was pending, so a
            // press during the transition has no effect.
            loadEntries();
            needsInit = false;
            scrollDelta = 0;
            keyStep = 0;
            actionPending = false;
        }
        // Scroll handling (up/down)
        if(scrollDelta != 0)
        {
            if(screenType == 0)
            {
                // Entry list: move menuChoice with bounds check, scroll view
                if(GameStore.menuChoice + scrollDelta >= 0 && GameStore.menuChoice + scrollDelta < entryCount)
                {
                    GameStore.menuChoice += scrollDelta;
                    Dialog.scroll(scrollDelta);
                    GameStore.counters[GameStore.getMode() - 1] = GameStore.menuChoice;  // save entry cursor per screen slot
                }
            } else
            if(screenType != 2 || scrollDelta != 1 || !Dialog.isAtEnd())
                Dialog.scroll(scrollDelta);  // normal scroll (not at end)
            scrollDelta = 0;
        }
        // Step handling (left/right)
        if(keyStep != 0)
        {
            // Left and right cycle only an actionable list entry whose action byte is exactly 4.
            // The length check keeps menuChoice inside the table.
            if(screenType == 0 && GameStore.menuChoice < entryTable.length && entryTable[GameStore.menuChoice][2] == 4 && entryTable[GameStore.menuChoice][7] == 0)
                runActions(4);
            keyStep = 0;
        }
        // Action key pressed: execute the highlighted entry's action
        if(actionPending)
        {
            actionPending = false;
            if(screenType == 2)
            {
                // Box screen: close it and load the secondary step
                Dialog.clear();
                loadStep(secondaryIndex);
            } else
            if(entryTable[GameStore.menuChoice][7] == 0)
            {
                if(entryTable[GameStore.menuChoice][2] == 4)
                {
                    // Case 2 reads keyStep, so selecting a cycling entry steps it forward once.
                    // Resetting keyStep afterwards stops the step block from cycling it again on
                    // the next tick.
                    keyStep = 1;
                    runActions(entryTable[GameStore.menuChoice][2]);
                    keyStep = 0;
                } else
                {
                    runActions(entryTable[GameStore.menuChoice][2]);
                }
            }
        }
        // Back command pressed: navigate back to the secondary target
        if(backPending)
        {
            loadStep(secondaryIndex);
            backPending = false;
        }
    }

    /** delegates rendering to the dialog */
    public final void paintScene(Graphics graphics)
    {
        Dialog.paint(graphics);
    }

    public final void onKeyPressed(int keyCode, int gameAction)
    {
        byte stepValue;
        // Key codes 50, 56, 53, 52 and 54 are the characters '2', '8', '5', '4' and '6', used as a
        // keypad cross.
        if(keyCode == 50)
        {
            scrollDelta = -1;  // scroll up by 1
        } else
        if(keyCode == 56)
        {
            scrollDelta = 1;   // scroll down by 1
        } else
        if(keyCode == 53)
        {
            actionPending = true;  // select current entry
        } else
        {
            if(keyCode == 52)
                stepValue = -1;  // numeric 4   step back
            else
            if(keyCode == 54)
                stepValue = 1;   // numeric 6   step forward
            else
            if(keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42)
                return;              // numeric key 0-9, #, *   ignore (no-op)
            else
            if(gameAction == 1)
            {
                scrollDelta = -1;  // game action 1 (UP)   scroll up
                return;
            } else
            if(gameAction == 6)
            {
                scrollDelta = 1;  // game action 6 (DOWN)   scroll down
                return;
            } else
            if(gameAction == 8)
            {
                actionPending = true;  // game action 8 (FIRE)   select
                return;
            } else
            if(gameAction == 2)
                stepValue = -1;  // game action 2 (LEFT)
            else
            if(gameAction == 5)
                stepValue = 1;   // game action 5 (RIGHT)
            else
                return;
            keyStep = stepValue;
        }
    }

    public final void onKeyReleased(int keyCode, int gameAction)
    {
    }

    public final void onCommand(Command command)
    {
        switch(command.getCommandType())
        {
        case 7: // Exit command
            // Action 2 sets only bit 1, which requests state 4.
            runActions(2);
            break;

        case 2: // Back command
            // The box screen ignores Back; it closes only through select.
            if(screenType == 0 || screenType == 1 || screenType == 3)
            {
                backPending = true;
            }
            break;

        case 4: // OK command   enter on current entry
            actionPending = true;
            break;

        case 3: // Cancel command
            return;
        }
    }

    private static int readValue(int nrBytes)
    {
        // Read failures, including running out of data, are swallowed and give 0. Zero or negative
        // codes skip bytes, so readValue(-6) skips 6 bytes.
        int result = 0;
        try
        {
            switch(nrBytes)
            {
            case 2: // unsigned byte
                result = scriptStream.readUnsignedByte();
                break;

            case 3: // signed short
                result = scriptStream.readShort();
                break;

            case 4: // signed int
                result = scriptStream.readInt();
                break;

            case 1: // signed byte
                result = scriptStream.readByte();
                break;

            default: // negative: skip |nrBytes| bytes
                scriptStream.skipBytes(-nrBytes);
                break;
            }
        }
        catch(Exception ex) { }
        return result;
    }

    public static void setJumpStep(int jump, int step)
    {
        // Jump 1 sets returnIndex; any other jump sets secondaryIndex.
        switch(jump)
        {
        default:
            secondaryIndex = step;
            break;

        case 1:
            returnIndex = step;
            break;
        }
    }

}
