/*
 * Runs a falling-block puzzle game on a MIDP canvas. run loads the images and tables, then
 * handleKey takes input, update advances the game and paint draws it. Cells come from a fixed pool
 * of 180 and move between places: the new-row strip at the top (activeCells), ten 17-slot column
 * rings (stacks), cells moving down to the cursor (fallingCells), cells carried above it
 * (pendingCells) and cells thrown back toward their column (reserveStacks). Cleared cells go back
 * to the pool. Pressure builds over time until raisePressure pushes the new row onto every column,
 * and checkPressure ends the game when a column has no room. update runs tick and then
 * updateDirty, and paint draws only what those dirty flags mark, then clears them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in instance fields shared by the update and paint paths, while the loaded
 * tables are static. Cell instances reach this object through Cell.board, which the constructor
 * sets.
 */
public final class StackGame extends Thread {

    public GameScreen canvas;

    public static byte[] curveTable;
    public static byte[] scoreTable;
    public static byte[][] shapeTables;
    public static byte[][] pieceTables;
    public static byte[] frameTable;
    /**
     * Points per removed cell, indexed by cell kind in removeCell.
     */
    public static byte[] rowScore;
    /**
     * Only the first five entries are read: loadLevelData multiplies the one for the current
     * puzzle by 5000 to get its target score.
     */
    public static byte[] speedTable;
    /**
     * One table per mode, indexed by min(difficulty, 8). Multiplied by 15000, the entry gives the
     * power charge time in milliseconds.
     */
    public static byte[][] timeTables;
    /**
     * Mode 0 lock length in seconds, indexed by min(difficulty, 8); the star key multiplies it by
     * 1000.
     */
    public static byte[] powerTable;
    /**
     * Per-difficulty percentage that markBlocks compares with a 0..98 roll in mode 1.
     */
    public static byte[] chanceTable;

    /**
     * The row of new cells waiting in the top strip, one per column. raisePressure pushes them
     * onto the stacks and spawnRow refills every slot.
     */
    public Cell[] activeCells;
    /**
     * Free list of cells used as a stack: poolCount is the number of free entries, taking a cell
     * decrements it, and returning one stores it at poolCount and increments it.
     */
    public Cell[] cellPool;
    public short poolCount;

    /**
     * Per-column rings. stackSize counts the cells, and a column that reaches 17 makes
     * checkPressure end the game.
     */
    public Cell[][] stacks;
    public byte[] stackHead;
    public byte[] stackTail;
    public byte[] stackSize;

    /**
     * Cells pulled from the cursor column that are still moving toward the carry slots. Their
     * count plus pendingCount never exceeds 6 because pullColumn takes at most 6 - pendingCount
     * cells.
     */
    public Cell[] fallingCells;
    public byte fallingCount;

    /**
     * Cells carried above the cursor. Index 0 sits lowest, at position 138, and each later one is
     * 9 px higher.
     */
    public Cell[] pendingCells;
    public byte pendingCount;

    /**
     * Cells thrown back up from the cursor, one ring per column, with the same head/tail layout as
     * stacks. A cell that docks is copied into the stack but stays here until flushReserve empties
     * the ring.
     */
    public Cell[][] reserveStacks;
    public byte[] reserveHead;
    public byte[] reserveTail;
    public byte[] reserveSize;

    /**
     * Below zero is a timed puzzle (-1 is the first), zero is endless free play, and above zero is
     * a numbered level.
     */
    public short level;

    /**
     * True while any falling cell has not reached its slot; handleKey refuses moves and drops
     * until updateFalling clears it.
     */
    public boolean blocked;
    /**
     * Set when a reserve cell docks, so that tick runs flushReserve once every reserve cell has
     * settled.
     */
    public boolean pieceMoved;
    /**
     * True from the moment cells are set to explode until removeCell runs, and it holds back
     * reserve flushing, event checks and new-row pressure.
     */
    public boolean matchPending;
    /**
     * flashing marks the one-row slide after a new row is pushed, and warnTimer drives it from 99
     * up to 900 in hundreds.
     */
    public boolean flashing;
    public int warnTimer;

    public byte cursorColumn;
    public byte mode;

    /**
     * Counts removed cells (removeCell adds one per cell) against lineGoal.
     */
    public short linesCleared;
    /**
     * Vertical scroll of the background wave image, from 0 to 164, stepped once a second in
     * advanceTimers.
     */
    public short scrollOffset;
    public short waveTimer;
    /**
     * Per-column bounce after a cell docks. It runs from 360 down to 0 and gives an offset of 0 to
     * 3 px, peaking at 180.
     */
    public short[] bumpTimers;
    /**
     * Cursor dip after cells land in the carry slots. It runs from 160 down to 0 and gives a 1 px
     * drop while it is between 1 and 80.
     */
    public short shakeTimer;
    public long lastTime;
    /**
     * While positive, no pressure builds and the pressure banner is shown. resolveMarked sets it
     * to 10000.
     */
    public short comboTimer;
    /**
     * Milliseconds of accumulated pressure. checkPressure compares it with a limit derived from
     * pressureLimit.
     */
    public int pressure;
    public short cycleTimer;
    public int elapsedTime;
    public boolean running;
    public byte pieceKinds;
    /**
     * Danger blink: -1 means off, and otherwise it counts down from 1000 and restarts. The danger
     * banner shows above 500.
     */
    public short hintTimer;
    public byte bonusLevel;
    public boolean bonusReady;
    public boolean comboReady;
    /**
     * Cells still on the board, counted for the whole-board clear bonus in removeCell.
     */
    public short cellsLeft;
    /**
     * Per-kind cooldowns in milliseconds, set to 15000 in free play by removeCell and counted down
     * by advanceTimers.
     */
    public short[] cooldowns;
    /**
     * In free play, pressure, the power charge and the clock stay still until this turns true on
     * the first chain or power use.
     */
    public boolean fastFall;
    public boolean quitRequested;
    /**
     * -1 while playing. A game-over sequence sets it to 2700, it counts down to 0, and at 0
     * checkEvents finishes the game.
     */
    public short introTimer;
    public boolean warningShown;
    public short[] sparkX;
    public short[] sparkY;
    public int score;
    public int totalPoints;
    public byte dropSpeed;
    public int targetScore;
    public byte maxChain;
    public byte peakChain;
    public int survivalTime;
    public byte chain;
    public byte lastChain;
    public int chainScore;
    public boolean chainReady;
    public short chainTimer;
    public short chainWindow;
    public byte difficulty;
    /**
     * Remaining charge time of the power in milliseconds. At 0 the star key can use the power.
     */
    public int bonusProgress;
    public int bonusTotal;
    /**
     * 750 ms slide-in of the full power bar, started when the charge completes.
     */
    public short penaltyTimer;
    /**
     * Remaining power time in milliseconds, with lockTotal as its starting value; 0 means no power
     * is active.
     */
    public short lockTimer;
    public short lockTotal;
    public boolean spawnEnabled;
    /**
     * Mode 0 power state: 0 idle, 1 requested by the drop key, 2 after explodeAtCursor has fired
     * and until an explosion finishes.
     */
    public byte liftState;
    public boolean stageOneTriggered;
    public boolean stageTwoTriggered;
    /**
     * -1 when no message box is shown. Otherwise the box's opening animation runs from 360 down to
     * 0, and at 0 the box waits for input.
     */
    public short transitionTimer;
    public byte titleIndex;
    public String[] menuLines;
    public short selectedRow;
    public short rowCount;
    public short[] effectTimers;
    public String[] effectTexts;

    // Neighbour directions for Cell.neighbor: 0 lane - 1, 1 row - 1, 2 row + 1, 3 lane + 1.
    public static final byte[] rowOffsets = {0, -1, 1, 0};
    public static final byte[] laneOffsets = {-1, 0, 0, 1};

    /**
     * Distance the soft-key label slides off screen over the last 1200 ms of splashTimer.
     */
    public static final short scrollRange = (short) (208 - GameScreen.softKeyY);
    public static final byte titleWidth = (byte) GameScreen.textFont.stringWidth(Records.texts[70]);
    public static final byte subtitleWidth = (byte) GameScreen.textFont.stringWidth(Records.texts[79]);

    public short splashTimer;
    /**
     * Spawn weights per special kind and tier: rows 0..3 for kinds 8..11, rows 4..6 for kinds
     * 12..14, row 7 for wild cells. The columns are the three tiers chosen in spawnRow.
     */
    public byte[][] weights;
    public byte spawnWeightA;
    public byte spawnWeightB;
    public short lineGoal;
    public byte maxAdjacent;
    public short gapLimit;
    public short pressureLimit;

    public boolean timeUp;
    public boolean needsRedraw;
    public boolean scoreDirty;
    public boolean timerDirty;
    public boolean scrollDirty;
    public boolean newColumn;
    public boolean shakeDirty;
    public boolean waveDirty;
    public boolean pressureDirty;
    public boolean barDirty;
    public boolean effectDirty;
    public boolean[] columnDirty;
    public boolean[] reserveDirty;
    public boolean[] cellDirty;
    public boolean fullRepaint;
    public boolean selectionDirty;
    public boolean warningDirty;
    public boolean overlayDirty;

    /**
     * Off-screen copy of the 180 x 165 board. paintCells draws changed cells into it, and
     * paintFlash and paintActive copy it to the screen.
     */
    public Image buffer;
    public Image[][] cellImages;
    public Image waveImage;
    public Image bottomBar;
    public Image rightBar;
    public Image dangerBanner;
    public Image pressureBanner;
    public Image stopBanner;
    public Image pauseBanner;
    public Image bonusBar;
    public Image bonusBanner;
    public Image[] chainImages;
    public Image[] sparkImages;
    public Image bossImage;
    public Image[] dropImages;
    public Image[] liftImages;
    public Image[] eventImages;
    public Image[] hitImages;

    /**
     * Indexed by basic kind 0..5 for the cursor beam colour; index 6 is used when no basic kind is
     * carried.
     */
    public static final int[] palette = {4194304, 12288, 80, 4210688, 4194368, 16448, 4210752};

    /**
     * Only read when MainMidlet.cheatsEnabled, where it divides animation speed.
     */
    public int speedFactor = 1;
    public boolean clearPending = false;
    public boolean bonusPending = false;
    public boolean fastPending = false;

    public StackGame(GameScreen owner) {
        // Set before any Cell is built so that each Cell can reach the game through the static
        // board.
        Cell.board = this;
        canvas = owner;

        // Every cell the game uses comes from here: 10 for the new row and at most 170 across the
        // board and in flight.
        cellPool = new Cell[180];
        for (int i = 0; i < 180; i++) {
            cellPool[i] = new Cell((byte) i);
        }
        poolCount = 180;

        // Reserve cells that have already docked share cells with the stacks, so clearBoard
        // returns them to the pool only once.
        activeCells = new Cell[10];

        // Each column is a 17-slot ring. stackHead is the cell nearest the cursor (largest position),
        // and stackTail - 1 is the newest row at the top. Every push or pop keeps head + size
        // equal to tail modulo 17.
        stacks = new Cell[10][17];
        stackHead = new byte[10];
        stackTail = new byte[10];
        stackSize = new byte[10];

        // The carry area holds at most six cells, split between fallingCells and pendingCells.
        fallingCells = new Cell[6];
        fallingCount = 0;
        pendingCells = new Cell[6];
        pendingCount = 0;

        reserveStacks = new Cell[10][17];
        reserveHead = new byte[10];
        reserveTail = new byte[10];
        reserveSize = new byte[10];

        weights = new byte[8][3];
        // Replaced by the loaded table in loadTables; this array only exists until then.
        frameTable = new byte[10];

        bumpTimers = new short[10];
        columnDirty = new boolean[10];
        reserveDirty = new boolean[10];
        cellDirty = new boolean[10];
        cooldowns = new short[6];
        sparkX = new short[7];
        sparkY = new short[7];
        effectTimers = new short[5];
        effectTexts = new String[5];
        effectTexts[3] = Records.texts[44];
        effectTexts[4] = Records.texts[45];
        effectTexts[1] = Records.texts[49];

        dropImages = new Image[3]; // 12-14
        chainImages = new Image[4]; // 44 45 46 45
        sparkImages = new Image[5]; // 39 40 41 42 43
        liftImages = new Image[3]; // 24-26
        eventImages = new Image[8]; // 27-34
        hitImages = new Image[3]; // 36-37
    }

    /**
     * Reads /0.rpk as four groups, each a count followed by that many short sizes. It then reads
     * the matching blobs from /1.rpk in the same group order. Any exception is printed and ends
     * loading.
     */
    public final void run() {
        try {
            byte[][] blobs = null;
            short maxSize = 0;
            DataInputStream indexStream = new DataInputStream(getClass().getResourceAsStream("/0.rpk"));
            short[][] sizes = new short[4][];
            for (int group = 0; group < 4; group++) {
                short count = indexStream.readShort();
                sizes[group] = new short[count];
                for (int index = 0; index < count; index++) {
                    short size = indexStream.readShort();
                    sizes[group][index] = size;
                    // The decode buffer must fit the largest image in group 1, since every cell
                    // image is read into the same buffer.
                    if (group == 1 && size > maxSize) {
                        maxSize = size;
                    }
                }
            }
            indexStream.close();

            DataInputStream imageStream = new DataInputStream(getClass().getResourceAsStream("/1.rpk"));
            byte[] decodeBuffer = new byte[maxSize];
            for (int group = 0; group < 4; group++) {
                switch (group) {
                    case 0:
                        // Group 0 blobs are the five palette patches that loadCellImages writes
                        // into the kind 0 images to make kinds 1..5.
                        blobs = new byte[sizes[group].length][];
                        readBlobs(sizes[group], imageStream, blobs);
                        break;
                    case 1:
                        loadCellImages(sizes[group], imageStream, decodeBuffer, blobs);
                        break;
                    case 2:
                        break;
                    case 3:
                        loadTables(sizes[3], imageStream);
                        break;
                }
            }
            imageStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills blobs[i] with exactly sizes[i] bytes from the stream, in order. A read failure is
     * printed and that blob is left partly filled.
     */
    private final void readBlobs(short[] sizes, DataInputStream stream, byte[][] blobs) {
        for (int i = 0; i < sizes.length; i++) {
            blobs[i] = new byte[sizes[i]];
            try {
                stream.readFully(blobs[i]);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds cellImages[kind][frame] for kinds 0..14, taking size entries in order for each frame
     * that is read from the stream. Kind 0 is read once and copied into kinds 1..5: frames 1..3
     * are shared as is, and the other frames are decoded again after a palette patch. The loop
     * then jumps from kind 0 straight to kind 6.
     */
    private final void loadCellImages(short[] sizes, DataInputStream stream, byte[] buffer, byte[][] blobs) throws IOException {
        int sizeIndex = 0;
        cellImages = new Image[15][];
        for (byte kind = 0; kind < 15; kind++) {
            int count;
            if (Cell.isBasic(kind)) {
                count = 14;
            } else if (kind == 6) {
                count = 12;
            } else if (kind == 14) {
                count = 12;
            } else {
                count = 6;
            }
            cellImages[kind] = new Image[count];

            if (kind == 0) {
                for (int k = 1; k < 6; k++) {
                    cellImages[kind + k] = new Image[count];
                }
            }

            for (int frame = 0; frame < count; frame++) {
                // Frame 0 exists only for kinds where Cell.isPowered holds. For other kinds it
                // stays null and no size entry is used for it.
                if (frame != 0 || Cell.isPowered(kind)) {
                    // Frames 1..3 of kinds that are neither basic nor special reuse kind 0's
                    // images, which are already built by then.
                    if (Cell.isBasic(kind) || Cell.isSpecial(kind) || frame < 1 || frame >= 4) {
                        // The last two frames of kinds 6 and 14 repeat earlier ones without
                        // reading. With count 12, frame 10 gives q 3, r 2 and offset 4, so it
                        // copies frame 6. Frame 11 gives r 3 and offset 6, so it copies frame 5.
                        if (kind == 6 && frame >= count - 2) {
                            int q = (frame - 4) / 2;
                            int r = ((frame - 4) % 2 + 2 * (1 + (q - 3)));
                            int offset = 2 * r;
                            cellImages[kind][frame] = cellImages[kind][frame - offset];
                        } else if (kind == 14 && frame >= count - 2) {
                            int q = (frame - 4) / 2;
                            int r = ((frame - 4) % 2 + 2 * (1 + (q - 3)));
                            int offset = 2 * r;
                            cellImages[kind][frame] = cellImages[kind][frame - offset];
                        } else {
                            short length = sizes[sizeIndex];
                            sizeIndex++;
                            // The bytes are read even when the frame below reuses an earlier
                            // image, so the stream stays in step with the size list.
                            stream.readFully(buffer, 0, length);

                            // Odd frames above 4 are duplicates of the frame before them; for
                            // example, frame 7 shows the same image as frame 6.
                            if (frame <= 4 || frame % 2 != 1) {
                                cellImages[kind][frame] = Image.createImage(buffer, 0, length);
                            } else {
                                cellImages[kind][frame] = cellImages[kind][frame - 1];
                            }

                            if (kind == 0) {
                                for (int i = 1; i < 6; i++) {
                                    if (frame >= 1 && frame < 4) {
                                        cellImages[kind + i][frame] = cellImages[kind][frame];
                                    } else if (frame <= 4 || frame % 2 != 1) {
                                        // palette blob patched into the image data
                                        System.arraycopy(blobs[i - 1], 0, buffer, 41, blobs[i - 1].length);
                                        cellImages[kind + i][frame] = Image.createImage(buffer, 0, length);
                                    } else {
                                        cellImages[kind + i][frame] = cellImages[kind + i][frame - 1];
                                    }
                                }
                            }
                        }
                    } else {
                        cellImages[kind][frame] = cellImages[0][frame];
                    }
                }
            }
            if (kind == 0) {
                // Together with the loop's increment this moves from kind 0 to kind 6, because
                // kinds 1..5 were filled in place.
                kind = (byte) (kind + 5);
            }
        }
        // Asks for a collection once the decode buffer and blob arrays are no longer needed.
        System.gc();
    }

    /**
     * Loads HUD and effect images by resource index. With force false, the mode-specific images
     * are loaded only for the current mode. startGame passes true on the first game, so every
     * mode's images are then present.
     */
    private final void loadSprites(boolean force) {
        waveImage = MainMidlet.loadImage(4);
        bottomBar = MainMidlet.loadImage(16);
        rightBar = MainMidlet.loadImage(19);
        dangerBanner = MainMidlet.loadImage(20);
        pressureBanner = MainMidlet.loadImage(21);
        stopBanner = MainMidlet.loadImage(23);
        pauseBanner = MainMidlet.loadImage(22);
        bonusBar = MainMidlet.loadImage(17);
        bonusBanner = MainMidlet.loadImage(18);
        for (int i = 0; i < 4; i++) {
            if (i < 3) {
                chainImages[i] = MainMidlet.loadImage(44 + i);
            } else {
                // Slot 3 reuses slot 1, so the four-step chain blink cycles 44, 45, 46, 45.
                chainImages[i] = chainImages[4 - i];
            }
        }

        for (int i = 0; i < 5; i++) {
            sparkImages[i] = MainMidlet.loadImage(39 + i);
        }

        if (force || mode == 2) {
            bossImage = MainMidlet.loadImage(38);
        }

        for (int i = 0; i < 3; i++) {
            if (force || mode == i) {
                dropImages[i] = MainMidlet.loadImage(12 + i);
            }
        }

        if (force || mode == 0) {
            for (int i = 0; i < 3; i++) {
                liftImages[i] = MainMidlet.loadImage(24 + i);
            }
        }

        if (force || mode == 1) {
            for (int i = 0; i < 8; i++) {
                eventImages[i] = MainMidlet.loadImage(27 + i);
            }
        }

        for (int i = 0; i < 3; i++) {
            if ((force || mode == i) && (i == 1 || i == 2)) {
                // Only modes 1 and 2 draw a hit image, so slot 0 stays null; slot 1 gets index 36
                // and slot 2 gets 37.
                hitImages[i] = MainMidlet.loadImage(36 + (i - 1));
            }
        }
    }

    /**
     * Splits group 3 into named tables by fixed blob position: 0..13 piece tables, 14..19 shape
     * tables, then frame, curve, score, row-score and speed tables, three time tables, then the
     * power and chance tables.
     */
    private final void loadTables(short[] sizes, DataInputStream stream) {
        byte[][] blobs = new byte[sizes.length][];
        readBlobs(sizes, stream, blobs);

        pieceTables = new byte[14][];
        for (int i = 0; i < 14; i++) {
            pieceTables[i] = blobs[i];
        }

        shapeTables = new byte[6][];
        for (int i = 0; i < 6; i++) {
            shapeTables[i] = blobs[i + 14];
        }

        frameTable = blobs[20];
        curveTable = blobs[21];
        scoreTable = blobs[22];
        rowScore = blobs[23];
        speedTable = blobs[24];

        timeTables = new byte[3][];
        for (int i = 0; i < 3; i++) {
            timeTables[i] = blobs[i + 25];
        }

        powerTable = blobs[28];
        chanceTable = blobs[29];
    }

    /**
     * Starts a run in the given mode and then enters the given level. boost is the percentage of
     * the power charge that is already done. Example: a time entry of 4 gives a bonusTotal of
     * 60000, and boost 25 leaves 45000 ms still to charge.
     */
    public final void startGame(byte mode, short level, byte difficulty, int score, int boost) {
        // loading is on and a repaint is flushed before loading begins; it is turned off at
        // the end.
        GameScreen.loading = true;
        ((Canvas) canvas).repaint();
        canvas.flushRepaint();
        this.mode = mode;
        this.difficulty = difficulty;
        this.score = score;

        // Increments the stored counter at record (2, 0, 3); checkEvents sets it back to 0 when a
        // level is won.
        Records.writeInt(2, 0, 3, Records.readInt(2, 0, 3) + 1);

        bonusTotal = 1000 * (15 * timeTables[this.mode][Math.min(this.difficulty, 8)]);
        bonusProgress = (100 - boost) * bonusTotal / 100;

        // The sprite images are loaded once, on the first game, and kept for later games.
        if (bottomBar == null) {
            loadSprites(true);
        }
        startLevel(level);
        GameScreen.loading = false;
    }

    /**
     * Returns every cell still held (new row, stacks, reserves, falling and carried) to the pool
     * and resets every ring index. Afterwards poolCount is back to 180 as long as each cell was
     * held in one place only.
     */
    private final void clearBoard() {
        for (byte col = 0; col < 10; col = (byte) (col + 1)) {
            bumpTimers[col] = 0;

            Cell cell;
            if ((cell = activeCells[col]) != null) {
                cellPool[poolCount] = cell;
                poolCount++;
                cell.clearState();
            }
            activeCells[col] = null;

            Cell[] stack = stacks[col];
            for (int row = 0; row < 17; row = (byte) (row + 1)) {
                Cell stacked;
                if ((stacked = stack[row]) != null) {
                    cellPool[poolCount] = stacked;
                    poolCount++;
                    stacked.clearState();
                }
                stack[row] = null;
            }

            stackHead[col] = 0;
            stackTail[col] = 0;
            stackSize[col] = 0;

            Cell[] reserve = reserveStacks[col];
            for (int row = 0; row < 17; row = (byte) (row + 1)) {
                Cell reserved;
                // A reserve cell whose state is 0 has already docked and is in the stack ring,
                // which returned it above. Skipping it keeps the pool from getting the same cell
                // twice.
                if ((reserved = reserve[row]) != null && reserved.state != 0) {
                    cellPool[poolCount] = reserved;
                    poolCount++;
                    reserved.clearState();
                }
                reserve[row] = null;
            }
            reserveHead[col] = 0;
            reserveTail[col] = 0;
            reserveSize[col] = 0;
        }

        for (int i = 0; i < 6; i++) {
            Cell falling;
            if ((falling = fallingCells[i]) != null) {
                cellPool[poolCount] = falling;
                poolCount++;
                falling.clearState();
            }
            fallingCells[i] = null;
        }
        fallingCount = 0;

        for (int i = 0; i < 6; i++) {
            Cell pending;
            if ((pending = pendingCells[i]) != null) {
                cellPool[poolCount] = pending;
                poolCount++;
                pending.clearState();
            }
            pendingCells[i] = null;
        }
        pendingCount = 0;
    }

    /**
     * Resets the per-level state and then builds the board. A negative level loads a puzzle
     * layout, 0 sets up free play, and a positive level builds difficulty-scaled rows.
     */
    public final void startLevel(short level) {
        this.level = level;
        clearBoard();
        introTimer = -1;
        cellsLeft = 0;
        cursorColumn = 5;
        elapsedTime = 0;
        linesCleared = 0;
        blocked = false;
        pieceMoved = false;
        matchPending = false;
        peakChain = 0;
        survivalTime = 0;
        hintTimer = -1;
        running = false;
        shakeTimer = 0;
        scrollOffset = 0;
        waveTimer = 1000;
        for (int i = 0; i < cooldowns.length; i++) {
            cooldowns[i] = 0;
        }
        cycleTimer = 4000;
        chainWindow = 0;
        chainTimer = 0;
        chainScore = 0;
        chain = 0;
        lastChain = 0;
        chainReady = false;
        totalPoints = 0;
        comboTimer = 0;
        warnTimer = 0;
        transitionTimer = -1;
        warningShown = false;
        clearEffects();

        // The two branches together cover every level value, so exactly one setup path runs.
        if (this.level < 0) {
            loadLevelData();
        } else if (this.level >= 0) {
            showIntro();
            if (this.level > 0) {
                setupDifficulty((int) this.level);
            } else {
                setupFreePlay();
            }
        }
        GameScreen.fullRepaint = true;
    }

    private final void clearEffects() {
        for (int i = 0; i < 5; i++) {
            effectTimers[i] = 0;
        }
    }

    /**
     * Builds a puzzle from /0.dat, which holds 14 rows of 10 bytes per puzzle. A byte that reads
     * as -1 leaves that slot empty. Example: level -8 gives index 7, a target of 5000 * min(100,
     * 40) = 200000, and a skip of 7 * 140 = 980 bytes. Layouts repeat every 33 puzzles.
     */
    private final void loadLevelData() {
        timeUp = false;
        int index;
        targetScore = 5000 * ((index = -(level + 1)) < 5 ? (int) speedTable[index] : Math.min(100, 20 + (index - 5) * 10));
        int skip = index % 33 * 10 * 14;
        InputStream resourceAsStream = getClass().getResourceAsStream("/0.dat");
        try {
            resourceAsStream.skip(skip);
            for (byte row = 0; row < 14; row++) {
                for (byte col = 0; col < 10; col++) {
                    byte value;
                    if ((value = (byte) resourceAsStream.read()) != -1) {
                        // Takes the top free pool cell. Rows are read from the top, and each cell
                        // is pushed at the head, so the last row read ends up nearest the cursor.
                        Cell cell = cellPool[poolCount - 1];
                        placeCell(value, cell, col, row);
                        cellsLeft++;
                        poolCount--;
                        cellPool[poolCount] = null;
                        stackHead[col] = (byte) ((stackHead[col] + 17 - 1) % 17);
                        stacks[col][stackHead[col]] = cell;
                        stackSize[col]++;
                    }
                }
            }
            resourceAsStream.close();
        } catch (IOException ignored) {
        }
        // The goal is the number of cells placed, which is what the right-hand progress bar
        // measures.
        lineGoal = cellsLeft;
        showMessage(Records.format(55, Integer.toString(targetScore)), -1);
    }

    /**
     * Values from 15 up are wild versions of kind value - 15. The cell's position is its row times
     * 9 px.
     */
    private final void placeCell(byte kind, Cell cell, int column, int row) {
        boolean wild = false;
        byte baseKind;
        if (kind < 15) {
            baseKind = kind;
        } else {
            baseKind = (byte) (kind - 15);
            wild = true;
        }
        cell.init(baseKind, (byte) column, (short) (row * 9), wild, false);
    }

    /**
     * Resets the power and flash state for levels 0 and up, and shows the first-play message once,
     * guarded by the flag at record (5, 0, 0).
     */
    private final void showIntro() {
        spawnEnabled = false;
        liftState = 0;
        stageOneTriggered = false;
        stageTwoTriggered = false;
        lockTimer = 0;
        pressure = 0;
        flashing = false;
        comboReady = false;
        if (!Records.isSet(5, 0, 0)) {
            showMessage(Records.messages[0], -1);
            Records.writeInt(5, 0, 0, 1);
        }
    }

    /**
     * Sets spawn parameters for a numbered level from the piece tables, with difficulty capped at
     * 64. Example: difficulty 20 gives 5 basic kinds and a dropSpeed of 1 + 2500 / 1000 = 3.
     * dropSpeed reaches its cap of 6 from difficulty 40.
     */
    private final void setupDifficulty(int difficulty) {
        if (difficulty > 64) {
            difficulty = 64;
        }
        maxChain = 0;
        bonusLevel = 0;
        bonusReady = false;
        pieceKinds = 4;
        if (difficulty >= 17) {
            pieceKinds++;
        }
        if (difficulty >= 33) {
            pieceKinds++;
        }
        dropSpeed = (byte) (1 + difficulty * 125 / 1000);
        if (dropSpeed > 6) {
            dropSpeed = 6;
        }
        // Each pieceTables[6 + k] holds three interpolation runs, one per tier, in a row. Every
        // run ends with an entry whose x is 64.
        for (byte k = 0; k < 8; k = (byte) (k + 1)) {
            byte[] table = pieceTables[k + 6];
            int pos = 0;
            for (byte j = 0; j < 3; j = (byte) (j + 1)) {
                weights[k][j] = interpolate(table, pos, difficulty, 1);
                if (j < 2) {
                    // skip to the entry after the next 64 marker
                    for (; table[pos] != 64; pos += 3) {
                    }
                    pos += 3;
                }
            }
        }
        spawnWeightA = interpolate(pieceTables[3], 0, difficulty, 1);
        spawnWeightB = interpolate(pieceTables[4], 0, difficulty, 1);
        lineGoal = (short) (25 * interpolate(pieceTables[5], 0, difficulty, 1));
        maxAdjacent = interpolate(pieceTables[1], 0, difficulty, 1);
        gapLimit = (short) (1200 * interpolate(pieceTables[2], 0, difficulty, 1));
        pressureLimit = (short) (1380 * interpolate(pieceTables[0], 0, difficulty, 1));
        // Levels 2..11 put the cell kind from frameTable[difficulty - 2] in column 5 of the first
        // row. paintMenu later uses that cell as the title icon.
        spawnRow(false, difficulty >= 2 && difficulty < 12 ? frameTable[difficulty - 2] : (byte) -1);

        // Four pushes without specials fill the first four rows, so each column starts with four
        // cells and a fresh row waiting.
        for (int i = 0; i < 4; i++) {
            raisePressure(false);
        }
        if (difficulty >= 2 && difficulty < 12) {
            // Message slot j equals the difficulty. It is shown once with level title difficulty -
            // 2 and then flagged in record 5.
            int j = difficulty - 2 + 2;
            if (!Records.isSet(5, j, 0)) {
                showMessage(Records.messages[j], difficulty - 2);
                Records.writeInt(5, j, 0, 1);
            }
        }
        // A timer of -1 is never counted down, so the goal text stays until dropCell clears it.
        effectTimers[0] = -1;
        effectTexts[0] = Records.format(50, Integer.toString(lineGoal));
    }

    /**
     * Free play starts with 4 kinds and a goal of 300 cells. setDropSpeed(0) reads the minute-0
     * values, and every special weight comes from shapeTables[5] as tier 0.
     */
    private final void setupFreePlay() {
        fastFall = false;
        pieceKinds = 4;
        dropSpeed = 1;
        lineGoal = 300;
        setDropSpeed(0);

        for (byte j = 0; j < 8; j = (byte) (j + 1)) {
            weights[j][0] = shapeTables[5][j];
        }
        spawnRow(false, (byte) -1);
        for (int i = 0; i < 4; i++) {
            // Only the first pushed row is plain; the later three may carry specials.
            raisePressure(i >= 1);
        }
        effectTimers[0] = -1;
        int best = 0;
        // Best survival time over the three modes, stored in milliseconds and shown in seconds.
        // Example: 95000 shows as 95.
        for (int i = 0; i < 3; i = (byte) (i + 1)) {
            int value;
            if ((value = Records.readInt(1, i, 2) / 1000) > best) {
                best = value;
            }
        }
        effectTimers[0] = -1;
        effectTexts[0] = best > 0 ? Records.format(52, MainMidlet.formatTime(best)) : Records.texts[51];
    }

    /**
     * Opens the message box with wrapped text and works out how many scroll positions it needs.
     * titleSlot -1 means no title row.
     */
    private final void showMessage(String text, int titleSlot) {
        titleIndex = (byte) titleSlot;
        transitionTimer = 360;
        menuLines = MainMidlet.wrapText(GameScreen.textFont, text, 184, 0);
        short textHeight = (short) (menuLines.length * GameScreen.lineHeight);
        if (titleSlot != -1) {
            // Scroll positions needed to show the text in a 124 px area, less one title line when
            // a title is shown. Example: 150 px of text, no title, scrollStep 13 gives 1 + (26 + 12)
            // / 13 = 3.
            rowCount = (short) (textHeight > 124 - Math.max(GameScreen.lineHeight, 9) ? 1 + (textHeight - (124 - Math.max(GameScreen.lineHeight, 9)) + (GameScreen.scrollStep - 1)) / GameScreen.scrollStep : 1);
        } else {
            // Example: 150 px of text with scrollStep 13 gives 1 + (26 + 12) / 13 = 3 positions,
            // and text that fits in 124 px needs just 1.
            rowCount = (short) (textHeight > 124 ? 1 + (textHeight - 124 + (GameScreen.scrollStep - 1)) / GameScreen.scrollStep : 1);
        }
        selectedRow = 0;
    }

    /**
     * Fills activeCells with a new row of ten cells, each placed at position -9. magicKind other
     * than -1 forces that kind into column 5. canEnqueue allows random special kinds. Plain cells
     * are chosen so they do not complete a run of four.
     */
    public final void spawnRow(boolean canEnqueue, byte magicKind) {
        byte tier = 0;
        // Tiers split the level by progress. Example: goal 300 and 150 cleared is past 100 but not
        // past 200, so tier is 1. In free play tier stays 0.
        if (level > 0 && linesCleared > lineGoal / 3) {
            tier++;
            if (linesCleared > 2 * lineGoal / 3) {
                tier++;
            }
        }
        byte forcedKind = -1;
        int forcedColumn = -1;
        if (magicKind != -1) {
            forcedKind = magicKind;
            forcedColumn = 5;
        } else if (comboReady && (level == 0 || level >= 2)) {
            forcedKind = 7;
            comboReady = false;
        } else if (level >= 3) {
            if (tier > bonusLevel) {
                forcedKind = 6;
                bonusLevel++;
            } else if (bonusReady) {
                forcedKind = 6;
                bonusReady = false;
            }
        }
        if (forcedKind != -1 && forcedColumn == -1) {
            forcedColumn = MainMidlet.randomInt(10);
        }
        for (int col = 0; col < 10; col++) {
            byte kind = -1;
            if (forcedColumn == col) {
                kind = forcedKind;
            } else if (canEnqueue) {
                int roll = MainMidlet.randomInt(101);
                int limit;
                // Both chances grow with the column, from 6/15 of the weight in column 0 to the
                // full weight in column 9. Example: weights 10 and 5 in column 4 give limits 6 and
                // 9 out of 0..100. Rolls 0..5 pick from the first group and rolls 6..8 from the
                // second.
                if (roll < (limit = (6 + col) * spawnWeightA / 15) + (6 + col) * spawnWeightB / 15) {
                    byte variety = -1;
                    if (roll < limit) {
                        int roll2 = MainMidlet.randomInt(101);
                        int sum = 0;
                        for (int i = 0; i < 4; i++) {
                            sum += weights[i][tier];
                            if (roll2 < sum) {
                                variety = (byte) (8 + i);
                                break;
                            }
                        }
                        // A roll past all four kinds can still give a wild cell using row 7's
                        // weight; if not, no special is placed.
                        if (variety == -1 && roll2 < sum + weights[7][tier]) {
                            variety = 15;
                        }
                    } else {
                        int roll2 = MainMidlet.randomInt(101);
                        int sum = 0;
                        for (int i = 0; i < 3; i++) {
                            sum += weights[i + 4][tier];
                            if (roll2 < sum) {
                                variety = (byte) (i + 12);
                                break;
                            }
                        }
                    }
                    // The chosen special is used only if canPlace accepts it for this column;
                    // otherwise the column gets a plain cell.
                    if (variety != -1 && canPlace(variety, col)) {
                        kind = variety;
                    }
                }
            }
            boolean wild = false;
            if (kind == 15) {
                kind = (byte) MainMidlet.randomInt(pieceKinds);
                wild = true;
            } else if (kind == -1) {
                kind = (byte) MainMidlet.randomInt(pieceKinds);
                // If the first kind would make a run of four, the second try is a random kind that
                // differs from it. If that also fails, the next kind in order is used, stepping
                // once more if that would bring back the first kind. The last pick is not checked.
                if (!canStack(kind, col, 4)) {
                    byte first = kind;
                    kind = (byte) ((kind + 1 + MainMidlet.randomInt(pieceKinds - 1)) % pieceKinds);
                    if (!canStack(kind, col, 4) && (kind = (byte) ((kind + 1) % pieceKinds)) == first) {
                        kind = (byte) ((kind + 1) % pieceKinds);
                    }
                }
            }
            poolCount--;
            Cell cell;
            (cell = cellPool[poolCount]).init(kind, (byte) col, (short) -9, wild, true);
            activeCells[col] = cell;
        }
    }

    /**
     * Decides whether a special kind may go into this column of the new row. Powered kinds are
     * refused, 24 times in 25, when the column's top cell or the new cell to the left is powered
     * or special. A kind is also refused near a matching cell in the new row or in the stacks.
     */
    private final boolean canPlace(byte kind, int col) {
        if (Cell.isPowered(kind)) {
            Cell below;
            if (stackSize[col] > 0 && (Cell.isPowered((below = stacks[col][(stackTail[col] - 1 + 17) % 17]).kind) || below.special) && MainMidlet.randomInt(25) != 0) {
                return false;
            }
            Cell left;
            if (col != 0 && (Cell.isPowered((left = activeCells[col - 1]).kind) || left.special) && MainMidlet.randomInt(25) != 0) {
                return false;
            }
        }
        // Kinds 12 and 13 only need to be two columns away from their match. For the others a
        // spacing of 10 covers the whole row.
        int spacing = 10;
        if (kind == 12 || kind == 13) {
            spacing = 2;
        }
        for (int i = 0; i < col; i++) {
            Cell other;
            if (((other = activeCells[i]).kind == kind || kind == 15 && other.special) && (col > other.lane ? col - other.lane : other.lane - col) < spacing) {
                return false;
            }
        }
        int limit = spacing;
        if (kind == 14) {
            spacing = 0;
        }
        // The loop index walks the ten columns, and i counts depth from each column's top, so
        // matching cells within the top spacing rows of any column also refuse the kind. Kind 14
        // checks depth only, since its lane spacing becomes 0.
        for (int row = 0; row < 10; row++) {
            Cell[] column = stacks[row];
            byte size = stackSize[row];
            for (int i = 0; i < size; i++) {
                Cell cell;
                if (((cell = column[(stackTail[row] - (i + 1) + 17) % 17]).kind == kind || kind == 15 && cell.special) && (i < limit || (col > cell.lane ? col - cell.lane : cell.lane - col) < spacing)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns false when putting kind into the new row at col would make a run of need cells. It
     * counts the run joined to the column's top cell and the matching new cells to its left. With
     * count 0, it recurses into the left column with need - 1.
     */
    private final boolean canStack(byte kind, int col, int need) {
        int count = 0;
        if (stackSize[col] > 0) {
            Cell[] column;
            Cell top = (column = stacks[col])[(stackTail[col] - 1 + 17) % 17];
            if (kind == top.kind) {
                // countGroup marks the run through visited and link, so the loop below walks
                // exactly count cells to undo that.
                count = top.countGroup(-1);
                Cell cursor = top;
                Cell saved = null;
                // Clears visited and link along the run that countGroup reported, so later run
                // searches start from clean links.
                for (int i = 0; i < count; i++) {
                    cursor.visited = false;
                    Cell after = cursor.link;
                    cursor.link = null;
                    cursor = after;
                }
            }
        }
        // With need 4, a top run of three already makes four once this cell joins.
        if (count >= need - 1) {
            return false;
        }
        if (col != 0 && kind == activeCells[col - 1].kind) {
            if (count == need - 2) {
                if (col != 0 && kind == activeCells[col - 1].kind) {
                    return false;
                }
                return true;
            }
            if (count == need - 3) {
                if (col != 0 && kind == activeCells[col - 1].kind) {
                    if (col != 1 && kind == activeCells[col - 2].kind) {
                        return false;
                    }
                    return true;
                }
                return true;
            }
            if (need != 3 && !canStack(kind, col - 1, need - 1)) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Reads a piecewise-linear table of (endX, startY, endY) triples and finds the first triple
     * whose endX is at least value. That segment starts one past the previous endX, or at start.
     * Example: triples (10, 2, 6) and start 1 with value 5 give 2 + 4 * 4 / 9 = 3. The table must
     * hold an endX at least as large as any value passed in.
     */
    private final byte interpolate(byte[] table, int index, int value, int start) {
        int prev = start - 1;
        for (; table[index] < value; index += 3) {
            prev = table[index];
        }
        int next = prev + 1;
        if (table[index] != next) {
            return (byte) (table[index + 1] + (value - next) * (table[index + 2] - table[index + 1]) / (table[index] - next));
        }
        return table[index + 1];
    }

    /**
     * Handles a soft command or a key and returns 3, or -1 when a move or drop is refused. Keys
     * are matched both as MIDP game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8) and as digit
     * key codes 48 to 57, with 42 for the star key.
     */
    public final byte handleKey(int key, Command command) {
        if (command == GameScreen.menuCommand) {
            // The menu command closes an open message box and starts the 2200 ms title slide.
            // lastTime is reset so the time spent reading is not passed to tick as one large step.
            if (transitionTimer != -1) {
                transitionTimer = -1;
                lastTime = System.currentTimeMillis();
                splashTimer = 2200;
                GameScreen.fullRepaint = true;
            } else {
                quitRequested = true;
            }
        } else {
            // While a message box is open, only scrolling and FIRE work, and only after its
            // opening animation reaches 0.
            if (transitionTimer >= 0) {
                if (transitionTimer == 0) {
                    switch (key) {
                        case 1:
                        case 50:
                            if (selectedRow != 0 && rowCount != 1) {
                                selectedRow--;
                                selectionDirty = true;
                            }
                            break;
                        case 6:
                        case 56:
                            if (selectedRow != rowCount - 1 && rowCount != 1) {
                                selectedRow++;
                                selectionDirty = true;
                            }
                            break;
                        case 8:
                            transitionTimer = -1;
                            lastTime = System.currentTimeMillis();
                            GameScreen.fullRepaint = true;
                            break;
                        default:
                            break;
                    }
                }
                return 3;
            }
            if (introTimer != -1) {
                return 3;
            }
            switch (key) {
                case 1:
                case 50:
                    if (blocked || flashing || !dropPending()) return -1;
                    break;
                case 2:
                case 52:
                    if (blocked || flashing || !moveCursor(-1)) return -1;
                    break;
                case 5:
                case 54:
                    if (blocked || flashing || !moveCursor(1)) return -1;
                    break;
                case 6:
                case 8:
                case 53:
                case 56:
                    if (blocked || flashing || !dropCell()) return -1;
                    break;
                // Star uses the power in levels 0 and up, and ends a puzzle at once when the level
                // is negative. The power needs a full charge and no lock running. It also takes
                // 200 off the pressure when the pressure is over 200.
                case 42:
                    if (level >= 0) {
                        if (bonusProgress == 0 && lockTimer == 0) {
                            if (!Records.isSet(1, mode, 3)) {
                                showMessage(GameScreen.replace(Records.modeNames[mode], "%U", Records.modeTags[mode]), -1);
                                Records.writeInt(1, mode, 3, 1);
                            }

                            if (pressure > 200) {
                                pressure -= 200;
                            }

                            MainMidlet.playNote(26);
                            switch (mode) {
                                case 0:
                                    // Mode 0 locks for powerTable seconds and stops new rows until
                                    // the drop key ends the wait. Modes 1 and 2 run fixed 4300 and
                                    // 3800 ms sequences, triggered through the stage flags in
                                    // advanceTimers.
                                    lockTotal = (short) (1000 * powerTable[Math.min(difficulty, 8)]);
                                    spawnEnabled = false;
                                    effectTimers[1] = -1;
                                    GameScreen.fullRepaint = true;
                                    break;
                                case 1:
                                    stageOneTriggered = true;
                                    lockTotal = 4300;
                                    break;
                                case 2:
                                    stageTwoTriggered = true;
                                    lockTotal = 3800;
                                    break;
                            }
                            penaltyTimer = 0;

                            running = true;
                            fastFall = true;
                            lockTimer = lockTotal;
                            timerDirty = true;
                            fullRepaint = true;
                        }
                        break;
                    }
                    timeUp = true;
                    break;
            }
            // Debug keys, active only with MainMidlet.cheatsEnabled: 0 completes or ends the
            // level, 1 fills the power bar, 3 adds 50 cleared cells, 7 sets a high score or
            // survival time, and 9 forces a new row.
            if (MainMidlet.cheatsEnabled) {
                switch (key) {
                    case 48:
                        if (level > 0) {
                            clearPending = true;
                        } else if (level < 0) {
                            timeUp = true;
                            break;
                        }
                        break;
                    case 49:
                        running = true;
                        if (level >= 0) {
                            bonusProgress = 2000;
                            timerDirty = true;
                        }
                        break;
                    case 51:
                        bonusPending = true;
                        break;
                    case 55:
                        if (level > 0) {
                            score = 2000000;
                        } else if (level == 0) {
                            survivalTime = 2400000;
                        }
                        break;
                    case 57:
                        running = true;
                        fastPending = true;
                        break;
                }
            }
            return 3;
        }
        return 3;
    }

    /**
     * Turns the danger blink on or off. It is on when any other column holds 14 or more cells, or
     * when the cursor column leaves fewer than two free slots after the carried cells. Example: 2
     * carried cells set the cursor limit at 13. Turning it on plays a sound and vibrates; turning
     * it off only repaints.
     */
    public final void updateLockState() {
        int before = hintTimer != -1 ? 1 : 0;
        int wanted = 0;
        for (int col = 0; col < 10; col++) {
            int limit = col != cursorColumn ? 14 : 17 - (pendingCount + fallingCount + 2);
            if (stackSize[col] >= limit) {
                wanted = 1;
                break;
            }
        }
        if ((before ^ wanted) != 0) {
            if (before == 0) {
                MainMidlet.playNote(22);
                MainMidlet.vibrate(500);
            }
            hintTimer = (short) (wanted != 0 ? 1000 : -1);
            fullRepaint = true;
        }
    }

    /**
     * Moves the cursor one column, wrapping between 0 and 9, and always returns true. The move is
     * skipped, with no change, when the bottom cell of the target column or its reserve reaches
     * into the carry area.
     */
    public final boolean moveCursor(int delta) {
        byte col = (byte) ((cursorColumn + delta + 10) % 10);
        int limit = 147 - pendingCount * 9;
        // The move is refused when the target's bottom cell would overlap the carried cells.
        // Example: with 2 pending the limit is 129, so the bottom cell must have position 120 or less.
        if ((stackSize[col] == 0 || stacks[col][stackHead[col]].position + 9 <= limit) && (reserveSize[col] == 0 || reserveStacks[col][reserveHead[col]].position + 9 <= limit)) {
            // Checked once for the old column and once for the new one, because the danger limit
            // differs for the column under the cursor.
            if (level >= 0) {
                updateLockState();
            }
            // Leaving column 0 or 9 repaints the left or right HUD edge that the cursor beam may
            // have covered.
            scrollDirty = cursorColumn == 0;
            newColumn = cursorColumn == 9;
            if (shakeTimer > 0) {
                shakeDirty = true;
            }
            cellDirty[cursorColumn] = true;
            cursorColumn = col;
            cellDirty[cursorColumn] = true;
            for (int i = 0; i < pendingCount; i++) {
                pendingCells[i].lane = cursorColumn;
            }
            if (level >= 0) {
                updateLockState();
            }
        }
        return true;
    }

    /**
     * Drop key. During a mode 1 or 2 lock the key does nothing. In mode 0 during a lock it arms
     * the cursor explosion. Otherwise it pulls matching cells from the cursor column toward the
     * carry area, taking reserve cells that are still in flight first and the stack only when the
     * reserve is empty.
     */
    public final boolean dropCell() {
        if (level >= 0 && lockTimer != 0 && mode != 0) {
            return true;
        }
        running = true;
        // The first drop starts the game clock through running and removes the sticky goal text.
        if (effectTimers[0] != 0) {
            effectTimers[0] = 0;
            GameScreen.fullRepaint = true;
        }
        spawnEnabled = true;
        if (mode == 0 && lockTimer > 0) {
            if (stackSize[cursorColumn] > 0 && liftState == 0 && !matchPending) {
                liftState = 1;
                if (effectTimers[1] != 0) {
                    effectTimers[1] = 0;
                    GameScreen.fullRepaint = true;
                }
            }
            return true;
        }
        byte reserveBefore = reserveSize[cursorColumn];
        pullColumn(reserveStacks[cursorColumn], reserveHead, reserveSize, (byte) 0);
        if (reserveBefore == 0) {
            pullColumn(stacks[cursorColumn], stackHead, stackSize, (byte) 1);
        }
        if (fallingCount > 0) {
            MainMidlet.playNote(2);
            blocked = true;
            cellDirty[cursorColumn] = true;
        } else {
            MainMidlet.playNote(1);
        }
        return true;
    }

    /**
     * Moves cells from the head of one column ring into fallingCells. Every cell taken must match
     * the carried kind, or the kind of the first cell taken when nothing is carried. Taking stops
     * at a special kind or after a powered one, and only as many cells are taken as the carry area
     * can still hold. A cell whose state equals flag ends the pull: state 0 in the reserve means
     * it has already docked, and state 1 in the stack means it is exploding.
     */
    private final void pullColumn(Cell[] cells, byte[] heads, byte[] sizes, byte flag) {
        byte lastKind = pendingCount == 0 ? -1 : pendingCells[0].kind;
        int min = Math.min(sizes[cursorColumn], 6 - pendingCount);
        for (int i = 0; i < min; i++) {
            Cell cell;
            byte kind = (cell = cells[heads[cursorColumn]]).kind;
            if (Cell.isPowered(lastKind) || Cell.isSpecial(kind) || lastKind != -1 && !Cell.sameKind(kind, lastKind)) {
                break;
            }
            if (cell.state == flag) {
                return;
            }
            lastKind = cell.kind;
            cells[heads[cursorColumn]] = null;
            heads[cursorColumn] = (byte) ((heads[cursorColumn] + 1) % cells.length);
            sizes[cursorColumn]--;
            fallingCells[fallingCount] = cell;
            fallingCount++;
            cell.markMerged();
        }
    }

    /**
     * Mode 0 power effect: sets off the cursor column's bottom cell and its left and right
     * neighbours. From difficulty 1, with two or more cells, it adds the cell left of the one
     * above. At difficulty 4 and up it adds the cell above itself, and at 8 and up the cell right
     * of it.
     */
    private final void explodeAtCursor() {
        MainMidlet.playNote(24);
        Cell cell;
        (cell = stacks[cursorColumn][stackHead[cursorColumn]]).refresh();
        matchPending = true;
        Cell neighbor;
        if ((neighbor = cell.neighbor(0)) != null) {
            neighbor.refresh();
        }
        Cell other;
        if ((other = cell.neighbor(3)) != null) {
            other.refresh();
        }
        if (difficulty >= 1 && stackSize[cursorColumn] > 1) {
            Cell mid;
            Cell under;
            if ((under = (mid = cell.neighbor(1)).neighbor(0)) != null) {
                under.refresh();
            }
            if (difficulty >= 4) {
                mid.refresh();
                Cell deep;
                if (difficulty >= 8 && (deep = mid.neighbor(3)) != null) {
                    deep.refresh();
                }
            }
        }
    }

    /**
     * At the end of a mode 1 lock, sets off every cell that markBlocks flagged through visited,
     * clearing the flag as it goes.
     */
    private final void releaseMarked() {
        for (int col = 0; col < 10; col++) {
            Cell[] stack = stacks[col];
            for (int i = 0; i < stackSize[col]; i++) {
                Cell cell;
                if ((cell = stack[(stackHead[col] + i) % 17]).visited) {
                    cell.visited = false;
                    cell.refresh();
                    matchPending = true;
                }
            }
        }
    }

    /**
     * At the end of a mode 2 lock, sets off each flagged cell. At difficulty 1, kind 13 cells are
     * downgraded to kind 12 instead. From difficulty 6 each exploded cell also activates its four
     * neighbours. The combo then freezes pressure for 10 s.
     */
    private final void resolveMarked() {
        for (int col = 0; col < 10; col++) {
            Cell[] stack = stacks[col];
            for (int i = 0; i < stackSize[col]; i++) {
                Cell cell;
                if ((cell = stack[(stackHead[col] + i) % 17]).visited) {
                    cell.visited = false;
                    if (difficulty == 1 && cell.kind == 13) {
                        cell.kind = 12;
                        cell.dirty = true;
                    } else {
                        cell.refresh();
                        matchPending = true;
                        if (difficulty >= 6) {
                            for (int k = 0; k < 4; k++) {
                                Cell child;
                                if ((child = cell.neighbor(k)) != null) {
                                    child.activate((byte) -1);
                                }
                            }
                        }
                    }
                }
            }
        }
        triggerCombo();
    }

    public final void triggerCombo() {
        MainMidlet.playNote(29);
        comboTimer = 10000;
        fullRepaint = true;
    }

    /**
     * Throws every carried cell back up into the cursor column's reserve, pushing from the highest
     * carried cell down. The lowest one, index 0, ends at the reserve head and the highest sits at
     * the tail, nearest the stack.
     */
    public final boolean dropPending() {
        if (level >= 0 && lockTimer != 0 && mode != 0) {
            return true;
        }
        for (int i = pendingCount - 1; i >= 0; i--) {
            MainMidlet.playNote(3);
            Cell cell = pendingCells[i];
            pendingCells[i] = null;
            reserveHead[cursorColumn] = (byte) ((reserveHead[cursorColumn] - 1 + 17) % 17);
            reserveStacks[cursorColumn][reserveHead[cursorColumn]] = cell;
            reserveSize[cursorColumn]++;
            cell.setFinished(false);
        }
        pendingCount = 0;
        cellDirty[cursorColumn] = true;
        return true;
    }

    /**
     * Feeds tick the milliseconds since the previous call. Both timestamps include the same +1, so
     * between two update calls it cancels out.
     */
    public final byte update() {
        long now = System.currentTimeMillis() + 1L;
        byte result = tick((int) (now - lastTime));
        lastTime = now;
        updateDirty();
        return result;
    }

    /**
     * One game step, returning 3 to continue or another code from checkEvents or the quit path. A
     * message box freezes everything except its own animation. Events are checked only when every
     * reserve cell has docked, no explosion is pending and nothing is falling.
     */
    private final byte tick(int dt) {
        byte result = 3;
        if (splashTimer > 0) {
            // The label's slide offset goes from 0 at 1200 ms left to scrollRange at 0, and it is
            // repainted only when that pixel value changes.
            int before = splashTimer > 1200 ? 0 : (1200 - splashTimer) * scrollRange / 1200;
            splashTimer = (short) (splashTimer - dt);
            int after;
            if ((after = splashTimer > 1200 ? 0 : (1200 - splashTimer) * scrollRange / 1200) != before) {
                timerDirty = true;
            }
        }
        if (quitRequested) {
            GameScreen.pauseMenu.selected = 0;
            // Quitting returns 4 after selecting the first pause-menu entry.
            return (byte) 4;
        }
        if (transitionTimer >= 0) {
            if (transitionTimer > 0) {
                selectionDirty = true;
                if ((transitionTimer = (short) (transitionTimer - dt)) < 0) {
                    transitionTimer = 0;
                }
            }
            return 3;
        }
        advanceTimers(dt);
        boolean settled = settleReserve(dt);
        // Groups among the docked cells are checked only after all reserve motion has stopped, so
        // every cell is in place when checkReserveBlocks runs.
        if (pieceMoved && settled && !matchPending) {
            flushReserve();
        }
        if (liftState == 1 && settled) {
            explodeAtCursor();
            liftState = 2;
        }
        // When a chain's cells have settled and nothing is exploding, a 200 ms window starts. If
        // no new match comes before it ends, releaseChain pays out the chain.
        if (settled && !matchPending && chainReady) {
            chainWindow = 200;
            chainReady = false;
        }
        if (settled && !matchPending && !blocked) {
            result = checkEvents();
        }
        if (level >= 0) {
            updateCells(dt);
        }
        updateFalling(dt);
        updatePending(dt);
        updateStacks(dt);
        if (flashing) {
            updateFlash(dt);
        }
        updateBumps(dt);
        updateFlow(dt);
        return result;
    }

    /**
     * Starts game over when checkPressure finds a full column, and finishes it once introTimer
     * reaches 0. It also handles a won level or puzzle. Return codes: 3 continue, 6 or 21 level
     * won (21 when the saved difficulty rose), 7 puzzle done, 8 or 9 game over, 10 name entry for
     * a high score.
     */
    private final byte checkEvents() {
        if (level >= 0 && introTimer == -1 && checkPressure()) {
            MainMidlet.playNote(30);
            clearEffects();
            introTimer = 2700;
            for (int i = 0; i < 7; i++) {
                sparkX[i] = 104;
                sparkY[i] = 104;
            }
            warningShown = true;
            overlayDirty = true;
        }
        if (MainMidlet.cheatsEnabled && clearPending) {
            clearPending = false;
            linesCleared = lineGoal;
        }
        if (level > 0 && linesCleared >= lineGoal && lockTimer == 0) {
            // Records the next level, mode and score so the run can continue, and sets the counter
            // that startGame increments back to 0.
            Records.writeInt(2, 0, 0, level + 1);
            Records.writeInt(2, 0, 1, mode);
            Records.writeInt(2, 0, 2, score);
            Records.writeInt(2, 0, 3, 0);
            canvas.prepareResults();
            // After levels 3, 7, 11 and so on, a puzzle follows: level 3 goes to -1 and level 7 to
            // -2.
            if ((level - 3) % 4 == 0) {
                startLevel((short) -((level - 3) / 4 + 1));
                return 3;
            }
            boolean changed = false;
            // Every fourth level raises the stored difficulty to level / 4 when that is higher,
            // and keeps the mode's best score.
            if (level % 4 == 0) {
                byte newLevel = (byte) (level / 4);
                if (changed = (difficulty < newLevel)) {
                    difficulty = newLevel;
                    Records.writeInt(1, mode, 0, level / 4);
                }
                int saved = Records.readInt(1, mode, 1);
                if (score > saved) {
                    Records.writeInt(1, mode, 1, score);
                }
            }
            if (changed) {
                return 21;
            }
            return 6;
        } else if (level < 0 && isLevelDone()) {
            return 7;
        } else {
            // introTimer reaches 0 only after a game-over sequence, so this branch ends the game.
            if (introTimer == 0) {
                warningShown = false;
                int slot;
                if ((slot = chooseTier()) != -1) {
                    GameScreen.highScoreRank = (byte) slot;
                }
                if (level > 0) {
                    Records.writeInt(2, 0, 0, 0);
                    MainMidlet.vibrate(500);
                    if (slot != -1) {
                        // Name entry returns to state 8 and starts from the name saved at record
                        // (6, 0, 0) when its first byte is not 0.
                        GameScreen.nameEntryReturnState = 8;
                        GameScreen.nameEntry.clear();
                        byte[] bytes;
                        if ((bytes = Records.readBytes(6, 0, 0))[0] != 0) {
                            GameScreen.nameEntry.setText(new String(bytes).trim());
                        }
                        return 10;
                    }
                    return 8;
                } else {
                    if (slot != -1) {
                        GameScreen.nameEntryReturnState = 9;
                        return 10;
                    }
                    return 9;
                }
            }
            return 3;
        }
    }

    /**
     * Advances every timer by dt. While the game-over sequence runs, nothing else moves. Otherwise
     * it updates the wave scroll, combo, pressure, power lock and its mode effects, power charge,
     * cooldowns, clock, chain window, danger blink, chain label and effect texts, setting dirty
     * flags only when a drawn value changes.
     */
    private final void advanceTimers(int dt) {
        if (introTimer > 0) {
            short before = introTimer;
            introTimer -= dt;
            if (introTimer <= 0) {
                introTimer = 0;
                return;
            } else if ((2700 - before) * 11 / 2700 != (2700 - introTimer) * 11 / 2700) {
                overlayDirty = true;
            }
            return;
        }

        if ((waveTimer = (short) (waveTimer - dt)) <= 0) {
            waveTimer = 1000;
            scrollOffset = (short) ((scrollOffset - 1 + 165) % 165);
            waveDirty = true;
        }

        if (comboTimer > 0 && (comboTimer = (short) (comboTimer - dt)) <= 0) {
            comboTimer = 0;
            fullRepaint = true;
        }

        // Pressure is not built during a combo or before play starts. During a lock it builds only
        // in modes 1 and 2 after a drop, and only while every column is below four cells.
        if (comboTimer == 0 && running && (level != 0 || fastFall)) {
            if (lockTimer == 0) {
                pressure += dt;
            } else if (mode != 0 && spawnEnabled) {
                byte maxHeight = 0;
                for (int col = 0; col < 10; col++) {
                    if (maxHeight < stackSize[col]) {
                        maxHeight = stackSize[col];
                    }
                }
                if (maxHeight < 4) {
                    pressure += dt;
                }
            }
            if (MainMidlet.cheatsEnabled && fastPending) {
                pressure = 2 * pressureLimit;
                fastPending = false;
            }
        }

        if (level >= 0 && lockTimer != 0 && (mode != 0 || spawnEnabled)) {
            short lockBefore = lockTimer;
            // The lock bar is 76 px wide, so it is repainted only when lockTimer * 76 / lockTotal
            // changes.
            int before = lockTimer * 76 / lockTotal;
            if ((lockTimer = (short) (lockTimer - dt)) <= 0) {
                MainMidlet.playNote(25);
                lockTimer = 0;
                // When the lock ends, the charge restarts from the full time for the mode and
                // difficulty.
                bonusProgress = 1000 * (15 * timeTables[mode][Math.min(difficulty, 8)]);
                timerDirty = true;
                fullRepaint = true;
            }
            int after;
            if ((after = lockTimer * 76 / lockTotal) != before) {
                timerDirty = true;
            }
            switch (mode) {
                case 0:
                    if (liftState != 0) {
                        // The mode 0 lift beam cycles three images every 75 ms, and the cursor
                        // column is repainted when the image changes.
                        int prevSeg = (lockTotal - lockBefore) / 75 % 3;
                        if ((lockTotal - lockTimer) / 75 % 3 != prevSeg) {
                            cellDirty[cursorColumn] = true;
                            warningDirty = true;
                        }
                    }
                    break;
                case 1:
                    // Mode 1 marks its targets 500 ms into the 4300 ms lock.
                    if (stageOneTriggered && lockTimer < 3800) {
                        stageOneTriggered = false;
                        markBlocks();
                    }
                    if (warningShown && lockTimer < 200) {
                        warningShown = false;
                        GameScreen.fullRepaint = true;
                        MainMidlet.playNote(23);
                    }
                    if (lockTimer == 0) {
                        releaseMarked();
                    }
                    // Between 2200 and 800 ms, the eight event frames play in 175 ms steps.
                    // Example: (2199 - 800) * 8 / 1400 = 7, so the sequence starts at the last
                    // frame. From 400 down to 200 the overlay takes the screen, and below 200 the
                    // normal view returns.
                    if (lockTimer < 3800 && lockTimer < 3700 && lockTimer < 2200) {
                        if (lockTimer >= 800) {
                            int prevSeg = (lockBefore - 800) * 8 / 1400;
                            if ((lockTimer - 800) * 8 / 1400 != prevSeg) {
                                warningDirty = true;
                            }
                        } else if (lockTimer >= 400) {
                            if (lockBefore >= 800) {
                                warningDirty = true;
                            }
                        } else if (lockTimer >= 200 && !warningShown) {
                            warningShown = true;
                            overlayDirty = true;
                        }
                    }
                    if (warningDirty) {
                        for (int col = 4; col < 6; col++) {
                            cellDirty[col] = true;
                        }
                    }
                    break;
                case 2:
                    // Mode 2 marks its targets 300 ms into the 3800 ms lock.
                    if (stageTwoTriggered && lockTimer < 3500) {
                        stageTwoTriggered = false;
                        markBlocks();
                    }

                    if (warningShown && lockTimer < 1800) {
                        warningShown = false;
                        GameScreen.fullRepaint = true;
                    }

                    if (lockTimer == 0) {
                        resolveMarked();
                    }

                    // Nothing is drawn above 1900 ms. From 1900 to 1800 the white overlay flash
                    // shows and plays once. From 1800 to 1200 nothing extra is drawn. Below 1200
                    // the boss image slides, and every column is redrawn each step.
                    if (lockTimer >= 3500 || lockTimer >= 3400 || lockTimer >= 1900) {
                        break;
                    }

                    if (lockTimer >= 1800) {
                        if (!warningShown) {
                            warningShown = true;
                            overlayDirty = true;
                            MainMidlet.playNote(23);
                        }
                        break;
                    } else if (lockTimer >= 1200) {
                        break;
                    }
                    warningDirty = true;
                    for (int col = 0; col < 10; col++) {
                        cellDirty[col] = true;
                    }
                    break;
                default:
                    break;
            }
        }

        if (level >= 0 && bonusProgress == 0 && penaltyTimer > 0) {
            // The full power bar slides in from 76 px to the left over the 750 ms penaltyTimer.
            int before = -penaltyTimer * 76 / 750;
            if ((penaltyTimer = (short) (penaltyTimer - dt)) <= 0) {
                penaltyTimer = 0;
            }
            int after;
            if ((after = -bonusProgress * 76 / 750) != before) {
                timerDirty = true;
            }
        }

        // The power charges only when play has started and no lock is running. When it completes,
        // it shows effect text 3 for 2 s, shows a one-time message, and starts the bar slide.
        if (level >= 0 && running && bonusProgress != 0 && (level != 0 || fastFall) && lockTimer == 0) {
            int before = (bonusTotal - bonusProgress) * 76 / bonusTotal;
            if ((bonusProgress -= dt) <= 0) {
                MainMidlet.playNote(27);
                MainMidlet.vibrate(500);
                effectTimers[3] = 2000;
                if (!Records.isSet(5, 1, 0)) {
                    showMessage(Records.messages[1], -1);
                    Records.writeInt(5, 1, 0, 1);
                }
                bonusProgress = 0;
                penaltyTimer = 750;
            }
            int after;
            if ((after = (bonusTotal - bonusProgress) * 76 / bonusTotal) != before) {
                timerDirty = true;
            }
        }
        for (int col = 0; col < 6; col++) {
            if (cooldowns[col] > 0 && (cooldowns[col] -= dt) < 0) {
                cooldowns[col] = 0;
            }
        }
        if (comboTimer == 0) {
            cycleTimer = (short) ((cycleTimer - dt + 4000) % 4000);
        }
        // The clock runs for all levels once play starts, but in free play mode 0 only after a
        // drop. Free play raises the speed and shows a minute banner at each whole minute. Puzzles
        // count 75 s down and repaint when the shown second changes. Example: 14500 ms elapsed
        // shows 60.
        if (running && (level != 0 || fastFall) && (level != 0 || mode != 0 || spawnEnabled)) {
            int minutesBefore = elapsedTime / 60000;
            int leftBefore = (75000 - elapsedTime) / 1000;
            int minutesBeforeAdd = elapsedTime / 60000;

            elapsedTime += dt;
            if (level == 0) {
                int minutes;
                if ((minutes = elapsedTime / 60000) > minutesBefore) {
                    setDropSpeed(minutes);
                }
                int currentMinutes = elapsedTime / 60000;
                if (minutesBeforeAdd < currentMinutes) {
                    effectTimers[2] = 2000;
                    effectTexts[2] = currentMinutes == 1 ? Records.texts[47] : Records.format(48, Integer.toString(currentMinutes));
                    GameScreen.fullRepaint = true;
                }
            }
            if (level >= 0) {
                survivalTime += dt;
            }
            int left;
            if (level <= 0 && (left = (75000 - elapsedTime) / 1000) != leftBefore) {
                timerDirty = true;
            }
        }

        if (chainWindow > 0 && (chainWindow = (short) (chainWindow - dt)) <= 0) {
            releaseChain();
        }

        // The blink restarts at 1000 on the step after it reaches 0. The banner repaints when it
        // crosses 500, which gives the on and off halves.
        if (hintTimer == 0) {
            hintTimer = 1000;
            fullRepaint = true;
        } else if (hintTimer > 0) {
            short hintBefore = hintTimer;
            if ((hintTimer -= dt) < 0) {
                hintTimer = 0;
            }
            if (hintBefore > 500 && hintTimer <= 500) {
                fullRepaint = true;
            }
        }

        if (chainTimer > 0) {
            // The finished chain label blinks for 3 s, switching every 333 ms, and is repainted
            // only on a switch.
            boolean before = (3000 - chainTimer) / 333 % 2 == 0;
            if ((chainTimer -= dt) < 0) {
                chainTimer = 0;
            }
            if (before ^ (3000 - chainTimer) / 333 % 2 == 0) {
                timerDirty = true;
            }
        }

        for (int col = 0; col < 5; col++) {
            if (effectTimers[col] > 0 && (effectTimers[col] -= dt) <= 0) {
                effectTimers[col] = 0;
                GameScreen.fullRepaint = true;
            }
        }
    }

    /**
     * Returns the high-score slot 0..7 that the result beats, or -1. Levels use score against
     * table 3, and free play uses survival milliseconds against table 4. In free play it also
     * saves the mode's best survival time.
     */
    private final int chooseTier() {
        if (level == 0 && survivalTime > Records.readInt(1, mode, 2)) {
            Records.writeInt(1, mode, 2, survivalTime);
        }
        int result = level > 0 ? score : survivalTime;
        int tier = level > 0 ? 3 : 4;
        for (int i = 0; i < 8; i++) {
            if (result > Records.readInt(tier, i, 1)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Flags power targets through visited and shows them with hit images. In mode 1 the bottom two
     * cells of every column are always flagged, and higher cells are flagged when a 0..98 roll is
     * below chanceTable. In mode 2 kinds 12 and 13 are flagged from difficulty 1, and kind 14 or
     * cells with a cooldown from difficulty 4.
     */
    private final void markBlocks() {
        for (int row = 0; row < 17; row++) {
            for (int col = 0; col < 10; col++) {
                byte size = stackSize[col];
                if (row < size) {
                    Cell cell = stacks[col][(stackTail[col] - row - 1 + 17) % 17];
                    int mark = 0;
                    if (mode == 1) {
                        mark = (row < size - 2 && MainMidlet.randomInt(99) >= chanceTable[Math.min(difficulty, 8)]) ? 0 : 1;
                    } else if (cell.kind == 12) {
                        if (difficulty >= 1) {
                            mark = 1;
                        }
                    } else if (cell.kind == 13) {
                        if (difficulty >= 1) {
                            mark = 1;
                        }
                    } else if ((cell.kind == 14 || cell.cooldown > 0) && difficulty >= 4) {
                        mark = 1;
                    }
                    if (mark != 0) {
                        cell.visited = true;
                        cell.cooldown = -1;
                        cell.lifeTimer = -1;
                        cell.dirty = true;
                        columnDirty[col] = true;
                    }
                }
            }
        }
    }

    /**
     * Ends the chain. A chain of two or more adds chainScore times the chain length again and
     * starts the 3 s label blink. Example: 120 points in a chain of 3 adds 360.
     */
    private final void releaseChain() {
        chainWindow = 0;
        if (chain > 1) {
            addScore(chainScore * chain);
            chainTimer = 3000;
        }
        chainScore = 0;
        lastChain = chain;
        chain = 0;
        timerDirty = true;
    }

    /**
     * Returns true when the game must end, and otherwise may push a new row. free is the number of
     * cells on the board. Levels 1 and 2 extend the limit by 40 or 20 ms per cell. Past the limit,
     * a full column ends the game. For the cursor column, that means the bottom cell plus one more
     * row would reach the carried cells.
     */
    private final boolean checkPressure() {
        int free = 180 - poolCount - 10;
        int unit = free / 10;
        int limit = level == 0 ? (int) pressureLimit : pressureLimit + free * (level < 3 ? 20 * (3 - level) : 0);
        if (!flashing && pressure > limit && !matchPending) {
            for (int col = 0; col < 10; col++) {
                if (col == cursorColumn) {
                    if (stackSize[col] > 0 && stacks[col][stackHead[col]].position + 18 > 147 - pendingCount * 9) {
                        return true;
                    }
                } else if (stackSize[col] >= 17) {
                    return true;
                }
            }
            pressure = 0;
            int chance;
            // A near-empty board keeps part of the pressure, so the next row comes sooner. With
            // under 10 cells 95% is kept, under 20 55%, under 30 15%, and otherwise 5%, each with
            // that same percent chance.
            if ((chance = unit < 3 ? 95 - unit * 40 : 5) > MainMidlet.randomInt(100)) {
                pressure = chance * pressureLimit / 100;
            }
            flashing = true;
            // warnTimer 99 starts the slide. Cells are drawn 9 - warnTimer / 100 px above position,
            // which raisePressure has just raised by 9, so the rows glide down one row.
            // updateFlash ends the slide at 900.
            warnTimer = 99;
            pressureDirty = true;
            raisePressure(true);
            return false;
        } else {
            return false;
        }
    }

    /**
     * Moves every stacked cell down 9 px, pushes each column's new-row cell onto the top of its
     * ring, and spawns the next row. Callers must make sure no column is full first, since each
     * ring gains one cell.
     */
    private final void raisePressure(boolean canEnqueue) {
        cellsLeft += 10;
        for (int col = 0; col < 10; col++) {
            byte size = stackSize[col];
            for (int i = 0; i < size; i++) {
                stacks[col][(stackHead[col] + i) % 17].position += 9;
            }
            Cell cell;
            (cell = activeCells[col]).tick();
            activeCells[col] = null;
            stacks[col][stackTail[col]] = cell;
            stackTail[col] = (byte) ((stackTail[col] + 1) % 17);
            stackSize[col]++;
            activeCells[col] = null;
        }
        spawnRow(canEnqueue, (byte) -1);
    }

    /**
     * A puzzle ends when its 75 s (74900 ms) run out, when star was pressed, or when every column
     * is empty and nothing is carried.
     */
    private final boolean isLevelDone() {
        boolean timeOver = timeUp || elapsedTime >= 74900;
        boolean cleared = true;
        if (!timeOver) {
            for (int col = 0; col < 10; col++) {
                if (stackSize[col] > 0) {
                    cleared = false;
                    break;
                }
            }
            cleared &= pendingCount == 0;
        }
        return timeOver || cleared;
    }

    /**
     * Moves each reserve cell with state 4 toward its dock, which is 9 px below the current stack
     * head, or position 0 on an empty column. Docked cells are pushed as the new head with state 0
     * and a bounce. Returns true only when no reserve cell is still moving.
     */
    private final boolean settleReserve(int dt) {
        boolean settled = true;
        for (int col = 0; col < 10; col++) {
            Cell[] reserve = reserveStacks[col];
            byte size = reserveSize[col];
            for (int i = 0; i < size; i++) {
                Cell cell;
                // Walks from the tail end, which holds the cell nearest the stack. Each cell that
                // docks becomes the new stack head, and the next cell then aims at that head's
                // position + 9.
                if ((cell = reserve[(reserveTail[col] - (i + 1) + 17) % 17]).state == 4) {
                    boolean moved;
                    if (moved = cell.shrink(dt, stackSize[col] > 0 ? (short) (stacks[col][stackHead[col]].position + 9) : (short) 0)) {
                        // Restarting the bounce mirrors a timer that is on its way down, so the
                        // offset does not jump. Example: 100 becomes 260, which gives the same 2
                        // px as 100.
                        if (bumpTimers[col] < 180) {
                            bumpTimers[col] = (short) (360 - bumpTimers[col]);
                        }
                        pieceMoved = true;
                        stackHead[col] = (byte) ((stackHead[col] - 1 + 17) % 17);
                        stacks[col][stackHead[col]] = cell;
                        stackSize[col]++;
                        cell.state = 0;
                        cell.dirty = true;
                        columnDirty[col] = true;
                    }
                    settled &= moved;
                    reserveDirty[col] = true;
                }
            }
        }
        return settled;
    }

    /**
     * After every reserve cell has docked, looks for groups among them and then empties every
     * reserve ring. The docked cells stay in their stacks. It clears visited and link along each
     * cell's chain so later searches start clean.
     */
    private final void flushReserve() {
        checkReserveBlocks();
        for (int col = 0; col < 10; col++) {
            for (int i = 0; i < reserveSize[col]; i++) {
                Cell next;
                for (Cell cell = reserveStacks[col][(reserveHead[col] + i) % 17]; cell.link != null; cell = next) {
                    cell.visited = false;
                    next = cell.link;
                    cell.link = null;
                }
                reserveStacks[col][(reserveHead[col] + i) % 17] = null;
            }
            reserveHead[col] = 0;
            reserveTail[col] = 0;
            reserveSize[col] = 0;
        }
        pieceMoved = false;
    }

    /**
     * Checks each docked reserve cell, from the one nearest the stack. A powered cell with facing
     * 2 sets itself off. A basic cell whose group reaches four or more activates every cell in it,
     * each counting as one chain step.
     */
    private final void checkReserveBlocks() {
        for (int col = 0; col < 10; col++) {
            Cell[] reserve = reserveStacks[col];
            for (int i = 0; i < reserveSize[col]; i++) {
                Cell cell;
                if ((cell = reserve[(reserveTail[col] - (i + 1) + 17) % 17]).facing == 2 && Cell.isPowered(cell.kind) && cell.state != 1) {
                    cell.refresh();
                    recordChain();
                }
                int length;
                if (Cell.isBasic(cell.kind) && !cell.visited && cell.state != 1 && (length = cell.countGroup(-1)) >= 4) {
                    Cell walker = cell;
                    for (int k = 0; k < length; k++) {
                        walker.activate(cell.prevKind);
                        walker.visited = false;
                        walker = walker.link;
                    }
                    matchPending = true;
                    recordChain();
                }
            }
        }
    }

    /**
     * Counts one chain step and plays a note that rises with the chain up to step 7. A chain of 2
     * sets up a combo cell and a chain of 4 a bonus cell for the next row. It also starts the
     * free-play clock.
     */
    private final void recordChain() {
        fastFall = true;
        chainReady = true;
        chain++;
        MainMidlet.playNote(4 + (Math.min(chain, 7) - 1));
        if (chain > maxChain) {
            maxChain = chain;
            if (chain > peakChain) {
                peakChain = chain;
            }
        }
        if (chain >= 4) {
            bonusReady = true;
        }
        if (chain >= 2) {
            comboReady = true;
        }
        timerDirty = true;
    }

    /**
     * Moves the new-row slide forward 30 units per millisecond and repaints at each hundred.
     * Starting from 99, 27 ms reach 900, which ends the slide and rechecks the danger state.
     */
    private void updateFlash(int dt) {
        int before = warnTimer / 100;
        if (MainMidlet.cheatsEnabled) {
            warnTimer += 30 * dt / speedFactor;
        } else {
            warnTimer += 30 * dt;
        }
        if (warnTimer / 100 > before) {
            if (warnTimer >= 900) {
                warnTimer = 0;
                flashing = false;
                if (level >= 0) {
                    updateLockState();
                }
            }
            pressureDirty = true;
        }
    }

    /**
     * Counts each column's bounce down and repaints the column when the 0..3 px offset changes.
     * Below 180 the offset is 3 - (180 - t) * 3 / 180, and above it (360 - t) * 3 / 180, so it
     * rises and falls once.
     */
    private void updateBumps(int dt) {
        for (int col = 0; col < 10; col++) {
            short bump;
            if ((bump = bumpTimers[col]) > 0) {
                int before = bump < 180 ? 3 - (180 - bump) * 3 / 180 : (360 - bump) * 3 / 180;
                if (MainMidlet.cheatsEnabled) {
                    bumpTimers[col] += (speedFactor - 1) * dt / speedFactor;
                }
                if ((bumpTimers[col] -= dt) <= 0) {
                    bumpTimers[col] = 0;
                }
                short bumpNow;
                int after;
                if ((after = (bumpNow = bumpTimers[col]) < 180 ? 3 - (180 - bumpNow) * 3 / 180 : (360 - bumpNow) * 3 / 180) != before) {
                    cellDirty[col] = true;
                    barDirty = true;
                }
            }
        }
    }

    /**
     * Counts the cursor dip down and repaints the cursor column when its 1 px offset turns on or
     * off.
     */
    private void updateFlow(int dt) {
        int before;
        if ((before = shakeTimer) > 0) {
            before = shakeTimer < 80 ? 1 - (80 - shakeTimer) / 80 : (160 - shakeTimer) / 80;
            if (MainMidlet.cheatsEnabled) {
                shakeTimer += (speedFactor - 1) * dt / speedFactor;
            }
            if ((shakeTimer -= dt) <= 0) {
                shakeTimer = 0;
            }
            int after;
            if ((after = shakeTimer < 80 ? 1 - (80 - shakeTimer) / 80 : (160 - shakeTimer) / 80) != before) {
                shakeDirty = true;
                cellDirty[cursorColumn] = true;
            }
        }
    }

    /**
     * Lets each new-row cell animate, and marks the top strip for repaint when any cell reports a
     * change.
     */
    private void updateCells(int dt) {
        for (int col = 0; col < 10; col++) {
            Cell cell;
            if ((cell = activeCells[col]).update(dt)) {
                effectDirty = true;
            }
        }
    }

    /**
     * Moves each falling cell toward its carry slot, above the cells already carried. When all
     * have arrived they become carried cells in the same order, with state 3, and the cursor dips.
     */
    private void updateFalling(int dt) {
        blocked = false;
        for (int i = 0; i < fallingCount; i++) {
            blocked |= !fallingCells[i].grow(dt, (short) (147 - (pendingCount + (i + 1)) * 9));
            cellDirty[cursorColumn] = true;
        }
        if (!blocked && fallingCount > 0) {
            if (shakeTimer < 80) {
                shakeTimer = (short) (160 - shakeTimer);
            }
            for (int i = 0; i < fallingCount; i++) {
                Cell cell = fallingCells[i];
                fallingCells[i] = null;
                cell.state = 3;
                pendingCells[pendingCount] = cell;
                pendingCount++;
            }
            fallingCount = 0;
        }
    }

    private void updatePending(int dt) {
        for (int i = 0; i < pendingCount; i++) {
            Cell cell;
            if ((cell = pendingCells[i]).update(dt)) {
                cellDirty[cursorColumn] = true;
            }
        }
    }

    /**
     * Animates the stacked cells. When an exploding cell's timer ends, every cell below it in the
     * ring, from head to that slot, is detached into the reserve and the exploded cell is removed.
     */
    private void updateStacks(int dt) {
        boolean allDone = true;
        boolean anyDone = false;
        for (int col = 0; col < 10; col++) {
            Cell[] stack = stacks[col];
            int end = stackHead[col] + stackSize[col];
            for (int i = stackHead[col]; i < end; i++) {
                int slot = i % 17;
                Cell cell;
                switch ((cell = stack[slot]).state) {
                    case 0:
                        if (cell.update(dt)) {
                            columnDirty[col] = true;
                        }
                        break;
                    case 1: {
                        boolean finished;
                        if (finished = cell.tickTimer(dt)) {
                            int removed = 0;
                            while (stackHead[col] != slot) {
                                Cell moved = stack[stackHead[col]];
                                stack[stackHead[col]] = null;
                                stackHead[col] = (byte) ((stackHead[col] + 1) % 17);
                                stackSize[col]--;
                                // A detached cell is added to the reserve only if the same cell is
                                // not already at that place in it. The reserve keeps docked cells
                                // until it is flushed.
                                if (reserveSize[col] <= removed || moved != reserveStacks[col][(reserveHead[col] + removed) % 17]) {
                                    reserveStacks[col][reserveTail[col]] = moved;
                                    reserveTail[col] = (byte) ((reserveTail[col] + 1) % 17);
                                    reserveSize[col]++;
                                }
                                moved.setFinished(true);
                                removed++;
                            }
                            removeCell(cell, col, slot);
                        }
                        allDone &= finished;
                        anyDone |= finished;
                        break;
                    }
                }
            }
            // Once any explosion has finished, the danger state is rechecked and the mode 0 lift
            // returns to idle.
            if (anyDone) {
                if (level >= 0) {
                    updateLockState();
                }
                if (liftState == 2) {
                    liftState = 0;
                    cellDirty[cursorColumn] = true;
                }
            }
        }
        if (MainMidlet.cheatsEnabled) {
            if (level >= 0 && bonusPending) {
                bonusPending = false;
                linesCleared = (short) (linesCleared + 50);
                scoreDirty = true;
            }
            // Debug check: every exploding cell is expected to finish in the same step.
            if (anyDone && !allDone) {
                throw new RuntimeException("explosions finished at different times?");
            }
        }
    }

    /**
     * Scores and removes the finished cell at the head of its column and returns it to the pool.
     * It also applies the clear rules: an empty board gives dropSpeed * 10000, up to 100000, and
     * forces a new row at once. Under 10 cells, pressure rises to at least 90% of the limit.
     */
    private final void removeCell(Cell cell, int col, int slot) {
        byte points = rowScore[cell.kind];
        chainScore += points;
        addScore(points);
        stacks[col][slot] = null;
        stackHead[col] = (byte) ((stackHead[col] + 1) % 17);
        stackSize[col]--;
        cellPool[poolCount] = cell;
        poolCount++;
        cell.clearState();
        cellsLeft--;
        if (cellsLeft == 0) {
            int bonus;
            if ((bonus = dropSpeed * 10000) > 100000) {
                bonus = 100000;
            }
            pressure = 2 * pressureLimit;
            effectTimers[4] = 2000;
            MainMidlet.playNote(31);
            addScore(bonus);
        } else if (cellsLeft < 10 && pressure < 18 * pressureLimit / 20) {
            pressure = 18 * pressureLimit / 20;
        }
        short linesBefore = linesCleared;
        linesCleared++;
        // Progress banners at 25%, 50% and 75% of the goal; checkMilestone fires each one only on
        // the removal that crosses it.
        if (level > 0) {
            checkMilestone(25, linesBefore);
            checkMilestone(50, linesBefore);
            checkMilestone(75, linesBefore);
        }
        // In free play, every lineGoal + 1 removals the counter resets and a random kind gets 15 s
        // of cooldown. If that kind is already cooling, one of the next two kinds is tried.
        if (level == 0 && linesCleared > lineGoal) {
            linesCleared = 0;
            byte pick = (byte) MainMidlet.randomInt(pieceKinds);
            if (cooldowns[pick] != 0) {
                pick = (byte) ((pick + 1) % pieceKinds);
                if (cooldowns[pick] != 0) {
                    pick = (byte) ((pick + 1) % pieceKinds);
                }
            }
            cooldowns[pick] = 15000;
        }
        scoreDirty = true;
        matchPending = false;
    }

    /**
     * Fires when this removal crosses milestone percent of the goal. Example: goal 300 and
     * milestone 25 fire going from 74 to 75.
     */
    private final void checkMilestone(int milestone, int before) {
        if (100 * before < milestone * lineGoal && 100 * linesCleared >= milestone * lineGoal) {
            effectTimers[2] = 2000;
            effectTexts[2] = Records.format(46, Integer.toString(milestone));
            GameScreen.fullRepaint = true;
        }
    }

    private final void addScore(int points) {
        score += points;
        totalPoints += points;
        timerDirty = true;
    }

    /**
     * Lets a cell pass a boost to one neighbour, starting from a random direction. Nothing happens
     * before play starts, during a combo, or when more than maxAdjacent cells are kind 14 or
     * cooling. When those cells span three or more columns, a cell at the lowest or highest such
     * column does not boost outward.
     */
    public final void tryFillGap(Cell cell) {
        if (running && comboTimer <= 0) {
            int lowest = 10;
            int highest = -1;
            int count = 0;
            for (int col = 0; col < 10; col++) {
                Cell[] stack = stacks[col];
                for (int i = 0; i < stackSize[col]; i++) {
                    Cell stacked;
                    if ((stacked = stack[(stackHead[col] + i) % 17]).kind == 14 || stacked.cooldown > 0) {
                        count++;
                        if (col < lowest) {
                            lowest = col;
                        } else if (col > highest) {
                            highest = col;
                        }
                    }
                }
            }
            if (count > maxAdjacent) {
                return;
            }
            int span = highest - lowest + 1;
            int start = MainMidlet.randomInt(4);
            for (int i = 0; i < 4; i++) {
                int lane;
                Cell neighbor;
                if ((lane = (start + i) % 4) == 0 && span >= 3 && cell.lane == lowest) {
                    continue;
                }
                if (lane == 3 && span >= 3 && cell.lane == highest) {
                    continue;
                }
                if ((neighbor = cell.neighbor(lane)) != null && neighbor.tryBoost()) {
                    return;
                }
            }
        }
    }

    /**
     * Free play scaling by whole minutes: dropSpeed is 1 + 3 per minute and stops at 100. A fifth
     * kind is added at minute 3, and the limits come from the shape tables, whose x values start
     * at 0.
     */
    private void setDropSpeed(int minutes) {
        dropSpeed = (byte) (1 + 3 * minutes);
        if (dropSpeed > 100 || dropSpeed < 0) {
            dropSpeed = 100;
        }
        if (minutes == 3) {
            pieceKinds++;
        }
        pressureLimit = (short) (1125 * interpolate(shapeTables[0], 0, minutes, 0));
        gapLimit = (short) (1200 * interpolate(shapeTables[2], 0, minutes, 0));
        maxAdjacent = interpolate(shapeTables[1], 0, minutes, 0);
        spawnWeightA = interpolate(shapeTables[3], 0, minutes, 0);
        spawnWeightB = interpolate(shapeTables[4], 0, minutes, 0);
    }

    /**
     * Turns the change flags into per-column redraw marks and needsRedraw. A new-row slide or a
     * full repaint marks everything.
     */
    public final void updateDirty() {
        for (int col = 0; col < 10; col++) { // changing columns
            if (columnDirty[col] || reserveDirty[col] || pressureDirty) {
                cellDirty[col] = true;
            }
        }
        if (pressureDirty) {
            fullRepaint = true;
        }
        if (GameScreen.fullRepaint) { // changed screen
            setAllDirty(true);
        }
        for (int col = 0; col < 10; col++) { // row re-render
            if (cellDirty[col]) {
                needsRedraw = true;
            }
        }
        if (scoreDirty || timerDirty || scrollDirty || newColumn || shakeDirty || waveDirty ||
                pressureDirty || barDirty || effectDirty || fullRepaint || selectionDirty ||
                warningDirty || overlayDirty) {
            needsRedraw = true;
        }
    }

    private void setAllDirty(boolean value) {
        boolean[] cells = cellDirty;
        boolean[] columns = columnDirty;
        for (int col = 0; col < 10; col++) {
            reserveDirty[col] = value;
            columns[col] = value;
            cells[col] = value;
        }
        overlayDirty = value;
        warningDirty = value;
        selectionDirty = value;
        fullRepaint = value;
        effectDirty = value;
        barDirty = value;
        pressureDirty = value;
        waveDirty = value;
        shakeDirty = value;
        newColumn = value;
        scrollDirty = value;
        timerDirty = value;
        scoreDirty = value;
        needsRedraw = value;
    }

    /**
     * Draws only when something is marked. The board and its HUD are drawn in a space translated
     * by (3, 12), which is undone before the soft key is drawn. At the end every dirty flag and
     * GameScreen.fullRepaint are cleared.
     */
    public final void paint(Graphics graphics) {
        if (buffer == null) {
            buffer = Image.createImage(180, 165);
        }

        if (!needsRedraw) {
            return;
        }
        // The game-over and power overlays take the whole screen in place of the board.
        if (warningShown) {
            paintOverlay(graphics);
        } else if (quitRequested) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
        } else {

            paintHud(graphics);
            graphics.translate(0, 11);
            paintCells();
            paintFlash(graphics);

            if (transitionTimer == -1) {
                paintActive(graphics);
            }

            graphics.translate(-3, -12);
            if (transitionTimer != -1) {
                paintMenu(graphics);
            }
            if (transitionTimer != -1) {
                // MainMidlet.skPlacement picks which side the label is drawn on. During the
                // splash, the label slides down out of view.
                if (MainMidlet.skPlacement == 1) {
                    GameScreen.paintSoftKey(graphics, false, Records.texts[79], GameScreen.softKeyY, subtitleWidth, true);
                } else {
                    GameScreen.paintSoftKey(graphics, true, Records.texts[79], GameScreen.softKeyY, subtitleWidth, true);
                }
            } else if (splashTimer > 0) {
                int offset;
                offset = splashTimer > 1200 ? 0 : (1200 - splashTimer) * scrollRange / 1200;
                offset += 0;
                if (MainMidlet.skPlacement == 1) {
                    GameScreen.paintSoftKey(graphics, false, Records.texts[70], GameScreen.softKeyY + offset, titleWidth, true);
                } else {
                    GameScreen.paintSoftKey(graphics, true, Records.texts[70], GameScreen.softKeyY + offset, titleWidth, true);
                }
            }
        }
        setAllDirty(false);
        GameScreen.fullRepaint = false;
    }

    /**
     * Draws full-screen overlays: a white flash at the mode 1 and mode 2 power points, then the
     * game-over sequence. That sequence shows spark frame 0..4 by phase and adds the caption once
     * the phase passes 3.
     */
    private void paintOverlay(Graphics graphics) {
        if (overlayDirty) {
            if ((mode == 1 && lockTimer > 0 && lockTimer < 400) ||
                    (mode == 2 && lockTimer >= 1800 && lockTimer < 1900)) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 208, 208);
            }
            if (introTimer >= 0) {
                int phase = (2700 - introTimer) * 11 / 2700;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 208, 208);
                for (int i = 0; i < 7; i++) {
                    if (i < 1 && phase >= i && phase < i + 5 && sparkImages[phase - i] != null) {
                        graphics.drawImage(sparkImages[phase - i], sparkX[i], sparkY[i], 3);
                    }
                    if (phase > 3) {
                        graphics.setColor(16777215);
                        graphics.drawString(Records.texts[56], 104, 33, 65);
                    }
                }
            }
            if (quitRequested) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 208, 208);
            }
        }
    }

    /**
     * Draws the HUD frame parts that changed. The right bar's black cover shrinks as cells are
     * cleared: goal 300 with 150 cleared covers 152 - 76 - 2 = 74 px. The bottom bar shows the
     * lock time left or the charge done over 76 px. Text shows the chain, level or puzzle seconds,
     * and the score or survival time. It ends translated by (3, 1) for the board strip.
     */
    public final void paintHud(Graphics graphics) {
        if (GameScreen.fullRepaint) {
            graphics.setColor(12961221);
            graphics.fillRect(3, 0, 183, 1);
        }
        if (scrollDirty) {
            MainMidlet.drawGradient(graphics, false, 0, -6, 3, 183, 12961221, 7566195, 0, 1, 0);
        }
        if (newColumn) {
            graphics.setClip(183, 159, 185, 18);
            graphics.drawImage(rightBar, 183, 0, 0);
            graphics.setClip(0, 0, 208, 208);
        }
        if (shakeDirty) {
            graphics.setClip(0, 177, 208, 1);
            graphics.drawImage(bottomBar, 0, 177, 0);
            graphics.setClip(0, 0, 208, 208);
        }
        if (scoreDirty) {
            graphics.drawImage(rightBar, 183, 0, 0);
            graphics.setColor(0);
            if (linesCleared == 0) {
                graphics.fillRect(197, 156, 5, 1);
            }
            if (linesCleared < lineGoal) {
                graphics.fillRect(197, 5, 5, 1);
            }
            graphics.fillRect(196, 6, 7, 152 - linesCleared * 152 / lineGoal - 2);
        }
        if (timerDirty) {
            int fill;
            graphics.drawImage(bottomBar, 0, 177, 0);
            if (level >= 0) {
                if (lockTimer == 0) {
                    fill = (bonusTotal - bonusProgress) * 76 / bonusTotal;
                } else {
                    fill = lockTimer * 76 / lockTotal;
                }

                graphics.setColor(0);
                if (fill == 76 && lockTimer == 0) {
                    // When fully charged, the bar image is drawn shifted left by the remaining
                    // slide.
                    int shift = penaltyTimer > 0 ? -penaltyTimer * 76 / 750 : 0;
                    graphics.drawImage(bonusBar, 3 + shift, 183, 0);
                } else {
                    if (fill == 0) {
                        graphics.fillRect(3, 184, 1, 24);
                    }
                    graphics.fillRect(3 + fill, 183, 76 - fill, 22);
                }
            } else {
                graphics.drawImage(bonusBanner, 3, 183, 0);
            }
            graphics.setColor(0);
            String text = null;
            int color = 0;
            if (level >= 0) {
                if (chain > 1 || (chainTimer > 0 && lastChain > 1)) {
                    color = 18432;
                    if (chain > 1) {
                        text = new StringBuffer().append("x").append(chain).toString();
                    } else {
                        boolean blink;
                        text = (blink = (3000 - chainTimer) / 333 % 2 == 0) ? new StringBuffer().append("x").append(lastChain).toString() : "";
                    }
                } else if (level > 0) {
                    text = new StringBuffer().append(level < 100 ? Records.texts[104] : "").append(Integer.toString(level)).toString();
                } else {
                    text = Records.texts[105];
                }
            } else {
                text = Integer.toString((75000 - elapsedTime) / 1000);
            }
            graphics.setColor(color);
            graphics.drawString(text, 99, 184, 17);
            if (level >= 0) {
                graphics.drawString(level > 0 ? Integer.toString(score) : MainMidlet.formatTime(survivalTime / 1000), 200, 184, 24);
            }
        }
        graphics.translate(3, 1);
        if (effectDirty || fullRepaint) {
            paintBanner(graphics);
        }
        if (barDirty || fullRepaint) {
            paintStatusBar(graphics);
        }
    }

    /**
     * Redraws changed stacked cells into buffer, from each column's top down, then erases the old
     * spots of moving cells. Every second it redraws the wave below each column's stack. During a
     * new-row slide cells are drawn 9 - warnTimer / 100 px higher: 9 at 99 and 4 at 500.
     */
    public final void paintCells() {
        Graphics graphics = buffer.getGraphics();
        for (int col = 0; col < 10; col++) {
            if (columnDirty[col] || pressureDirty) {
                Cell[] stack = stacks[col];
                byte size = stackSize[col];
                for (int i = 0; i < size; i++) {
                    Cell cell;
                    if ((cell = stack[(stackTail[col] - (i + 1) + 17) % 17]).dirty || pressureDirty) {
                        // Frames 1 to 4 get the background first; frames 1 to 3 show the previous
                        // kind over a beam-coloured cell in the cursor column.
                        if (cell.frame >= 1 && cell.frame <= 4) {
                            paintWave(graphics, col * 18, cell.position, 18, 9);
                        }
                        byte frame = cell.frame;
                        int shift = pressureDirty ? (warnTimer != 0 ? 9 - warnTimer / 100 : 0) : 0;
                        if (frame != -1) {
                            if ((mode != 1 && mode != 2) || lockTimer <= 0 || !cell.visited) {
                                byte kind = cell.kind;
                                if (frame >= 1 && frame < 4) {
                                    kind = cell.prevKind;
                                    if (cursorColumn == col) {
                                        graphics.setColor(palette[6]);
                                        graphics.fillRect(col * 18, cell.position - shift, 18, 9);
                                    }
                                }
                                graphics.drawImage(cellImages[kind][frame], col * 18, cell.position - shift, 0);
                            } else {
                                graphics.drawImage(hitImages[mode], col * 18, cell.position - shift, 0);
                            }
                            if (cell.kind != 14 && cell.cooldown > 0) {
                                // Cooling cells show a four-step blink that advances every 600 ms.
                                int blink = (3000 - cell.cooldown) / 600 % 4;
                                graphics.drawImage(chainImages[blink], col * 18, cell.position - shift, 0);
                            }
                        } else {
                            paintWave(graphics, col * 18, cell.position, 18, 9);
                        }

                        cell.dirty = false;
                    }
                }
            }
        }
        paintColumn(graphics, fallingCells, 0, fallingCount, fallingCount);
        paintColumn(graphics, pendingCells, 0, pendingCount, pendingCount);
        for (int col = 0; col < 10; col++) {
            if (reserveDirty[col]) {
                paintColumn(graphics, reserveStacks[col], reserveHead[col], reserveSize[col], 17);
            }
        }
        if (waveDirty) {
            for (int col = 0; col < 10; col++) {
                int x = col * 18;
                int clipTop = stackSize[col] * 9;
                graphics.setClip(x, clipTop, 18, 165 - clipTop);
                // Two copies 165 px apart cover the wrap of the scrolled background.
                graphics.drawImage(waveImage, 0, -scrollOffset, 0);
                graphics.drawImage(waveImage, 0, 165 - scrollOffset, 0);
                graphics.setClip(0, 0, 208, 208);
            }
        }
    }

    /**
     * Erases each cell's previous drawn spot with the background. modulus lets the same loop walk
     * both the flat carry arrays and the 17-slot rings.
     */
    private final void paintColumn(Graphics graphics, Cell[] cells, int start, int count, int modulus) {
        for (int i = 0; i < count; i++) {
            Cell cell;
            // lastPos set to Short.MIN_VALUE means there is no old position to erase.
            if ((cell = cells[(start + i) % modulus]).lastPos != -32768) {
                paintWave(graphics, cell.lane * 18, cell.lastPos, 18, 9);
                cell.lastPos = (short) Short.MIN_VALUE;
            }
        }
    }

    /**
     * Copies buffer to the screen in one go when more than four columns changed or the wave
     * scrolled. Otherwise it copies only each changed column, clipped 2 px wider on each side.
     */
    private void paintFlash(Graphics graphics) {
        int count = 0;
        for (int col = 0; col < 10; col++) {
            if (cellDirty[col]) {
                count++;
            }
        }
        int full;
        if ((full = count > 4 || waveDirty ? 1 : 0) != 0) {
            graphics.drawImage(buffer, 0, 0, 0);
        }
        for (int col = 0; col < 10; col++) {
            if (cellDirty[col] && full == 0) {
                graphics.setClip(col * 18 - 2, 0, 22, 165);
                graphics.drawImage(buffer, 0, 0, 0);
            }
        }
        graphics.setClip(0, 0, 208, 208);
    }

    /**
     * Draws what moves over the board directly on screen: column bounces, the cursor beam and
     * marker, the carried, reserve and falling cells, power effects, and active effect texts
     * stacked upward from y 138.
     */
    private void paintActive(Graphics graphics) {
        for (int col = 0; col < 10; col++) {
            short bump;
            int offset;
            if ((bump = bumpTimers[col]) > 0) {
                // A bouncing column copies its stack area up by the offset, then fills the gap
                // below it with background.
                graphics.translate(0, -2);
                graphics.setClip(col * 18, 0, 18, 9 * stackSize[col]);
                offset = bump < 180 ? 3 - (180 - bump) * 3 / 180 : (360 - bump) * 3 / 180;
                graphics.drawImage(buffer, 0, 2 - offset, 0);
                graphics.translate(0, 2);
                if (offset > 0) {
                    paintWave(graphics, col * 18, 9 * stackSize[col] - offset, 18, offset);
                }
            }
            graphics.setClip(0, 0, 208, 208);
        }

        graphics.setClip(0, 0, 208, 208);
        short bumpHere;
        int lift = (bumpHere = bumpTimers[cursorColumn]) < 180 ? 3 - (180 - bumpHere) * 3 / 180 : (360 - bumpHere) * 3 / 180;
        int color = palette[6];

        byte kindBelow;
        if (pendingCount > 0 && (kindBelow = pendingCells[0].kind) < pieceKinds) {
            color = palette[kindBelow];
        }

        // exploded cells at the bottom of the cursor column no longer count
        int visible = stackSize[cursorColumn];
        Cell bottom;
        // Exploded cells whose frame is -1 at the bottom of the cursor column are skipped, so the
        // beam reaches the first visible cell.
        for (int i = 0; i < stackSize[cursorColumn] && (bottom = stacks[cursorColumn][(stackHead[cursorColumn] + i) % 17]).state == 1 && bottom.frame == -1; i++) {
            visible--;
        }

        int top = visible * 9 - lift;
        if (warnTimer > 0) {
            top -= 9 - warnTimer / 100;
        }

        graphics.setColor(color);
        graphics.fillRect(cursorColumn * 18 + 1, top, 16, 165 - (top + 18 + 1));

        int shiftY = shakeTimer < 80 ? 1 - (80 - shakeTimer) / 80 : (160 - shakeTimer) / 80;
        graphics.drawImage(dropImages[mode], cursorColumn * 18 - 2, 147 + shiftY, 0);

        for (int i = 0; i < pendingCount; i++) {
            Cell pend = pendingCells[i];
            graphics.drawImage(cellImages[pend.kind][pend.frame], cursorColumn * 18, pend.position + shiftY, 0);
        }

        for (int col = 0; col < 10; col++) {
            Cell[] reserve = reserveStacks[col];
            byte reserveCount = reserveSize[col];
            for (int i = 0; i < reserveCount; i++) {
                Cell cell = reserve[(reserveHead[col] + i) % 17];
                graphics.drawImage(cellImages[cell.kind][cell.frame], col * 18, cell.position, 0);
            }
        }

        for (int i = 0; i < fallingCount; i++) {
            Cell falling = fallingCells[i];
            graphics.drawImage(cellImages[falling.kind][falling.frame], cursorColumn * 18, falling.position, 0);
        }

        if (mode == 0 && liftState != 0) {
            boolean show = true;

            Cell topCell;
            if (stackSize[cursorColumn] > 0 && ((topCell = stacks[cursorColumn][stackHead[cursorColumn]]).frame == -1 || (topCell.frame > 2 && topCell.frame <= 3))) {
                show = false;
            }
            // The lift beam is hidden while the bottom cell is gone (frame -1) or at frame 3.
            if (show) {
                int seg = (lockTotal - lockTimer) / 75 % 3;
                graphics.setClip(cursorColumn * 18, stackSize[cursorColumn] * 9, 18, 147 - stackSize[cursorColumn] * 9);
                graphics.drawImage(liftImages[seg], cursorColumn * 18, 0, 0);
                graphics.setClip(0, 0, 208, 208);
            }
        }

        if (mode == 1 && lockTimer >= 800 && lockTimer < 2200) {
            int index = (lockTimer - 800) * 8 / 1400;
            if (eventImages[index] != null) {
                graphics.drawImage(eventImages[index], 90, 82, 3);
            }
        }

        if (mode == 2 && lockTimer >= 100 && lockTimer < 1200) {
            // The boss image slides from y 164 at 1199 ms to y -36 at 100 ms.
            int y = (lockTimer - 100) * 201 / 1100 - 36;
            graphics.setClip(0, 0, 180, 165);
            graphics.drawImage(bossImage, 0, y, 0);
            graphics.setClip(0, 0, 208, 208);
        }

        int y = 138;
        for (int i = 0; i < 5; i++) {
            if (effectTimers[i] != 0) {
                y -= GameScreen.boldFont.getHeight();
                graphics.setFont(GameScreen.boldFont);
                graphics.setColor(16777215);
                graphics.drawString(effectTexts[i], 90, y, 17);
                graphics.setFont(GameScreen.textFont);
            }
        }
    }

    /**
     * Draws the message box. It grows to 192 px wide over 360 ms, so at 180 it is 96 px wide. Once
     * open it shows the optional title with the column 5 cell as its icon, arrows when it can
     * scroll further up or down, and the text clipped and shifted by selectedRow.
     */
    private void paintMenu(Graphics graphics) {
        int width = (360 - transitionTimer) * 192 / 360;
        int left = (208 - width) / 2;
        graphics.setColor(0);
        graphics.fillRect(left, 26, width, 156);
        graphics.setColor(32928);
        for (int i = 0; i < 2; i++) {
            graphics.drawRect(left + i, 26 + i, width - 1 - 2 * i, 155 - 2 * i);
        }
        if (transitionTimer == 0) {
            int top = 26;
            if (titleIndex != -1) {
                String title = Records.levelNames[titleIndex];
                int titleX = 11 + (186 - (22 + GameScreen.textFont.stringWidth(title))) / 2;
                int titleShift = GameScreen.lineHeight > 9 ? (GameScreen.lineHeight - 9) / 2 : 0;
                Cell cell = stacks[5][stackHead[5]];
                graphics.drawImage(cellImages[cell.kind][cell.frame], titleX, 31 + titleShift, 0);
                int textX = titleX + 22;
                graphics.setColor(16777215);
                graphics.drawString(title, textX, 31, 0);
                top = 31 + Math.max(GameScreen.lineHeight, 9);
            }
            if (selectedRow != 0) {
                MainMidlet.drawGradient(graphics, true, 98, top + 5 + 6, 11, 6, 13619199, 33023, 1, -1, 0);
            }
            top += 16;
            if (titleIndex != -1) {
                top += 124 - Math.max(GameScreen.lineHeight, 9);
            } else {
                top += 124;
            }
            if (selectedRow != rowCount - 1) {
                MainMidlet.drawGradient(graphics, true, 98, top + 5, 11, 6, 13619199, 33023, 1, 1, 0);
            }
            if (titleIndex != -1) {
                top = top - 124 + Math.max(GameScreen.lineHeight, 9);
            } else {
                top -= 124;
            }

            if (titleIndex != -1) {
                graphics.setClip(0, top, 208, 124 - Math.max(GameScreen.lineHeight, 9));
            } else {
                graphics.setClip(0, top, 208, 124);
            }
            graphics.translate(0, -(selectedRow * (GameScreen.lineHeight + 1)));
            graphics.setColor(16777215);
            MainMidlet.drawLines(graphics, menuLines, 11, top, GameScreen.textFont);
            graphics.translate(0, selectedRow * (GameScreen.lineHeight + 1));
            graphics.setClip(0, 0, 208, 208);
        }
    }

    /**
     * Fills the 9 px top strip. A lock, combo, danger blink or puzzle each show a banner, in that
     * priority. Otherwise it draws the new-row cells, sliding up to 9 px with each column's top
     * cell below them during a new-row slide.
     */
    private void paintBanner(Graphics graphics) {
        if (lockTimer > 0) {
            graphics.drawImage(stopBanner, 0, 0, 0);
            return;
        }
        if (comboTimer > 0) {
            graphics.drawImage(pressureBanner, 0, 0, 0);
            return;
        }
        if (hintTimer > 500) {
            graphics.drawImage(dangerBanner, 0, 0, 0);
            return;
        }
        if (level < 0) {
            graphics.drawImage(pauseBanner, 0, 0, 0);
            return;
        }
        graphics.setClip(0, 0, 180, 9);
        if (level >= 0) {
            for (int col = 0; col < 10; col++) {
                Cell cell = activeCells[col];
                int yShift = flashing ? warnTimer / 100 - 9 : 0;
                if (fullRepaint || cell.dirty) {
                    graphics.drawImage(cellImages[cell.kind][cell.frame], col * 18, yShift, 0);
                }
                if (flashing && stackSize[col] > 0) {
                    Cell top = stacks[col][(stackTail[col] - 1 + 17) % 17];
                    graphics.drawImage(cellImages[top.kind][top.frame], col * 18, yShift + 9, 0);
                }
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 180, 9);
        }
        graphics.setClip(0, 0, 208, 208);
    }

    /**
     * Draws the 2 px strip under the banner as a gradient, and overlays the same rows of whichever
     * banner paintBanner chose.
     */
    private void paintStatusBar(Graphics graphics) {
        MainMidlet.drawGradient(graphics, true, 0, 9, 180, 2, 9737364, 7566195, 0, 1, 0);
        Image image = null;
        if (lockTimer > 0) {
            image = stopBanner;
        } else if (comboTimer > 0) {
            image = pressureBanner;
        } else if (hintTimer > 500) {
            image = dangerBanner;
        } else if (level < 0) {
            image = pauseBanner;
        }
        if (image != null) {
            graphics.setClip(0, 9, 180, 2);
            graphics.drawImage(image, 0, 0, 0);
            graphics.setClip(0, 0, 208, 208);
        }
    }

    /**
     * Restores the caller's clip afterwards, so paintCells and paintColumn can erase inside their
     * own clips.
     */
    public final void paintWave(Graphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        graphics.drawImage(waveImage, 0, -scrollOffset, 0);
        graphics.drawImage(waveImage, 0, 165 - scrollOffset, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
