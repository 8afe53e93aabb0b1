/*
 * Runs a Java ME game screen: a frame loop that reads keys, hands queued tile updates to
 * updateTileNeighbors and paces repaints, plus a small interpreter for scene scripts stored in
 * sceneData. parseScriptData turns the byte stream into levelTiles, startScript picks a script,
 * and stepScript, executeStep, advance and executeCommand walk through it. Commands with a visible
 * effect start it on their first call and, on later calls, poll a completion flag before
 * advancing. Screen changes go through startTransition, startAnimation and updateTransition, which
 * share animPos, animStep, isDragging and isBouncing between the frame loop and a helper thread.
 * showMessage and hideMessage set up and tear down the message box. Nearly all state is static, so
 * the script, message and drawing code all read and write the same fields.
 */
package unnamed;
import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {

    public boolean paused;   //声明 暂停字段
    public boolean running;  //声明 运行字段

    public static Font font = Font.getFont(0, 0, 8);
    public static Font textFont;

    /**
     * Width per character used to size the message box; showMessage makes the box charWidth times
     * the text length plus 20 pixels wide.
     */
    public static final int charWidth;
    public static boolean isTutorialSkip;
    public static boolean blinkDone;
    public static boolean isLevelEnd;
    public static boolean inputLocked;

    public static boolean isConfirmVisible;
    public static boolean isHelpDone;
    public static boolean confirmPending;
    public static int flashStep;
    public static int animPhase;
    public static int iconAlign;
    public static int animMode;

    public static int frameIndex;
    public static int frameRow;
    /**
     * frameHeight, cameraX and cameraY drive the strip reveal in drawRepeatedImage: cameraY grows
     * by one per draw until it equals cameraX.
     */
    public static int frameHeight;
    public static int cameraX;
    public static int cameraY;

    /**
     * Indexed by a 1-based frame id minus one; a frame id of 0 means no frame image.
     */
    public static int[] messageFrameIds;
    public static char[][] charRows;
    public static String[] menuLabels;
    public static int[] colors;
    public static int diggerX;
    public static int diggerY;
    public static String colorKeys;
    public static boolean isRainy;

    public static Image dropImage;
    public static int dropCount;
    public static int messageDelay;
    public static int messageOffset;
    public static int messageBoxWidth;
    public static boolean isPipeOpen;
    public static int cellSize;
    public static int gridCols;

    public static Image backgroundImage;
    public static String currentHint;
    public static int hintTimer;
    public static boolean finished;
    public static boolean boxVisible;
    public static boolean effectActive;
    public static Sprite backdropSprite;
    public static byte[] sceneData;

    public static int curtainHeight;
    public static int curtainSpeed;
    public static boolean curtainOpening;

    public static Sprite cutscene;
    public static boolean cutsceneActive;
    public static int cursorX2;

    public boolean isDragging;
    public boolean isBouncing;

    /**
     * Time taken at the start of each frame's timed part; run compares it with the time after
     * painting to decide how long to sleep.
     */
    public static long elapsedTime;
    /**
     * Target frames per second: each frame lasts at least 1000 / frameDuration milliseconds, and a
     * value of 0 makes that division throw inside run.
     */
    public static long frameDuration;

    public boolean animated;
    public static boolean audioBlocked;
    /**
     * Current screen id; updateTransition writes the target id here only when a transition
     * completes, and hideNotify does nothing while it is 33.
     */
    public static byte screenState;
    public static byte animFrame;

    public int animStep;
    public int animPos;
    public static byte colorIndex;
    public int bubbleCount;
    public static long idleTicks;
    public static Sprite hudPanel;

    public static int scriptCount;
    /**
     * Parsed scripts, indexed as [script][command][slot]; slot 0 holds the opcode and the
     * remaining slots hold its arguments.
     */
    public static short[][][] levelTiles;
    /**
     * Id of each script read from sceneData, parallel by index to levelTiles.
     */
    public static short[] scriptIds;

    /**
     * True while a script runs; stepScript returns at once otherwise.
     */
    public static boolean busy;
    /**
     * Set before each command runs so executeCommand starts that command's effect; once cleared,
     * later calls only check whether the effect has finished.
     */
    public static boolean commandPending;
    /**
     * Index of the running script in levelTiles, -1 when none.
     */
    public static int hoverIndex;
    public static int commandIndex;
    public static int moveCount;

    /**
     * Script variables read and written by opcodes 0 and 1, addressed by the register number in a
     * command's arguments.
     */
    public static final short[] registers;

    /**
     * Progress through a hidden key sequence; any recognized key out of order resets it to empty.
     */
    public static String keySequence;

    /**
     * Parallel queues: entry i of keysPressed and entry i of keyValues form one pair passed to
     * updateTileNeighbors by the frame loop.
     */
    public EntityList keysPressed;
    public EntityList keyValues;

    public static int comboCount;
    public static boolean commandHandled;
    public static boolean cameraMoved;

    public boolean dialogOpen;

    public int menuTick;

    public static Sprite cameraFocus;
    public static int hoveredItem;
    public static int selectedItem;
    public static String statusText;

    public static Main midlet;

    public static boolean blockInput;

    public static int scrollX;
    public static int scrollY;
    public static boolean isLoaded;

    public static EntityList backgroundLayer;
    public static Image backBuffer2;
    public static boolean featureFlags[];
    public static boolean busy2;
    public static int currentTrack; //声明 音轨
    public static int currentLoops;

    public final void run() {
        // Loops until running becomes true; exceptions from one iteration are caught and printed
        // so the loop keeps going.
        while (!this.running) {
            try {
                // Keys and the hidden sequence are read only while animMode is -1, which
                // drawRepeatedImage sets when its reveal ends and showMessage replaces with 1.
                if (animMode == -1) {
                    updateKeys();
                    // Hidden key sequences "520" and "1314"
                    if (isKeyPressed(128)) {
                        // Each branch appends its digit only when the sequence so far is the
                        // expected prefix, otherwise it clears it; e.g. keys 128, 256, 65536 build
                        // "5", "52", "520".
                        if (keySequence.equals("")) {
                            keySequence += '5';
                        } else {
                            keySequence = "";
                        }

                    } else {
                        if (isKeyPressed(256)) {
                            if (keySequence.equals("5")) {
                                keySequence += '2';
                            } else {
                                keySequence = "";
                            }
                        } else {
                            if (isKeyPressed(65536)) {
                                if (keySequence.equals("52")) {
                                    keySequence += '0';
                                } else {
                                    keySequence = "";
                                }
                            } else {
                                // Key 4096 is accepted both at the start and after "13", so keys
                                // 4096, 8192, 4096, 512 build "1", "13", "131", "1314".
                                if (isKeyPressed(4096)) {
                                    if (keySequence.equals("")) {
                                        keySequence += '1';
                                    } else {
                                        if (keySequence.equals("13")) {
                                            keySequence += '1';
                                        } else {
                                            keySequence = "";
                                        }
                                    }
                                } else {
                                    if (isKeyPressed(8192)) {
                                        if (keySequence.equals("1")) {
                                            keySequence += '3';
                                        } else {
                                            keySequence = "";
                                        }
                                    } else {
                                        if (isKeyPressed(512)) {
                                            if (keySequence.equals("131")) {
                                                keySequence += '4';
                                            } else {
                                                keySequence = "";
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A completed sequence queues its message and resets to empty so the next
                    // attempt starts fresh.
                    if (keySequence.equals("520")) {
                        queueMessage("你爱谁啊?");
                        keySequence = "";
                    } else {
                        if (keySequence.equals("1314")) {
                            queueMessage("真的假的?");
                            keySequence = "";
                        }
                    }
                    handleInput2();
                }
                // Stamped after input handling, so only the transition, tile updates and painting
                // count toward the frame budget.
                elapsedTime = System.currentTimeMillis();
                if (isBouncing) {
                    updateTransition();
                }
                // While isLoaded is set, the loop only counts idle ticks, with no repaint and no
                // sleep.
                if (isLoaded) {
                    ++idleTicks;
                } else {
                    if (!keysPressed.isEmpty()) {
                        // Each queued pair is parsed as two integers from its string form; a
                        // non-numeric entry throws NumberFormatException, which the outer handler
                        // catches.
                        for (int i1 = 0; i1 < keysPressed.size; i1++) {
                            updateTileNeighbors(Integer.parseInt(keysPressed.get(i1).toString()), Integer.parseInt(keyValues.get(i1).toString()));
                            keysPressed.removeAt(i1);
                            keyValues.removeAt(i1);
                        }
                    }
                    repaint();
                    // serviceRepaints blocks until paint has run, so the time measured below
                    // includes drawing.
                    serviceRepaints();
                    long now;
                    long delta;
                    // Sleeps for the rest of the frame budget; e.g. frameDuration 20 gives 50 ms,
                    // and a frame that took 12 ms sleeps 38 ms. A frame over budget doesn't sleep.
                    if ((delta = (now = System.currentTimeMillis()) - elapsedTime) < 1000L / frameDuration) {
                        try {
                            Thread.sleep(1000L / frameDuration - delta);
                        } catch (Exception e4) {
                            e4.printStackTrace();
                        }
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Reached only once running is true: stops the current track, then asks the midlet to
        // quit.
        stopTrack(currentTrack, true);
        this.midlet.quit();
    }

    private static void drawRepeatedImage(Graphics graphics, Image image, int x, int y) {
        // Each call grows the strip height cameraY by one until it reaches cameraX; with cameraX 6
        // the reveal takes six calls, then a seventh draws the whole image and sets animMode to
        // -1, which turns input handling in run back on.
        if (cameraY < cameraX) {
            ++cameraY;
            // row starts at frameHeight - 1 and is decremented before use, so strips for rows
            // frameHeight - 2 down to 0 are drawn, each row * cameraX pixels down; e.g.
            // frameHeight 4 draws rows 2, 1 and 0.
            int row = frameHeight - 1;
            while (--row >= 0) {
                drawClipped(graphics, image, x, y + row * cameraX, 0, row * cameraX, image.getWidth(), cameraY);
            }
        } else {
            animMode = -1;
            graphics.drawImage(image, x, y, 0);
        }
    }

    private static void executeCommand(short[] ss) {
        Display display;
        // While another screen is shown, input is locked or backgroundLayer has entries, the
        // command is skipped without advancing, so the next stepScript call tries the same step
        // again.
        if ((display = Display.getDisplay(midlet)).getCurrent() != Main.gameScreen
                || inputLocked || !backgroundLayer.isEmpty()) {
            return;
        }
        // Most cases use two phases: with commandPending set they start the effect and clear the
        // flag; on later calls they check the effect's finished flag and call advance only then.
        // Cases 9 and 10 advance at once.
        switch (ss[0]) {
            case 5: {
                // ss[4] picks the presentation: 0 is a message box with text ss[1], markup ss[2]
                // and frame id ss[3]; 1 is a toast and 2 a scroll, both showing string ss[2].
                short sub = ss[4];
                if (commandPending) {
                    switch (sub) {
                        case 0:
                            showMessage(getString(ss[1]), getString(ss[2]), ss[3], 1);
                            break;
                        case 1:
                            showToast(getString(ss[2]));
                            break;
                        case 2:
                            showScroll(getString(ss[2]));
                            break;
                    }
                    commandPending = false;
                } else {
                    switch (sub) {
                        case 0:
                            if (finished) {
                                hideMessage();
                                advance();
                            }
                            break;
                        case 1:
                            if (isConfirmVisible) {
                                hideToast();
                                advance();
                            }
                            break;
                        case 2:
                            if (isHelpDone) {
                                hideScroll();
                                advance();
                            }
                            break;
                    }
                }
            }
            break;
            case 6: {
                if (commandPending) {
                    startFlash(ss[1]);
                    commandPending = false;
                } else {
                    if (confirmPending) {
                        advance();
                    }
                }
            }
            break;
            case 7: {
                short sub = ss[1];
                if (commandPending) {
                    switch (sub) {
                        case 0:
                            startWipe(ss[2]);
                            break;
                        case 1:
                            startShake(ss[2]);
                            break;
                        case 2:
                            startBlink(ss[2]);
                            break;
                        case 3:
                            curtainHeight = 0;
                            curtainOpening = true;
                            // The curtain is done at height 120, and its speed is 120 divided by
                            // ss[2]; e.g. ss[2] of 4 gives 30, and ss[2] of 0 throws
                            // ArithmeticException.
                            curtainSpeed = 120 / ss[2];
                            break;
                        case 4:
                            curtainOpening = false;
                            break;
                        case 5:
                            effectActive = true;
                            backdropSprite = createSprite(ss[2], 0, false);
                            break;
                        case 6:
                            effectActive = false;
                            break;
                    }
                    commandPending = false;
                } else {
                    switch (sub) {
                        case 0:
                            if (isTutorialSkip) {
                                stopWipe();
                                advance();
                            }
                            break;
                        case 1:
                            if (isLevelEnd) {
                                stopShake();
                                advance();
                            }
                            break;
                        case 2:
                            if (blinkDone) {
                                stopBlink();
                                advance();
                            }
                            break;
                        case 3:
                            // Opening finishes at height 120 or more; closing waits until
                            // curtainOpening is false and the height has dropped to 0.
                            if ((curtainOpening) && (curtainHeight >= 120)) {
                                advance();
                            }
                            break;
                        case 4:
                            if ((curtainOpening) || (curtainHeight > 0)) break;
                            advance();
                            break;
                        // Backdrop on and off finish at once, so the second call advances without
                        // checking anything.
                        case 5:
                            advance();
                            break;
                        case 6:
                            advance();
                            break;
                    }
                }
            }
            break;
            case 8: {
                if (commandPending) {
                    startFlash(1);
                    commandPending = false;
                } else {
                    // Waits for flashStep to reach 8 before requesting the action; advance isn't
                    // called here, so the script stays on this step.
                    if (flashStep >= 8) {
                        requestAction(ss[1], ss[2], ss[3], ss[4]);
                    }
                }
            }
            break;
            case 9: {
                short sub = ss[1];
                // ss[2] of 0 switches to track ss[1] with loop count -1; any other value only
                // pauses. Either way the step finishes at once.
                if (ss[2] == 0) {
                    pauseTrack();
                    playTrack(sub, -1);
                } else {
                    pauseTrack();
                }
                advance();
            }
            break;
            case 10: {
                hudPanel = findSpriteById(ss[1]);
                // The sprite is findSpriteById(ss[1]); flag 8 is set when ss[2] is nonzero and
                // flag 16 when ss[3] is zero.
                hudPanel.setFlag(8, ss[2] != 0);
                hudPanel.setFlag(16, ss[3] == 0);
                advance();
            }
            break;
            case 11: {
                if (commandPending) {
                    Sprite sprite;
                    // Focus goes to sprite ss[1], with ss[2] == 1 passed as the second argument;
                    // commandHandled records the request, and the step completes once cameraMoved
                    // is true.
                    setCameraFocus(sprite = findSpriteById(ss[1]), ss[2] == 1);
                    commandPending = false;
                    commandHandled = true;
                } else {
                    if (cameraMoved) {
                        advance();
                    }
                }
            }
        }
    }

    // Reads the script table from sceneData starting at offset and returns the offset after it.
    private static int parseScriptData(int offset) {
        // Offset 0 means there is no script table: nothing is parsed and reading resumes at offset
        // 1.
        if (offset == 0) {
            return (offset + 1);
        }
        // Layout: a count byte, then for each script a two-byte id and a two-byte command count,
        // then for each command an opcode byte, an argument-count byte and that many two-byte
        // arguments.
        scriptCount = readByte(sceneData, offset);
        offset++;
        levelTiles = new short[scriptCount][][];
        scriptIds = new short[scriptCount];
        for (int scriptIdx = 0; scriptIdx < levelTiles.length; scriptIdx++) {
            scriptIds[scriptIdx] = readBigEndianShort(sceneData, offset);
            offset += 2;
            short cmdCount = readBigEndianShort(sceneData, offset);
            offset += 2;
            levelTiles[scriptIdx] = new short[cmdCount][];
            for (int cmd = 0; cmd < cmdCount; cmd++) {
                byte opcode = readByte(sceneData, offset);
                offset++;
                // The array gets one extra slot for the opcode; e.g. opcode 2, count 1 and then
                // one short 7 give {2, 7} and use four bytes.
                int argCount = readByte(sceneData, offset) + 1;
                offset++;
                levelTiles[scriptIdx][cmd] = new short[argCount];
                levelTiles[scriptIdx][cmd][0] = opcode;
                for (int arg = 1; arg < argCount; arg++) {
                    levelTiles[scriptIdx][cmd][arg] = readBigEndianShort(sceneData, offset);
                    offset += 2;
                }
            }
        }
        return offset;
    }

    /**
     * 从第一步开始运行脚本 hover；moves 为脚本所操作的精灵编号。
     */
    public static void startScript(int hover, int moves) {
        busy = true;
        hoverIndex = hover;
        commandIndex = 0;
        // commandPending is set so the first command starts its effect instead of polling for it.
        commandPending = true;
        moveCount = moves;
    }

    private static void stopScript() {
        busy = false;
        // -1 marks no running script; stepScript checks busy, not these indices, before touching
        // levelTiles.
        commandIndex = -1;
        hoverIndex = -1;
        commandPending = false;
        moveCount = -1;
    }

    public static void stepScript() {
        if (!busy) {
            return;
        }
        // Runs the current command again: a command waiting on an effect re-checks it here, and
        // commands that finish at once are chained through advance within this one call.
        executeStep(levelTiles[hoverIndex][commandIndex]);
    }

    private static void executeStep(short[] ss) {
        // Opcodes: -1 and 3 just advance, 0 does register arithmetic, 1 is a conditional branch, 2
        // a jump, 4 plays a sprite action, and 5 to 11 go to executeCommand; any other opcode does
        // nothing and leaves the script on this step.
        switch (ss[0]) {
            case -1:
                advance();
                break;
            case 0: {
                short reg = ss[1];
                short val = ss[2];
                // ss[3] picks the right operand: 0 uses the literal ss[4], 1 reads register ss[5];
                // ss[2] is the operator for calculate. E.g. {0, 3, 1, 0, 5} adds 5 to register 3.
                switch (ss[3]) {
                    case 0:
                        registers[reg] = calculate(registers[reg], val, ss[4]);
                        break;
                    case 1:
                        registers[reg] = calculate(registers[reg], val, registers[ss[5]]);
                        break;
                }
                advance();
            }
            break;
            case 1: {
                boolean matched = false;
                short reg = ss[1];
                short val = ss[2];
                switch (ss[3]) {
                    case 0:
                        matched = compare(registers[reg], val, ss[4]);
                        break;
                    case 1:
                        matched = compare(registers[reg], val, registers[ss[5]]);
                        break;
                }
                if (matched) {
                    advance();
                } else {
                    // On a failed test the last argument is the jump target; advance then
                    // increments it, so execution resumes at target + 1, e.g. target 5 runs
                    // command 6.
                    commandIndex = ss[ss.length - 1];
                    advance();
                }
            }
            break;
            case 2:
                // Unconditional jump with the same plus-one rule as the branch above.
                commandIndex = ss[1];
                advance();
                break;
            case 3:
                advance();
                break;
            case 4: {
                // Plays action ss[1] on the sprite chosen by startScript's moves argument; there
                // is no advance, so the script stays on this step.
                Sprite sprite;
                (sprite = findSpriteById(moveCount)).playAction(ss[1]);
            }
            break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                executeCommand(ss);
                break;
        }
    }

    private static void advance() {
        commandPending = true;
        commandIndex++;
        // Reaching the last entry ends the script, so the final command of each script is never
        // executed; every other command runs straight away, so advance and executeStep recurse
        // through commands that finish at once.
        if (commandIndex < levelTiles[hoverIndex].length - 1) {
            executeStep(levelTiles[hoverIndex][commandIndex]);
        } else {
            stopScript();
        }
    }

    private static boolean compare(int left, int op, int right) {
        // Operator codes 0 to 5 are <, <=, >, >=, == and !=; an unknown code returns false, which
        // makes a branch take its jump.
        switch (op) {
            case 0:
                if (left < right) {
                    return true;
                }
                return false;
            case 1:
                if (left <= right) {
                    return true;
                }
                return false;
            case 2:
                if (left > right) {
                    return true;
                }
                return false;
            case 3:
                if (left >= right) {
                    return true;
                }
                return false;
            case 4:
                if (left == right) {
                    return true;
                }
                return false;
            case 5:
                if (left != right) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private static short calculate(int left, int op, int right) {
        int result = left;
        // An unknown operator code leaves left unchanged; codes 7 and 11 use only right. Division
        // and remainder by zero throw ArithmeticException.
        switch (op) {
            case 0:
                result = right;
                break;
            case 1:
                result = left + right;
                break;
            case 2:
                result = left - right;
                break;
            case 3:
                result = left * right;
                break;
            case 4:
                result = left / right;
                break;
            case 5:
                result = left % right;
                break;
            case 6:
                result = left + right;
                break;
            case 7:
                result = Math.abs(right);
                break;
            case 8:
                result = left & right;
                break;
            case 9:
                result = left | right;
                break;
            case 10:
                result = left ^ right;
                break;
            case 11:
                result = ~right;
                break;
            case 12:
                result = left << right;
                break;
            case 13:
                result = left >> right;
                break;
        }
        // Only results above Short.MAX_VALUE throw; anything else is narrowed by the cast, e.g.
        // 40000 throws while 32767 is returned as is.
        if (result > Short.MAX_VALUE) {
            throw new NumberFormatException("数据溢出");
        }
        return (short) result;
    }

    public final void hideNotify() {
        // On screen 33 hiding changes nothing: no pause, no key clear and no track stop.
        if (screenState == 33) {
            return;
        }
        audioBlocked = true;
        // Pauses and clears keys only once; a repeated hide keeps the existing pause. The track is
        // stopped either way.
        if (!this.paused) {
            this.paused = true;
            clearKeys();
        }
        stopTrack(currentTrack, false);
    }

    public final void showNotify() {
        // Only lifts the audio block; paused stays set here.
        audioBlocked = false;
    }

    private void startTransition(byte colorIdx, int bubbles, Object[] args) {
        // bubbles is a bit set: 0x1 animates, 0x2 calls onStateExit with the old screen, 0x4 calls
        // onStateCode with the new one, 0x8 pauses the track now, and 0x10 restarts currentTrack
        // at the end. E.g. 0x19 animates, pauses now and restarts the track at the end.
        clearKeys();
        this.bubbleCount = bubbles;
        if ((bubbles & 0x8) != 0) {
            pauseTrack();
        }
        comboCount = 0;
        colorIndex = colorIdx;
        // Keeps the screen being left, since screenState is overwritten with colorIndex only when
        // the transition ends.
        animFrame = screenState;
        animated = (bubbles & 0x1) != 0;
        startAnimation();
    }

    /**
     * Length of a transition in animPos units; the helper thread stops once animPos equals it.
     */
    private static final int ANIM_DISTANCE = 376;

    private void startAnimation() {
        isDragging = false;
        isBouncing = true;
        animPos = 0;
        animStep = 1;
        // Without animation no thread starts, and updateTransition ends the transition on its
        // first call.
        if (animated) {
            Thread thread;
            (thread = new Thread() {
                public final void run() {
                    // animPos grows by 1 every 30 ms until updateTransition sets isDragging, after
                    // which animStep becomes 10; the clamp below makes animPos land exactly on
                    // ANIM_DISTANCE so the loop ends.
                    while (animPos != ANIM_DISTANCE) {
                        animPos += animStep;
                        if (isDragging) {
                            if (animated) {
                                animStep += 10;
                                if (animStep > 10) {
                                    animStep = 10;
                                }
                            } else {
                                animPos = ANIM_DISTANCE;
                            }
                        }
                        if (animPos > ANIM_DISTANCE) {
                            animPos = ANIM_DISTANCE;
                        }
                        try {
                            repaint();
                            serviceRepaints();
                            Thread.sleep(30L);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    private void updateTransition() {
        // First call only: runs the exit and state hooks once and sets isDragging, which also
        // speeds up the helper thread.
        if (!isDragging) {
            if ((bubbleCount & 2) != 0) {
                onStateExit(animFrame);
            }
            if ((bubbleCount & 4) != 0) {
                onStateCode(colorIndex);
            }
            if (!animated) {
                animPos = 374;
            }
            isDragging = true;
        }
        // Completes when the thread has reached ANIM_DISTANCE, or at once when not animated;
        // clearing isBouncing stops run from calling this again.
        if ((isDragging) && (animPos >= ANIM_DISTANCE) || !animated) {
            isBouncing = false;
            clearKeys();
            // The new screen becomes current only here, after the hooks above have run.
            screenState = colorIndex;
            animPos = ANIM_DISTANCE;
            resetFlash();
            if ((bubbleCount & 0x10) != 0) {
                playTrack(currentTrack, currentLoops);
            }
        }
    }

    private void drawBlackScreen(Graphics graphics) {
        // Draws only during animated transitions: a black fill over 360 by 640 pixels with image
        // 39 drawn at 147, 593 on top.
        if (!animated) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 640);
        graphics.drawImage(getImage(39), 147, 593, 0);
    }

    private static void clearBackground() {
        // The field is set to null after releasing so no later draw uses the released image.
        releaseImage(backgroundImage);
        backgroundImage = null;
    }

    private static void showMessage(String text, String markup, int frameId, int align) {
        // frameId is 1-based; 0 keeps whatever dropImage already holds, which hideMessage sets to
        // null.
        if (frameId != 0) {
            dropImage = getImage(messageFrameIds[frameId - 1]);
        }
        iconAlign = align;
        // The focused sprite's action is lowered by 4 when it is 4 or more.
        if ((cameraFocus != null) && (cameraFocus.getAction() >= 4)) {
            cameraFocus.setAction(cameraFocus.getAction() - 4, true);
        }
        gridCols = 2;

        messageDelay = 0;

        messageOffset = randomInRange(0, 1, 2);
        isPipeOpen = false;
        // With a frame image the reveal for drawRepeatedImage is set up: strips cameraX = 6 pixels
        // apart, image height / 6 of them, and animMode 1, so run stops reading keys until the
        // reveal ends.
        if (dropImage != null) {
            animMode = 1;
            cameraX = 6;
            frameHeight = (dropImage.getHeight() / 6);
            cameraY = 0;
            frameRow = 0;
            frameIndex = 0;
            animPhase = 1;
        }
        boxVisible = true;
        finished = false;
        currentHint = text;
        // hintTimer keeps the frame id so hideMessage can free the matching image slot.
        hintTimer = frameId;
        // E.g. charWidth 10 and a 6-character text give a box 80 wide; alignment 1 puts it 5
        // pixels from the left, and alignment 0 ends it 5 from the right edge of 360, at x 275.
        // Other alignments leave cellSize and dropCount unchanged.
        messageBoxWidth = charWidth * text.length() + 20;
        if (iconAlign == 1) {
            cellSize = 5;
            // dropCount is the text's x: the box's left edge plus half the spare width between the
            // box and the measured text.
            dropCount = cellSize + (messageBoxWidth - textFont.stringWidth(text)) / 2;
        } else {
            if (iconAlign == 0) {
                cellSize = 360 - messageBoxWidth - 5;
                dropCount = 360 - messageBoxWidth - 3 + (messageBoxWidth - textFont.stringWidth(text)) / 2;
            }
        }
        // New arrays on every call; parseMarkup and loadNextPage fill them, and menuLabels[2] must
        // be non-null afterwards for the color check below.
        menuLabels = new String[4];
        charRows = new char[2][];

        diggerX = 0;
        diggerY = 0;
        isRainy = false;
        parseMarkup(markup);
        loadNextPage();
        if (!menuLabels[2].equals("")) {
            // Each 8-character group holds one color: its first two characters are skipped and the
            // other six are parsed as hex, e.g. a group ending in FF8800 gives 0xFF8800. A partial
            // group at the end is ignored.
            colors = new int[menuLabels[2].length() / 8];
            for (int i = 0; i < colors.length; ++i) {
                colors[i] = Integer.parseInt(menuLabels[2].substring(2 + i * 8, (i + 1) * 8), 16);
            }
        }
        clearKeys();
    }

    private static void hideMessage() {
        boxVisible = false;
        finished = true;
        currentHint = null;
        dropImage = null;
        // hintTimer still holds the frame id from showMessage; 0 means no slot was used.
        if (hintTimer != 0) {
            clearImageSlot(messageFrameIds[hintTimer - 1]);
        }
        menuLabels = null;
        charRows = (char[][]) null;
        colorKeys = null;
    }

    private static void fillRectOrPattern(Graphics graphics, int x, int y, int width, int height, int color) {
        if ((width <= 0) || (height <= 0)) {
            return;
        }
        // A fully opaque color uses a plain fillRect.
        if ((color & 0xFF000000) == -16777216) {
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
            return;
        }
        // Zero alpha draws nothing; any other alpha builds a width by height ARGB buffer and draws
        // it with alpha blending.
        if ((color & 0xFF000000) != 0) {
            int[] pixels;
            (pixels = new int[width * height])[0] = color;
            // The buffer is filled by copying from its own start with doubling lengths: for 10
            // pixels the copies are 1, 2 and 4, then a last one of 2.
            for (int filled = 1, chunk; filled < pixels.length; filled += chunk) {
                chunk = filled;
                if (filled + chunk > pixels.length) {
                    chunk = pixels.length - filled;
                }
                System.arraycopy(pixels, 0, pixels, filled, chunk);
            }
            graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
        }
    }

    private static void fillBlock(Graphics graphics, int x, int y, int width, int height) {
        drawFrame(graphics, x, y, width, height);
    }
}
