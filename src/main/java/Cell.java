/**
 * Models one piece on a board of ten lanes; each lane is a ring buffer of 17 slots held in the
 * static board. neighbor maps a piece's row (position / 9) and lane to a slot, so pieces can reach
 * the pieces next to them. trigger puts a piece in state 1 with a delay of 405 for tickTimer to
 * count down. Through activate, applyEffect and applyPower, firing spreads to neighbours, whole
 * lanes or every piece of one kind. countGroup flood-fills same-kind neighbours and threads them
 * on link, and update advances per-kind timers and animation frames. board must be set before any
 * instance method that reads it runs.
 */
public final class Cell {
    /**
     * Shared by every piece: its lane arrays (stacks, stackHead, stackTail, stackSize), its
     * cooldowns and its dirty flags are read and written by the methods below.
     */
    public static StackGame board;

    public byte index;

    /**
     * The static tests below split kinds into ranges: 0 to 5 basic, 6 to 11 powered, 12 to 23
     * special. update can turn a piece into kind 14, kind 12 or a random kind.
     */
    public byte kind;

    /**
     * Holds -1 after clearState, 0 after init, 1 once triggered, 2 after markMerged, 3 when grow
     * reaches its target, and 4 after setFinished.
     */
    public byte state;

    public boolean special;

    /**
     * neighbor and applyPower take position / 9 as the row, so every 9 units of position is one
     * row.
     */
    public short position;

    public byte lane;

    /**
     * Set by setFinished: 1 when it is passed true, 2 when passed false.
     */
    public byte facing;

    /**
     * Marks pieces already reached by countGroup; init is the only place here that resets it.
     */
    public boolean visited;

    /**
     * Next piece in the cycle that countGroup builds through a same-kind group.
     */
    public Cell link;

    /**
     * Set to 405 by trigger and counted down by tickTimer, which sets it to -1 once it runs out.
     */
    public short delay;

    /**
     * Kind of whatever fired this piece; refresh passes the piece's own kind.
     */
    public byte prevKind;

    /**
     * For kind 13, the first effect it received, or -1 when none is held.
     */
    public byte pendingKind;

    /**
     * For kind 6, the time left before it turns into a random kind; -1 while not counting.
     */
    public short lifeTimer;

    /**
     * For kind 6, an animation clock counting down from 1200; stays -1 for other kinds.
     */
    public short ageTicks;

    /**
     * For kinds other than 14, a boost countdown from 3000; for kind 14, the wait before the next
     * tryFillGap. A value of 0 or less means no countdown is running.
     */
    public short cooldown;

    public byte frame;

    /**
     * Set whenever the drawn look changes; update returns it, and nothing in this class clears it.
     */
    public boolean dirty;

    public short lastPos;

    /**
     * Starts in state -1; the remaining fields are left for init to fill.
     */
    public Cell(byte paramByte) {
        index = paramByte;
        clearState();
    }

    /**
     * frame starts at 4, or 12 when special, plus 1 when variant. update keeps the low bit of
     * frame - 4 as a variant.
     */
    public final void init(byte kind, byte lane, short position, boolean special, boolean variant) {
        this.kind = kind;
        this.lane = lane;
        this.position = position;
        this.special = special;

        state = 0;
        visited = false;
        link = null;
        pendingKind = -1;
        // The -1 values mark the cooldown and life timers as idle until tryBoost, tick or update
        // starts them.
        cooldown = -1;

        lifeTimer = -1;
        delay = 0;
        ageTicks = -1;
        prevKind = kind;
        frame = 4;

        // Kind 6 starts its 1200 animation clock here, and update counts it down.
        if (kind == 6) {
            ageTicks = 1200;
        }
        if (special) {
            frame = 12;
        }
        if (variant) {
            frame = (byte) (frame + 1);
        }
    }

    /**
     * Steps frame back by one and puts the piece at position 0. For kind 6, the life timer scales
     * with board.level: level 20 gives (12 + 20 / 4) * 1000 = 17000, and any level of 80 or more
     * gives 32000. For kind 14, the gap countdown starts at board.gapLimit.
     */
    public final void tick() {
        frame = (byte) (frame - 1);
        dirty = true;
        position = 0;
        if (kind == 6) {
            lifeTimer = (short) ((board.level < 80 ? 12 + board.level / 4 : 32) * 1000);
        } else if (kind == 14) {
            cooldown = board.gapLimit;
        }
    }

    public final void clearState() {
        state = -1;
    }

    /**
     * Stops a kind 6 life timer, or sets frame 0 for the other powered kinds. It also cancels a
     * running boost, moves to state 2 and records position in lastPos.
     */
    public final void markMerged() {
        if (isPowered(kind)) {
            if (kind == 6) {
                lifeTimer = -1;
            } else {
                frame = 0;
            }
        }
        if (cooldown > 0) {
            cooldown = -1;
        }
        state = 2;
        lastPos = position;
    }

    /**
     * Only true records lastPos. Both cases mark the lane's reserve for redraw.
     */
    public final void setFinished(boolean paramBoolean) {
        state = 4;
        facing = paramBoolean ? (byte) 1 : (byte) 2;
        if (paramBoolean) {
            lastPos = position;
        }
        board.reserveDirty[lane] = true;
    }

    /**
     * Depth-first count of the connected same-kind area. from is the direction the call came in
     * by, or -1 at the start, where link closes a one-piece cycle. Each new piece is spliced in
     * right after this one: with A.link = A, finding B gives A.link = B and B.link = A. b ^ 3
     * turns 0 into 3 and 1 into 2, and that direction is skipped by the call. visited must be
     * clear beforehand.
     */
    public final int countGroup(int from) {
        Cell piece;
        visited = true;
        if (from == -1) {
            link = this;
        }
        int count = 1;
        for (byte b = 0; b < 4; b++) {
            if (b != from && (piece = neighbor(b)) != null && piece.kind == kind && !piece.visited) {
                Cell piece1 = link;
                link = piece;
                piece.link = piece1;
                count += piece.countGroup(b ^ 0x3);
            }
        }
        return count;
    }

    /**
     * Fires this piece by its own kind, then passes effect to each neighbour not yet in state 1.
     * Chain reactions from basic pieces pass -1.
     */
    public final void activate(byte effect) {
        refresh();

        for (byte b = 0; b < 4; b++) {
            Cell piece;
            if ((piece = neighbor(b)) != null && piece.state != 1)
                piece.applyEffect(effect);
        }
    }

    public final void refresh() {
        trigger(kind);
    }

    /**
     * Returns at once in state 1, so each piece fires once and chains stop at pieces already
     * fired. A special basic piece fires every piece of its kind in all ten lanes. A plain basic
     * piece whose kind has a running board cooldown fires its four neighbours. Powered kinds run
     * applyPower.
     */
    public final void trigger(byte cause) {
        if (state == 1) {
            return;
        }
        cooldown = -1;
        prevKind = cause;

        dirty = true;
        board.columnDirty[lane] = true;
        state = 1;
        frame = 1;
        delay = 405;

        if (isBasic(kind)) {
            if (special) {
                MainMidlet.playNote(18);
                for (byte otherLane = 0; otherLane < 10; otherLane++) {
                    Cell[] stack = board.stacks[otherLane];
                    for (int i = 0; i < board.stackSize[otherLane]; i++) {
                        Cell piece;
                        // The lane's i-th piece sits at slot (stackHead + i) % 17.
                        if ((piece = stack[(board.stackHead[otherLane] + i) % 17]).kind == kind) {
                            piece.activate((byte) -1);
                        }
                    }
                }
            } else if (board.cooldowns[kind] > 0) {
                MainMidlet.playNote(10);

                for (byte direction = 0; direction < 4; direction++) {
                    Cell piece;
                    if ((piece = neighbor(direction)) != null)
                        piece.activate((byte) -1);
                }
            }
        } else if (isPowered(kind)) {
            applyPower();
        }
    }

    private final void applyPower() {
        // col is this piece's row, the same position / 9 that neighbor uses; case 10 fires that
        // row in every other lane.
        int col = position / 9;

        byte kind = this.kind;
        switch (kind) {
            case 6:
                MainMidlet.playNote(15);

                // Adds 15 percent of lineGoal, capped at lineGoal: lineGoal 40 adds 40 * 15 / 100
                // = 6.
                int max = board.lineGoal;
                board.linesCleared += max * 15 / 100;

                if (board.linesCleared > max)
                    board.linesCleared = (short) max;

                board.scoreDirty = true;
                break;
            case 7:
                MainMidlet.playNote(11);
                for (byte b2 = 0; b2 < board.pieceKinds; b2 = (byte) (b2 + 1))
                    board.cooldowns[b2] = 0;

                Cell piece;

                // Boosts the kind of the direction-1 neighbour when it is basic; otherwise it
                // boosts a random kind below board.pieceKinds.
                byte boostedKind = (byte) ((piece = neighbor(1)) != null && isBasic(piece.kind) ? piece.kind : MainMidlet.randomInt(board.pieceKinds));

                board.cooldowns[boostedKind] = 15000;
                break;
            case 8:
                board.triggerCombo();
                break;
            // Fires the four neighbours. From the direction-1 neighbour it also fires that piece's
            // direction-0 and direction-3 neighbours, and from the direction-0 and direction-3
            // neighbours their direction-2 neighbour.
            case 9:
                MainMidlet.playNote(12);

                for (byte b2 = 0; b2 < 4; b2 = (byte) (b2 + 1)) {
                    if ((piece = neighbor(b2)) != null)
                        piece.trigger((byte) 9);

                    if (piece != null) {
                        Cell piece1;

                        if (b2 == 1 && (piece1 = piece.neighbor(0)) != null)
                            piece1.trigger((byte) 9);

                        if (b2 == 1 && (piece1 = piece.neighbor(3)) != null)
                            piece1.trigger((byte) 9);

                        if (b2 == 0 && (piece1 = piece.neighbor(2)) != null)
                            piece1.trigger((byte) 9);

                        if (b2 == 3 && (piece1 = piece.neighbor(2)) != null)
                            piece1.trigger((byte) 9);
                    }
                }
                break;
            case 10:
                MainMidlet.playNote(17);
                for (byte b = 0; b < 10; b++) {
                    if (col >= board.stackSize[b] || b == lane)
                        continue;  // skip this lane

                    // Row col is counted back from stackTail. For example, stackTail 5 with col 0
                    // gives slot 4, and stackTail 2 with col 3 gives slot 15.
                    int targetIndex = (board.stackTail[b] - 1 - col + 17) % 17;
                    piece = board.stacks[b][targetIndex];
                    piece.trigger((byte) 10);
                }
                break;
            case 11:
                // Fires every piece in this lane, starting from stackHead.
                MainMidlet.playNote(16);

                for (byte b4 = 0; b4 < board.stackSize[lane]; b4 = (byte) (b4 + 1)) {
                    byte b2 = (byte) ((board.stackHead[lane] + b4 + 17) % 17);
                    piece = board.stacks[lane][b2];
                    piece.trigger((byte) 11);
                }
                break;
        }
    }

    public final Cell neighbor(int direction) {
        // direction indexes StackGame.rowOffsets and laneOffsets; row 0 is the slot just before
        // stackTail.
        int row = position / 9;

        int targetRow = row + StackGame.rowOffsets[direction];
        int targetLane = lane + StackGame.laneOffsets[direction];

        // Returns null outside lanes 0..9 or rows 0..stackSize[targetLane]-1. The slot uses the
        // same back-counting as case 10 of applyPower.
        if (targetLane < 0 || targetLane >= 10 || targetRow < 0 || targetRow >= board.stackSize[targetLane])
            return null;

        // each lane is a ring buffer of 17 slots
        int slot = (board.stackTail[targetLane] - 1 - targetRow + 17) % 17;

        return board.stacks[targetLane][slot];
    }

    /**
     * Kinds 6 to 12 and 14 fire on any effect, and kind 14 plays a note first. Kind 13 fires at
     * once on -1. Otherwise it stores the first effect it gets and fires when a different one
     * arrives, dropping the stored effect; the same effect again does nothing. All other kinds,
     * basic ones included, ignore effects.
     */
    private final void applyEffect(byte effect) {
        switch (kind) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                break;
            case 13:
                if (effect == -1) {
                    refresh();
                    return;
                }
                if (pendingKind != effect) {
                    if (pendingKind == -1) {
                        MainMidlet.playNote(13);
                        pendingKind = effect;
                        return;
                    }
                    pendingKind = -1;
                    refresh();
                }
                return;
            case 14:
                MainMidlet.playNote(14);
                break;
            default:
                return;
        }
        refresh();
    }

    /**
     * Starts the 3000 countdown that update turns into kind 14 when it runs out. It is refused in
     * state 1, for kinds 6 and 14, and while a countdown is still running.
     */
    public final boolean tryBoost() {
        if (state == 1 || kind == 6 || kind == 14 || cooldown > 0)
            return false;

        cooldown = 3000;
        dirty = true;
        return true;
    }

    /**
     * Runs update first. For example, position 10 with dt 4 and target 16 reaches 18, so it snaps
     * to 16, enters state 3 and returns true.
     */
    public final boolean grow(int dt, short target) {
        update(dt);
        // With the next line, position moves by 2 * dt per call.
        position = (short) (position + dt);

        position = (short) (position + dt);

        if (position >= target) {
            position = target;
            state = 3;
            return true;
        }

        return false;
    }

    /**
     * Moves back by dt without running update or changing state, and snaps to target once it gets
     * there.
     */
    public final boolean shrink(int dt, short target) {
        position = (short) (position - dt);

        if (position <= target) {
            position = target;

            return true;
        }

        return false;
    }

    /**
     * Moves frame forward one step for each 135 elapsed, so it goes 1, 2, 3 across the 405. For
     * example, delay 405 with dt 150 leaves 255, and (405 - 255) / 135 = 1, so frame goes from 1
     * to 2. The call that runs delay out sets it and frame to -1 but returns false; only later
     * calls return true.
     */
    public final boolean tickTimer(int dt) {
        if (delay == -1)
            return true;

        byte stepBefore = (byte) ((405 - delay) / 135);

        byte step;

        if ((delay = (short) (delay - dt)) <= 0) {
            delay = -1;
            frame = -1;
            dirty = true;
            board.columnDirty[lane] = true;

            return false;
        }

        if ((step = (byte) ((405 - delay) / 135)) != stepBefore) {
            frame = (byte) (frame + step - stepBefore);
            dirty = true;
            board.columnDirty[lane] = true;
        }
        return false;
    }

    public final boolean update(int dt) {
        byte variant;
        // A boost ticks down from 3000; each 600 elapsed is a phase from 0 to 3 that only marks
        // dirty. When the boost reaches zero, the piece becomes kind 14 with its gap wait set to
        // gapLimit.
        if (kind != 14 && cooldown > 0) {
            byte phaseBefore = (byte) ((3000 - cooldown) / 600 % 4);
            if ((cooldown = (short) (cooldown - dt)) <= 0) {
                MainMidlet.playNote(19);
                kind = 14;
                cooldown = board.gapLimit;

                frame = 4;
                dirty = true;
            } else if ((byte) ((3000 - cooldown) / 600 % 4) != phaseBefore) {
                dirty = true;
            }
        }

        if (isBasic(kind)) {
            byte oldFrame;
            if (!special) {
                // variant is the low bit of frame - 4. While its kind's board cooldown runs,
                // frames cycle through 6, 8 and 10 plus variant every 700 and any boost is
                // dropped. For example, a cooldown of 13500 gives 1500 / 700 = 2, so frame 10 +
                // variant. Special basic pieces keep their frame.
                variant = (byte) (((oldFrame = frame) - 4) % 2);

                if (board.cooldowns[kind] > 0) {
                    if (cooldown > 0)
                        cooldown = -1;

                    frame = (byte) (6 + variant + 2 * ((15000 - board.cooldowns[kind]) / 700 % 3));
                } else {
                    frame = (byte) (4 + variant);
                }
                if (frame != oldFrame)
                    dirty = true;
            }
        } else if (kind == 13) {
            // A kind 13 piece holding a stored effect becomes kind 12 on the next update.
            if (pendingKind != -1) {
                pendingKind = -1;

                kind = 12;

                dirty = true;
            }
        } else if (kind == 6) {
            variant = (byte) ((frame - 4) % 2);

            // The 1200 clock gives four steps of 300, showing frames 4, 6, 8 and 10 plus variant,
            // and it wraps to step 0 after the fourth.
            byte stepBefore = (byte) ((1200 - ageTicks) / 300);
            ageTicks -= dt;

            byte step;

            if ((step = (byte) ((1200 - ageTicks) / 300)) >= 4) {
                ageTicks = 1200;
                step = 0;
            }

            if (step != stepBefore) {
                frame = (byte) (4 + step * 2 + variant);
                dirty = true;
            }

            // Counts only while board.running. On expiry the piece turns into a random basic
            // kind.
            if (board.running && lifeTimer != -1)
                if ((lifeTimer = (short) (lifeTimer - dt)) <= 0) {
                    MainMidlet.playNote(21);

                    lifeTimer = -1;
                    kind = (byte) MainMidlet.randomInt(board.pieceKinds);

                    frame = 4;
                    dirty = true;
                }

        } else if (kind == 14) {
            // When the wait runs out, board.tryFillGap gets this piece and the next wait is twice
            // gapLimit. The frame follows board.cycleTimer: each 1000 of its 4000 moves two
            // frames, keeping the variant bit.
            if (cooldown != -1 && (cooldown = (short) (cooldown - dt)) <= 0) {
                board.tryFillGap(this);
                cooldown = (short) (2 * board.gapLimit);
            }

            byte oldFrame = frame;
            frame = (byte) (4 + (oldFrame - 4) % 2 + 2 * ((4000 - board.cycleTimer) / 1000 % 4));
            if (frame != oldFrame)
                dirty = true;
        }

        return dirty;
    }

    public static final boolean isBasic(byte paramByte) {
        if (paramByte >= 0 && paramByte < 6) {
            return true;
        }

        return false;
    }

    public static final boolean isSpecial(byte paramByte) {
        if (paramByte >= 12 && paramByte < 24) {
            return true;
        }
        return false;
    }

    public static final boolean isPowered(byte paramByte) {
        if (paramByte >= 6 && paramByte < 12) {
            return true;
        }
        return false;
    }

    /**
     * Kinds 9 to 11, which are all within the powered range.
     */
    public static final boolean isLinked(byte paramByte) {
        if (paramByte < 9 || paramByte > 11) {
            return false;
        }

        return true;
    }

    /**
     * Equal kinds match except in the special range 12 to 23, so two special pieces never count as
     * the same.
     */
    public static final boolean sameKind(byte paramByte1, byte paramByte2) {
        if (paramByte1 != paramByte2 || isSpecial(paramByte1)) {
            return false;
        }

        if (isSpecial(paramByte2)) {
            return false;
        }

        return true;
    }
}
