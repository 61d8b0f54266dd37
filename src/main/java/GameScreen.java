/*
 * Drives every screen of the game, menus and play alike, from one full-screen canvas whose
 * behaviour is chosen by the byte field state. Each pass of run(), scheduled through the display's
 * callSerially, does three things in order: it handles at most one queued input code in
 * handleInput, advances timed states in updateState (play is delegated to StackGame), and repaints
 * through paintState. Both handlers return the next state. setState then swaps in that state's two
 * soft commands from stateCommands, lets enterState prepare the display strings, and forces a full
 * repaint. Menus, texts and results are static fields shared with paintState, and the fullRepaint
 * and partialRepaint flags decide how much of the screen is redrawn.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Soft commands are drawn and dispatched by this class itself: addCommand, removeCommand and
 * setCommandListener are overridden, and keyPressed turns soft key presses into commandAction
 * calls.
 */
public final class GameScreen extends FullCanvas implements Runnable, CommandListener {
    /**
     * Owning MIDlet. Its display schedules run() through callSerially, and the exit screen calls
     * its destroyApp.
     */
    public MainMidlet midlet;
    /**
     * Background drawn by paintBackground behind the menu screens, and painted only when present.
     * It is loaded once, as image 3, on the first entry to the main menu.
     */
    public Image background;
    /**
     * Indexed by slot 0 to 2. slotImages hold images 7 to 9. lockedSlotImages only ever get
     * entries 1 and 2 (images 10 and 11), which matches paintState never choosing a locked image
     * for slot 0.
     */
    public Image[] slotImages = new Image[3];
    public Image[] lockedSlotImages = new Image[3];
    public Image cursorImage;
    /**
     * When true, the slot-selection screen (state 17) paints nothing. enterState clears it each
     * time the main menu is entered.
     */
    public boolean slotScreenBlocked;
    /**
     * Set only around the synchronous repaint in the name-entry OK handler, so that paint shows
     * text 136 on black while the high-score table is written.
     */
    private boolean saving = false;
    /**
     * Static flag that makes paint show text 138 on black instead of the current screen. Callers
     * set it, force a repaint with serviceRepaints, do slow record or image work, then clear it.
     */
    public static boolean loading = false;
    /**
     * Set by hideNotify when the splash is hidden. run() then stops rescheduling itself, and paint
     * covers the screen with text 140 until key 42 ('*') in state 0 restarts the splash in
     * keyPressed.
     */
    public static boolean interrupted = false;
    /**
     * Font.getFont(0, 0, 8) is the system face, plain style, small size. monoFont uses face 32
     * (monospace) and boldFont style 1 (bold). titleFont and textFont request the same font, so
     * titleHeight equals lineHeight.
     */
    public static Font titleFont = Font.getFont(0, 0, 8);
    public static final int titleHeight = titleFont.getHeight();
    public static Font textFont = Font.getFont(0, 0, 8);
    public static Font monoFont = Font.getFont(32, 0, 8);
    public static Font boldFont = Font.getFont(0, 1, 8);
    public static final int lineHeight = textFont.getHeight();
    /**
     * Pixels moved per scroll position in the text views. paintState translates by lineHeight + 1
     * per step, the same value, and the page counts in the static block divide by it.
     */
    public static final byte scrollStep = (byte) (lineHeight + 1);
    /**
     * Commands currently shown on the left and right soft keys. addCommand chooses them by
     * priority, paintSoftKeys draws them and keyPressed fires them.
     */
    private Command leftCommand;
    private Command rightCommand;
    /**
     * A soft key box is one text line plus 8 px of padding, with the text drawn 4 px below its
     * top. softKeyY puts the box flush with the bottom of the 208 px screen: with lineHeight 15
     * the box is 23 px tall at y 185.
     */
    public static final short softKeyHeight = (short) (lineHeight + 8);
    public static final short softKeyY = (short) (208 - softKeyHeight);
    /** Ring buffer of pending key and command codes. */
    private int[] keyQueue;
    /**
     * queueHead indexes the oldest unhandled code and queueTail the next free slot; equal values
     * mean the queue is empty. Both wrap modulo 6, and one slot always stays unused, so a full
     * queue holds 5 codes.
     */
    private byte queueHead;
    private byte queueTail;
    /**
     * Priority picks the soft key in addCommand (1 left, 2 right). With MainMidlet.skPlacement 0, menu and OK
     * sit on the left and back and clear on the right; with layout 1 the sides swap.
     */
    public static final Command menuCommand = new Command(Records.texts[70], 1, MainMidlet.skPlacement + 1);
    public static final Command backCommand = new Command(Records.texts[76], 1, MainMidlet.skPlacement == 0 ? 2 : 1);
    public static final Command okCommand = new Command(Records.texts[79], 1, MainMidlet.skPlacement + 1);
    public static final Command clearCommand = new Command(Records.texts[80], 1, MainMidlet.skPlacement == 0 ? 2 : 1);
    /**
     * Label-only command of priority 1 that fills the left soft key in layouts where the state's
     * real command sits on the right.
     */
    public static final Command blankCommand = new Command(" ", 1, 1);
    /**
     * Current screen number. 0 is the idle state before start() and after an interrupted splash, 1
     * the splash sequence, 2 the main menu and 3 play run by StackGame. The other values are menu,
     * result and text screens, each handled by matching cases in handleInput, enterState,
     * updateState and paintState.
     */
    public byte state;
    public StackGame game;
    /**
     * fullRepaint asks the next paint to redraw the background and all content. partialRepaint
     * asks only for the changed band, such as a menu or a scroll view. paint clears both after
     * drawing in every state except 3.
     */
    public static boolean fullRepaint = true;
    public static boolean partialRepaint = true;
    /**
     * Y just below the fixed text of the current screen. It is saved during a full repaint so that
     * later partial repaints can place the menu without redrawing that text.
     */
    public static short contentTop;
    /**
     * Indexed [state][slot]. Slot 0 is fired by the code Integer.MIN_VALUE and slot 1 by
     * Integer.MIN_VALUE + 1 (see commandAction and getCommand). A row with no entries gives a
     * screen with no soft keys.
     */
    public static final Command[][] stateCommands = new Command[31][2];
    public static Image splashImage;
    /**
     * splashIndex is -1 before the first image and 0 to 2 while splash images show. splashTimeLeft
     * counts down the milliseconds left for the current image, measured against splashLastTime.
     */
    public static int splashIndex = -1;
    public static int splashTimeLeft;
    public static long splashLastTime;
    /**
     * Fill colour behind each splash image, indexed by splashIndex.
     */
    public static int[] splashColors = {0, 13434880, 0};
    /**
     * mainMenuIndex is the selected row of Records.rowLabels. menuAnimTime is the milliseconds
     * left of the row slide animation, restarted at 200 on each move. menuRowDirty flags the rows
     * that paintState must redraw.
     */
    public static byte mainMenuIndex;
    public static short menuAnimTime;
    public static long menuLastTime;
    public static boolean[] menuRowDirty = new boolean[Records.rowLabels.length];
    public static MenuView pauseMenu;
    public static String[] pauseMenuLabels;
    /**
     * State to return to when the options screen's back command fires. It is -1 until the main
     * menu (2) or the pause menu (4) sets it.
     */
    public static byte optionsReturnState;
    public static MenuView optionsMenu;
    public static String[] optionsLabels;
    public static MenuView restartMenu;
    /**
     * Score, chain and time strings shown by state 6, filled in by prepareResults.
     */
    public static String resultScore;
    public static String resultChain;
    public static String resultTime;
    /**
     * Levels offered by restartMenu's two choices, computed in prepareResults.
     */
    public static short restartLevel;
    public static short skipLevel;
    public static MenuView levelCompleteMenu;
    /**
     * Strings for the level-complete screen (state 7), built in enterState. penaltyText is set
     * only when cells are left, and bonusText only when none are.
     */
    public static String targetText;
    public static String cellsLeftText;
    public static String penaltyText;
    public static String bonusText;
    public static String totalText;
    public static MenuView gameOverMenu;
    /**
     * Strings for state 8, built in enterState. nextLevel is the level a retry starts from, 4 *
     * difficulty + 1.
     */
    public static String levelText;
    public static String scoreText;
    public static String chainText;
    public static String timeText;
    public static short nextLevel;
    public static MenuView survivalOverMenu;
    public static String survivalTimeText;
    public static String survivalScoreText;
    public static String survivalChainText;
    /**
     * State returned to after a name is saved. The value 8 also makes state 10 show the score
     * message; any other value shows the survival-time message.
     */
    public static byte nameEntryReturnState;
    /**
     * Row 0 to 7 of the high-score table that the new entry takes.
     */
    public static byte highScoreRank;
    public static NameEntry nameEntry;
    public static MenuView lastResumeMenu;
    /**
     * Page 0 shows the level/score table (record 3) and page 1 the time table (record 4); left and
     * right keys switch between them.
     */
    public static byte scoreTablePage;
    /**
     * Display strings for the 8 rows of each high-score table. enterState(12) rereads them only
     * while scoresDirty is set.
     */
    public static String[] levelNames;
    public static String[] levelScores;
    public static String[] timeNames;
    public static String[] timeScores;
    /**
     * Set when a table changes, after a new entry or a reset, so that the next entry to state 12
     * rereads it from Records.
     */
    public static boolean scoresDirty;
    public static MenuView helpMenu;
    /**
     * Where the help menu's back command goes. The per-page return states all get 13, so each help
     * page goes back to the help menu.
     */
    public static byte helpReturnState;
    public static byte firstHelpReturnState;
    public static short firstHelpViewHeight;
    public static String[] firstHelpLines;
    public static short firstHelpTextHeight;
    public static short firstHelpPageCount;
    public static short firstHelpScroll;
    public static byte secondHelpReturnState;
    public static short secondHelpViewHeight;
    public static String[] secondHelpLines;
    public static short secondHelpTextHeight;
    public static short secondHelpPageCount;
    public static short secondHelpScroll;
    public static byte thirdHelpReturnState;
    public static short thirdHelpViewHeight;
    public static String[] thirdHelpLines;
    public static short thirdHelpTextHeight;
    public static short thirdHelpPageCount;
    public static short thirdHelpScroll;
    /**
     * Height of the scroll view shared by the about text and the reset screen.
     */
    public static short textViewHeight;
    public static String[] aboutLines;
    public static short aboutTextHeight;
    public static short aboutPageCount;
    public static short aboutScroll;
    public static MenuView resetMenu;
    public static String[] resetLines;
    public static short resetTextHeight;
    /**
     * Scroll positions needed beyond the first for the reset screen's text and menu. It can be
     * zero or negative when everything fits.
     */
    public static short resetOverflow;
    public static short resetPageCount;
    public static short resetScroll;
    public static MenuView exitMenu;
    /**
     * 1 when the main menu's text-0 row was chosen, 0 for the text-1 row, and -2 before either. It
     * decides what slot selection starts and shows.
     */
    public static byte playMode;
    /**
     * Per-slot progress (record 1, field 0) and best time in seconds (record 1, field 2 divided by
     * 1000). Both are read each time play is chosen from the main menu.
     */
    public static byte[] slotProgress;
    public static int[] slotBestTimes;
    /**
     * Slot shown on the slot-selection screen, 0 to 2.
     */
    public static byte selectedSlot;
    public static MenuView resumeMenu;
    /**
     * Level and slot of the saved game offered for resuming, read from record 2 row 0, fields 0
     * and 1.
     */
    public static short savedLevel;
    public static byte savedSlot;
    public static MenuView startLevelMenu;
    /**
     * Slot picked in level play before the start-level menu opens; -1 until then.
     */
    public static byte chosenSlot;
    public static MenuView quitMenu;
    public static MenuView modeCompleteMenu;
    public static String unlockText;
    public static String rewardText;
    public static String summaryText;

    static {
        // Each state has two command slots. With MainMidlet.skPlacement 1, slot 0 holds blankCommand and the
        // real command goes in slot 1; otherwise the real command is in slot 0. The command's
        // priority decides which soft key shows it (see addCommand).
        if (MainMidlet.skPlacement == 1) {
            stateCommands[2][0] = blankCommand;
            stateCommands[2][1] = okCommand;
        } else {
            stateCommands[2][0] = okCommand;
        }
        if (MainMidlet.skPlacement == 1) {
            stateCommands[3][0] = blankCommand;
            stateCommands[3][1] = menuCommand;
        } else {
            stateCommands[3][0] = menuCommand;
        }
        // Label order here is the menu order. handleInput matches the chosen label by reference
        // against the same Records.texts entries, so both places must use identical String
        // objects.
        pauseMenu = MenuView.createFramed((short) 208, textFont);
        pauseMenuLabels = new String[4];
        if (MainMidlet.skPlacement == 1) {
            stateCommands[4][0] = blankCommand;
            stateCommands[4][1] = okCommand;
        } else {
            stateCommands[4][0] = okCommand;
        }
        pauseMenuLabels[0] = Records.texts[75];
        pauseMenuLabels[1] = Records.texts[5];
        pauseMenuLabels[2] = Records.texts[6];
        pauseMenuLabels[3] = Records.texts[69];
        pauseMenu.labels = pauseMenuLabels;
        optionsReturnState = -1;
        optionsMenu = MenuView.createFramed((short) 208, textFont);
        optionsLabels = new String[2];
        stateCommands[5][0] = okCommand;
        stateCommands[5][1] = backCommand;
        for (int i = 0; i < 2; i++) {
            // Each option label reflects record 0 row 0 field i: 0 selects the off label, any
            // other value the on label. toggleSetting treats field 0 as sound and field 1 as
            // vibration.
            optionsLabels[i] = Records.readInt(0, 0, i) == 0 ? Records.offLabels[i] : Records.onLabels[i];
        }
        optionsMenu.labels = optionsLabels;
        restartMenu = MenuView.createFramed((short) 208, textFont);
        if (MainMidlet.skPlacement == 1) {
            stateCommands[6][0] = blankCommand;
            stateCommands[6][1] = okCommand;
        } else {
            stateCommands[6][0] = okCommand;
        }
        levelCompleteMenu = MenuView.createFramed((short) 208, textFont);
        // A single OK entry; handleInput only checks whether keyLabel returns non-null.
        levelCompleteMenu.labels = new String[]{Records.texts[79]};
        if (MainMidlet.skPlacement == 1) {
            stateCommands[7][0] = blankCommand;
            stateCommands[7][1] = okCommand;
        } else {
            stateCommands[7][0] = okCommand;
        }
        gameOverMenu = MenuView.create((short) 208, textFont);
        if (MainMidlet.skPlacement == 1) {
            stateCommands[8][0] = blankCommand;
            stateCommands[8][1] = okCommand;
        } else {
            stateCommands[8][0] = okCommand;
        }
        gameOverMenu.labels = new String[]{Records.texts[74], Records.texts[69]};
        survivalOverMenu = MenuView.create((short) 208, textFont);
        if (MainMidlet.skPlacement == 1) {
            stateCommands[9][0] = blankCommand;
            stateCommands[9][1] = okCommand;
        } else {
            stateCommands[9][0] = okCommand;
        }
        survivalOverMenu.labels = new String[]{Records.texts[74], Records.texts[69]};
        nameEntry = NameEntry.create(boldFont, 10, 198);
        stateCommands[10][0] = okCommand;
        stateCommands[10][1] = clearCommand;
        lastResumeMenu = MenuView.create((short) 208, textFont);
        if (MainMidlet.skPlacement == 1) {
            stateCommands[11][0] = blankCommand;
            stateCommands[11][1] = okCommand;
        } else {
            stateCommands[11][0] = okCommand;
        }
        lastResumeMenu.labels = new String[]{Records.texts[72], Records.texts[73]};
        // Eight rows per table. This matches the shift loop in the name-entry handler, which moves
        // rows 6 down to the rank into rows 7 down to rank + 1.
        levelNames = new String[8];
        levelScores = new String[8];
        timeNames = new String[8];
        timeScores = new String[8];
        scoresDirty = true;
        stateCommands[12][0] = okCommand;
        helpMenu = MenuView.createFramed((short) 208, textFont);
        helpReturnState = -1;
        stateCommands[13][0] = okCommand;
        stateCommands[13][1] = backCommand;
        helpMenu.labels = new String[]{Records.texts[142], Records.texts[143], Records.texts[144]};
        firstHelpReturnState = -1;
        if (MainMidlet.skPlacement == 0) {
            stateCommands[28][0] = blankCommand;
            stateCommands[28][1] = backCommand;
        } else {
            stateCommands[28][0] = backCommand;
        }
        firstHelpViewHeight = MainMidlet.fitLines(textFont, (short) 146);
        firstHelpLines = null;
        if (MainMidlet.skPlacement == 0) {
            // The %U marker in the first help text is filled with text 149 or 150 depending on
            // MainMidlet.skPlacement.
            firstHelpLines = MainMidlet.wrapText(textFont, replace(Records.texts[145], "%U", Records.texts[149]), 198, 0);
        } else {
            firstHelpLines = MainMidlet.wrapText(textFont, replace(Records.texts[145], "%U", Records.texts[150]), 198, 0);
        }
        // Total pixel height of the wrapped help text, which is compared with the view height
        // below.
        firstHelpTextHeight = (short) (firstHelpLines.length * lineHeight);
        // The number of scroll positions is 1 + ceil((text - view) / scrollStep). For example,
        // with scrollStep 16, 20 lines of 15 px (300) in a 146 px view give 1 + (154 + 15) / 16 =
        // 11.
        firstHelpPageCount = (short) (1 + (firstHelpTextHeight - firstHelpViewHeight + (scrollStep - 1)) / scrollStep);
        secondHelpReturnState = -1;
        if (MainMidlet.skPlacement == 0) {
            stateCommands[29][0] = blankCommand;
            stateCommands[29][1] = backCommand;
        } else {
            stateCommands[29][0] = backCommand;
        }
        secondHelpViewHeight = MainMidlet.fitLines(textFont, (short) 146);
        secondHelpLines = MainMidlet.wrapText(textFont, Records.texts[146], 198, 0);
        secondHelpTextHeight = (short) (secondHelpLines.length * lineHeight);
        secondHelpPageCount = (short) (1 + (secondHelpTextHeight - secondHelpViewHeight + (scrollStep - 1)) / scrollStep);
        thirdHelpReturnState = -1;
        if (MainMidlet.skPlacement == 0) {
            stateCommands[30][0] = blankCommand;
            stateCommands[30][1] = backCommand;
        } else {
            stateCommands[30][0] = backCommand;
        }
        thirdHelpViewHeight = MainMidlet.fitLines(textFont, (short) 146);
        thirdHelpLines = MainMidlet.wrapText(textFont, Records.texts[147], 198, 0);
        thirdHelpTextHeight = (short) (thirdHelpLines.length * lineHeight);
        thirdHelpPageCount = (short) (1 + (thirdHelpTextHeight - thirdHelpViewHeight + (scrollStep - 1)) / scrollStep);
        stateCommands[14][0] = okCommand;
        textViewHeight = MainMidlet.fitLines(textFont, (short) 146);
        // Text views wrap to 198 px, the width between the x 5 left margin and the right edge at
        // 203 used when drawing.
        aboutLines = MainMidlet.wrapText(textFont, Records.texts[57], 198, 0);
        aboutTextHeight = (short) (aboutLines.length * lineHeight);
        aboutPageCount = (short) (1 + (aboutTextHeight - textViewHeight + (scrollStep - 1)) / scrollStep);
        resetMenu = MenuView.create((short) 208, textFont);
        resetMenu.labels = new String[]{Records.texts[72], Records.texts[73]};
        resetLines = MainMidlet.wrapText(textFont, Records.texts[54], 198, 0);
        // The reset view scrolls the wrapped text and the confirmation menu together, so the
        // menu's height and a title height are counted in the scrolled height.
        resetTextHeight = (short) (resetLines.length * lineHeight + resetMenu.height() + titleHeight);
        resetOverflow = (short) ((resetTextHeight - textViewHeight + (scrollStep - 1)) / scrollStep);
        // Clamped so that a screen which fits still has one position. For example, an overflow of
        // (-46 + 15) / 16 = -1 gives resetPageCount 1.
        resetPageCount = (short) (1 + (resetOverflow > 0 ? resetOverflow : (short) 0));
        if (MainMidlet.skPlacement == 1) {
            stateCommands[15][0] = blankCommand;
            stateCommands[15][1] = okCommand;
        } else {
            stateCommands[15][0] = okCommand;
        }
        exitMenu = MenuView.create((short) 208, textFont);
        if (MainMidlet.skPlacement == 1) {
            stateCommands[16][0] = blankCommand;
            stateCommands[16][1] = okCommand;
        } else {
            stateCommands[16][0] = okCommand;
        }
        exitMenu.labels = new String[]{Records.texts[72], Records.texts[73]};
        stateCommands[17][0] = okCommand;
        stateCommands[17][1] = backCommand;
        // -2 marks that no play mode has been chosen yet.
        playMode = -2;
        slotProgress = new byte[3];
        slotBestTimes = new int[3];
        resumeMenu = MenuView.create((short) 208, textFont);
        stateCommands[18][0] = okCommand;
        stateCommands[18][1] = backCommand;
        resumeMenu.labels = new String[]{Records.texts[77], Records.texts[71]};
        startLevelMenu = MenuView.create((short) 208, textFont);
        stateCommands[19][0] = okCommand;
        stateCommands[19][1] = backCommand;
        // The second label is rewritten with the checkpoint level when a slot with progress is
        // picked in handleInput.
        startLevelMenu.labels = new String[]{Records.format(83, "1"), ""};
        chosenSlot = -1;
        quitMenu = MenuView.create((short) 208, textFont);
        if (MainMidlet.skPlacement == 1) {
            stateCommands[20][0] = blankCommand;
            stateCommands[20][1] = okCommand;
        } else {
            stateCommands[20][0] = okCommand;
        }
        quitMenu.labels = new String[]{Records.texts[72], Records.texts[73]};
        modeCompleteMenu = MenuView.createFramed((short) 208, textFont);
        modeCompleteMenu.labels = new String[]{Records.texts[79]};
        if (MainMidlet.skPlacement == 1) {
            stateCommands[21][0] = blankCommand;
            stateCommands[21][1] = okCommand;
        } else {
            stateCommands[21][0] = okCommand;
        }
    }

    /**
     * Creates the StackGame and starts it as a thread; the splash in updateState joins it before
     * moving to the main menu. The screen stays in state 0 until start() is called.
     */
    public GameScreen(MainMidlet midlet) {
        this.midlet = midlet;
        this.game = new StackGame(this);
        this.game.start();
        this.keyQueue = new int[6];
        this.queueHead = 0;
        this.queueTail = 0;
        this.state = 0;
    }

    /**
     * Schedules the first run() before entering the splash state. Any exception is swallowed,
     * which leaves the screen in state 0.
     */
    public final void start() {
        try {
            this.midlet.display.callSerially(this);
            setState((byte) 1);
        } catch (Exception e) {
        }
    }

    /**
     * One frame: at most one input code, one time step and a repaint request, then run() queues
     * itself again through callSerially, so frames follow one another on the display thread. While
     * interrupted, it only repaints and does not reschedule, which halts the loop.
     */
    public final void run() {
        if (interrupted) {
            repaint();
            return;
        }
        processKey();
        tick();
        repaint();
        this.midlet.display.callSerially(this);
    }

    private void tick() {
        byte next;
        // updateState returns the current state unless a timer or the game asks for a change.
        if ((next = updateState()) != this.state) {
            setState(next);
        }
    }

    /**
     * The old state's commands are removed before state changes, because they are looked up
     * through this.state. The queue is emptied so that keys pressed for the old screen are not
     * applied to the new one.
     */
    private void setState(byte newState) {
        this.queueHead = 0;
        this.queueTail = 0;
        for (int i = 0; i < 2; i++) {
            removeCommand(stateCommands[this.state][i]);
        }
        this.state = newState;
        for (int i = 0; i < 2; i++) {
            Command command;
            if ((command = stateCommands[this.state][i]) != null) {
                addCommand(command);
            }
        }
        // enterState prepares the new screen's data. serviceRepaints flushes the repaints queued
        // by the command changes, and fullRepaint is set afterwards so the next paint redraws the
        // whole new screen.
        enterState();
        serviceRepaints();
        fullRepaint = true;
    }

    private void processKey() {
        byte next;
        // A result of -1 leaves the code at the head, so it is handled again on the next frame;
        // any other result consumes it.
        if (this.queueHead != this.queueTail && (next = handleInput(this.keyQueue[this.queueHead])) != -1) {
            this.queueHead = (byte) ((this.queueHead + 1) % 6);
            if (next != this.state) {
                setState(next);
            }
        }
    }

    /**
     * Called when the canvas is hidden. Music stops; during the splash the screen drops to state 0
     * and marks itself interrupted; during play the game is asked to quit.
     */
    public final void hideNotify() {
        if (MainMidlet.music != null) {
            MainMidlet.music.stop();
        }
        if (this.state == 1) {
            this.state = 0;
            interrupted = true;
        }
        if (this.state == 3 && this.game != null) {
            this.game.quitRequested = true;
        }
    }

    /**
     * Only the pause screen is redrawn in full at once when the canvas is shown again.
     */
    public final void showNotify() {
        if (this.state == 4) {
            fullRepaint = true;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * With splashIndex -1 and no time left, the next updateState loads splash image 0 immediately.
     */
    public final void restartSplash() {
        splashIndex = -1;
        splashTimeLeft = 0;
        repaint();
    }

    /**
     * Takes over the platform's command handling: priority 1 goes to the left soft key, 2 to the
     * right, and any other priority is ignored. The command is not handed to the platform;
     * paintSoftKeys draws it.
     */
    public final void addCommand(Command command) {
        if (command != null) {
            int priority;
            if ((priority = command.getPriority()) == 1) {
                this.leftCommand = command;
            } else if (priority == 2) {
                this.rightCommand = command;
            }
            repaint();
        }
    }

    /**
     * Compared by reference; a command shown on neither side only triggers a repaint.
     */
    public final void removeCommand(Command command) {
        if (this.leftCommand == command) {
            this.leftCommand = null;
        }
        if (this.rightCommand == command) {
            this.rightCommand = null;
        }
        repaint();
    }

    /**
     * Left empty because soft keys reach commandAction directly from keyPressed.
     */
    public final void setCommandListener(CommandListener listener) {
    }

    /**
     * Box frames are not drawn here, because paintFrame is passed as false.
     */
    public final void paintSoftKeys(Graphics graphics) {
        if (this.leftCommand != null) {
            paintSoftKey(graphics, true, this.leftCommand.getLabel(), softKeyY, textFont.stringWidth(this.leftCommand.getLabel()), false);
        }
        if (this.rightCommand != null) {
            paintSoftKey(graphics, false, this.rightCommand.getLabel(), softKeyY, textFont.stringWidth(this.rightCommand.getLabel()), false);
        }
    }

    /**
     * Box width is the label width plus 8 px. Left boxes start 3 px from the left edge and right
     * boxes end 3 px from the right. For a 40 px label the box is 48 px wide, a right box starts
     * at 208 - 51 = 157, and the label is centred at 181.
     */
    public static final void paintSoftKey(Graphics graphics, boolean isLeft, String label, int y, int boxWidth, boolean paintFrame) {
        int boxWidth2 = boxWidth + 8;
        int x = isLeft ? 3 : 208 - (3 + boxWidth2);
        if (paintFrame) {
            MainMidlet.drawGradient(graphics, true, x, y, boxWidth2, softKeyHeight, 8429823, 255, 0, 1, 0);
        }
        graphics.setColor(16777215);
        graphics.drawString(label, x + boxWidth2 / 2, y + 4, 17);
    }

    /** Queues the first or second soft command of the current state as a special code. */
    public final void commandAction(Command command, Displayable displayable) {
        int code = -1;
        if (stateCommands[this.state][0] == command) {
            // The two codes sit at the bottom of the int range, far from key characters and game
            // actions, so handleInput can tell them apart; getCommand turns them back into the
            // command. A command in neither slot of the current state queues nothing.
            code = Integer.MIN_VALUE;
        } else if (stateCommands[this.state][1] == command) {
            code = -2147483647;
        }
        if (code != -1) {
            queueKey(code);
        }
    }

    public final void keyPressed(int keyCode) {
        try {
            // Key 42 ('*') after an interrupted splash restarts both the splash and the frame
            // loop.
            if (keyCode == 42 && interrupted && this.state == 0) {
                setState((byte) 1);
                restartSplash();
                interrupted = false;
                this.midlet.display.callSerially(this);
                return;
            }
            Command command = null;
            // Codes -6 or 6 select the left soft command, and -7 or 7 the right one. If that side
            // has no command, the key falls through to the mapping below.
            if (keyCode != -6 && keyCode != 6) {
                if ((keyCode == -7 || keyCode == 7) && this.rightCommand != null) {
                    command = this.rightCommand;
                }
            } else if (this.leftCommand != null) {
                command = this.leftCommand;
            }
            if (command != null) {
                commandAction(command, this);
                return;
            }
            int code;
            // Digits 48 to 57, '#' (35) and '*' (42) are queued as raw characters. Other keys
            // become game actions such as UP (1) or FIRE (8). A key with no game action gives 0
            // and is dropped, and any exception from getGameAction is swallowed by the catch.
            if ((code = keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42 ? keyCode : getGameAction(keyCode)) != 0) {
                queueKey(code);
            }
        } catch (Throwable th) {
        }
    }

    private void queueKey(int code) {
        // When the queue is full the code is dropped. For example, with head 0 and tail 5, (5 + 1)
        // % 6 equals the head.
        if ((this.queueTail + 1) % 6 != this.queueHead) {
            this.keyQueue[this.queueTail] = code;
            this.queueTail = (byte) ((this.queueTail + 1) % 6);
        }
    }

    /**
     * Held keys repeat as fresh presses, so menus and scroll views keep moving while a key is held
     * down.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Forces pending paints to run now. enterState(12) uses it so the loading screen appears
     * before the tables are read.
     */
    public final void flushRepaint() {
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        // The saving and loading screens take precedence over whatever the current state would
        // draw.
        if (this.saving) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            graphics.setColor(16711680);
            graphics.setFont(titleFont);
            graphics.drawString(Records.texts[136], 208 / 2, 208 / 2, 17);
            return;
        }
        if (loading) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            graphics.setColor(16711680);
            graphics.drawString(Records.texts[138], 208 / 2, 208 / 2, 17);
            return;
        }
        graphics.setFont(textFont);
        paintState(graphics);
        graphics.setClip(0, 0, 208, 208);
        // Soft keys are drawn only when something was repainted, and never during play (state 3),
        // which leaves both flags for the game to manage.
        if (this.state != 3 && (fullRepaint || partialRepaint)) {
            paintSoftKeys(graphics);
        }
        if (this.state != 3) {
            fullRepaint = false;
            partialRepaint = false;
        }
        // Drawn last so that the interrupted message covers whatever the state painted.
        if (interrupted) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            graphics.setColor(16711680);
            graphics.drawString(Records.texts[140], 208 / 2, 208 / 2, 17);
        }
    }

    /**
     * Inverse of commandAction: returns the command in the given state's slot for a special code,
     * or null for an ordinary code. In layouts where slot 0 holds blankCommand, the slot-0 code
     * returns blankCommand.
     */
    public static final Command getCommand(int code, byte forState) {
        if (code == Integer.MIN_VALUE) {
            return stateCommands[forState][0];
        }
        if (code == -2147483647) {
            return stateCommands[forState][1];
        }
        return null;
    }

    /** Handles one queued code and returns the state to switch to. */
    private byte handleInput(int code) {
        Command command;
        // OK is handled as FIRE (8) in every state. Key '5' (53) also counts as FIRE, except in
        // state 10, where digits reach the name entry unchanged.
        if ((command = getCommand(code, this.state)) == okCommand) {
            code = 8;
        }
        if (code == 53 && this.state != 10) {
            code = 8;
        }
        String label = null;
        switch (this.state) {
            case 2: {
                int delta = 0;
                // DOWN (6) or '8' (56) moves down unless on the last row; UP (1) or '2' (50) moves
                // up unless on the first. A move marks both the old and the new rows dirty and
                // restarts the 200 ms slide.
                if (code != 6 && code != 56 || mainMenuIndex == Records.rowLabels.length - 1) {
                    if ((code == 1 || code == 50) && mainMenuIndex != 0) {
                        delta = -1;
                    }
                } else {
                    delta = 1;
                }
                if (delta != 0) {
                    MainMidlet.playNote(2);
                    menuRowDirty[mainMenuIndex] = true;
                    partialRepaint = true;
                    mainMenuIndex += delta;
                    menuAnimTime = 200;
                    menuLastTime = System.currentTimeMillis();
                    menuRowDirty[mainMenuIndex] = true;
                    partialRepaint = true;
                    break;
                }
                if (code == 8) {
                    // label stays null for any other code, so none of the comparisons below match
                    // and the state is kept. Labels are matched by reference against
                    // Records.texts.
                    label = Records.rowLabels[mainMenuIndex];
                }
                if (label != Records.texts[0] && label != Records.texts[1]) {
                    // The other rows open their screens after resetting what those screens use:
                    // score table page 0, the options and help selections, scroll positions, and
                    // the reset and exit menus starting on their second row.
                    if (label == Records.texts[2]) {
                        scoreTablePage = 0;
                        return 12;
                    }
                    if (label == Records.texts[5]) {
                        optionsReturnState = 2;
                        optionsMenu.selected = 0;
                        return 5;
                    }
                    if (label == Records.texts[6]) {
                        helpReturnState = 2;
                        firstHelpReturnState = 13;
                        secondHelpReturnState = 13;
                        thirdHelpReturnState = 13;
                        helpMenu.selected = 0;
                        firstHelpScroll = 0;
                        secondHelpScroll = 0;
                        thirdHelpScroll = 0;
                        return 13;
                    }
                    if (label == Records.texts[4]) {
                        resetMenu.selected = 1;
                        resetScroll = 0;
                        return 15;
                    }
                    if (label == Records.texts[7]) {
                        aboutScroll = 0;
                        return 14;
                    }
                    if (label == Records.texts[8]) {
                        exitMenu.selected = 1;
                        return 16;
                    }
                    break;
                }
                // Both play rows show the loading screen while slot progress and best times are
                // read from record 1.
                loading = true;
                repaint();
                serviceRepaints();
                for (int i = 0; i < 3; i++) {
                    slotProgress[i] = (byte) Records.readInt(1, i, 0);
                    slotBestTimes[i] = Records.readInt(1, i, 2) / 1000;
                }
                loading = false;
                if (label == Records.texts[0]) {
                    playMode = 1;
                    // A value of 3 or more in record 2 row 0 field 3 clears the saved level, so no
                    // resume is offered. A nonzero saved level leads to the resume screen (18).
                    if (Records.readInt(2, 0, 3) >= 3) {
                        Records.writeInt(2, 0, 0, 0);
                    }
                    short level;
                    if ((level = (short) Records.readInt(2, 0, 0)) != 0) {
                        savedLevel = level;
                        savedSlot = (byte) Records.readInt(2, 0, 1);
                        return 18;
                    }
                } else if (label == Records.texts[1]) {
                    playMode = 0;
                }
                return 17;
            }
            case 3:
                return this.game.handleKey(code, command);
            case 4: {
                String selected;
                // keyLabel's result is read three ways throughout. The empty string (compared by
                // reference with the literal) means the selection moved and a redraw is needed,
                // null means nothing happened, and any other value is the chosen label.
                if ((selected = pauseMenu.keyLabel(code)) == "") {
                    partialRepaint = true;
                    break;
                }
                if (selected == Records.texts[75]) {
                    return 3;
                }
                if (selected == Records.texts[5]) {
                    // The pause menu opens options and help the same way the main menu does, but
                    // with 4 as the return state, so back leads to the pause menu.
                    optionsReturnState = 4;
                    optionsMenu.selected = 0;
                    return 5;
                }
                if (selected == Records.texts[6]) {
                    helpReturnState = 4;
                    firstHelpReturnState = 13;
                    secondHelpReturnState = 13;
                    thirdHelpReturnState = 13;
                    helpMenu.selected = 0;
                    firstHelpScroll = 0;
                    secondHelpScroll = 0;
                    thirdHelpScroll = 0;
                    return 13;
                }
                if (selected == Records.texts[69]) {
                    // The quit confirmation opens with its second row selected.
                    quitMenu.selected = 1;
                    return 20;
                }
                break;
            }
            case 5: {
                if (command == backCommand && optionsReturnState != -1) {
                    return optionsReturnState;
                }
                String selected;
                if ((selected = optionsMenu.keyLabel(code)) != null && selected != "") {
                    // Toggles the setting at the selected row. Setting selected to the empty
                    // string routes into the redraw below, so the new label shows.
                    toggleSetting(optionsMenu.selected);
                    selected = "";
                }
                if (selected == "") {
                    partialRepaint = true;
                }
                break;
            }
            case 6: {
                String selected;
                if ((selected = restartMenu.keyLabel(code)) != null && selected != "") {
                    byte choice;
                    // Choice 0 restarts at restartLevel and choice 1 jumps to skipLevel;
                    // prepareResults sets both.
                    if ((choice = restartMenu.selected) == 0) {
                        this.game.startLevel(restartLevel);
                        return 3;
                    }
                    if (choice == 1) {
                        this.game.startLevel(skipLevel);
                        return 3;
                    }
                    selected = "";
                }
                if (selected == "") {
                    partialRepaint = true;
                }
                break;
            }
            case 7:
                // Either the OK command or any non-null result from the one-entry menu moves on to
                // state 6.
                if (command != okCommand && levelCompleteMenu.keyLabel(code) == null) {
                    break;
                }
                return 6;
            case 8: {
                String selected;
                if ((selected = gameOverMenu.keyLabel(code)) == "") {
                    partialRepaint = true;
                    break;
                }
                if (selected == Records.texts[74]) {
                    // Retry restarts at the first level of the current difficulty, with the slot
                    // record and a bonus of 100 except at difficulty 0. For example, difficulty 2
                    // gives level 9.
                    short level = (short) (4 * this.game.difficulty + 1);
                    int slotRecord = Records.readInt(1, this.game.mode, 1);
                    int bonus = this.game.difficulty == 0 ? 0 : 100;
                    this.game.startGame(this.game.mode, level, this.game.difficulty, slotRecord, bonus);
                    return 3;
                }
                if (selected == Records.texts[69]) {
                    return 2;
                }
                break;
            }
            case 9: {
                String selected;
                if ((selected = survivalOverMenu.keyLabel(code)) == "") {
                    partialRepaint = true;
                    break;
                }
                if (selected == Records.texts[74]) {
                    // Retry in survival restarts at level 0 with no record and no bonus.
                    this.game.startGame(this.game.mode, (short) 0, this.game.difficulty, 0, 0);
                    return 3;
                }
                if (selected == Records.texts[69]) {
                    return 2;
                }
                break;
            }
            case 10: {
                if (command == okCommand) {
                    // saving makes the synchronous repaint show the saving message. It is cleared
                    // before the writes below, which do not repaint.
                    this.saving = true;
                    repaint();
                    serviceRepaints();
                    this.saving = false;
                    // Level play ranks by score into table 3; survival (level 0 or below) ranks by
                    // time into table 4.
                    int result = this.game.level > 0 ? this.game.score : this.game.survivalTime;
                    int table = this.game.level > 0 ? 3 : 4;
                    // shift lower entries down to make room for the new one
                    for (int i = 6; i >= highScoreRank; i--) {
                        // The loop runs from row 6 upward so that each row is copied before it is
                        // overwritten. With rank 2, rows 6..2 move to 7..3 and the old row 7 is
                        // lost.
                        Records.writeInt(table, i + 1, 1, Records.readInt(table, i, 1));
                        Records.writeBytes(table, i + 1, 0, Records.readBytes(table, i, 0));
                    }
                    nameEntry.reset();
                    Records.writeInt(table, highScoreRank, 1, result);
                    byte[] name = nameEntry.toBytes();
                    Records.writeBytes(table, highScoreRank, 0, name);
                    // The name is also stored in record 6 row 0.
                    Records.writeBytes(6, 0, 0, name);
                    scoresDirty = true;
                    return nameEntryReturnState;
                }
                if (command == clearCommand) {
                    nameEntry.clear();
                    partialRepaint = true;
                }
                if (nameEntry.keyLabel(code) == "") {
                    partialRepaint = true;
                }
                break;
            }
            case 11: {
                String selected;
                if ((selected = lastResumeMenu.keyLabel(code)) == "") {
                    partialRepaint = true;
                }
                if (selected == Records.texts[73]) {
                    return 2;
                }
                if (selected == Records.texts[72]) {
                    // Resume uses the saved record (field 2) and the percentage stored by the quit
                    // screen (field 4).
                    int savedRecord = Records.readInt(2, 0, 2);
                    int savedPercent = Records.readInt(2, 0, 4);
                    this.game.startGame(savedSlot, savedLevel, slotProgress[savedSlot], savedRecord, savedPercent);
                    return 3;
                }
                break;
            }
            case 12:
                if (command == okCommand) {
                    return 2;
                }
                // RIGHT (5) or '6' (54) goes to page 1, and LEFT (2) or '4' (52) back to page 0.
                // Other keys, and moves past either end, do nothing.
                if (code != 5 && code != 54 || scoreTablePage == 1) {
                    if (code != 2 && code != 52 || scoreTablePage == 0) {
                        break;
                    }
                    scoreTablePage--;
                    fullRepaint = true;
                    break;
                }
                scoreTablePage++;
                fullRepaint = true;
                break;
            case 13: {
                if (command == backCommand) {
                    return helpReturnState;
                }
                if (command == okCommand) {
                    // OK opens the help page matching the highlighted label. The keyLabel check
                    // below handles FIRE coming from other keys.
                    if (helpMenu.labels[helpMenu.selected] == Records.texts[142]) {
                        return 28;
                    }
                    if (helpMenu.labels[helpMenu.selected] == Records.texts[143]) {
                        return 29;
                    }
                    if (helpMenu.labels[helpMenu.selected] == Records.texts[144]) {
                        return 30;
                    }
                }
                String selected;
                if ((selected = helpMenu.keyLabel(code)) == Records.texts[142]) {
                    return 28;
                }
                if (selected == Records.texts[143]) {
                    return 29;
                }
                if (selected == Records.texts[144]) {
                    return 30;
                }
                if (selected == "") {
                    partialRepaint = true;
                }
                break;
            }
            case 14:
                if (command == okCommand) {
                    return 2;
                }
                // DOWN or '8' scrolls down until the last position (aboutPageCount - 1); UP or '2'
                // scrolls up until position 0.
                if (code != 6 && code != 56 || aboutScroll == aboutPageCount - 1) {
                    if (code != 1 && code != 50 || aboutScroll == 0) {
                        break;
                    }
                    aboutScroll--;
                    partialRepaint = true;
                    break;
                }
                aboutScroll++;
                partialRepaint = true;
                break;
            case 15:
                // Up and down scroll the text first. Only at the top or bottom limit do they, like
                // all other keys, reach the reset menu.
                if (code != 6 && code != 56 || resetScroll == resetPageCount - 1) {
                    if (code != 1 && code != 50 || resetScroll == 0) {
                        String selected;
                        if ((selected = resetMenu.keyLabel(code)) == "") {
                            partialRepaint = true;
                        }
                        if (selected == Records.texts[72]) {
                            // Clears records 1 to 6 and keeps record 0, which holds the sound and
                            // vibration settings read by toggleSetting.
                            for (int i = 0; i < 7; i++) {
                                if (i != 0) {
                                    Records.clearSlot(i);
                                }
                            }
                            scoresDirty = true;
                            return 2;
                        }
                        if (selected == Records.texts[73]) {
                            return 2;
                        }
                        break;
                    }
                    resetScroll--;
                    partialRepaint = true;
                    break;
                }
                resetScroll++;
                partialRepaint = true;
                break;
            case 16: {
                String selected;
                if ((selected = exitMenu.keyLabel(code)) == "") {
                    partialRepaint = true;
                }
                if (selected == Records.texts[72]) {
                    // After destroyApp, the current state is returned unchanged.
                    this.midlet.destroyApp(true);
                    break;
                }
                if (selected == Records.texts[73]) {
                    return 2;
                }
                break;
            }
            case 17:
                if (command == backCommand) {
                    return 2;
                }
                // RIGHT or '6' and LEFT or '4' step through slots 0 to 2 without wrapping; FIRE
                // tries to start the selected slot.
                if (code != 5 && code != 54 || selectedSlot == 2) {
                    if (code != 2 && code != 52 || selectedSlot == 0) {
                        if (code == 8) {
                            // slots 1 and 2 stay locked until the previous slot has progressed far enough
                            if (selectedSlot == 1 && slotProgress[0] < 2 || selectedSlot == 2 && slotProgress[1] < 4) {
                                MainMidlet.playNote(1);
                                break;
                            }
                            // In level play, a slot with no progress starts level 1 directly. With
                            // progress, the start-level menu opens, its second label showing the
                            // checkpoint level progress * 4 + 1, for example 9 for progress 2.
                            if (playMode == 1) {
                                chosenSlot = selectedSlot;
                                byte progress;
                                if ((progress = slotProgress[chosenSlot]) == 0) {
                                    this.game.startGame(selectedSlot, (short) 1, (byte) 0, 0, 0);
                                    return 3;
                                }
                                startLevelMenu.labels[1] = Records.format(83, Integer.toString(progress * 4 + 1));
                                return 19;
                            }
                            // Survival play starts at level 0, with the slot's progress passed as
                            // the difficulty.
                            this.game.startGame(selectedSlot, (short) 0, slotProgress[selectedSlot], 0, 0);
                            return 3;
                        }
                        break;
                    }
                    selectedSlot--;
                    fullRepaint = true;
                    break;
                }
                selectedSlot++;
                fullRepaint = true;
                break;
            case 18: {
                if (command == backCommand) {
                    return 2;
                }
                String selected;
                if ((selected = resumeMenu.keyLabel(code)) == "") {
                    partialRepaint = true;
                }
                if (selected == Records.texts[71]) {
                    return 17;
                }
                if (selected == Records.texts[77]) {
                    // A value of 2 in field 3 sends the player through the confirmation screen
                    // (11) before resuming.
                    if (Records.readInt(2, 0, 3) == 2) {
                        return 11;
                    }
                    int savedRecord = Records.readInt(2, 0, 2);
                    int savedPercent = Records.readInt(2, 0, 4);
                    this.game.startGame(savedSlot, savedLevel, slotProgress[savedSlot], savedRecord, savedPercent);
                    return 3;
                }
                break;
            }
            case 19: {
                if (command == backCommand) {
                    return 17;
                }
                String selected;
                if ((selected = startLevelMenu.keyLabel(code)) != null && selected != "") {
                    byte choice;
                    if ((choice = startLevelMenu.selected) == 0) {
                        this.game.startGame(chosenSlot, (short) 1, slotProgress[chosenSlot], 0, 0);
                        return 3;
                    }
                    if (choice == 1) {
                        // Starts from the checkpoint: progress 1 gives level 5, with the slot
                        // record and a bonus of 100.
                        short level = (short) (slotProgress[chosenSlot] * 4 + 1);
                        int slotRecord = Records.readInt(1, chosenSlot, 1);
                        this.game.startGame(chosenSlot, level, slotProgress[chosenSlot], slotRecord, 100);
                        return 3;
                    }
                    selected = "";
                }
                if (selected == "") {
                    partialRepaint = true;
                }
                break;
            }
            case 20: {
                String selected;
                if ((selected = quitMenu.keyLabel(code)) == "") {
                    partialRepaint = true;
                }
                // Yes saves the remaining-bonus percentage and returns to the main menu.
                // bonusTotal must be nonzero here, since a zero divisor would raise
                // ArithmeticException.
                if (selected == Records.texts[72]) {
                    // Stores (bonusTotal - bonusProgress) as a percentage of bonusTotal; for
                    // example, a total of 200 with progress 50 gives 75. Resuming passes this
                    // value back to startGame as savedPercent.
                    Records.writeInt(2, 0, 4, (this.game.bonusTotal - this.game.bonusProgress) * 100 / this.game.bonusTotal);
                    return 2;
                }
                if (selected == Records.texts[73]) {
                    // No returns to the pause menu with its first row selected.
                    pauseMenu.selected = 0;
                    return 4;
                }
                break;
            }
            case 21:
                if (command != okCommand && modeCompleteMenu.keyLabel(code) == null) {
                    break;
                }
                return 6;
            case 28:
                // Back resets the scroll so the page opens at the top next time, then returns to
                // the stored state, which both callers set to 13.
                if (command == backCommand) {
                    firstHelpScroll = 0;
                    return firstHelpReturnState;
                }
                if (code != 6 && code != 56 || firstHelpScroll == firstHelpPageCount - 1) {
                    if (code != 1 && code != 50 || firstHelpScroll == 0) {
                        break;
                    }
                    firstHelpScroll--;
                    partialRepaint = true;
                    break;
                }
                firstHelpScroll++;
                partialRepaint = true;
                break;
            case 29:
                if (command == backCommand) {
                    secondHelpScroll = 0;
                    return secondHelpReturnState;
                }
                if (code != 6 && code != 56 || secondHelpScroll == secondHelpPageCount - 1) {
                    if (code != 1 && code != 50 || secondHelpScroll == 0) {
                        break;
                    }
                    secondHelpScroll--;
                    partialRepaint = true;
                    break;
                }
                secondHelpScroll++;
                partialRepaint = true;
                break;
            case 30:
                if (command == backCommand) {
                    thirdHelpScroll = 0;
                    return thirdHelpReturnState;
                }
                if (code != 6 && code != 56 || thirdHelpScroll == thirdHelpPageCount - 1) {
                    if (code != 1 && code != 50 || thirdHelpScroll == 0) {
                        break;
                    }
                    thirdHelpScroll--;
                    partialRepaint = true;
                    break;
                }
                thirdHelpScroll++;
                partialRepaint = true;
                break;
            default:
                break;
        }
        return this.state;
    }

    /** Prepares the data shown by the state just entered. */
    private void enterState() {
        switch (this.state) {
            case 1:
                // Starts the splash clock, so the first elapsed time is measured from now.
                splashLastTime = System.currentTimeMillis();
                return;
            case 2:
                // Entering the main menu shows the loading screen while any missing images are
                // loaded; images already loaded are kept.
                loading = true;
                repaint();
                serviceRepaints();
                menuLastTime = System.currentTimeMillis();
                if (this.background == null) {
                    this.background = MainMidlet.loadImage(3);
                }
                for (int i = 0; i < 3; i++) {
                    if (this.slotImages[i] == null) {
                        this.slotImages[i] = MainMidlet.loadImage(7 + i);
                    }
                }
                for (int i = 0; i < 2; i++) {
                    if (this.lockedSlotImages[i + 1] == null) {
                        this.lockedSlotImages[i + 1] = MainMidlet.loadImage(10 + i);
                    }
                }
                if (this.cursorImage == null) {
                    this.cursorImage = MainMidlet.loadImage(15);
                }
                this.slotScreenBlocked = false;
                loading = false;
                return;
            case 3:
                // Each entry to play resets game.splashTimer to 2200 and clears the quit flag.
                // lastTime is set one millisecond in the past, so the time since it is positive
                // immediately.
                this.game.splashTimer = 2200;
                this.game.quitRequested = false;
                this.game.lastTime = System.currentTimeMillis() - 1L;
                return;
            case 7:
                targetText = Integer.toString(this.game.targetScore);
                if (this.game.cellsLeft > 0) {
                    cellsLeftText = Records.format(95, Integer.toString(this.game.cellsLeft));
                    int penalty;
                    // The penalty is targetScore / 20 per cell left, capped at targetScore. A
                    // target of 1000 with 3 cells left gives 150 and a total of 850; 25 cells
                    // would give 1250, capped to 1000, for a total of 0.
                    if ((penalty = this.game.cellsLeft * (this.game.targetScore / 20)) > this.game.targetScore) {
                        penalty = this.game.targetScore;
                    }
                    penaltyText = new StringBuffer().append("-").append(Integer.toString(penalty)).toString();
                    totalText = Integer.toString(this.game.targetScore - penalty);
                    return;
                }
                // With no cells left, the target is added again as a bonus, so the total is twice
                // the target.
                bonusText = Integer.toString(this.game.targetScore);
                totalText = Integer.toString(2 * this.game.targetScore);
                return;
            case 8:
                levelText = Integer.toString(this.game.level);
                scoreText = Integer.toString(this.game.score);
                chainText = Integer.toString(this.game.peakChain);
                timeText = MainMidlet.formatTime(this.game.survivalTime / 1000);
                // The retry level shown, 4 * difficulty + 1, matches the level that the retry
                // choice starts.
                nextLevel = (short) (4 * this.game.difficulty + 1);
                return;
            case 9:
                survivalTimeText = MainMidlet.formatTime(this.game.survivalTime / 1000);
                survivalScoreText = Integer.toString(this.game.score);
                survivalChainText = Integer.toString(this.game.peakChain);
                return;
            case 10:
                // A value of 8 means the entry came from the score result, so the score string is
                // rebuilt; otherwise the time string is rebuilt.
                if (nameEntryReturnState == 8) {
                    scoreText = Integer.toString(this.game.score);
                } else {
                    survivalTimeText = MainMidlet.formatTime(this.game.survivalTime / 1000);
                }
                nameEntry.lastTime = System.currentTimeMillis();
                return;
            case 12:
                // The loading screen is forced onto the display before the tables are reread.
                loading = true;
                repaint();
                flushRepaint();
                if (scoresDirty) {
                    scoresDirty = false;
                    String empty = "";
                    for (int i = 0; i < 8; i++) {
                        int levelScore = Records.readInt(3, i, 1);
                        // Rows with a value of 0 or less show empty strings for both the name and
                        // the value.
                        levelNames[i] = levelScore > 0 ? new String(Records.readBytes(3, i, 0)) : empty;
                        levelScores[i] = levelScore > 0 ? Integer.toString(levelScore) : empty;
                        int bestTime = Records.readInt(4, i, 1);
                        timeNames[i] = bestTime > 0 ? new String(Records.readBytes(4, i, 0)) : empty;
                        timeScores[i] = bestTime > 0 ? MainMidlet.formatTime(bestTime / 1000) : empty;
                    }
                }
                loading = false;
                return;
            case 21:
                // Finishing difficulty 2 of mode 0, or difficulty 4 of mode 1, reports the next
                // mode as unlocked. These are the progress thresholds the slot screen checks
                // before allowing slots 1 and 2.
                if (this.game.mode == 0 && this.game.difficulty == 2) {
                    unlockText = Records.format(116, Records.modeNames[1]);
                } else if (this.game.mode == 1 && this.game.difficulty == 4) {
                    unlockText = Records.format(116, Records.modeNames[2]);
                } else {
                    unlockText = null;
                }
                // The reward text depends on the mode and on difficulty 1 to 8. A difficulty of 0
                // or below, or another mode, hits a default branch and leaves rewardText as it
                // was.
                if (this.game.difficulty <= 8) {
                    String slotTitle = Records.slotTitles[this.game.mode];
                    switch (this.game.mode) {
                        case 0:
                            switch (this.game.difficulty) {
                                case 1:
                                    rewardText = Records.format(119, new String[]{slotTitle, Integer.toString(4)});
                                    break;
                                case 2:
                                    rewardText = Records.format(118, slotTitle);
                                    break;
                                case 3:
                                    rewardText = Records.format(120, slotTitle);
                                    break;
                                case 4:
                                    rewardText = Records.format(119, new String[]{slotTitle, Integer.toString(5)});
                                    break;
                                case 5:
                                    rewardText = Records.format(120, slotTitle);
                                    break;
                                case 6:
                                    rewardText = Records.format(118, slotTitle);
                                    break;
                                case 7:
                                    rewardText = Records.format(120, slotTitle);
                                    break;
                                case 8:
                                    rewardText = Records.format(119, new String[]{slotTitle, Integer.toString(6)});
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (this.game.difficulty) {
                                case 1:
                                    rewardText = Records.format(121, new String[]{slotTitle, Integer.toString(10)});
                                    break;
                                case 2:
                                    rewardText = Records.format(121, new String[]{slotTitle, Integer.toString(18)});
                                    break;
                                case 3:
                                    rewardText = Records.format(118, slotTitle);
                                    break;
                                case 4:
                                    rewardText = Records.format(121, new String[]{slotTitle, Integer.toString(24)});
                                    break;
                                case 5:
                                    rewardText = Records.format(121, new String[]{slotTitle, Integer.toString(28)});
                                    break;
                                case 6:
                                    rewardText = Records.format(118, slotTitle);
                                    break;
                                case 7:
                                    rewardText = Records.format(121, new String[]{slotTitle, Integer.toString(31)});
                                    break;
                                case 8:
                                    rewardText = Records.format(121, new String[]{slotTitle, Integer.toString(35)});
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (this.game.difficulty) {
                                case 1:
                                    rewardText = Records.format(122, slotTitle);
                                    break;
                                case 2:
                                    rewardText = Records.format(123, slotTitle);
                                    break;
                                case 3:
                                    rewardText = Records.format(118, slotTitle);
                                    break;
                                case 4:
                                    rewardText = Records.format(124, slotTitle);
                                    break;
                                case 5:
                                    rewardText = Records.format(118, slotTitle);
                                    break;
                                case 6:
                                    rewardText = Records.format(125, slotTitle);
                                    break;
                                case 7:
                                    rewardText = Records.format(118, slotTitle);
                                    break;
                                case 8:
                                    rewardText = Records.format(118, slotTitle);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    rewardText = null;
                }
                // The summary names the mode and the level reached.
                summaryText = Records.format(117, new String[]{Records.modeNames[this.game.mode], Integer.toString(this.game.level)});
                break;
            default:
                break;
        }
    }

    /** Advances time-driven states and returns the state to switch to. */
    private byte updateState() {
        switch (this.state) {
            case 1: {
                long now;
                // Elapsed time since the previous frame. splashTimeLeft is only reduced once an
                // image is showing, so its initial 0 leads straight to loading image 0.
                int elapsed = (int) ((now = System.currentTimeMillis()) - splashLastTime);
                if (splashTimeLeft != 0) {
                    splashTimeLeft -= elapsed;
                }
                if (splashTimeLeft <= 0) {
                    if (splashIndex == 2) {
                        try {
                            // After the third image, the splash waits for the StackGame thread to
                            // finish before moving to the main menu. An interrupt leaves the
                            // screen in state 1, and the wait is retried next frame.
                            this.game.join();
                            splashImage = null;
                            return 2;
                        } catch (InterruptedException e) {
                        }
                    } else {
                        // Note 0 plays only before the first image, and only when
                        // MainMidlet.isSoundOn is false.
                        if (splashIndex == -1 && !MainMidlet.isSoundOn) {
                            MainMidlet.playNote(0);
                        }
                        // Each image is loaded by its index (0, 1 or 2) and shows for 2000 ms.
                        splashIndex++;
                        splashImage = MainMidlet.loadImage(0 + splashIndex);
                        splashTimeLeft = 2000;
                        fullRepaint = true;
                    }
                }
                splashLastTime = now;
                try {
                    // Sleeps 30 ms per splash frame between updates.
                    Thread.sleep(30L);
                    break;
                } catch (InterruptedException e) {
                    break;
                }
            }
            case 2: {
                long now;
                int elapsed = (int) ((now = System.currentTimeMillis()) - menuLastTime);
                // While the slide runs, the selected row is redrawn every frame and the time left
                // drops by the elapsed milliseconds, stopping at 0.
                if (menuAnimTime > 0) {
                    menuRowDirty[mainMenuIndex] = true;
                    partialRepaint = true;
                    menuAnimTime -= elapsed;
                    if (menuAnimTime < 0) {
                        menuAnimTime = 0;
                    }
                }
                menuLastTime = now;
                break;
            }
            case 3:
                // Play decides its own next state.
                return this.game.update();
            case 10:
                // nameEntry.tick() returning true requests a redraw of the entry band.
                if (nameEntry.tick()) {
                    partialRepaint = true;
                }
                break;
            default:
                break;
        }
        return this.state;
    }

    private void paintState(Graphics graphics) {
        switch (this.state) {
            case 1:
                if (splashIndex != -1) {
                    graphics.setColor(splashColors[splashIndex]);
                    graphics.fillRect(0, 0, 208, 208);
                    graphics.drawImage(splashImage, 208 / 2, 208 / 2, 3);
                }
                return;
            case 2:
                try {
                    // fullRepaint is forced here, so every main-menu paint redraws the background
                    // and every row.
                    fullRepaint = true;
                    if (fullRepaint) {
                        paintBackground(graphics);
                    }
                    // Rows are titleHeight + 2 apart and the block is centred. For example, 7 rows
                    // of height 15 make a block of 7 * 17 - 2 = 117 px, so top is (208 - 117) / 2
                    // = 45.
                    int top = (208 - (Records.rowLabels.length * (titleHeight + 2) - 2)) / 2;
                    // cursorInset centres the cursor image vertically in a row. An exception, such
                    // as cursorImage still being null, is caught below and ends the paint.
                    int cursorInset = (titleHeight - this.cursorImage.getHeight()) / 2;
                    for (int row = 0; row < Records.rowLabels.length; row++) {
                        if (menuRowDirty[row] || fullRepaint) {
                            int y = row * (titleHeight + 2) + top;
                            if (!fullRepaint) {
                                paintClipped(graphics, 0, y + cursorInset, 208, titleHeight - 2 * cursorInset);
                            }
                            int textOffset = 0;
                            if (row == mainMenuIndex) {
                                int cursorOffset = 0;
                                // slide-in animation of the selected row
                                if (menuAnimTime > 20) {
                                    // From 200 down to 21 ms, the text slides left from offset 0
                                    // to -17 (100 ms gives -10), and once the offset reaches -16
                                    // the cursor moves with it. From 20 ms to 0, step goes from 0
                                    // to 2, so the text settles at offset -16 (x 24) and the
                                    // cursor offset at 0.
                                    textOffset = (menuAnimTime - 200) * -18 / -180;
                                    if (40 + textOffset <= 24) {
                                        cursorOffset = 40 + textOffset - 24;
                                    }
                                } else {
                                    int step;
                                    cursorOffset = (step = (20 - menuAnimTime) * 2 / 20) - 2;
                                    textOffset = -18 + step;
                                }
                                // Anchor 24 (RIGHT | TOP) puts the cursor's right edge at x 19 at
                                // rest, just left of the selected text at x 24. Other rows start
                                // at x 40.
                                graphics.drawImage(this.cursorImage, 24 + cursorOffset - 5, y + cursorInset, 24);
                            }
                            graphics.setColor(16777215);
                            graphics.drawString(Records.rowLabels[row], 40 + textOffset, y, 20);
                            menuRowDirty[row] = false;
                        }
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            case 3:
                this.game.paint(graphics);
                return;
            case 4: {
                if (fullRepaint) {
                    paintBackground(graphics);
                    contentTop = (short) paintTitle(graphics, Records.texts[70]);
                }
                if (!fullRepaint && !partialRepaint) {
                    // With neither flag set, nothing is drawn.
                    break;
                }
                // The menu is centred in the space below contentTop. With contentTop 27 and a 60
                // px menu, y = (208 - 27 - 60) / 2 + 27 = 87. paintClipped redraws only that
                // band's background before the menu is drawn.
                int y = (208 - contentTop - pauseMenu.height()) / 2 + contentTop;
                paintClipped(graphics, 0, y, 208, pauseMenu.height());
                pauseMenu.paint(graphics, y);
                return;
            }
            case 5: {
                if (fullRepaint) {
                    paintBackground(graphics);
                    contentTop = (short) paintTitle(graphics, Records.texts[5]);
                }
                if (!fullRepaint && !partialRepaint) {
                    break;
                }
                int y = (208 - contentTop - optionsMenu.height()) / 2 + contentTop;
                paintClipped(graphics, 0, y, 208, optionsMenu.height());
                optionsMenu.paint(graphics, y);
                return;
            }
            case 6:
                if (fullRepaint) {
                    paintBackground(graphics);
                    // Result labels start at x 5, and values are right-aligned at x 203 (anchor
                    // 24), one line apart.
                    int y = paintTitle(graphics, Records.texts[90]);
                    graphics.setColor(16777215);
                    graphics.drawString(Records.texts[88], 5, y, 0);
                    graphics.drawString(resultScore, 203, y, 24);
                    y += lineHeight;
                    graphics.drawString(Records.texts[86], 5, y, 0);
                    graphics.drawString(resultChain, 203, y, 24);
                    y += lineHeight;
                    graphics.drawString(Records.texts[91], 5, y, 0);
                    graphics.drawString(resultTime, 203, y, 24);
                    y += lineHeight;
                    graphics.drawString(Records.texts[92], 5, y, 0);
                    contentTop = (short) (y + lineHeight);
                }
                if (fullRepaint || partialRepaint) {
                    int y = (208 - contentTop - restartMenu.height()) / 2 + contentTop;
                    paintClipped(graphics, 0, y, 208, restartMenu.height());
                    restartMenu.paint(graphics, y);
                }
                return;
            case 7:
                if (fullRepaint) {
                    // Music stops when the level-complete screen is first drawn.
                    if (MainMidlet.music != null) {
                        MainMidlet.music.stop();
                    }
                    paintBackground(graphics);
                    int y = paintTitle(graphics, Records.texts[93]);
                    graphics.setColor(16777215);
                    graphics.drawString(Records.texts[94], 5, y, 0);
                    graphics.drawString(targetText, 203, y, 24);
                    y += lineHeight;
                    y += 4;
                    if (this.game.cellsLeft > 0) {
                        graphics.drawString(cellsLeftText, 5, y, 0);
                        graphics.drawString(penaltyText, 203, y, 24);
                        y += lineHeight;
                        y += 4;
                        graphics.setColor(16752640);
                        graphics.drawString(Records.texts[96], 208 / 2, y, 17);
                        graphics.setColor(16777215);
                        y += lineHeight;
                    } else {
                        graphics.setColor(43008);
                        graphics.drawString(Records.texts[98], 208 / 2, y, 17);
                        graphics.setColor(16777215);
                        y += lineHeight;
                        y += 4;
                        graphics.drawString(Records.texts[99], 5, y, 0);
                        graphics.drawString(bonusText, 203, y, 24);
                        y += lineHeight;
                    }
                    y += 4;
                    // A 1 px rule, 15 px in from each side, separates the lines above from the
                    // total.
                    graphics.fillRect(15, y, 208 - 30, 1);
                    y += 4;
                    graphics.drawString(Records.texts[101], 5, y, 0);
                    graphics.drawString(totalText, 203, y, 24);
                    contentTop = (short) (y + lineHeight);
                    int menuY = (208 - contentTop - levelCompleteMenu.height()) / 2 + contentTop;
                    // The one-entry menu is drawn only on full repaints; this state does not use
                    // the partial path.
                    levelCompleteMenu.paint(graphics, menuY);
                }
                return;
            case 8:
                if (fullRepaint) {
                    paintBackground(graphics);
                    int y = paintTitle(graphics, Records.texts[85]);
                    graphics.setColor(16777215);
                    graphics.drawString(Records.texts[102], 5, y, 0);
                    graphics.drawString(levelText, 203, y, 24);
                    y += lineHeight;
                    graphics.drawString(Records.texts[88], 5, y, 0);
                    graphics.drawString(scoreText, 203, y, 24);
                    y += lineHeight;
                    graphics.drawString(Records.texts[86], 5, y, 0);
                    graphics.drawString(chainText, 203, y, 24);
                    y += lineHeight;
                    graphics.drawString(Records.texts[87], 5, y, 0);
                    graphics.drawString(timeText, 203, y, 24);
                    y += lineHeight;
                    y += 4;
                    // drawWrapped's result is used as the y below the wrapped text, and it becomes
                    // contentTop for the menu.
                    contentTop = MainMidlet.drawWrapped(graphics, Records.format(103, Integer.toString(nextLevel)), 5, y, 198, textFont);
                }
                if (fullRepaint || partialRepaint) {
                    // The menu is placed 4 px above the centre of the remaining space.
                    int y = -4 + (208 - contentTop - gameOverMenu.height()) / 2 + contentTop;
                    paintClipped(graphics, 0, y, 208, gameOverMenu.height());
                    gameOverMenu.paint(graphics, y);
                }
                return;
            case 9:
                if (fullRepaint) {
                    paintBackground(graphics);
                    int y = paintTitle(graphics, Records.texts[85]);
                    graphics.setColor(16777215);
                    graphics.drawString(Records.texts[106], 5, y, 0);
                    graphics.drawString(survivalTimeText, 203, y, 24);
                    y += lineHeight;
                    graphics.drawString(Records.texts[88], 5, y, 0);
                    graphics.drawString(survivalScoreText, 203, y, 24);
                    y += lineHeight;
                    graphics.drawString(Records.texts[86], 5, y, 0);
                    graphics.drawString(survivalChainText, 203, y, 24);
                    y += lineHeight;
                    y += 6;
                    contentTop = MainMidlet.drawWrapped(graphics, Records.texts[107], 5, y, 198, textFont);
                }
                if (fullRepaint || partialRepaint) {
                    int y = (208 - contentTop - survivalOverMenu.height()) / 2 + contentTop;
                    paintClipped(graphics, 0, y, 208, survivalOverMenu.height());
                    survivalOverMenu.paint(graphics, y);
                }
                return;
            case 10: {
                if (fullRepaint) {
                    paintBackground(graphics);
                    int y = paintTitle(graphics, Records.texts[111]);
                    String message = nameEntryReturnState == 8 ? Records.format(112, scoreText) : Records.format(113, survivalTimeText);
                    graphics.setColor(16777215);
                    short bottom = MainMidlet.drawWrapped(graphics, message, 5, y, 198, textFont);
                    contentTop = MainMidlet.drawWrapped(graphics, Records.texts[114], 5, bottom, 198, textFont);
                }
                if (!fullRepaint && !partialRepaint) {
                    break;
                }
                // The entry field is centred as one text line, while the cleared band uses the
                // height of nameEntry's image.
                int y = (208 - contentTop - lineHeight) / 2 + contentTop;
                paintClipped(graphics, 0, y, 208, nameEntry.image.getHeight());
                graphics.setColor(16777215);
                nameEntry.paint(graphics, 5, y);
                // textFont is restored after nameEntry.paint, because the soft key labels are
                // drawn with the Graphics' current font.
                graphics.setFont(textFont);
                return;
            }
            case 11:
                if (fullRepaint) {
                    paintBackground(graphics);
                    int y = paintTitle(graphics, Records.texts[66]);
                    graphics.setColor(16777215);
                    contentTop = MainMidlet.drawWrapped(graphics, Records.texts[65], 5, y, 198, textFont);
                }
                if (fullRepaint || partialRepaint) {
                    int y = (208 - contentTop - lastResumeMenu.height()) / 2 + contentTop;
                    paintClipped(graphics, 0, y, 208, lastResumeMenu.height());
                    lastResumeMenu.paint(graphics, y);
                }
                return;
            case 12:
                if (fullRepaint) {
                    paintBackground(graphics);
                    int y = paintTitle(graphics, Records.texts[2]);
                    graphics.setColor(16777215);
                    graphics.setFont(boldFont);
                    // The header names the page, and arrows at x 11 and x 197 show which way the
                    // other page lies.
                    graphics.drawString(scoreTablePage == 0 ? Records.texts[67] : Records.texts[68], 208 / 2, y, 17);
                    if (scoreTablePage != 0) {
                        MainMidlet.drawGradient(graphics, false, 11, y, 6, 11, 13619199, 33023, 1, -1, 0);
                    }
                    if (scoreTablePage != 1) {
                        MainMidlet.drawGradient(graphics, false, 197, y, 6, 11, 13619199, 33023, 1, 1, 0);
                    }
                    int rowY = y + boldFont.getHeight();
                    rowY += 3;
                    graphics.setColor(65280);
                    String[] names = scoreTablePage == 0 ? levelNames : timeNames;
                    String[] values = scoreTablePage == 0 ? levelScores : timeScores;
                    // Names are drawn in textFont at the left, and values in monoFont
                    // right-aligned so the digits line up.
                    for (int i = 0; i < 8; i++) {
                        graphics.setFont(textFont);
                        graphics.drawString(names[i], 5, rowY, 0);
                        graphics.setFont(monoFont);
                        graphics.drawString(values[i], 203, rowY, 24);
                        rowY += lineHeight;
                    }
                    graphics.setFont(textFont);
                }
                return;
            case 13: {
                if (fullRepaint) {
                    paintBackground(graphics);
                    contentTop = (short) paintTitle(graphics, Records.texts[6]);
                }
                if (!fullRepaint && !partialRepaint) {
                    break;
                }
                int y = (208 - contentTop - helpMenu.height()) / 2 + contentTop;
                paintClipped(graphics, 0, y, 208, helpMenu.height());
                helpMenu.paint(graphics, y);
                return;
            }
            case 14:
                if (fullRepaint || partialRepaint) {
                    paintBackground(graphics);
                    int y = paintTitle(graphics, Records.texts[7]);
                    // An up arrow shows when the text is scrolled down, and a down arrow when more
                    // text lies below the view.
                    if (aboutScroll != 0) {
                        MainMidlet.drawGradient(graphics, true, 98, y + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
                    }
                    y += 16;
                    int bottom = y + textViewHeight;
                    if (aboutScroll != aboutPageCount - 1) {
                        MainMidlet.drawGradient(graphics, true, 98, bottom + 5, 11, 6, 13619199, 33023, 1, 1, 0);
                    }
                    int top = bottom - textViewHeight;
                    graphics.setClip(0, top, 208, textViewHeight);
                    graphics.setColor(16777215);
                    // Each scroll step moves the text up lineHeight + 1 px inside the clipped
                    // view. The translation is undone after drawing, and paint resets the clip
                    // afterwards.
                    graphics.translate(0, -(aboutScroll * (lineHeight + 1)));
                    MainMidlet.drawLines(graphics, aboutLines, 5, top, textFont);
                    graphics.translate(0, aboutScroll * (lineHeight + 1));
                }
                return;
            case 15:
                if (fullRepaint || partialRepaint) {
                    paintBackground(graphics);
                    int y = paintTitle(graphics, Records.texts[4]);
                    if (resetScroll != 0) {
                        MainMidlet.drawGradient(graphics, true, 98, y + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
                    }
                    y += 16;
                    int bottom = y + textViewHeight;
                    if (resetScroll != resetPageCount - 1) {
                        MainMidlet.drawGradient(graphics, true, 98, bottom + 5, 11, 6, 13619199, 33023, 1, 1, 0);
                    }
                    int top = bottom - textViewHeight;
                    graphics.setClip(0, top, 208, textViewHeight);
                    graphics.translate(0, -(resetScroll * (lineHeight + 1)));
                    graphics.setColor(16777215);
                    // The reset text and its menu are drawn inside the same scrolled view, 4 px
                    // apart, so the menu scrolls into view with the text.
                    contentTop = MainMidlet.drawWrapped(graphics, Records.texts[54], 5, top, 198, textFont);
                    int menuY = contentTop + 4;
                    resetMenu.paint(graphics, menuY);
                    graphics.translate(0, resetScroll * (lineHeight + 1));
                    graphics.setClip(0, 0, 208, 208);
                }
                return;
            case 16:
                if (fullRepaint) {
                    paintBackground(graphics);
                    int y = paintTitle(graphics, Records.texts[8] + "?");
                    graphics.setColor(16777215);
                    contentTop = MainMidlet.drawWrapped(graphics, Records.texts[64], 5, y, 198, textFont);
                }
                if (fullRepaint || partialRepaint) {
                    int y = (208 - contentTop - exitMenu.height()) / 2 + contentTop;
                    paintClipped(graphics, 0, y, 208, exitMenu.height());
                    exitMenu.paint(graphics, y);
                }
                return;
            case 17:
                if (this.slotScreenBlocked) {
                    return;
                }
                if (fullRepaint) {
                    paintBackground(graphics);
                    int y = paintTitle(graphics, Records.texts[89]);
                    graphics.setFont(boldFont);
                    graphics.setColor(16777215);
                    graphics.drawString(Records.modeNames[selectedSlot], 208 / 2, y, 17);
                    if (selectedSlot != 0) {
                        MainMidlet.drawGradient(graphics, false, 11, y, 6, 11, 13619199, 33023, 1, -1, 0);
                    }
                    if (selectedSlot != 2) {
                        MainMidlet.drawGradient(graphics, false, 197, y, 6, 11, 13619199, 33023, 1, 1, 0);
                    }
                    graphics.setColor(16777215);
                    graphics.setFont(textFont);
                    int imageY = y + boldFont.getHeight();
                    Image image;
                    if (selectedSlot == 0) {
                        image = this.slotImages[0];
                    } else {
                        // Slots 1 and 2 show their locked image until slot 0 reaches progress 2 or
                        // slot 1 reaches progress 4, the same rules that handleInput enforces.
                        image = selectedSlot == 1 && slotProgress[0] >= 2 || selectedSlot == 2 && slotProgress[1] >= 4 ? this.slotImages[selectedSlot] : this.lockedSlotImages[selectedSlot];
                    }
                    graphics.drawImage(image, 208 / 2, imageY, 17);
                    imageY += 70;
                    // Progress is shown as n/8, capped at 8.
                    int completed = Math.min(slotProgress[selectedSlot], 8);
                    graphics.drawString(new StringBuffer().append(Records.slotTitles[selectedSlot]).append(": ").append(completed).append("/").append(8).toString(), 208 / 2, imageY, 17);
                    int infoY = imageY + lineHeight;
                    if (playMode == 1) {
                        // Level play shows 4 times the progress; survival shows the best time.
                        graphics.drawString(new StringBuffer().append(Records.texts[108]).append(": ").append(4 * slotProgress[selectedSlot]).toString(), 208 / 2, infoY, 17);
                        return;
                    }
                    graphics.drawString(new StringBuffer().append(Records.texts[110]).append(": ").append(MainMidlet.formatTime(slotBestTimes[selectedSlot])).toString(), 208 / 2, infoY, 17);
                }
                return;
            case 18:
                if (fullRepaint) {
                    paintBackground(graphics);
                    int y = paintTitle(graphics, Records.texts[77] + "?");
                    graphics.setColor(16777215);
                    int boxY = MainMidlet.drawWrapped(graphics, Records.texts[58], 5, y, 198, textFont);
                    boxY += 4;
                    graphics.setColor(0);
                    // A black box, 10 px in from each side, holds the saved mode name at the left
                    // and the saved level at the right.
                    graphics.fillRect(10, boxY - 1, 208 - (10 * 2), lineHeight + 2);
                    String modeName = Records.modeNames[savedSlot];
                    graphics.setColor(255);
                    graphics.setFont(boldFont);
                    graphics.drawString(modeName, 16, boxY, 0);
                    graphics.drawString(Records.format(59, Integer.toString(savedLevel)), 208 - 16, boxY, 24);
                    graphics.setFont(textFont);
                    // contentTop is the box line plus the bold line height and a 12 px gap.
                    contentTop = (short) (boxY + (boldFont.getHeight() + 12));
                }
                if (fullRepaint || partialRepaint) {
                    // The resume menu sits directly under the box rather than centred.
                    short menuY = contentTop;
                    paintClipped(graphics, 0, menuY, 208, resumeMenu.height());
                    resumeMenu.paint(graphics, menuY);
                }
                return;
            case 19:
                if (fullRepaint) {
                    paintBackground(graphics);
                    int y = paintTitle(graphics, Records.texts[62]);
                    graphics.setColor(16777215);
                    contentTop = MainMidlet.drawWrapped(graphics, Records.texts[61], 5, y, 198, textFont);
                }
                if (fullRepaint || partialRepaint) {
                    int y = (208 - contentTop - startLevelMenu.height()) / 2 + contentTop;
                    paintClipped(graphics, 0, y, 208, startLevelMenu.height());
                    startLevelMenu.paint(graphics, y);
                }
                return;
            case 20:
                if (fullRepaint) {
                    paintBackground(graphics);
                    int y = paintTitle(graphics, Records.texts[78] + "?");
                    graphics.setColor(16777215);
                    contentTop = MainMidlet.drawWrapped(graphics, Records.texts[63], 5, y, 198, boldFont);
                }
                if (fullRepaint || partialRepaint) {
                    int y = (208 - contentTop - quitMenu.height()) / 2 + contentTop;
                    paintClipped(graphics, 0, y, 208, quitMenu.height());
                    quitMenu.paint(graphics, y);
                }
                return;
            case 21:
                if (fullRepaint) {
                    paintBackground(graphics);
                    int y = paintTitle(graphics, Records.texts[115]);
                    if (unlockText != null) {
                        graphics.setColor(16777215);
                        graphics.drawString(unlockText, 5, y, 0);
                        y += lineHeight;
                        y += 4;
                    }
                    if (rewardText != null) {
                        graphics.setColor(43008);
                        y = MainMidlet.drawWrapped(graphics, rewardText, 5, y, 198, textFont);
                        y += 4;
                    }
                    graphics.setColor(16777215);
                    contentTop = MainMidlet.drawWrapped(graphics, summaryText, 5, y, 198, textFont);
                    int menuY = (208 - contentTop - modeCompleteMenu.height()) / 2 + contentTop;
                    modeCompleteMenu.paint(graphics, menuY);
                }
                return;
            case 28:
                if (fullRepaint || partialRepaint) {
                    paintBackground(graphics);
                    int y = paintTitle(graphics, Records.texts[142]);
                    if (firstHelpScroll != 0) {
                        MainMidlet.drawGradient(graphics, true, 98, y + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
                    }
                    y += 16;
                    int bottom = y + firstHelpViewHeight;
                    if (firstHelpScroll != firstHelpPageCount - 1) {
                        MainMidlet.drawGradient(graphics, true, 98, bottom + 5, 11, 6, 13619199, 33023, 1, 1, 0);
                    }
                    int top = bottom - firstHelpViewHeight;
                    graphics.setClip(0, top, 208, firstHelpViewHeight);
                    graphics.translate(0, -(firstHelpScroll * (lineHeight + 1)));
                    graphics.setColor(16777215);
                    MainMidlet.drawLines(graphics, firstHelpLines, 5, top, textFont);
                    graphics.translate(0, firstHelpScroll * (lineHeight + 1));
                    graphics.setClip(0, 0, 208, 208);
                }
                return;
            case 29:
                if (fullRepaint || partialRepaint) {
                    paintBackground(graphics);
                    int y = paintTitle(graphics, Records.texts[143]);
                    if (secondHelpScroll != 0) {
                        MainMidlet.drawGradient(graphics, true, 98, y + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
                    }
                    y += 16;
                    int bottom = y + secondHelpViewHeight;
                    if (secondHelpScroll != secondHelpPageCount - 1) {
                        MainMidlet.drawGradient(graphics, true, 98, bottom + 5, 11, 6, 13619199, 33023, 1, 1, 0);
                    }
                    int top = bottom - secondHelpViewHeight;
                    graphics.setClip(0, top, 208, secondHelpViewHeight);
                    graphics.translate(0, -(secondHelpScroll * (lineHeight + 1)));
                    graphics.setColor(16777215);
                    MainMidlet.drawLines(graphics, secondHelpLines, 5, top, textFont);
                    graphics.translate(0, secondHelpScroll * (lineHeight + 1));
                    graphics.setClip(0, 0, 208, 208);
                }
                return;
            case 30:
                if (fullRepaint || partialRepaint) {
                    paintBackground(graphics);
                    int y = paintTitle(graphics, Records.texts[144]);
                    if (thirdHelpScroll != 0) {
                        MainMidlet.drawGradient(graphics, true, 98, y + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
                    }
                    y += 16;
                    int bottom = y + thirdHelpViewHeight;
                    if (thirdHelpScroll != thirdHelpPageCount - 1) {
                        MainMidlet.drawGradient(graphics, true, 98, bottom + 5, 11, 6, 13619199, 33023, 1, 1, 0);
                    }
                    int top = bottom - thirdHelpViewHeight;
                    graphics.setClip(0, top, 208, thirdHelpViewHeight);
                    graphics.translate(0, -(thirdHelpScroll * (lineHeight + 1)));
                    graphics.setColor(16777215);
                    MainMidlet.drawLines(graphics, thirdHelpLines, 5, top, textFont);
                    graphics.translate(0, thirdHelpScroll * (lineHeight + 1));
                    graphics.setClip(0, 0, 208, 208);
                }
                return;
            default:
                break;
        }
    }

    /**
     * Repaints just the background inside the given band, then restores the full-screen clip, so a
     * menu can be redrawn without clearing the rest of the screen.
     */
    public final void paintClipped(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        paintBackground(g);
        g.setClip(0, 0, 208, 208);
    }

    /**
     * Black fill first, then the background image centred (anchor 3) when it is loaded.
     */
    public final void paintBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        if (this.background != null) {
            g.drawImage(this.background, 208 / 2, 208 / 2, 3);
        }
    }

    /** Draws a centred title and returns the y position below it. */
    public final int paintTitle(Graphics g, String str) {
        int labelLength = titleFont.stringWidth(str);
        g.setColor(16777215);
        // Centred by hand on x 104, half of 208, using titleFont's width. The returned y leaves 6
        // px above and below the title line.
        g.drawString(str, 104 - labelLength / 2, 6, 20);
        return titleHeight + 6 + 6;
    }

    public final void prepareResults() {
        // restartLevel is level + 1 for a positive level, otherwise 4 * -level: level 6 gives 7
        // and level -2 gives 8. The skip choice appears when difficulty reaches the next
        // checkpoint. For example, restartLevel 7 gives checkpoint 2, so difficulty 2 or more adds
        // skipLevel 8.
        resultScore = Integer.toString(this.game.totalPoints);
        resultChain = Integer.toString(this.game.maxChain);
        resultTime = MainMidlet.formatTime(this.game.elapsedTime / 1000);
        restartLevel = (short) (1 + (this.game.level > 0 ? (int) this.game.level : 4 * -this.game.level - 1));
        restartMenu.labels = new String[]{Records.format(83, Integer.toString(restartLevel))};
        int nextCheckpoint = restartLevel / 4 + 1;
        restartMenu.selected = 0;
        if (this.game.difficulty >= nextCheckpoint) {
            skipLevel = (short) (nextCheckpoint * 4);
            String[] sArr = {Records.format(83, Integer.toString(restartLevel)), Records.format(84, Integer.toString(skipLevel))};
            restartMenu.labels = sArr;
        }
    }

    public final boolean toggleSetting(int which) {
        // Flips the stored 0/1 value and returns true when the setting is now on. A stored 0
        // becomes 1, enabled is true and the on label is shown.
        int value = Records.readInt(0, 0, which);
        Records.writeInt(0, 0, which, 1 - value);
        boolean enabled = value == 0;
        optionsLabels[which] = enabled ? Records.onLabels[which] : Records.offLabels[which];
        // For sound, music stops when it is turned off and note 32 plays as feedback. For
        // vibration, the new setting applies and a 500 ms vibration follows.
        if (which == 0) {
            if (!enabled && MainMidlet.music != null) {
                MainMidlet.music.stop();
            }
            MainMidlet.setSoundEnabled(enabled);
            MainMidlet.playNote(32);
        } else if (which == 1) {
            MainMidlet.setVibration(enabled);
            MainMidlet.vibrate(500);
        }
        return enabled;
    }

    /** Replaces the first occurrence of old in source; returns source unchanged if absent. */
    public static final String replace(String source, String old, String target) {
        int index;
        String result;
        if ((index = source.indexOf(old)) != -1) {
            // Only the first match changes: replace("a%Ub%U", "%U", "x") gives "axb%U".
            result = new StringBuffer().append(source.substring(0, index)).append(target).append(source.substring(index + old.length())).toString();
        } else {
            result = source;
        }
        return result;
    }
}
