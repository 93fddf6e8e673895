/*
 * Runs a 9x9 colour-ball board. The player moves a pixel cursor, selects a ball with fire and
 * sends it along a path from findPath to an empty or waiting cell. The board is then scanned for
 * runs, or for 2x2 squares at difficulty 1, and matched balls are animated away for score. Each
 * update call is one tick: fire handling, per-cell frame animation through cellTimers, one path
 * step, then the post-move pause and score scaling. Each cell packs its value, flags and a saved
 * copy in one int. setValue and the other writers set flag 2048 so that drawBoard repaints only
 * changed cells. load must run before update or any drawing, because it creates the sprites and
 * fills the board.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All board state lives in the packed cells array and the path. Outside code reaches it only
 * through load, saveState, updateKeys, update, markDirty, paint, the draw methods and the public
 * gameOver field.
 */
public final class BallBoard implements GameState {
    /**
     * update sets this to the failure of the latest spawnBalls call after a move, which fails when
     * too few cells are empty.
     */
    public boolean gameOver = false;
    /**
     * True only for the tick in which fire goes from released to pressed. update acts on it only
     * when no path is running and delayFrames is 0.
     */
    private boolean selecting;
    private boolean needsRedraw;
    /**
     * Ticks left in the pause after a move or a clearance. While it is non-zero fire is ignored,
     * and reaching 0 triggers another match check.
     */
    private int delayFrames;
    private int[] viewport;
    /**
     * Cursor position in pixels from the board's top-left corner at (22, 96). It is kept in
     * 0..305, so cursorX / 34 is always a column from 0 to 8.
     */
    private int cursorX;
    private int cursorY;
    /**
     * 1 matches 2x2 squares; 2 matches lines and adds linked colour-cycling balls; other values
     * match lines. Difficulty 3 also doubles the score and renews the waiting balls after every
     * move.
     */
    private int difficulty;
    // low byte: color * 18 + animation frame (255 = empty), bits 8..15: flags, high half: saved copy while moving
    private int[][] cells;
    /**
     * Ticks until each cell's next animation frame; 0 means the cell advances on the next update.
     */
    private int[][] cellTimers;
    /**
     * Colours of the three waiting balls, drawn by drawLevelInfo as small sprite frames.
     */
    private int[] nextColors;
    /**
     * findPath result while a ball is moving, null otherwise; update advances it one cell per
     * tick.
     */
    private int[] path;
    /**
     * Key bits from the previous updateKeys call. load sets this to -1, so a fire key already held
     * at that point is not read as a new press.
     */
    private int lastKeys;
    /**
     * Multipliers for removals larger than the minimum group, indexed by the extra tens of score;
     * the last entry covers anything bigger.
     */
    private static final int[] SCORE_STEPS;
    private int screenHeight;
    private int screenWidth;
    private int selectedX;
    private int selectedY;
    /**
     * Ticks each direction key has been held, capped at 10; these counts set the cursor speed.
     */
    private int leftHold;
    private int rightHold;
    private int upHold;
    private int downHold;
    /**
     * images[0] is the cursor picture and images[1] the menu button picture.
     */
    private Image[] images;
    private Image background;
    private TextRenderer textRenderer;
    private Random random;
    /**
     * Sheet of 34x34 ball frames; the frame drawn is the cell value itself, colour * 18 + frame.
     */
    private MenuHighlight ballSprite;
    private MenuHighlight pathSprite;
    private MenuHighlight smallBallSprite;

    /**
     * Stores only sizes and shared resources; sprites, board contents, cursor and selection are
     * set up by load.
     */
    public BallBoard(int screenWidth, int screenHeight, int[] viewport, int level, int difficulty, Image[] images, TextRenderer textRenderer, boolean loaded) {
        this.random = new Random();
        this.cells = new int[9][9];
        this.cellTimers = new int[9][9];
        this.background = null;
        this.nextColors = new int[3];
        this.needsRedraw = true;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.viewport = viewport;
        this.difficulty = difficulty;
        this.images = images;
        this.textRenderer = textRenderer;
    }

    // Returns the path as x/y pairs; element 0 is the current index, element 1 the index of the last step.
    private int[] findPath(int startX, int startY, int targetX, int targetY) {
        // Greedy depth-first search. From each cell it first tries a step along the axis with the
        // larger remaining distance, then sideways toward the target (or toward the middle column
        // when level with it), then sideways away, then backwards. A cell with no move left is
        // recorded in dead and the walk backtracks. Both buffers hold up to 81 x/y pairs.
        int[] buf = new int[162];
        int len = 0;
        int[] dead = new int[162];
        int deadLen = 0;

        // Placeholder header slots. Backtracking out of the start cell reads them, then stops with
        // len 0.
        buf[0] = -1;
        buf[1] = -1;
        len += 2;
        int x = startX;
        int y = startY;
        // Each pass pushes the current cell before moving, so buf holds the walk up to, but not
        // including, the cell now in x and y.
        while (x != targetX || y != targetY) {
            buf[len] = x;
            buf[len + 1] = y;
            len += 2;
            int dx = targetX - x;
            int dy = targetY - y;
            // Ties go vertical: from (2,2) to (5,5), dy = 3 and dx = 3, so (2,3) is tried first.
            if (Math.abs(dy) >= Math.abs(dx)) {
                // Reduced to a unit step of +1 or -1. dy cannot be 0 here, because the loop only
                // runs while the target differs and |dy| >= |dx|.
                dy /= Math.abs(dy);
                // len - 2 leaves the just-pushed current cell out of the self-crossing check.
                if (this.canStep(x, y + dy, buf, len - 2, dead, deadLen)) {
                    y += dy;
                } else {
                    int r = dx != 0 ? dx / Math.abs(dx) : (x < 4 ? 1 : -1);
                    if (this.canStep(x + r, y, buf, len - 2, dead, deadLen)) {
                        x += r;
                    } else if (this.canStep(x - r, y, buf, len - 2, dead, deadLen)) {
                        x -= r;
                    } else if (this.canStep(x, y - dy, buf, len - 2, dead, deadLen)) {
                        y -= dy;
                    } else {
                        // Dead end: it is recorded so no later branch re-enters it. Both it and
                        // its predecessor are dropped, and the next pass pushes the predecessor
                        // again.
                        dead[deadLen] = x;
                        dead[deadLen + 1] = y;
                        deadLen += 2;
                        x = buf[len - 4];
                        y = buf[len - 4 + 1];
                        len -= 4;
                        // len 0 means the start cell itself was a dead end, so no path exists.
                        if (len <= 0) {
                            return null;
                        }
                    }
                }
            } else {
                // Same scheme with the axes swapped: horizontal first, then vertical sideways
                // moves, then back.
                dx /= Math.abs(dx);
                if (this.canStep(x + dx, y, buf, len - 2, dead, deadLen)) {
                    x += dx;
                } else {
                    int r = dy != 0 ? dy / Math.abs(dy) : (x < 4 ? 1 : -1);
                    if (this.canStep(x, y + r, buf, len - 2, dead, deadLen)) {
                        y += r;
                    } else if (this.canStep(x, y - r, buf, len - 2, dead, deadLen)) {
                        y -= r;
                    } else if (this.canStep(x - dx, y, buf, len - 2, dead, deadLen)) {
                        x -= dx;
                    } else {
                        dead[deadLen] = x;
                        dead[deadLen + 1] = y;
                        deadLen += 2;
                        x = buf[len - 4];
                        y = buf[len - 4 + 1];
                        len -= 4;
                        if (len <= 0) {
                            return null;
                        }
                    }
                }
            }
        }

        // Appends the target, then a point one step beyond it in the same direction, so drawPath
        // can read an outgoing direction at the last cell. For example, arriving at (4,3) from
        // (4,2) adds (4,4).
        buf[len] = x;
        buf[len + 1] = y;
        buf[len + 2] = x * 2 - buf[len - 2];
        buf[len + 3] = y * 2 - buf[len - 1];
        // Index 2 is the start cell where the ball stands; update advances path[0] by 2 per tick
        // until it equals path[1].
        buf[0] = 2;
        buf[1] = len;
        return buf;
    }

    /**
     * Sets the animation frame on a rectangle when both sizes are non-negative. Otherwise it sets
     * |height| cells along a diagonal, stepping against the signs of width and height: (x, y, -2,
     * 2) visits (x, y) and then (x+1, y-1). Cells already at frame 2 keep it, so a shorter run
     * crossing a longer one does not lower its stronger highlight.
     */
    private void setRegionFrame(int x, int y, int width, int height, int frame) {
        int c;
        int i;
        int j;
        if (width >= 0 && height >= 0) {
            for (i = y; i < y + height; ++i) {
                for (j = x; j < x + width; ++j) {
                    if ((c = getCell(j, i)) % 18 != 2) {
                        setValue(j, i, withFrame(c, frame));
                    }
                }
            }
        } else {
            for (i = 0; i < Math.abs(height); ++i) {
                j = x + i * -(width / Math.abs(width));
                int k = y + i * -(height / Math.abs(height));
                if ((c = getCell(j, k)) % 18 != 2) {
                    setValue(j, k, withFrame(c, frame));
                }
            }
        }

    }

    /**
     * First resets the previous check's highlight frames 1 and 2 to 0, so only groups still
     * present stay highlighted. It then runs the matcher for the difficulty and returns whether
     * anything was marked for removal.
     */
    private boolean checkMatches(int diff) {
        for (int y = 0; y < 9; ++y) {
            for (int x = 0; x < 9; ++x) {
                int c;
                int r;
                if ((r = (c = getCell(x, y)) % 18) == 1 || r == 2) {
                    this.setValue(x, y, withFrame(c, 0));
                }
            }
        }

        switch (diff) {
            case 1:
                return this.checkSquares();
            case 2:
                return this.checkLines(true);
            default:
                return this.checkLines(false);
        }
    }

    /**
     * Examines every 2x2 block by its top-left corner; waiting balls count as empty through
     * getFreeColor. A block of one colour is marked for removal. Otherwise each same-coloured pair
     * in the block, across, down or diagonal, gets highlight frame 1.
     */
    private boolean checkSquares() {
        boolean result = false;

        for (int y = 0; y < 8; ++y) {
            for (int x = 0; x < 8; ++x) {
                int c1 = this.getFreeColor(x, y);
                int c2 = this.getFreeColor(x + 1, y);
                int c3 = this.getFreeColor(x, y + 1);
                int c4 = this.getFreeColor(x + 1, y + 1);
                if (c1 != 255) {
                    if (c1 == c2 && c1 == c3 && c1 == c4) {
                        // markRemoved always returns true, so result only ever turns true.
                        // continue skips the pair highlights, since the whole block is going.
                        result = this.markRemoved(x, y, 2, 2);
                        continue;
                    }

                    if (c1 == c2) {
                        this.setRegionFrame(x, y, 2, 1, 1);
                    }

                    if (c1 == c3) {
                        this.setRegionFrame(x, y, 1, 2, 1);
                    }

                    if (c1 == c4) {
                        this.setRegionFrame(x, y, -2, -2, 1);
                    }
                }

                if (c2 == c3 && c2 != 255) {
                    this.setRegionFrame(x, y + 1, -2, 2, 1);
                }

                if (c2 == c4 && c2 != 255) {
                    this.setRegionFrame(x + 1, y, 1, 2, 1);
                }

                if (c3 == c4 && c3 != 255) {
                    this.setRegionFrame(x, y + 1, 2, 1, 1);
                }
            }
        }

        return result;
    }

    /**
     * Scans rows, columns and then both diagonal directions for runs of one colour. Runs of 2-3
     * get frame 1 and runs of 4 or more get frame 2; runs of 5 or more are marked for removal. A
     * linked cell extends whatever run it meets without changing the run's colour.
     */
    private boolean checkLines(boolean linked) {
        boolean result = false;
        // hasFlag with mask 0 is always false, so without linking only equal colours extend a run.
        int linkFlag = linked ? 1024 : 0;

        int x;
        int prev;
        int c;
        int runLen;
        int y;
        for (y = 0; y < 9; ++y) {
            prev = this.getFreeColor(0, y);
            runLen = 1;

            // x goes to 9, one past the edge, where getFreeColor returns 255 and forces the last
            // run to be flushed. Example: colours A A A A A in columns 0-4 and an empty column 5
            // give runLen 5 at x = 5, so cells 0-4 get frame 2 and are marked.
            for (x = 1; x < 10; ++x) {
                c = this.getFreeColor(x, y);
                if (prev == 255 || c != prev && !this.hasFlag(x, y, linkFlag)) {
                    prev = c;
                    if (runLen > 1) {
                        this.setRegionFrame(x - runLen, y, runLen, 1, runLen <= 3 ? 1 : 2);
                    }

                    if (runLen > 4) {
                        result = this.markRemoved(x - runLen, y, runLen, 1);
                        runLen = 1;
                    } else {
                        // A linked cell just before the break belongs to both runs, so the new run
                        // starts at 2.
                        runLen = c != 255 && this.hasFlag(x - 1, y, linkFlag) ? 2 : 1;
                    }
                } else {
                    ++runLen;
                }
            }
        }

        for (y = 0; y < 9; ++y) {
            // Columns: the same scan with coordinates swapped, y naming the column and x the row.
            prev = this.getFreeColor(y, 0);
            runLen = 1;

            for (x = 1; x < 10; ++x) {
                c = this.getFreeColor(y, x);
                if (prev == 255 || c != prev && !this.hasFlag(y, x, linkFlag)) {
                    prev = c;
                    if (runLen > 1) {
                        this.setRegionFrame(y, x - runLen, 1, runLen, runLen <= 3 ? 1 : 2);
                    }

                    if (runLen > 4) {
                        result = this.markRemoved(y, x - runLen, 1, runLen);
                        runLen = 1;
                    } else {
                        runLen = c != 255 && this.hasFlag(y, x - 1, linkFlag) ? 2 : 1;
                    }
                } else {
                    ++runLen;
                }
            }
        }

        for (y = 0; y < 9; ++y) {
            // Down-right diagonals start at column 0, rows -4..4, and off-board cells read as 255.
            // These are the nine diagonals long enough for a run of 5; for example, y = 0 first
            // meets the board at (4, 0).
            prev = this.getFreeColor(0, y - 4);
            runLen = 1;

            for (x = 1; x < 10; ++x) {
                c = this.getFreeColor(x, y - 4 + x);
                if (prev == 255 || c != prev && !this.hasFlag(x, y - 4 + x, linkFlag)) {
                    prev = c;
                    if (runLen > 1) {
                        // Negative sizes select the diagonal form, walking down and right from the
                        // run's first cell.
                        this.setRegionFrame(x - runLen, y - 4 + x - runLen, -runLen, -runLen, runLen <= 3 ? 1 : 2);
                    }

                    if (runLen > 4) {
                        result = this.markRemoved(x - runLen, y - 4 + x - runLen, -runLen, -runLen);
                        runLen = 1;
                    } else {
                        runLen = c != 255 && this.hasFlag(x - 1, y - 4 + x - 1, linkFlag) ? 2 : 1;
                    }
                } else {
                    ++runLen;
                }
            }
        }

        for (y = 0; y < 9; ++y) {
            // Up-right diagonals start in column 0 at rows 4..12, mirroring the previous scan.
            prev = this.getFreeColor(0, y + 4);
            runLen = 1;

            for (x = 1; x < 10; ++x) {
                c = this.getFreeColor(x, y + 4 - x);
                if (prev == 255 || c != prev && !this.hasFlag(x, y + 4 - x, linkFlag)) {
                    prev = c;
                    if (runLen > 1) {
                        // The run's first cell is at column x - runLen, row y + 4 - (x - runLen).
                        // Width -runLen and height +runLen walk right and up from it.
                        this.setRegionFrame(x - runLen, y + 4 - x + runLen, -runLen, runLen, runLen <= 3 ? 1 : 2);
                    }

                    if (runLen > 4) {
                        result = this.markRemoved(x - runLen, y + 4 - x + runLen, -runLen, runLen);
                        runLen = 1;
                    } else {
                        runLen = c != 255 && this.hasFlag(x - 1, y + 4 - x + 1, linkFlag) ? 2 : 1;
                    }
                } else {
                    ++runLen;
                }
            }
        }

        return result;
    }

    /**
     * Repaints one cell. The background is drawn clipped to the 34-pixel square at (22 + x*34, 96
     * + y*34), then the ball frame matching the cell value is drawn on top; an empty cell gets
     * background only.
     */
    private final void drawCell(Graphics g, int x, int y) {
        int cell = this.getCell(x, y);
        int[] clip = GfxUtil.saveClip(g, false);
        g.clipRect(22 + x * 34, 96 + y * 34, 34, 34);
        g.drawImage(this.background, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        GfxUtil.restoreClip(g, clip);
        if (cell != 255) {
            this.ballSprite.setFrame(cell);
            this.ballSprite.setPosition(22 + x * 34, 96 + y * 34);
            this.ballSprite.paint(g);
        }

    }

    /**
     * Repaints only the cells the cursor picture overlaps, found by dividing its pixel corners by
     * 34, so what the cursor covered is drawn again from board state.
     */
    public final void paint(Graphics g) {
        int left = this.cursorX / 34;
        int top = this.cursorY / 34;
        int right = (this.cursorX + this.images[0].getWidth() - 1) / 34;
        int bottom = (this.cursorY + this.images[0].getHeight() - 1) / 34;
        int y;
        int x;
        int[] clip;
        // The cursor picture can reach past column 8. Pixel 328 is 22 + 9*34, the board's right
        // edge, and the strip beyond it is background only.
        if (right >= 9) {
            right = 8;
            clip = GfxUtil.saveClip(g, false);
            g.clipRect(328, 0, this.screenWidth - 328, this.screenHeight);
            g.drawImage(this.background, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            GfxUtil.restoreClip(g, clip);
        }

        // Likewise, 402 = 96 + 9*34 is the board's bottom edge.
        if (bottom >= 9) {
            bottom = 8;
            clip = GfxUtil.saveClip(g, false);
            g.clipRect(0, 402, this.screenWidth, this.screenHeight - 402);
            g.drawImage(this.background, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            GfxUtil.restoreClip(g, clip);
        }

        for (y = top; y <= bottom; ++y) {
            for (x = left; x <= right; ++x) {
                this.drawCell(g, x, y);
            }
        }

    }

    /**
     * Returns only the low byte, dropping flags and the saved copy. Any coordinate off the 9x9
     * board reads as empty (255), which the matchers and path search rely on.
     */
    private final int getCell(int x, int y) {
        return x >= 0 && x < 9 && y >= 0 && y < 9 ? this.cells[y][x] & 255 : 255;
    }

    private final int getColor(int x, int y) {
        int cell;
        return (cell = this.getCell(x, y)) == 255 ? 255 : cell / 18;
    }

    /**
     * Like getColor, except that a waiting (flag 256) ball also reads as 255, so waiting balls
     * never join a match.
     */
    private final int getFreeColor(int x, int y) {
        int cell;
        return (cell = this.getCell(x, y)) != 255 && !this.hasFlag(x, y, 256) ? cell / 18 : 255;
    }

    /**
     * Unlike getCell this has no bounds check, so coordinates must be on the board.
     */
    private final int getValueAndFlags(int x, int y) {
        return this.cells[y][x] & 0xFFFF;
    }

    private final int getFlagBits(int x, int y) {
        return this.cells[y][x] & 0xFF00;
    }

    /**
     * Turns one tick's key bits into cursor motion and the fire edge; the selecting value it sets
     * is read by update.
     */
    public final void updateKeys(int keys) {
        this.upHold = (keys & GameCanvas.UP_PRESSED) != 0 ? this.upHold + 1 : 0;
        this.downHold = (keys & GameCanvas.DOWN_PRESSED) != 0 ? this.downHold + 1 : 0;
        this.leftHold = (keys & GameCanvas.LEFT_PRESSED) != 0 ? this.leftHold + 1 : 0;
        this.rightHold = (keys & GameCanvas.RIGHT_PRESSED) != 0 ? this.rightHold + 1 : 0;
        if (this.leftHold > 10) {
            this.leftHold = 10;
        }

        if (this.rightHold > 10) {
            this.rightHold = 10;
        }

        if (this.upHold > 10) {
            this.upHold = 10;
        }

        if (this.downHold > 10) {
            this.downHold = 10;
        }

        // Speed is (hold + 1) / 2 pixels per tick: 1 on the first tick, rising to 5 once a key has
        // been held 9 ticks. Opposite keys cancel out.
        this.cursorX += (this.rightHold + 1) / 2 - (this.leftHold + 1) / 2;
        if (this.cursorX < 0) {
            this.cursorX = 0;
        }

        // 306 = 9 * 34, so 305 is the last pixel of column 8.
        if (this.cursorX >= 306) {
            this.cursorX = 305;
        }

        this.cursorY += (this.downHold + 1) / 2 - (this.upHold + 1) / 2;
        if (this.cursorY < 0) {
            this.cursorY = 0;
        }

        if (this.cursorY >= 306) {
            this.cursorY = 305;
        }

        // True only on the tick the fire bit turns on.
        this.selecting = (keys & GameCanvas.FIRE_PRESSED) > (this.lastKeys & GameCanvas.FIRE_PRESSED);
        this.lastKeys = keys;
    }

    /**
     * Forces a full repaint on the next drawBoard: the background once, then every cell through
     * flag 2048.
     */
    public final void markDirty() {
        this.needsRedraw = true;

        for (int y = 0; y < 9; ++y) {
            for (int x = 0; x < 9; ++x) {
                this.addFlags(x, y, 2048);
            }
        }

    }

    /**
     * A neighbour can be entered when it is on the board, not a dead end and not already on the
     * current walk. It must also be empty or hold a waiting ball, so paths may cross and end on
     * waiting balls.
     */
    private boolean canStep(int x, int y, int[] buf, int len, int[] dead, int deadLen) {
        if (x >= 0 && x < 9 && y >= 0 && y < 9) {
            int i;
            for (i = 0; i < deadLen; i += 2) {
                if (x == dead[i] && y == dead[i + 1]) {
                    return false;
                }
            }

            for (i = 2; i < len; i += 2) {
                if (x == buf[i] && y == buf[i + 1]) {
                    return false;
                }
            }

            if (this.getCell(x, y) != 255 && (this.getFlagBits(x, y) & 256) == 0) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the sprites once. It then either starts a new board (data null) or rebuilds one from
     * the 81 bytes that saveState writes, and resets cursor, selection and path.
     */
    public final boolean load(byte[] data) throws Exception {
        int count = 0;
        if (this.background == null) {
            this.background = GfxUtil.loadImage("/Back");
        }

        if (this.ballSprite == null) {
            this.ballSprite = new MenuHighlight(GfxUtil.loadImage("/Balls"), 34, 34);
        }

        if (this.pathSprite == null) {
            this.pathSprite = new MenuHighlight("/Path.png", 6, 1);
            this.pathSprite.setAnchor((this.pathSprite.getFrameWidth() - 1) / 2, (this.pathSprite.getFrameHeight() - 1) / 2);
        }

        if (this.smallBallSprite == null) {
            this.smallBallSprite = new MenuHighlight("/SBBalls.png", 5, 1);
            this.smallBallSprite.setAnchor((this.smallBallSprite.getFrameHeight() - 1) / 2, 0);
        }

        int frame;
        int y;
        int x;
        int cell;
        if (data == null) {
            for (y = 0; y < 9; ++y) {
                for (x = 0; x < 9; ++x) {
                    // 0xFF00FF: empty value in the low byte, an empty saved copy in
                    // the high half, and no flags.
                    this.cells[y][x] = 0xFF00FF;
                    this.cellTimers[y][x] = 0;
                }
            }

            // Three balls start at frame 3 without flag 256 and so grow into play; three more stay
            // waiting.
            this.spawnBalls(3, 0);
            this.spawnBalls(3, 256);
        } else {
            for (y = 0; y < 9; ++y) {
                for (x = 0; x < 9; ++x) {
                    this.cells[y][x] = 0xFF00FF;
                    this.cellTimers[y][x] = 0;
                    cell = data[y * 9 + x] & 255;
                    frame = cell % 18;
                    // A frame-3 byte becomes a waiting ball again, and the waiting colours refill
                    // nextColors in row order.
                    if (cell != 255 && frame == 3) {
                        this.addFlags(x, y, 256);
                        this.nextColors[count++] = cell / 18;
                    } else if (frame > 3 && frame <= 8 || frame >= 9 && frame <= 17) {
                        cell = withFrame(cell, 0);
                    }

                    this.setValue(x, y, cell);
                }
            }
        }

        // 153 is the middle of the 306-pixel board, inside cell (4, 4).
        this.cursorX = 153;
        this.cursorY = 153;
        this.selectedX = -1;
        this.selectedY = -1;
        this.path = null;
        this.selecting = false;
        this.delayFrames = 0;
        this.lastKeys = -1;
        this.downHold = this.leftHold = this.rightHold = this.upHold = 0;
        this.markDirty();
        return true;
    }

    /**
     * Sets flag 512 on each cell to start the shrink animation, and zeroes the timers so every
     * marked cell steps on the next update. Sizes follow the same rectangle-or-diagonal rule as
     * setRegionFrame.
     */
    private boolean markRemoved(int x, int y, int width, int height) {
        int i;
        int cellY;
        int cellX;
        if (width >= 0 && height >= 0) {
            for (i = y; i < y + height; ++i) {
                for (int j = x; j < x + width; ++j) {
                    this.cellTimers[i][j] = 0;
                    this.addFlags(j, i, 512);
                }
            }
        } else {
            for (i = 0; i < Math.abs(height); ++i) {
                cellX = x + i * -(width / Math.abs(width));
                cellY = y + i * -(height / Math.abs(height));
                if (cellX >= 0 && cellX < 9 && cellY >= 0 && cellY < 9) {
                    this.cellTimers[cellY][cellX] = 0;
                }

                this.addFlags(cellX, cellY, 512);
            }
        }

        return true;
    }

    private static void playSound(int id) {
        AppState.sound.play(id, 1);
    }

    /**
     * One game tick; returns the points earned in it. The phases run in order: fire handling,
     * per-cell animation, one path step with the end-of-move checks, the post-move pause, and
     * finally score scaling.
     */
    public final int update() throws Exception {
        int score = 0;
        int x;
        int y;
        int cell;
        int frame;
        int sound;
        // Fire is ignored while a ball moves or during the post-move pause.
        if (this.selecting && this.path == null && this.delayFrames == 0) {
            x = this.cursorX / 34;
            y = this.cursorY / 34;
            // A ball that is not waiting becomes the selection unless it already is; the previous
            // selection is returned to rest.
            if (this.getCell(x, y) != 255 && !this.hasFlag(x, y, 256)) {
                if (!this.hasFlag(x, y, 256) && (this.selectedX != x || this.selectedY != y)) {
                    if (this.selectedX != -1 && this.selectedY != -1) {
                        this.setValue(this.selectedX, this.selectedY, withFrame(this.getCell(this.selectedX, this.selectedY), 0));
                        this.cellTimers[this.selectedY][this.selectedX] = 0;
                    }

                    // Frame 9 starts the selection loop 9..17 that the animation phase runs.
                    this.setValue(x, y, withFrame(this.getCell(x, y), 9));
                    this.cellTimers[y][x] = FRAME_DELAYS[9];
                    this.selectedX = x;
                    this.selectedY = y;
                    playSound(0);
                }
            } else if (this.selectedX != -1 && this.selectedY != -1) {
                this.path = this.findPath(this.selectedX, this.selectedY, x, y);
                if (this.path != null) {
                    this.setValue(this.selectedX, this.selectedY, withFrame(this.getCell(this.selectedX, this.selectedY), 0));
                    this.cellTimers[this.selectedY][this.selectedX] = 0;
                    this.selectedX = -1;
                    this.selectedY = -1;
                    sound = 4;
                } else {
                    sound = 1;
                }

                playSound(sound);
            }
        }

        for (y = 0; y < 9; ++y) {
            for (x = 0; x < 9; ++x) {
                // Per-cell countdown. Only at 0 does the cell advance a frame and reload its delay
                // from FRAME_DELAYS.
                if (this.cellTimers[y][x] != 0) {
                    --this.cellTimers[y][x];
                } else {
                    cell = this.getCell(x, y);
                    frame = cell % 18;
                    if (cell != 255) {
                        if (this.hasFlag(x, y, 1024)) {
                            // A linked ball moves to the next of the five colours each time its
                            // timer runs out, keeping its frame.
                            cell = (cell / 18 + 1) % 5 * 18;
                        }

                        if (this.hasFlag(x, y, 512)) {
                            // Removal: frames 4..8 count down, and any other frame first jumps to
                            // 8. Passing frame 3 empties the cell and earns 10. For example, from
                            // rest the frames go 8, 7, 6, 5, 4, then the cell empties.
                            if (frame > 3 && frame <= 8) {
                                --frame;
                                if (frame <= 3) {
                                    cell = 255;
                                    this.clearFlag(x, y, 1024 | 512);
                                    score += 10;
                                }
                            } else {
                                frame = 8;
                            }
                        } else if (frame >= 3 && frame <= 8 && !this.hasFlag(x, y, 256)) {
                            ++frame;
                            if (frame > 8) {
                                frame = 0;
                            }
                        } else if (frame >= 9 && frame <= 17) {
                            ++frame;
                            if (frame > 17) {
                                frame = 9;
                            }
                        }

                        int value;
                        // An emptied cell drops its timer; any other cell waits
                        // FRAME_DELAYS[frame] ticks before its next step.
                        if (cell == 255) {
                            this.cellTimers[y][x] = 0;
                            value = cell;
                        } else {
                            this.cellTimers[y][x] = FRAME_DELAYS[frame];
                            value = withFrame(cell, frame);
                        }

                        this.setValue(x, y, value);
                    }
                }
            }
        }

        // Moves the ball one cell. The next cell's contents are saved into its high half before
        // the ball overwrites its low half. The cell left behind gets back what was saved there:
        // empty, or a waiting ball the walk crossed.
        if (this.path != null) {
            this.saveCopy(this.path[this.path[0] + 2], this.path[this.path[0] + 3]);
            this.setValueAndFlags(this.path[this.path[0] + 2], this.path[this.path[0] + 3], this.getValueAndFlags(this.path[this.path[0]], this.path[this.path[0] + 1]));
            this.restoreCopy(this.path[this.path[0]], this.path[this.path[0] + 1]);
            this.path[0] += 2;
            if (this.path[0] == this.path[1]) {
                // 256 << 16 is flag 256 in the saved copy, so the ball landed on a flag-256 ball.
                // Saving and restoring in place keeps the ball but empties the saved copy, and the
                // displaced ball is placed again elsewhere.
                if (this.hasFlag(this.path[this.path[0]], this.path[this.path[0] + 1], 256 << 16)) {
                    this.saveCopy(this.path[this.path[0]], this.path[this.path[0] + 1]);
                    this.restoreCopy(this.path[this.path[0]], this.path[this.path[0] + 1]);
                    this.spawnBalls(1, 256);
                }

                AppState.sound.stop();
                // On a match, difficulty 2 also removes every linked ball and adds a new one, and
                // difficulty 3 renews the waiting balls anyway.
                if (this.checkMatches(this.difficulty)) {
                    playSound(3);
                    if (this.difficulty == 2) {
                        for (y = 0; y < 9; ++y) {
                            for (x = 0; x < 9; ++x) {
                                if (this.hasFlag(x, y, 1024)) {
                                    this.cellTimers[y][x] = 0;
                                    this.addFlags(x, y, 512);
                                }
                            }
                        }

                        this.gameOver = !this.spawnBalls(1, 1024);
                    }

                    if (this.difficulty == 3) {
                        this.clearFlags(256);
                        this.gameOver = !this.spawnBalls(3, 256);
                    }
                } else {
                    // No match: clearing flag 256 turns the waiting balls into real ones that
                    // grow, and three new waiting balls are placed. Play ends when fewer than
                    // three cells are empty.
                    this.clearFlags(256);
                    this.gameOver = !this.spawnBalls(3, 256);
                    if (!this.gameOver) {
                        playSound(2);
                    }
                }

                this.path = null;
                // 18-tick pause before the follow-up match check below.
                this.delayFrames = 18;
            }
        }

        if (this.delayFrames != 0) {
            --this.delayFrames;
            if (this.delayFrames == 0) {
                // The odd point marks that the pause ended; the scaling below keeps it through
                // score & 1.
                ++score;
                // Balls that grew from the waiting set can form new groups, so they are checked
                // once the pause ends. Each hit restarts the pause, so chains are cleared one
                // after another.
                if (this.checkMatches(this.difficulty)) {
                    this.delayFrames = 18;
                    playSound(3);
                    if (this.difficulty == 2) {
                        this.clearFlags(1024);
                        this.gameOver = !this.spawnBalls(1, 1024);
                    }
                }
            }
        }

        // base is the smallest group: 4 for squares, 5 for lines. Scores above base * 10 are
        // rescaled. Example: 60 points in lines give step 6 - 5 = 1, so 5 * 15 = 75. Exactly 50
        // stays as it is.
        int base = this.difficulty != 1 ? 5 : 4;
        if (score > base * 10) {
            int step = score / 10 - base < SCORE_STEPS.length ? score / 10 - base : SCORE_STEPS.length - 1;
            score = (score & 1) + base * SCORE_STEPS[step];
        }

        if (this.difficulty == 3) {
            score *= 2;
        }

        return score;
    }

    /**
     * Draws images[0] at the board origin plus the cursor offset.
     */
    public final void drawCursor(Graphics g) {
        g.drawImage(images[0], 22 + this.cursorX, 96 + this.cursorY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the full background only when markDirty asked for it. It then redraws each cell marked
     * with flag 2048 and clears the mark.
     */
    public final void drawBoard(Graphics g) {
        if (this.needsRedraw) {
            g.drawImage(this.background, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            this.needsRedraw = false;
        }

        for (int y = 0; y < 9; ++y) {
            for (int x = 0; x < 9; ++x) {
                if (this.hasFlag(x, y, 2048)) {
                    this.drawCell(g, x, y);
                    this.clearFlag(x, y, 2048);
                }
            }
        }

    }

    /**
     * Draws a segment on each cell still ahead of the ball, from the next cell to the target,
     * shaped by the directions into and out of that cell. The extra point findPath adds past the
     * target gives the last cell a straight exit.
     */
    public final void drawPath(Graphics g) {
        if (this.path != null) {
            for (int i = this.path[0] + 2; i <= this.path[1]; i += 2) {
                // Direction code is dx + 2 * dy: right 1, left -1, down 2, up -2.
                int inDir = this.path[i] - this.path[i - 2] + (this.path[i + 1] - this.path[i - 2 + 1]) * 2;
                int outDir = this.path[i + 2] - this.path[i] + (this.path[i + 2 + 1] - this.path[i + 1]) * 2;
                // packed lookup of the path segment frame for each incoming/outgoing direction pair
                this.pathSprite.setFrame((int)(1393371937891377729L >> ((inDir + (inDir >> 2 & 1) * 5 - 1 << 2 | outDir + (outDir >> 2 & 1) * 5 - 1) << 2) & 7L));
                // +17 is half a cell, so segments sit at the cell centre.
                this.pathSprite.moveTo(22 + this.path[i] * 34 + 17, 96 + this.path[i + 1] * 34 + 17);
                this.pathSprite.paint(g);
            }

        }
    }

    /**
     * Clears a 122-pixel strip centred at y 60 and draws a difficulty mark (character 91 +
     * difficulty, or '#' at difficulty 3) followed by the score. Then it draws the three waiting
     * colours as small balls, spaced frame width + 4 apart, with the first one step left of x 90.
     */
    public final void drawLevelInfo(Graphics g, int score, int yOffset) {
        int[] clip = GfxUtil.saveClip(g, false);
        g.clipRect((this.screenWidth - 122) / 2, 60, 122, Math.max(this.textRenderer.getHeight(), this.smallBallSprite.getFrameWidth()));
        g.drawImage(this.background, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        GfxUtil.restoreClip(g, clip);
        this.textRenderer.drawString(g, (this.difficulty != 3 ? (char)(91 + this.difficulty) : '#') + " " + score, 225, 60 + yOffset, Graphics.TOP | Graphics.HCENTER);

        for (int i = 0; i < 3; ++i) {
            this.smallBallSprite.setFrame(this.nextColors[i]);
            this.smallBallSprite.moveTo(90 - (this.smallBallSprite.getFrameWidth() + 4) + i * (this.smallBallSprite.getFrameWidth() + 4), 66);
            this.smallBallSprite.paint(g);
        }

    }

    /**
     * Draws the menu image, bottom-centred at x 160 on the last viewport row, for the screen sizes
     * this condition lists. Otherwise it draws the localized MENU text in the screen's
     * bottom-right corner.
     */
    public final void drawMenuButton(Graphics g) {
        boolean useImage = this.viewport[3] < this.screenWidth + 8 && this.screenWidth < 300 || AppState.screenHeight < 160 || this.screenHeight > 300 && AppState.screenHeight < 265;
        if (useImage) {
            g.drawImage(this.images[1], 160, this.viewport[1] + this.viewport[3] - 1, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            this.textRenderer.drawString(g, GfxUtil.getString("MENU"), AppState.screenWidth - 1, AppState.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    private final void clearFlags(int flags) {
        for (int y = 0; y < 9; ++y) {
            for (int x = 0; x < 9; ++x) {
                this.clearFlag(x, y, flags);
            }
        }

    }

    /**
     * Does not set 2048, so clearing a flag alone does not repaint the cell.
     */
    private final void clearFlag(int x, int y, int flags) {
        this.cells[y][x] &= ~flags;
    }

    /**
     * Moves the saved high half back into value and flags, marks the cell dirty, and leaves 0x00FF
     * in the high half, which is an empty saved copy.
     */
    private final void restoreCopy(int x, int y) {
        this.cells[y][x] = this.cells[y][x] >> 16 | 0xFF0000 | 2048;
    }

    public final byte[] saveState() {
        // One byte per cell at y * 9 + x, as load reads it. Flags are not stored; load rebuilds
        // only flag 256, from frame 3, so a ball still growing from frame 3 is saved at rest.
        byte[] result = new byte[81];

        for (int y = 0; y < 9; ++y) {
            for (int x = 0; x < 9; ++x) {
                int cell = this.getCell(x, y);
                result[y * 9 + x] = (byte)(cell != 255 && cell % 18 == 3 && !this.hasFlag(x, y, 256) ? withFrame(cell, 0) : cell);
            }
        }

        return result;
    }

    /**
     * Replaces the high half with the cell's current value and flags, leaving the low half
     * unchanged.
     */
    private final void saveCopy(int x, int y) {
        this.cells[y][x] &= 0xFFFF;
        this.cells[y][x] |= this.cells[y][x] << 16;
    }

    /**
     * Replaces only the low byte, keeping flags and the saved copy. The cell is marked dirty only
     * when the value changes, so rewriting the same frame each tick costs no repaint.
     */
    private final void setValue(int x, int y, int value) {
        if ((this.cells[y][x] & 255) != value) {
            this.cells[y][x] = this.cells[y][x] & -256 | value | 2048;
        }

    }

    /**
     * Keeps the colour and replaces the frame: 40 (colour 2, frame 4) becomes 36 + frame.
     */
    private static int withFrame(int cell, int frame) {
        return cell / 18 * 18 + frame;
    }

    /**
     * Replaces value and flags together, keeping the saved copy, and marks the cell dirty, so a
     * moving ball carries its flags with it.
     */
    private final void setValueAndFlags(int x, int y, int value) {
        this.cells[y][x] = this.cells[y][x] & -65536 | value | 2048;
    }

    private final void addFlags(int x, int y, int flags) {
        this.cells[y][x] |= flags;
    }

    /**
     * Places count new frame-3 balls of random colour 0..4 on random empty cells, adding the given
     * flag to each. It fails without placing anything when fewer than count cells are empty.
     * Waiting cells are not empty, so they are never picked.
     */
    private boolean spawnBalls(int count, int flag) {
        int[] free = new int[162];
        int freeLen = 0;

        int i;
        for (int y = 0; y < 9; ++y) {
            for (int x = 0; x < 9; ++x) {
                if (this.getCell(x, y) == 255) {
                    free[freeLen] = x;
                    free[freeLen + 1] = y;
                    freeLen += 2;
                }
            }
        }

        if (freeLen / 2 < count) {
            return false;
        } else {
            int pick;
            for (i = 0; i < count; ++i) {
                // A random offset into the pair list, rounded down to an even index so it lands on
                // an x. Each used slot becomes -1, and landing on one repeats the draw.
                pick = (this.random.nextInt() & 0xFFFF) % freeLen;
                pick &= -2;
                if (free[pick] == -1) {
                    --i;
                } else {
                    this.nextColors[i] = (this.random.nextInt() & 0xFFFF) % 5;
                    this.setValue(free[pick], free[pick + 1], this.nextColors[i] * 18 + 3);
                    this.addFlags(free[pick], free[pick + 1], flag);
                    free[pick] = -1;
                }
            }

            // After placing three balls, nextColors already holds their colours. After placing
            // one, it is rebuilt from every waiting ball on the board in row order.
            if (count != 3) {
                i = 0;

                for (int y = 0; y < 9; ++y) {
                    for (int x = 0; x < 9; ++x) {
                        if (this.hasFlag(x, y, 256)) {
                            this.nextColors[i++] = this.getColor(x, y);
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Off-board coordinates read as having no flag. The mask may also test saved-copy bits, as
     * update does with 256 << 16.
     */
    private final boolean hasFlag(int x, int y, int flag) {
        return x >= 0 && x < 9 && y >= 0 && y < 9 && (this.cells[y][x] & flag) != 0;
    }

    static {
        SCORE_STEPS = new int[]{10, 15, 23, 34, 51, 76, 114, 171, 256};
    }
}
