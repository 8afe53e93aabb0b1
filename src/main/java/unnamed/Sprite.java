/*
 * Models one game object: loadFromLevel or spawn fills it from the level tables or at run time,
 * update runs the behaviour its kind selects once per tick, and paint draws it relative to the
 * viewport. Kinds 0 to 3 form event chains: interact wakes one and starts a cutscene, script,
 * trigger or option list, and link slots name the object fired next. Kinds 4 and 6 flow cell by
 * cell through layer 0 of GameCanvas.tileMap in 8-pixel tiles and react to overlaps with other
 * kinds. Shared game state lives in static GameCanvas fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A game object. Loads its placement from the level data, runs the behaviour
 * of its kind every tick and draws itself.
 */
public final class Sprite extends SpriteAnimator {
    /**
     * Receives bits 0x10 and 0x40 whenever setFlag is called with them on this sprite, and is
     * dropped once 0x40 passes through; reset also clears it.
     */
    public Sprite owner;
    /**
     * Result of the flow direction choice for kinds 4 and 6, recomputed each tick; only when true
     * does the sprite take a step in moveDir.
     */
    public boolean moving = false;
    /**
     * Selects the branch in update, interact and paint, and indexes GameCanvas.animations; level
     * bytes above 127 are read as 128..255.
     */
    public int kind;
    /**
     * Bit set mirrored into GameCanvas.objectFlags for level objects. Bits used here: 1 mirrors
     * horizontally, 2 is passed to draw, 4 on the player blocks interact from checking triggers, 8
     * idles the kind logic, 16 or 64 stop update and paint, 32 lets a fired trigger re-arm, 128
     * stops animation.
     */
    public int flags = 0;
    /**
     * Zeroed by each downward or diagonal flow step and raised by one on each sideways step, so it
     * counts the sideways steps since the last fall.
     */
    public int stepCount;
    /**
     * Link table from the level record; a non-negative entry indexes GameCanvas.objectSprites and
     * a negative one means no link. Slot meaning depends on the kind, such as slot 0 for the
     * watched or focused sprite and slot 1 for the one fired next.
     */
    public short[] links;
    /**
     * startX to startZ keep the position at load time: startX the x, startY and startZ both the
     * initial ground y, because posY starts equal to baseY.
     */
    public int startX;
    public int startY;
    public int startZ;
    /**
     * Position of this object in the level tables (spriteOffsets, objectFlags, bounds and span
     * offsets); only values from 0 to objectCount-1 write flags back.
     */
    public int objectIndex;
    /**
     * Bit 0 makes applyActionMotion negate the vertical speed and the delay it loads; reset sets
     * the field to 0.
     */
    public int state;
    public int depthScale = 1;
    /**
     * Trigger and script latch, -1 meaning armed. reset sets it to 0, not -1, so a reset sprite
     * stays unarmed until loadFromLevel or spawn sets -1 again.
     */
    public int targetIndex = -1;
    /**
     * Set to 0, 0, 1, 1 when the definition has flag bit 2, otherwise left as it was.
     */
    public short[] edgeFlags = new short[4];
    /**
     * Scratch box filled by getFrameBounds; each call overwrites it, so a caller must use the
     * values before asking the same sprite again.
     */
    public short[] frameBounds = new short[4];
    /**
     * Offsets of the placement box from posX and baseY, as x1, y1, x2, y2; copied in groups of
     * four from the level table, or all -1 for spawned sprites.
     */
    public short[] boundsOffset = new short[4];
    /**
     * Copied in groups of four from GameCanvas.objectSpanOffsets at load, or all -1 for spawned
     * sprites.
     */
    public short[] spanOffset = new short[4];
    /**
     * Scratch box filled by getBounds, overwritten on each call in the same way as frameBounds.
     */
    public short[] bounds = new short[4];
    /**
     * Per-action speeds from the motion table, or during a cutscene the running sprite's per-tick
     * step; speedX is negated when flag 1 is set.
     */
    public int speedX;
    public int speedY;
    public int speedZ;
    public int timer;
    /**
     * Per-action value from the motion table, negated together with speedY when state bit 0 is
     * set.
     */
    public int delay;
    public int pauseTimer;
    /**
     * Two-byte id from the level record, matched against cutscene sprite ids and script ids.
     */
    public int spawnId;
    /**
     * Flow direction: -1 before the first choice, then 1 down, 2 down-right, 3 down-left, 4 right,
     * 5 left.
     */
    public int moveDir = -1;
    /**
     * Index of the cutscene keyframe record this sprite has reached; startCutscene sets it to 0
     * and animateTo advances it.
     */
    public int pathStep = 0;
    /**
     * Drops collected by a duck (kind 8), from 0 to 5; returns to 0 when the fifth one pays out.
     */
    public int dropsTaken;

    /**
     * The record starts at spriteOffsets[index]: 2 skipped bytes, kind, initial action, 4 flag
     * bytes, 1 skipped byte, a link byte, 2-byte x, 2-byte y, 2-byte spawn id and 16 skipped
     * bytes, so link entries begin 32 bytes in. For a record at offset 100, kind is byte 102, x is
     * bytes 110 and 111, and the first link is bytes 132 and 133.
     */
    public final void loadFromLevel(int index) {
        objectIndex = index;
        final byte[] d = GameCanvas.sceneData;
        int p = GameCanvas.spriteOffsets[index];
        p += 2;
        // Bytes are signed in Java, so adding 256 maps a negative read back into 128..255; a raw
        // byte of -2 gives kind 254. Without this, kinds above 127 would index GameCanvas.animations with a
        // negative number.
        kind = d[p++]; if (kind < 0) kind = kind + 128 + 128;
        spriteDef = GameCanvas.animations[kind];
        // The definition's imageIds map each frame slot to an image in GameCanvas.images, so
        // frames holds references into that shared table.
        frames = new Image[spriteDef.imageIds.length];
        for (int j = 0; j < spriteDef.imageIds.length; j++) frames[j] = GameCanvas.images[spriteDef.imageIds[j]];
        // Read here, applied only after the rest of the record by super.setAction below.
        final byte initialAction = d[p++];
        flags = GameCanvas.readBigEndianInt(d, p, 4);
        p += 4;
        p++;
        // The shift halves the stored byte: a byte of 8 gives 4 link entries, and an odd byte
        // drops its low bit.
        final int linkCount = d[p++] >> 1;
        posX = GameCanvas.readBigEndianInt(d, p, 2);
        startX = posX;
        p += 2;
        baseY = GameCanvas.readBigEndianInt(d, p, 2);
        startY = baseY;
        p += 2;
        // The height above the ground line starts at zero: posY equals baseY, and startZ keeps
        // that value.
        posY = baseY;
        startZ = posY;
        spawnId = GameCanvas.readBigEndianInt(d, p, 2);
        p += 2;
        p += 16;
        links = new short[linkCount];
        for (int j = 0; j < linkCount; j++) {
            links[j] = (short) GameCanvas.readBigEndianInt(d, p, 2);
            p += 2;
        }
        // Each object owns four consecutive entries, so index << 2 is index * 4; object 3 copies
        // entries 12 to 15.
        System.arraycopy(GameCanvas.objectBoundsOffsets, index << 2, boundsOffset, 0, 4);
        System.arraycopy(GameCanvas.objectSpanOffsets, index << 2, spanOffset, 0, 4);
        targetIndex = -1;
        // The initial action is set only after position, flags and bounds are in place, because
        // starting an action may read them.
        super.setAction(initialAction, true, true);
        // Definition flag bit 2 sets edgeFlags to 0, 0, 1, 1; without it they keep earlier values,
        // which are zero after reset.
        if ((spriteDef.flags & 2) != 0) {
            edgeFlags[0] = 0; edgeFlags[1] = 0;
            edgeFlags[2] = 1; edgeFlags[3] = 1;
        }
    }

    /**
     * Sets up a sprite with no level record from the kind and action given. Position, flags and
     * owner are left as they were, so the caller places it afterwards, as spawnAlgae does. Links
     * and both offset tables become fresh arrays of four -1 entries, so getLinked finds nothing
     * and the placement box shrinks to the point posX-1, baseY-1. Returns this so the call can be
     * chained.
     */
    public final Sprite spawn(int index, int kind, int action) {
        objectIndex = index;
        this.kind = kind;
        spriteDef = GameCanvas.animations[kind];
        frames = new Image[spriteDef.imageIds.length];
        for (int j = 0; j < spriteDef.imageIds.length; j++) frames[j] = GameCanvas.images[spriteDef.imageIds[j]];
        links = new short[]{-1, -1, -1, -1};
        boundsOffset = new short[]{-1, -1, -1, -1};
        spanOffset = new short[]{-1, -1, -1, -1};
        targetIndex = -1;
        super.setAction(action, true, true);
        if ((spriteDef.flags & 2) != 0) {
            edgeFlags[0] = 0; edgeFlags[1] = 0;
            edgeFlags[2] = 1; edgeFlags[3] = 1;
        }
        return this;
    }

    /**
     * Returns the sprite to an empty state so it can be loaded or spawned again. The loop zeroes
     * the four entries of spanOffset, bounds, edgeFlags and frameBounds, while boundsOffset keeps
     * its entries and links becomes null. The animator's release runs while spriteDef and frames
     * are still set; both are nulled after it. visible ends true and hidden false.
     */
    public final void reset() {
        owner = null;
        int i;
        for (i = 0; i < boundsOffset.length; i++) {
            spanOffset[i] = 0;
            bounds[i] = 0;
            edgeFlags[i] = 0;
            frameBounds[i] = 0;
        }
        objectIndex = 0;
        timer = 0;
        delay = 0;
        pauseTimer = 0;
        pathStep = 0;
        state = 0;
        flags = 0;
        depthScale = 1;
        startX = 0;
        startY = 0;
        startZ = 0;
        links = null;
        targetIndex = 0;
        finished = false;
        release();
        spriteDef = null;
        frames = null;
        visible = true;
        hidden = false;
        posX = 0;
        baseY = 0;
        posY = 0;
        speedX = 0;
        speedY = 0;
        speedZ = 0;
    }

    /**
     * True when any bit of mask is set, not all of them: hasFlag(80) holds when bit 16 or bit 64
     * is on.
     */
    public final boolean hasFlag(int mask) {
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    public final void setFlag(int mask, boolean on) {
        // Every bit of mask is set or cleared at once; mask 92 covers bits 4, 8, 16 and 64.
        if (on) flags |= mask; else flags &= ~mask;
        // Only sprites that come from the level data (objectIndex in 0..objectCount-1) copy their
        // flags into the shared table, and never while the last game state is 24. Spawned sprites
        // therefore never overwrite level entries.
        if (objectIndex >= 0 && objectIndex < GameCanvas.objectCount && GameCanvas.previousScreen != 24) GameCanvas.objectFlags[objectIndex] = flags;
        // Bits 0x10 and 0x40 are passed on to the owner; 0x40 also drops it.
        if ((mask & 0x10) != 0 || (mask & 0x40) != 0) {
            if (owner != null) {
                // The owner always gets the bits set, even when this call clears them; since the
                // owner's own setFlag runs the same code, the bits keep passing up its owner
                // chain.
                owner.setFlag(mask, true);
                if ((mask & 0x40) != 0) owner = null;
            }
            // Runs for any call with 16 or 64 in the mask, whether or not an owner exists and
            // whether the bits were set or cleared.
            GameCanvas.updateVisibleSprites();
        }
    }

    /**
     * Opens the options list from link entries 0, 1, 2, 4, 6 and 8. Entry 0 is passed as a signed
     * short and the rest are masked with 0xFFFF, so a stored -1 there arrives as 65535.
     */
    private void openOptions() {
        // links must hold at least nine entries, because slot 8 is read.
        GameCanvas.getMainGame().showOptions(links[0], GameCanvas.getString(links[1] & 0xFFFF), GameCanvas.getString(links[2] & 0xFFFF), GameCanvas.getString(links[4] & 0xFFFF), GameCanvas.getString(links[6] & 0xFFFF), GameCanvas.getString(links[8] & 0xFFFF));
    }

    /** Triggers the linked sprite chosen in the options list (selectedOption). */
    private void fireChosenOption() {
        // While the options list is open, nothing happens and flag 8 stays as it was.
        if (!GameCanvas.optionsOpen) {
            // Flag 8 is set before the option is acted on, which stops this sprite's own update
            // logic on later ticks.
            setFlag(8, true);
            // Options 0 to 3 select link slots 3, 5, 7 and 9; any other option only sets the flag.
            switch (GameCanvas.getMainGame().selectedOption) {
                case 0: {
                    Sprite lnk;
                    // getLinked returns null for a negative slot entry or a slot past the table,
                    // so a missing target skips the call.
                    if ((lnk = getLinked(3)) != null) {
                        lnk.interact();
                    }
                    break;
                }
                case 1: {
                    Sprite lnk;
                    if ((lnk = getLinked(5)) != null) {
                        lnk.interact();
                    }
                    break;
                }
                case 2: {
                    Sprite lnk;
                    if ((lnk = getLinked(7)) != null) {
                        lnk.interact();
                    }
                    break;
                }
                case 3: {
                    Sprite lnk;
                    if ((lnk = getLinked(9)) != null) {
                        lnk.interact();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Entry used by interact for kind 2: while the player has flag 4 the trigger is neither
     * checked nor fired. update calls checkTrigger directly, without this test.
     */
    private void checkTriggerUnlessBlocked() {
        if (GameCanvas.player.hasFlag(4)) {
            return;
        }
        checkTrigger();
    }

    /** Fires the linked sprite when this trigger's condition is met. */
    private void checkTrigger() {
        // The action picks the trigger type: 0 fires on touch, 1 fires on touch plus key 144, 2
        // fires at once, 3 fires when a chosen flag bit of the watched sprite is set.
        switch (getAction()) {
            case 0: {
                // Slot 0 names the sprite whose placement box must overlap this trigger's; with no
                // slot-0 link the player is watched.
                Sprite lnk;
                if ((lnk = getLinked(0)) == null) {
                    lnk = GameCanvas.player;
                }
                // targetIndex of -1 means the trigger is armed. Once it fires, it holds the
                // objectIndex of the fired sprite and blocks repeats until it is re-armed.
                if (targetIndex == -1) {
                    if (intersects(getBounds(), lnk.getBounds())) {
                        // Slot 1 names the target, which fires only while it has flag 8, that is
                        // while idle; a target already running is not fired again.
                        if ((lnk = getLinked(1)).hasFlag(8) && targetIndex == -1) {
                            // A target whose posY differs from its baseY is put at this trigger's
                            // baseY, not its own, and stopped horizontally. Trigger baseY 120,
                            // target posY 90 and baseY 100: the target's posY becomes 120.
                            if (lnk.posY != lnk.baseY) {
                                lnk.posY = baseY;
                                lnk.speedX = 0;
                            }
                            lnk.interact();
                            targetIndex = lnk.objectIndex;
                            return;
                        }
                    }
                } else if (hasFlag(32)) {
                    // With flag 32 the latch re-arms once the watched sprite no longer overlaps,
                    // so leaving and re-entering fires again; without flag 32 it stays fired.
                    if (!intersects(getBounds(), lnk.getBounds())) targetIndex = -1;
                }
                break;
            }
            case 1: {
                Sprite lnk;
                if ((lnk = getLinked(0)) == null) {
                    lnk = GameCanvas.player;
                }
                // Unlike action 0, firing needs the game unpaused, an overlap and key 144 in the
                // same tick; here the target is fired before its position is corrected.
                if (!GameCanvas.getMainGame().paused && intersects(getBounds(), lnk.getBounds()) && GameCanvas.isKeyPressed(144)) {
                    if ((lnk = getLinked(1)).hasFlag(8) && targetIndex == -1) {
                        lnk.interact();
                        if (lnk.posY != lnk.baseY) {
                            lnk.posY = baseY;
                            lnk.speedX = 0;
                        }
                        targetIndex = lnk.objectIndex;
                        // The view is refreshed here only; the touch-only trigger in action 0 does
                        // not call it.
                        GameCanvas.resetKeys();
                        return;
                    }
                    // Reached when the target is not idle or the latch is set; with flag 32,
                    // pressing the key again inside the area re-arms, and a later press can fire.
                    if (hasFlag(32)) {
                        targetIndex = -1;
                        return;
                    }
                }
                break;
            }
            case 2: {
                // targetIndex is reset to -1 right after firing, so it never equals the action 2
                // checked here and the linked sprite fires on every pass.
                if (targetIndex != getAction()) {
                    // Flag 8 stops update from running this trigger's logic, so on later ticks
                    // only another interact reaches this case.
                    setFlag(8, true);
                    getLinked(1).interact();
                    targetIndex = -1;
                }
                break;
            }
            case 3: {
                Sprite lnk;
                if ((lnk = getLinked(0)) != null) {
                    if (targetIndex != getAction()) {
                        // links[3] holds a bit number in the watched sprite's flags: links[3] of 5
                        // tests mask 32.
                        if ((lnk.flags & (1 << links[3])) != 0) {
                            if ((lnk = getLinked(1)) != null) {
                                if (lnk.posY != lnk.baseY) {
                                    lnk.posY = baseY;
                                    lnk.speedX = 0;
                                }
                                lnk.interact();
                                // Here the latch stores the action value 3 rather than the target's
                                // objectIndex; the check above compares against the action.
                                targetIndex = getAction();
                            }
                        }
                    } else if (hasFlag(32)) {
                        // With flag 32 the latch re-arms on the next pass whatever the watched bit
                        // is, so a bit that stays set fires the target every other pass.
                        targetIndex = -1;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /** Starts the cutscene of the area that holds this sprite. */
    private void startCutscene() {
        // Clearing flag 8 lets update run this sprite again, so advanceCutscene is called on the
        // following ticks.
        setFlag(8, false);
        GameCanvas.cutscenePlaying = true;
        GameCanvas.cutscenePaused = false;
        GameCanvas.cutsceneSkipping = false;
        GameCanvas.cutsceneTick = 0;
        // Every area is scanned; an area whose sprite list holds this sprite's spawnId becomes
        // cutsceneIndex, and if several do, the last one wins.
        for (int area = 0; area < GameCanvas.cutsceneCount; area++) {
            for (int slot = 0; slot < GameCanvas.cutsceneSpriteCounts[area]; slot++) {
                if (GameCanvas.cutsceneSpriteIds[area][slot] == spawnId && GameCanvas.cutsceneIndex != area) {
                    GameCanvas.cutsceneIndex = area;
                }
                // These four fields of this sprite are cleared only when at least one area has a
                // slot.
                delay = 0;
                speedZ = 0;
                speedY = 0;
                speedX = 0;
                Sprite e;
                (e = GameCanvas.findSpriteById(GameCanvas.cutsceneSpriteIds[area][slot])).pathStep = 0;
                e.delay = 0;
                e.speedZ = 0;
                e.speedY = 0;
                e.speedX = 0;
            }
        }
        Sprite e;
        // A linked slot 0 takes the camera; update's kind-0 branch then focuses on this sprite on
        // each following tick.
        if ((e = getLinked(0)) != null) {
            GameCanvas.setCameraFocus(e, true);
        }
    }

    /** Advances the running cutscene by one tick, or to its end when skipping. */
    private void advanceCutscene() {
        // While paused, cutsceneTick does not advance and no sprite moves.
        if (GameCanvas.cutscenePaused) {
            return;
        }
        // Skipping replays all remaining ticks in one call, so sounds and keyframe steps run in a
        // burst, then the camera returns to this sprite.
        if (GameCanvas.cutsceneSkipping) {
            while (GameCanvas.cutsceneTick < GameCanvas.cutsceneLengths[GameCanvas.cutsceneIndex]) {
                animateTo(GameCanvas.cutsceneTick);
                GameCanvas.cutsceneTick++;
            }
            GameCanvas.setCameraFocus(this, true);
        } else if (GameCanvas.cutsceneTick < GameCanvas.cutsceneLengths[GameCanvas.cutsceneIndex]) {
            animateTo(GameCanvas.cutsceneTick);
            GameCanvas.cutsceneTick++;
        }
        // cutsceneTick keeps its end value until startCutscene sets it to 0 again.
        if (GameCanvas.cutsceneTick >= GameCanvas.cutsceneLengths[GameCanvas.cutsceneIndex]) {
            setFlag(8, true);
            GameCanvas.cutscenePlaying = false;
            GameCanvas.cutsceneSkipping = false;
            speedY = 0;
            speedX = 0;
            Sprite lnk;
            if ((lnk = getLinked(1)) != null) {
                lnk.interact();
                // Flag 8 is set again after the linked sprite has run, so this sprite stays idle
                // whatever that call did to its flags.
                setFlag(8, true);
            }
        }
    }

    /**
     * Moves every sprite of the current area to the given cutscene time.
     * Each keyframe is a 10-byte record: time at 0, action at 2, x at 5,
     * y at 7 and flag bits at 9.
     */
    private void animateTo(int time) {
        // Byte 4 of each record is not read here; time, action, x and y are big-endian shorts.
        final int recordSize = 10, flagOffset = 9;
        // Action 1 plays sound 1 unless muted, and action 0 restarts the tune. Both happen on every
        // tick, and during a skip on every replayed tick.
        if (getAction() == 1) {
            if (GameCanvas.soundEnabled) {
                GameCanvas.playSound(1, 1);
            }
        } else if (getAction() == 0) {
            GameCanvas.playSound(GameCanvas.currentTrack, GameCanvas.currentLoops);
        }
        for (int slot = 0; slot < GameCanvas.cutsceneSpriteCounts[GameCanvas.cutsceneIndex]; slot++) {
            final Sprite e;
            final short spriteId = GameCanvas.cutsceneSpriteIds[GameCanvas.cutsceneIndex][slot];
            // Slots whose id findSpriteById does not resolve are skipped.
            if ((e = GameCanvas.findSpriteById(spriteId)) != null) {
                // Sprites of kind 0 advance their animation before their position is set.
                if (e != null && e.kind == 0) {
                    e.advanceAnimation();
                }
                final byte[] seq;
                // Number of whole records: a 40-byte sequence holds 4 keyframes.
                final int seqLen = (seq = GameCanvas.cutsceneKeyframes[GameCanvas.cutsceneIndex][slot]).length / recordSize;
                while (true) {
                    // Byte offset of the sprite's current record: pathStep 2 gives offset 20.
                    final int stepOff = e.pathStep * recordSize;
                    // On an exact keyframe time the sprite snaps to the stored action and position,
                    // which discards any rounding drift left by the steps between keyframes.
                    if (time == GameCanvas.readBigEndianShort(seq, stepOff + 0)) {
                        byte keyframeFlags = GameCanvas.readByte(seq, stepOff + flagOffset);
                        // Keyframe bit 0 becomes flag 1 and bit 1 becomes flag 16; setting 16 also
                        // reaches the owner and refreshes the visible list.
                        e.setFlag(1, (keyframeFlags & 1) != 0);
                        e.setFlag(16, (keyframeFlags & 2) != 0);
                        e.setAction(GameCanvas.readBigEndianShort(seq, stepOff + 2), true, true);
                        e.posX = GameCanvas.readBigEndianShort(seq, stepOff + 5);
                        e.posY = GameCanvas.readBigEndianShort(seq, stepOff + 7);
                        // This branch has no break, so after snapping the sprite also takes its
                        // first step towards the next keyframe in the same tick.
                        e.baseY = e.posY;
                    } else if (time <= GameCanvas.readBigEndianShort(seq, seq.length - recordSize + 0)
                            && (time <= GameCanvas.readBigEndianShort(seq, stepOff + 0) || time >= GameCanvas.readBigEndianShort(seq, stepOff + 0 + recordSize))) {
                        // Before the current keyframe's time the sprite waits where it is.
                        if (time < GameCanvas.readBigEndianShort(seq, stepOff + 0)) {
                            break;
                        }
                        e.pathStep++;
                        continue;
                    }
                    // At the last record there is nothing to step towards, so the sprite stays
                    // where the final keyframe put it.
                    if (e.pathStep < seqLen - 1) {
                        // Step towards the next keyframe.
                        short xTarget = GameCanvas.readBigEndianShort(seq, stepOff + 5 + recordSize), yTarget = GameCanvas.readBigEndianShort(seq, stepOff + 7 + recordSize);
                        // span must be nonzero; two consecutive records with the same time would
                        // divide by zero.
                        int span = GameCanvas.readBigEndianShort(seq, stepOff + 0 + recordSize) - GameCanvas.readBigEndianShort(seq, stepOff + 0);
                        short xStart = GameCanvas.readBigEndianShort(seq, stepOff + 5), yStart = GameCanvas.readBigEndianShort(seq, stepOff + 7);
                        // Integer division drops the fraction: x from 0 to 25 over 10 ticks moves
                        // 2 per tick, reaching 20 before the snap at the next keyframe sets 25.
                        int xDel = (xTarget - xStart) / span;
                        int yDel = (yTarget - yStart) / span;
                        e.posX += xDel;
                        e.posY += yDel;
                        // baseY stays at the segment's start y while posY moves, so getBounds uses
                        // that height during the step.
                        e.baseY = yStart;
                        // Only the sprite running the cutscene records its step as speed; the
                        // other sprites keep theirs.
                        if (e == this) {
                            speedX = xDel;
                            speedY = yDel;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Starts this sprite's script once; while scriptRunning is set, later calls return at once.
     */
    private void startOwnScript() {
        if (GameCanvas.scriptRunning) {
            return;
        }
        // Clearing flag 8 lets update call stepOwnScript on the following ticks.
        setFlag(8, false);
        GameCanvas.scriptRunning = true;
        GameCanvas.commandIndex = 0;
        // The first matching id wins. Without a match, scriptIndex keeps whatever value it had
        // before, so an earlier script index can be reused.
        for (int l = 0; l < GameCanvas.scriptIds.length; l++) {
            if (GameCanvas.scriptIds[l] == spawnId) {
                GameCanvas.scriptIndex = l;
                break;
            }
        }
        // scriptRunning stays true whether or not startScript is called.
        if (GameCanvas.scriptIndex >= 0) {
            GameCanvas.startScript(GameCanvas.scriptIndex, spawnId);
        }
    }

    /**
     * Runs the shared script one step per tick. Once stepScript leaves scriptRunning false, the
     * slot-0 sprite is fired unless it is the player, the latch re-arms and flag 8 idles this
     * sprite until the next interact. With no slot-0 link and no player it returns before idling,
     * so it steps again next tick.
     */
    private void stepOwnScript() {
        GameCanvas.stepScript();
        if (!GameCanvas.scriptRunning) {
            Sprite e;
            if ((e = getLinked(0)) == null) {
                e = GameCanvas.player;
            }
            if (e == null) {
                return;
            }
            if (e != GameCanvas.player) {
                e.interact();
            }
            targetIndex = -1;
            setFlag(8, true);
        }
    }

    /**
     * Starts the script with id scriptId and fires the sprite with that spawn id. findSpriteById must
     * find it, or the call on the result fails.
     */
    public final void chainScript(int scriptId) {
        // Flag 8 idles this sprite before the chain starts.
        setFlag(8, true);
        // The first matching id wins; with no match scriptIndex keeps its earlier value.
        for (int l = 0; l < GameCanvas.scriptIds.length; l++) {
            if (GameCanvas.scriptIds[l] == scriptId) {
                GameCanvas.scriptIndex = l;
                break;
            }
        }
        Sprite e;
        (e = GameCanvas.findSpriteById(scriptId)).interact();
        GameCanvas.scriptRunning = true;
        GameCanvas.commandIndex = 0;
        // The latch holds the fired sprite's objectIndex, so triggers keyed on targetIndex stay
        // fired.
        targetIndex = e.objectIndex;
        if (GameCanvas.scriptIndex >= 0) {
            GameCanvas.startScript(GameCanvas.scriptIndex, spawnId);
        }
    }

    /**
     * Placement box in world pixels, built from boundsOffset with posX and baseY, the ground line,
     * so a changed posY does not move it. Offsets -8, -16, 8, 0 at posX 100 and baseY 200 give 92,
     * 184, 108, 200. The short cast wraps sums above 32767.
     */
    private short[] getBounds() {
        bounds[0] = (short) (boundsOffset[0] + posX);
        bounds[1] = (short) (boundsOffset[1] + baseY);
        bounds[2] = (short) (boundsOffset[2] + posX);
        bounds[3] = (short) (boundsOffset[3] + baseY);
        return bounds;
    }

    /**
     * Box of the current frame as getBoxEdge reports it for the mirror state in flag 1, moved by
     * posX and posY, so unlike getBounds it follows height changes.
     */
    private short[] getFrameBounds() {
        frameBounds[0] = (short) (getBoxEdge(0, hasFlag(1)) + posX);
        frameBounds[1] = (short) (getBoxEdge(1, hasFlag(1)) + posY);
        frameBounds[2] = (short) (getBoxEdge(2, hasFlag(1)) + posX);
        frameBounds[3] = (short) (getBoxEdge(3, hasFlag(1)) + posY);
        return frameBounds;
    }

    /**
     * Unpacks two boxes as x1, y1, x2, y2 for the inherited eight-value test.
     */
    private boolean intersects(short[] a, short[] b) {
        return intersects(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }

    /**
     * Copies placement only. links and boundsOffset are assigned by reference, so the copy shares
     * those arrays with e, and a change through one sprite shows in the other. Kind, flags, action
     * and speeds are not copied.
     */
    private void copyFrom(Sprite e) {
        posX = e.posX;
        baseY = e.baseY;
        posY = e.posY;
        startX = e.startX;
        startY = e.startY;
        startZ = e.startZ;
        links = e.links;
        boundsOffset = e.boundsOffset;
    }

    /**
     * In two-player mode, bit 0 of state is forced into the action number. In that mode, a zero
     * state also returns before the action's speeds are applied.
     */
    public final void startAction(int action, boolean restart) {
        if (false) {
            if ((state & 1) != 0) {
                action |= 1;
            }
            super.setAction(action, restart, true);
            // Without restart, getAction() already equals action after setAction, so the current
            // speeds and delay are kept, even for a new action.
            if (((!restart) && (getAction() == action)) || (state == 0)) {
                return;
            }
        } else {
            super.setAction(action, restart, true);
            if ((!restart) && (getAction() == action)) {
                return;
            }
        }
        // Reached when restart is true or setAction left a different action current; the action's
        // speeds and delay are then loaded.
        this.applyActionMotion();
    }

    /** Takes the speeds and delay of the current action from spriteDef.actionMotion. */
    private void applyActionMotion() {
        final int flFlags = 0, flSpeedX = 1, flSpeedY = 2, flSpeedZ = 3, flDelay = 4;
        final byte[] motion = spriteDef.actionMotion;
        // Five bytes per action: flag bits, x, y and z speeds, delay. Action 3 reads bytes 15 to
        // 19.
        final int base = getAction() * 5;
        byte motionFlags;
        // Flag bits 1, 2, 4 and 8 choose which of the four values load; a value whose bit is clear
        // keeps its previous setting. Values are signed bytes, -128 to 127.
        if (((motionFlags = motion[flFlags + base]) & 1) != 0) {
            speedX = motion[flSpeedX + base];
            // With flag 1 set a stored 3 becomes -3.
            if (hasFlag(1)) {
                speedX = -speedX;
            }
        }
        if ((motionFlags & 2) != 0) {
            speedY = motion[flSpeedY + base];
        }
        if ((motionFlags & 4) != 0) {
            speedZ = motion[flSpeedZ + base];
        }
        if ((motionFlags & 8) != 0) {
            delay = motion[flDelay + base];
        }
        // The negation applies only to values loaded in this call, so a speedY kept from an
        // earlier action is not flipped again.
        if (((state & 1) != 0)) {
            if ((motionFlags & 2) != 0) {
                speedY = -speedY;
            }
            if ((motionFlags & 8) != 0) {
                delay = -delay;
            }
        }
    }

    /**
     * Returns null when links is null, as after reset, when slot is past the table, or when the
     * entry is negative; otherwise the entry indexes GameCanvas.objectSprites directly.
     */
    private Sprite getLinked(int slot) {
        if (links != null && slot < links.length) {
            final short node;
            if ((node = links[slot]) >= 0) {
                return GameCanvas.objectSprites[node];
            }
            return null;
        }
        return null;
    }

    /**
     * Wakes this sprite by clearing bits 4, 8, 16 and 64. Because 92 holds 16 and 64, setFlag also
     * sets all four bits on the owner and then drops it. The kind chooses the start: 0 cutscene, 1
     * script, 2 trigger check, 3 option list; other kinds only have their flags cleared.
     */
    private void interact() {
        setFlag(92, false);
        switch (kind) {
            case 0:
                this.startCutscene();
                return;
            case 1:
                this.startOwnScript();
                return;
            case 2:
                this.checkTriggerUnlessBlocked();
                return;
            case 3:
                this.openOptions();
                break;
            default:
                break;
        }
    }

    /**
     * Run by poison (kind 6) each tick. On the first overlap with algae (kind 5) both cells become
     * tile 20 and both sprites leave the list; returning at once keeps the loop off a list whose
     * entries have shifted. Cells come from pixels divided by 8: x 37 is column 4.
     */
    private void killAlgae(int x, int y) {
        int tx = x / 8, ty = y / 8;
        for (int i = 0; i < GameCanvas.sprites.size; i++) {
            final Sprite e;
            if ((e = (Sprite) GameCanvas.sprites.get(i)).kind == 5 && intersects(getFrameBounds(), e.getFrameBounds())) {
                GameCanvas.tileMap[0][ty][tx] = 20;
                GameCanvas.tileMap[0][e.posY / 8][e.posX / 8] = 20;
                GameCanvas.sprites.remove(e);
                GameCanvas.sprites.remove(this);
                return;
            }
        }
    }

    /**
     * Creates algae (kind 5) through createSprite, takes this sprite's placement with its links
     * and bounds arrays, then moves it to x, y and restarts the given action before adding it to
     * the list.
     */
    private void spawnAlgae(int action, int x, int y) {
        final Sprite e = GameCanvas.createSprite(5, 0, true);
        e.copyFrom(this);
        e.posY = y;
        e.posX = x;
        e.startAction(action, true);
        GameCanvas.sprites.add(e);
    }

    /**
     * The whole list is scanned with no early exit, so several touching sprites call
     * startAction(1, false) several times in one tick.
     */
    private void bump() {
        for (int i = 0; i < GameCanvas.sprites.size; i++) {
            Sprite e;
            // Touching any kind-4 or kind-6 sprite other than itself switches this sprite to action
            // 1.
            if (((e = (Sprite) GameCanvas.sprites.get(i)).kind == 4 || e.kind == 6) && intersects(getFrameBounds(), e.getFrameBounds()) && e != this) {
                startAction(1, false);
            }
        }
    }

    /**
     * Tick of kind 10. A drop (kind 4) overlapping it counts as drained, clears tiles above, is
     * flagged 64 and recomputes the score; any overlapping poison (kind 6) loses the level.
     */
    private void scoreHit() {
        final int xTile = posX / 8, yTile = posY / 8;
        for (int i = 0; i < GameCanvas.sprites.size; i++) {
            Sprite e;
            if ((e = (Sprite) GameCanvas.sprites.get(i)).kind == 4) {
                if (intersects(getFrameBounds(), e.getFrameBounds())) {
                    if (this != e) {
                        GameCanvas.drainedDrops++;
                        // Cells cleared: rows yTile-1 to yTile-3 in columns xTile-1 to xTile+1,
                        // then two more cells to the left on row yTile-3.
                        for (int j = 0; j < 3; j++) {
                            for (int k = 0; k < 3; k++) {
                                GameCanvas.tileMap[0][(yTile - j) - 1][xTile] = 20;
                                GameCanvas.tileMap[0][(yTile - j) - 1][xTile + 1] = 20;
                                GameCanvas.tileMap[0][(yTile - j) - 1][xTile - 1] = 20;
                            }
                        }
                        GameCanvas.tileMap[0][yTile - 3][xTile - 2] = 20;
                        GameCanvas.tileMap[0][yTile - 3][xTile - 3] = 20;
                        e.setFlag(64, true);
                        // frameCount / 15 is the elapsed time unit, and each unit left under the
                        // level's limit adds 10. Limit 60 and frameCount 450: 30 units used, 30
                        // left, so with 2 stars the score is 200 + 200 + 300 = 700. Past the limit
                        // only 200 plus 100 per star remain. The score is assigned, not added.
                        if (GameCanvas.frameCount / 15 < LevelData.timeLimits[GameCanvas.currentLevel]) {
                            GameCanvas.resultScore = 200 + GameCanvas.stars * 100 + (LevelData.timeLimits[GameCanvas.currentLevel] - GameCanvas.frameCount / 15) * 10;
                        } else {
                            GameCanvas.resultScore = 200 + GameCanvas.stars * 100;
                        }
                        // More than 35 drained drops, that is 36 or more, win the level.
                        if (GameCanvas.drainedDrops > 35) {
                            GameCanvas.levelWon = true;
                        }
                    }
                }
            }
            // e still holds the entry just checked, so one pass tests each sprite for both kinds.
            if (e.kind == 6) {
                if (intersects(getFrameBounds(), e.getFrameBounds())) {
                    if (this != e) {
                        GameCanvas.levelLost = true;
                    }
                }
            }
        }
    }

    /**
     * Tick step of a water drop at x, y against ducks (kind 8); the break means only the first
     * duck touched counts.
     */
    private void fillDuck(int x, int y) {
        final int tileX = x / 8, tileY = y / 8;
        for (int i = 0; i < GameCanvas.sprites.size; i++) {
            Sprite e;
            if ((e = (Sprite) GameCanvas.sprites.get(i)).kind == 8) {
                if (intersects(getFrameBounds(), e.getFrameBounds())) {
                    // A duck counts one more drop per touch, to at most 5. At 5 it pays one star
                    // and 100 points and goes back to 0.
                    if (e.dropsTaken < 5) {
                        e.dropsTaken++;
                    }
                    // The drop is removed through flag 64 on every touch, even before the duck
                    // is full.
                    setFlag(64, true);
                    // The drop's own cell becomes tile 20.
                    GameCanvas.tileMap[0][tileY][tileX] = 20;
                    // The duck's action follows its count: the third drop starts action 3. On the
                    // fifth, action 5 starts, then a star and 100 points are added, the count
                    // returns to 0 and the duck itself is flagged 64.
                    e.startAction(e.dropsTaken, true);
                    if (e.dropsTaken >= 5) {
                        GameCanvas.stars++;
                        GameCanvas.resultScore += 100;
                        e.dropsTaken = 0;
                        e.setFlag(64, true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * A poison drop touching a duck is flagged 64 and the duck starts action 6 without restart;
     * update's kind-8 branch flags the duck 64 once that action finishes.
     */
    private void poisonDuck() {
        final int tileX = posX / 8, tileY = posY / 8;
        for (int i = 0; i < GameCanvas.sprites.size; i++) {
            Sprite e;
            if ((e = (Sprite) GameCanvas.sprites.get(i)).kind == 8) {
                if (intersects(getFrameBounds(), e.getFrameBounds())) {
                    setFlag(64, true);
                    e.startAction(6, false);
                    GameCanvas.tileMap[0][tileY][tileX] = 20;
                    break;
                }
            }
        }
    }

    /**
     * A water drop touching algae is flagged 64, new algae with action 0 grows at the drop's
     * position, and the drop's cell becomes tile 12. Only the first algae touched counts.
     */
    private void growAlgae(int x, int y) {
        final int tileX = x / 8, tileY = y / 8;
        for (int i = 0; i < GameCanvas.sprites.size; i++) {
            Sprite e;
            if ((e = (Sprite) GameCanvas.sprites.get(i)).kind == 5) {
                if (intersects(getFrameBounds(), e.getFrameBounds())) {
                    setFlag(64, true);
                    this.spawnAlgae(0, x, y);
                    GameCanvas.tileMap[0][tileY][tileX] = 12;
                    break;
                }
            }
        }
    }

    /**
     * A poison drop touching a water drop (kind 4) spawns a new poison at this sprite's own x, y,
     * removes the water drop and marks the cell 11; this sprite stays in the list.
     */
    private void poisonTouchedDrop(int x, int y) {
        final int tileX = x / 8, tileY = y / 8;
        for (int i = 0; i < GameCanvas.sprites.size; i++) {
            Sprite e;
            if ((e = (Sprite) GameCanvas.sprites.get(i)).kind == 4) {
                if (intersects(getFrameBounds(), e.getFrameBounds())) {
                    GameCanvas.sprites.add(GameCanvas.spawnSprite(6, 0, x, y));
                    GameCanvas.sprites.remove(e);
                    GameCanvas.tileMap[0][tileY][tileX] = 11;
                    break;
                }
            }
        }
    }

    /**
     * The water drop's side of poisonTouchedDrop: a drop touching poison adds a new poison at its
     * own position and removes itself, so the conversion happens whichever of the two is updated
     * first.
     */
    private void turnToPoison(int x, int y) {
        final int tileX = x / 8, tileY = y / 8;
        for (int i = 0; i < GameCanvas.sprites.size; i++) {
            Sprite e;
            if ((e = (Sprite) GameCanvas.sprites.get(i)).kind == 6) {
                if (intersects(getFrameBounds(), e.getFrameBounds())) {
                    GameCanvas.sprites.add(GameCanvas.spawnSprite(6, 0, x, y));
                    GameCanvas.sprites.remove(this);
                    GameCanvas.tileMap[0][tileY][tileX] = 11;
                    break;
                }
            }
        }
    }

    /**
     * Early returns come in order: screen 19, a lost level, a running script for kinds other than
     * 1, flags 16 or 64. Then animation advances, flag 8 ends idle sprites, and the kind picks its
     * behaviour.
     */
    public final void update() {
        // Cell of the position before any move this tick: posX 100 and posY 45 give column 12, row
        // 5.
        int tblX = posX / 8, tblY = posY / 8;
        if (GameCanvas.previousScreen == 19) {
            return;
        }
        if (GameCanvas.levelLost) {
            return;
        }
        // While a script runs, only kind 1 (the script runner) keeps running.
        if (GameCanvas.scriptRunning && kind != 1) {
            return;
        }
        if (hasFlag(80)) {
            return;
        }
        // Flag 128 or mirroring skips advanceAnimation. This runs before the flag 8 test, so idle
        // sprites are still animated.
        if (!hasFlag(128) && !mirrored) {
            advanceAnimation();
        }
        if (hasFlag(8)) {
            return;
        }
        switch (kind) {
            case 12:
                moveByInput();
                break;
            case 0:
                // The camera follows the cutscene sprite on every tick it runs.
                GameCanvas.setCameraFocus(this, true);
                this.advanceCutscene();
                break;
            case 4: {
                // Water drops outside x 9..351 or y 9..622 are flagged 64 but still run the rest
                // of this tick.
                if ((posX < 9) || (posX > 351) || (posY < 9) || (posY > 622)) {
                    setFlag(64, true);
                }
                // Tile 10 or 15 directly below counts a drained drop, clears the sprite's tile and
                // marks it for removal, with the same score rule as scoreHit.
                if ((GameCanvas.tileMap[0][tblY + 1][tblX] == 10) || (GameCanvas.tileMap[0][tblY + 1][tblX] == 15)) {
                    GameCanvas.drainedDrops++;
                    GameCanvas.tileMap[0][tblY][tblX] = 20;
                    setFlag(64, true);
                    if (GameCanvas.frameCount / 15 < LevelData.timeLimits[GameCanvas.currentLevel]) {
                        GameCanvas.resultScore = 200 + GameCanvas.stars * 100 + (LevelData.timeLimits[GameCanvas.currentLevel] - GameCanvas.frameCount / 15) * 10;
                    } else {
                        GameCanvas.resultScore = 200 + GameCanvas.stars * 100;
                    }
                    if (GameCanvas.drainedDrops > 35) {
                        GameCanvas.levelWon = true;
                    }
                }
                // Pick a direction from the tiles around: 1 down, 2 down-right, 3 down-left, 4 right, 5 left.
                switch (moveDir) {
                    // First choice, or after a fall: straight down wins. With both sides open it
                    // takes an open diagonal, drawing below 50 for down-right when both are open,
                    // and with neither diagonal open draws between right and left. With one side
                    // open it goes that way; with none it stops.
                    case 1:
                    case -1:
                        if (GameCanvas.contains(GameCanvas.waterOpenBelow, GameCanvas.tileMap[0][tblY + 1][tblX])) {
                            moveDir = 1;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.waterOpenRight, GameCanvas.tileMap[0][tblY][tblX + 1]) && GameCanvas.contains(GameCanvas.waterOpenLeft, GameCanvas.tileMap[0][tblY][tblX - 1])) {
                            if (GameCanvas.contains(GameCanvas.waterOpenDownRight, GameCanvas.tileMap[0][tblY + 1][tblX + 1]) && GameCanvas.contains(GameCanvas.waterOpenDownLeft, GameCanvas.tileMap[0][tblY + 1][tblX - 1])) {
                                if (GameCanvas.randomInt(0, 100) < 50) {
                                    moveDir = 2;
                                } else {
                                    moveDir = 3;
                                }
                                moving = true;
                            } else if (GameCanvas.contains(GameCanvas.waterOpenDownRight, GameCanvas.tileMap[0][tblY + 1][tblX + 1])) {
                                moveDir = 2;
                                moving = true;
                            } else if (GameCanvas.contains(GameCanvas.waterOpenDownLeft, GameCanvas.tileMap[0][tblY + 1][tblX - 1])) {
                                moveDir = 3;
                                moving = true;
                            } else if (!GameCanvas.contains(GameCanvas.waterOpenDownRight, GameCanvas.tileMap[0][tblY + 1][tblX + 1]) && !GameCanvas.contains(GameCanvas.waterOpenDownLeft, GameCanvas.tileMap[0][tblY + 1][tblX - 1])) {
                                if (GameCanvas.randomInt(0, 100) < 50) {
                                    moveDir = 4;
                                } else {
                                    moveDir = 5;
                                }
                                moving = true;
                            }
                        } else if (GameCanvas.contains(GameCanvas.waterOpenRight, GameCanvas.tileMap[0][tblY][tblX + 1])) {
                            moveDir = 4;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.waterOpenLeft, GameCanvas.tileMap[0][tblY][tblX - 1])) {
                            moveDir = 5;
                            moving = true;
                        } else if (!GameCanvas.contains(GameCanvas.waterOpenRight, GameCanvas.tileMap[0][tblY][tblX + 1]) && !GameCanvas.contains(GameCanvas.waterOpenLeft, GameCanvas.tileMap[0][tblY][tblX - 1])) {
                            moving = false;
                        }
                        break;
                    // Moving down-right: down still wins, then it keeps down-right while right and
                    // down-right are open, then tries down-left, then plain right, else it stops
                    // with moveDir kept at 2.
                    case 2:
                        if (GameCanvas.contains(GameCanvas.waterOpenBelow, GameCanvas.tileMap[0][tblY + 1][tblX])) {
                            moveDir = 1;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.waterOpenRight, GameCanvas.tileMap[0][tblY][tblX + 1]) && GameCanvas.contains(GameCanvas.waterOpenDownRight, GameCanvas.tileMap[0][tblY + 1][tblX + 1])) {
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.waterOpenLeft, GameCanvas.tileMap[0][tblY][tblX - 1]) && GameCanvas.contains(GameCanvas.waterOpenDownLeft, GameCanvas.tileMap[0][tblY + 1][tblX - 1])) {
                            moveDir = 3;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.waterOpenRight, GameCanvas.tileMap[0][tblY][tblX + 1])) {
                            moveDir = 4;
                            moving = true;
                        } else {
                            moving = false;
                        }
                        break;
                    // Moving down-left mirrors the down-right rules.
                    case 3:
                        if (GameCanvas.contains(GameCanvas.waterOpenBelow, GameCanvas.tileMap[0][tblY + 1][tblX])) {
                            moveDir = 1;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.waterOpenLeft, GameCanvas.tileMap[0][tblY][tblX - 1]) && GameCanvas.contains(GameCanvas.waterOpenDownLeft, GameCanvas.tileMap[0][tblY + 1][tblX - 1])) {
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.waterOpenRight, GameCanvas.tileMap[0][tblY][tblX + 1]) && GameCanvas.contains(GameCanvas.waterOpenDownRight, GameCanvas.tileMap[0][tblY + 1][tblX + 1])) {
                            moveDir = 2;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.waterOpenLeft, GameCanvas.tileMap[0][tblY][tblX - 1])) {
                            moveDir = 5;
                            moving = true;
                        } else {
                            moving = false;
                        }
                        break;
                    // Moving right: down first, then down-right, then down-left, then keep right,
                    // else stop.
                    case 4:
                        if (GameCanvas.contains(GameCanvas.waterOpenBelow, GameCanvas.tileMap[0][tblY + 1][tblX])) {
                            moveDir = 1;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.waterOpenRight, GameCanvas.tileMap[0][tblY][tblX + 1]) && GameCanvas.contains(GameCanvas.waterOpenDownRight, GameCanvas.tileMap[0][tblY + 1][tblX + 1])) {
                            moveDir = 2;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.waterOpenLeft, GameCanvas.tileMap[0][tblY][tblX - 1]) && GameCanvas.contains(GameCanvas.waterOpenDownLeft, GameCanvas.tileMap[0][tblY + 1][tblX - 1])) {
                            moveDir = 3;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.waterOpenRight, GameCanvas.tileMap[0][tblY][tblX + 1])) {
                            moving = true;
                        } else {
                            moving = false;
                        }
                        break;
                    // Moving left mirrors the right rules, trying down-left before down-right.
                    case 5:
                        if (GameCanvas.contains(GameCanvas.waterOpenBelow, GameCanvas.tileMap[0][tblY + 1][tblX])) {
                            moveDir = 1;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.waterOpenLeft, GameCanvas.tileMap[0][tblY][tblX - 1]) && GameCanvas.contains(GameCanvas.waterOpenDownLeft, GameCanvas.tileMap[0][tblY + 1][tblX - 1])) {
                            moveDir = 3;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.waterOpenRight, GameCanvas.tileMap[0][tblY][tblX + 1]) && GameCanvas.contains(GameCanvas.waterOpenDownRight, GameCanvas.tileMap[0][tblY + 1][tblX + 1])) {
                            moveDir = 2;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.waterOpenLeft, GameCanvas.tileMap[0][tblY][tblX - 1])) {
                            moving = true;
                        } else {
                            moving = false;
                        }
                        break;
                    default:
                        break;
                }
                // Step sizes per tick: down 4 pixels, down-right 3 and 3, down-left 2 and 2,
                // sideways 2. Before moving, a tile 9 left in the old cell is cleared to 20.
                if (moving) {
                    switch (moveDir) {
                        case 1: {
                            if (GameCanvas.tileMap[0][tblY][tblX] == 9) {
                                GameCanvas.tileMap[0][tblY][tblX] = 20;
                            }
                            posY += 4;
                            int midx = posX / 8;
                            int midy = posY / 8;
                            stepCount = 0;
                            if (GameCanvas.contains(GameCanvas.waterOpenBelow, GameCanvas.tileMap[0][midy][midx])) {
                                GameCanvas.tileMap[0][midy][midx] = 9;
                            }
                            // While the cell below is still open or is tile 10 or 15, the mark
                            // just made is removed again, so a falling drop leaves no tile 9
                            // behind.
                            if (GameCanvas.contains(GameCanvas.waterOpenBelow, GameCanvas.tileMap[0][midy + 1][midx]) || (GameCanvas.tileMap[0][midy + 1][midx] == 15) || (GameCanvas.tileMap[0][midy + 1][midx] == 10)) {
                                GameCanvas.tileMap[0][midy][midx] = 20;
                            }
                            break;
                        }
                        case 2: {
                            if (GameCanvas.tileMap[0][tblY][tblX] == 9) {
                                GameCanvas.tileMap[0][tblY][tblX] = 20;
                            }
                            posX += 3;
                            posY += 3;
                            int midx = posX / 8;
                            int midy = posY / 8;
                            stepCount = 0;
                            // Diagonal and sideways steps mark the new cell 9 when it is open in
                            // that direction or sits above tile 15 or 10.
                            if (GameCanvas.contains(GameCanvas.waterOpenDownRight, GameCanvas.tileMap[0][midy][midx]) || (GameCanvas.tileMap[0][midy + 1][midx] == 15) || (GameCanvas.tileMap[0][midy + 1][midx] == 10)) {
                                GameCanvas.tileMap[0][midy][midx] = 9;
                            }
                            break;
                        }
                        case 3: {
                            if (GameCanvas.tileMap[0][tblY][tblX] == 9) {
                                GameCanvas.tileMap[0][tblY][tblX] = 20;
                            }
                            posY += 2;
                            posX -= 2;
                            int midx = posX / 8;
                            int midy = posY / 8;
                            stepCount = 0;
                            if (GameCanvas.contains(GameCanvas.waterOpenDownLeft, GameCanvas.tileMap[0][midy][midx]) || (GameCanvas.tileMap[0][midy + 1][midx] == 15) || (GameCanvas.tileMap[0][midy + 1][midx] == 10)) {
                                GameCanvas.tileMap[0][midy][midx] = 9;
                            }
                            break;
                        }
                        case 4: {
                            if (GameCanvas.tileMap[0][tblY][tblX] == 9) {
                                GameCanvas.tileMap[0][tblY][tblX] = 20;
                            }
                            posX += 2;
                            int midx = posX / 8;
                            int midy = posY / 8;
                            // Sideways steps count up stepCount; downward and diagonal ones reset
                            // it.
                            stepCount++;
                            if (GameCanvas.contains(GameCanvas.waterOpenRight, GameCanvas.tileMap[0][midy][midx]) || (GameCanvas.tileMap[0][midy + 1][midx] == 15) || (GameCanvas.tileMap[0][midy + 1][midx] == 10)) {
                                GameCanvas.tileMap[0][midy][midx] = 9;
                            }
                            break;
                        }
                        case 5: {
                            if (GameCanvas.tileMap[0][tblY][tblX] == 9) {
                                GameCanvas.tileMap[0][tblY][tblX] = 20;
                            }
                            posX -= 2;
                            int midx = posX / 8;
                            int midy = posY / 8;
                            stepCount++;
                            if (GameCanvas.contains(GameCanvas.waterOpenLeft, GameCanvas.tileMap[0][midy][midx]) || (GameCanvas.tileMap[0][midy + 1][midx] == 15) || (GameCanvas.tileMap[0][midy + 1][midx] == 10)) {
                                GameCanvas.tileMap[0][midy][midx] = 9;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Overlap reactions run after the step, in this order; an earlier one may already
                // have flagged this drop, and the later ones still run.
                fillDuck(posX, posY);
                this.growAlgae(posX, posY);
                turnToPoison(posX, posY);
                break;
            }
            case 6: {
                // Poison outside x 9..351 or y 9..622 clears its own cell and the three cells
                // above it to tile 20, but is not flagged and keeps running.
                if ((posX < 9) || (posX > 351) || (posY < 9) || (posY > 622)) {
                    GameCanvas.tileMap[0][tblY - 1][tblX] = 20;
                    GameCanvas.tileMap[0][tblY - 1][tblX - 1] = 20;
                    GameCanvas.tileMap[0][tblY - 1][tblX + 1] = 20;
                    GameCanvas.tileMap[0][tblY][tblX] = 20;
                    GameCanvas.tileMap[0][tblY][tblX] = 20;
                }
                switch (moveDir) {
                    case 1:
                    case -1:
                        // Same direction rules as the water branch, checked against the poison
                        // tile sets.
                        if (GameCanvas.contains(GameCanvas.poisonOpenBelow, GameCanvas.tileMap[0][tblY + 1][tblX])) {
                            moveDir = 1;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.poisonOpenRight, GameCanvas.tileMap[0][tblY][tblX + 1]) && GameCanvas.contains(GameCanvas.poisonOpenLeft, GameCanvas.tileMap[0][tblY][tblX - 1])) {
                            if (GameCanvas.contains(GameCanvas.poisonOpenDownRight, GameCanvas.tileMap[0][tblY + 1][tblX + 1]) && GameCanvas.contains(GameCanvas.poisonOpenDownLeft, GameCanvas.tileMap[0][tblY + 1][tblX - 1])) {
                                if (GameCanvas.randomInt(0, 100) < 50) {
                                    moveDir = 2;
                                } else {
                                    moveDir = 3;
                                }
                                moving = true;
                            } else if (GameCanvas.contains(GameCanvas.poisonOpenDownRight, GameCanvas.tileMap[0][tblY + 1][tblX + 1])) {
                                moveDir = 2;
                                moving = true;
                            } else if (GameCanvas.contains(GameCanvas.poisonOpenDownLeft, GameCanvas.tileMap[0][tblY + 1][tblX - 1])) {
                                moveDir = 3;
                                moving = true;
                            } else if (!GameCanvas.contains(GameCanvas.poisonOpenDownRight, GameCanvas.tileMap[0][tblY + 1][tblX + 1]) && !GameCanvas.contains(GameCanvas.poisonOpenDownLeft, GameCanvas.tileMap[0][tblY + 1][tblX - 1])) {
                                if (GameCanvas.randomInt(0, 100) < 50) {
                                    moveDir = 4;
                                } else {
                                    moveDir = 5;
                                }
                                moving = true;
                            }
                        } else if (GameCanvas.contains(GameCanvas.poisonOpenRight, GameCanvas.tileMap[0][tblY][tblX + 1])) {
                            moveDir = 4;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.poisonOpenLeft, GameCanvas.tileMap[0][tblY][tblX - 1])) {
                            moveDir = 5;
                            moving = true;
                        } else if (!GameCanvas.contains(GameCanvas.poisonOpenRight, GameCanvas.tileMap[0][tblY][tblX + 1]) && !GameCanvas.contains(GameCanvas.poisonOpenLeft, GameCanvas.tileMap[0][tblY][tblX - 1])) {
                            moving = false;
                        }
                        break;
                    case 2:
                        if (GameCanvas.contains(GameCanvas.poisonOpenBelow, GameCanvas.tileMap[0][tblY + 1][tblX])) {
                            moveDir = 1;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.poisonOpenRight, GameCanvas.tileMap[0][tblY][tblX + 1]) && GameCanvas.contains(GameCanvas.poisonOpenDownRight, GameCanvas.tileMap[0][tblY + 1][tblX + 1])) {
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.poisonOpenLeft, GameCanvas.tileMap[0][tblY][tblX - 1]) && GameCanvas.contains(GameCanvas.poisonOpenDownLeft, GameCanvas.tileMap[0][tblY + 1][tblX - 1])) {
                            moveDir = 3;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.poisonOpenRight, GameCanvas.tileMap[0][tblY][tblX + 1])) {
                            moveDir = 4;
                            moving = true;
                        } else {
                            moving = false;
                        }
                        break;
                    case 3:
                        if (GameCanvas.contains(GameCanvas.poisonOpenBelow, GameCanvas.tileMap[0][tblY + 1][tblX])) {
                            moveDir = 1;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.poisonOpenLeft, GameCanvas.tileMap[0][tblY][tblX - 1]) && GameCanvas.contains(GameCanvas.poisonOpenDownLeft, GameCanvas.tileMap[0][tblY + 1][tblX - 1])) {
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.poisonOpenRight, GameCanvas.tileMap[0][tblY][tblX + 1]) && GameCanvas.contains(GameCanvas.poisonOpenDownRight, GameCanvas.tileMap[0][tblY + 1][tblX + 1])) {
                            moveDir = 2;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.poisonOpenLeft, GameCanvas.tileMap[0][tblY][tblX - 1])) {
                            moveDir = 5;
                            moving = true;
                        } else {
                            moving = false;
                        }
                        break;
                    case 4:
                        if (GameCanvas.contains(GameCanvas.poisonOpenBelow, GameCanvas.tileMap[0][tblY + 1][tblX])) {
                            moveDir = 1;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.poisonOpenRight, GameCanvas.tileMap[0][tblY][tblX + 1]) && GameCanvas.contains(GameCanvas.poisonOpenDownRight, GameCanvas.tileMap[0][tblY + 1][tblX + 1])) {
                            moveDir = 2;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.poisonOpenLeft, GameCanvas.tileMap[0][tblY][tblX - 1]) && GameCanvas.contains(GameCanvas.poisonOpenDownLeft, GameCanvas.tileMap[0][tblY + 1][tblX - 1])) {
                            moveDir = 3;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.poisonOpenRight, GameCanvas.tileMap[0][tblY][tblX + 1])) {
                            moving = true;
                        } else {
                            moving = false;
                        }
                        break;
                    case 5:
                        if (GameCanvas.contains(GameCanvas.poisonOpenBelow, GameCanvas.tileMap[0][tblY + 1][tblX])) {
                            moveDir = 1;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.poisonOpenLeft, GameCanvas.tileMap[0][tblY][tblX - 1]) && GameCanvas.contains(GameCanvas.poisonOpenDownLeft, GameCanvas.tileMap[0][tblY + 1][tblX - 1])) {
                            moveDir = 3;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.poisonOpenRight, GameCanvas.tileMap[0][tblY][tblX + 1]) && GameCanvas.contains(GameCanvas.poisonOpenDownRight, GameCanvas.tileMap[0][tblY + 1][tblX + 1])) {
                            moveDir = 2;
                            moving = true;
                        } else if (GameCanvas.contains(GameCanvas.poisonOpenLeft, GameCanvas.tileMap[0][tblY][tblX - 1])) {
                            moving = true;
                        } else {
                            moving = false;
                        }
                        break;
                    default:
                        break;
                }
                if (moving) {
                    switch (moveDir) {
                        case 1: {
                            // Poison whose cell below is tile 10 or 15 loses the level and is
                            // flagged 64; it still takes this step.
                            if ((GameCanvas.tileMap[0][tblY + 1][tblX] == 10) || (GameCanvas.tileMap[0][tblY + 1][tblX] == 15)) {
                                GameCanvas.tileMap[0][tblY][tblX] = 20;
                                setFlag(64, true);
                                GameCanvas.levelLost = true;
                            }
                            // Poison marks its path with tile 11 where water uses 9.
                            if (GameCanvas.tileMap[0][tblY][tblX] == 11) {
                                GameCanvas.tileMap[0][tblY][tblX] = 20;
                            }
                            posY += 4;
                            int midx = posX / 8;
                            int midy = posY / 8;
                            stepCount = 0;
                            if (GameCanvas.contains(GameCanvas.poisonOpenBelow, GameCanvas.tileMap[0][midy][midx])) {
                                GameCanvas.tileMap[0][midy][midx] = 11;
                            }
                            // Tile 13 in any of the three cells below removes the new mark.
                            if ((GameCanvas.tileMap[0][midy + 1][midx] == 13) || (GameCanvas.tileMap[0][midy + 1][midx + 1] == 13) || (GameCanvas.tileMap[0][midy + 1][midx - 1] == 13)) {
                                GameCanvas.tileMap[0][midy][midx] = 20;
                            }
                            break;
                        }
                        case 2: {
                            if (GameCanvas.tileMap[0][tblY][tblX] == 11) {
                                GameCanvas.tileMap[0][tblY][tblX] = 20;
                            }
                            posX += 3;
                            posY += 3;
                            int midx = posX / 8;
                            int midy = posY / 8;
                            stepCount = 0;
                            if (GameCanvas.contains(GameCanvas.poisonOpenDownRight, GameCanvas.tileMap[0][midy][midx])) {
                                GameCanvas.tileMap[0][midy][midx] = 11;
                            }
                            break;
                        }
                        case 3: {
                            if (GameCanvas.tileMap[0][tblY][tblX] == 11) {
                                GameCanvas.tileMap[0][tblY][tblX] = 20;
                            }
                            posY += 2;
                            posX -= 2;
                            int midx = posX / 8;
                            int midy = posY / 8;
                            stepCount = 0;
                            if (GameCanvas.contains(GameCanvas.poisonOpenDownLeft, GameCanvas.tileMap[0][midy][midx])) {
                                GameCanvas.tileMap[0][midy][midx] = 11;
                            }
                            break;
                        }
                        case 4: {
                            if (GameCanvas.tileMap[0][tblY][tblX] == 11) {
                                GameCanvas.tileMap[0][tblY][tblX] = 20;
                            }
                            posX += 2;
                            int midx = posX / 8;
                            int midy = posY / 8;
                            stepCount++;
                            if (GameCanvas.contains(GameCanvas.poisonOpenRight, GameCanvas.tileMap[0][midy][midx])) {
                                GameCanvas.tileMap[0][midy][midx] = 11;
                            }
                            break;
                        }
                        case 5: {
                            if (GameCanvas.tileMap[0][tblY][tblX] == 11) {
                                GameCanvas.tileMap[0][tblY][tblX] = 20;
                            }
                            posX -= 2;
                            int midx = posX / 8;
                            int midy = posY / 8;
                            stepCount++;
                            if (GameCanvas.contains(GameCanvas.poisonOpenLeft, GameCanvas.tileMap[0][midy][midx])) {
                                GameCanvas.tileMap[0][midy][midx] = 11;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Poison reactions run after the step: ducks first, then algae, then water drops.
                poisonDuck();
                this.killAlgae(posX, posY);
                this.poisonTouchedDrop(posX, posY);
                break;
            }
            case 7: {
                // Action 0 waits to be bumped into action 1, action 1 moves to action 2 once it
                // has finished, and action 2 destroys what it touches and sets off other kind-7
                // sprites it overlaps.
                switch (getAction()) {
                    case 0:
                        this.bump();
                        break;
                    case 1:
                        if (finished) {
                            startAction(2, false);
                        }
                        break;
                    case 2:
                        for (int i = 0; i < GameCanvas.sprites.size; i++) {
                            Sprite e;
                            if ((e = (Sprite) GameCanvas.sprites.get(i)).kind != 7) {
                                if (intersects(getFrameBounds(), e.getFrameBounds())) {
                                    int tileX = e.posX / 8;
                                    int tileY = e.posY / 8;
                                    // removeAt(i--) keeps i on the entry that moved into the
                                    // removed slot. The cell cleared is the removed sprite's, not
                                    // the explosion's.
                                    GameCanvas.sprites.removeAt(i--);
                                    GameCanvas.tileMap[0][tileY][tileX] = 20;
                                }
                            } else if (e != this) {
                                if (intersects(getFrameBounds(), e.getFrameBounds())) {
                                    // Other explosives touched start action 1, so one blast sets
                                    // off a chain.
                                    e.startAction(1, false);
                                }
                            }
                        }
                        // The block clear, the sound and the removal happen only once finished is
                        // set.
                        if (finished) {
                            // Clear a 13x13 block of tiles on both layers around the explosion.
                            for (int i = 0; i < 7; i++) {
                                // Rows tblY-6 to tblY+6 and columns tblX-6 to tblX+6 must lie
                                // inside both tileMap layers.
                                for (int j = 0; j < 7; j++) {
                                    GameCanvas.tileMap[0][tblY + i][tblX + j] = 20;
                                    GameCanvas.tileMap[0][tblY + i][tblX - j] = 20;
                                    GameCanvas.tileMap[1][tblY + i][tblX - j] = 20;
                                    GameCanvas.tileMap[1][tblY + i][tblX + j] = 20;
                                    GameCanvas.tileMap[0][tblY - i][tblX + j] = 20;
                                    GameCanvas.tileMap[0][tblY - i][tblX - j] = 20;
                                    GameCanvas.tileMap[1][tblY - i][tblX - j] = 20;
                                    GameCanvas.tileMap[1][tblY - i][tblX + j] = 20;
                                }
                            }
                            // Sound 2 plays once, since flag 64 then stops further updates of this
                            // sprite.
                            GameCanvas.playSound(2, 1);
                            setFlag(64, true);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 8:
                switch (getAction()) {
                    case 6:
                        // A duck poisoned into action 6 is flagged 64 when that action's animation
                        // ends.
                        if (finished) {
                            setFlag(64, true);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                // At 5 or fewer drained drops, or at exactly 10, 15, 20, 25 or 30, no branch
                // matches and the action stays as it was.
                if ((GameCanvas.drainedDrops > 5) && (GameCanvas.drainedDrops < 10)) {
                    this.startAction(1, false);
                } else if ((GameCanvas.drainedDrops > 10) && (GameCanvas.drainedDrops < 15)) {
                    this.startAction(2, false);
                } else if ((GameCanvas.drainedDrops > 15) && (GameCanvas.drainedDrops < 20)) {
                    this.startAction(3, false);
                } else if ((GameCanvas.drainedDrops > 20) && (GameCanvas.drainedDrops < 25)) {
                    this.startAction(4, false);
                } else if ((GameCanvas.drainedDrops > 25) && (GameCanvas.drainedDrops < 30)) {
                    this.startAction(5, false);
                } else if (GameCanvas.drainedDrops > 30) {
                    this.startAction(6, false);
                }
                break;
            case 10:
                this.scoreHit();
                if (GameCanvas.drainedDrops > 35) {
                    GameCanvas.levelWon = true;
                }
                break;
            case 3:
                // While awake, the option sprite checks each tick whether the list has closed and
                // then acts on the choice.
                this.fireChosenOption();
                break;
            case 1:
                stepOwnScript();
                break;
            case 2:
                // Trigger sprites wait out a running cutscene; the player's flag 4 is not checked
                // on this path.
                if (GameCanvas.cutscenePlaying) {
                    break;
                }
                checkTrigger();
                break;
            default:
                break;
        }
    }

    /**
     * Tick of kind 12 in action 0. It moves GameCanvas.player, not this sprite, by 24 pixels per
     * pressed key, and only the first matching key in the test order acts. Key 144 queues a dig at
     * the player's position instead of moving.
     */
    private void moveByInput() {
        switch (getAction()) {
            case 0:
                if (GameCanvas.isKeyPressed(144)) {
                    GameCanvas.getMainGame().queueDig(GameCanvas.player.posX, GameCanvas.player.posY);
                } else {
                    if (GameCanvas.isKeyPressed(513)) {
                        // Each move is allowed only from inside a limit: x above 0 to decrease,
                        // below 336 to increase, y above 48 to decrease, below 616 to increase.
                        // From x 24 one step reaches 0 and the next is refused.
                        if (GameCanvas.player.posX > 0) {
                            GameCanvas.player.posX -= 24;
                            return;
                        }
                    } else if (GameCanvas.isKeyPressed(1026)) {
                        if (GameCanvas.player.posX < 336) {
                            GameCanvas.player.posX += 24;
                            return;
                        }
                    } else if (GameCanvas.isKeyPressed(260)) {
                        if (GameCanvas.player.posY > 48) {
                            GameCanvas.player.posY -= 24;
                            return;
                        }
                    } else if (GameCanvas.isKeyPressed(2056)) {
                        if (GameCanvas.player.posY < 616) {
                            GameCanvas.player.posY += 24;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void paint(Graphics g) {
        // Sprites with flag 16 or 64 are not drawn; the screen position is the world position
        // minus the viewport.
        if (!hasFlag(80)) {
            int x = posX - GameCanvas.viewportX, y = posY - GameCanvas.viewportY;
            switch (kind) {
                case 4:
                    // Every kind draws with the same call, passing flag 1, flag 2 and the mirrored
                    // field.
                    draw(g, x, y, hasFlag(1), hasFlag(2), mirrored);
                    break;
                case 12:
                    draw(g, x, y, hasFlag(1), hasFlag(2), mirrored);
                    break;
                default:
                    draw(g, x, y, hasFlag(1), hasFlag(2), mirrored);
                    break;
            }
            if (GameCanvas.debugDraw && spriteDef != null) {
                // Debug outlines: placement bounds, frame bounds and the getBoxEdgeFlipY box.
                short cx1 = getBounds()[0];
                short cy1 = getBounds()[1];
                short cx2 = getBounds()[2];
                short cy2 = getBounds()[3];
                g.setClip(0, 0, 240, 320);
                // Placement bounds are outlined in red (0xFF0000), frame bounds in green
                // (0x00FF00) and the frame box as given by getBoxEdgeFlipY in blue (0x0000FF). The
                // clip is reset to 240x320 before each outline, and it is left at that size
                // afterwards.
                g.setColor(16711680);
                // The viewport terms cancel in the size, so the width is cx2 - cx1 and the height
                // cy2 - cy1.
                g.drawRect(cx1 - GameCanvas.viewportX, cy1 - GameCanvas.viewportY, (cx2 - GameCanvas.viewportX) - (cx1 - GameCanvas.viewportX), (cy2 - GameCanvas.viewportY) - (cy1 - GameCanvas.viewportY));
                // Same arithmetic as getFrameBounds, done into locals so the frameBounds scratch
                // array is left untouched.
                int fx1 = getBoxEdge(0, hasFlag(1)) + posX;
                int fy1 = getBoxEdge(1, hasFlag(1)) + posY;
                int fx2 = getBoxEdge(2, hasFlag(1)) + posX;
                int fy2 = getBoxEdge(3, hasFlag(1)) + posY;
                g.setClip(0, 0, 240, 320);
                g.setColor(65280);
                g.drawRect(fx1 - GameCanvas.viewportX, fy1 - GameCanvas.viewportY, (fx2 - GameCanvas.viewportX) - (fx1 - GameCanvas.viewportX), (fy2 - GameCanvas.viewportY) - (fy1 - GameCanvas.viewportY));
                int ex1 = getBoxEdgeFlipY(0, hasFlag(1)) + posX;
                int ey1 = getBoxEdgeFlipY(1, hasFlag(1)) + posY;
                int ex2 = getBoxEdgeFlipY(2, hasFlag(1)) + posX;
                int ey2 = getBoxEdgeFlipY(3, hasFlag(1)) + posY;
                g.setClip(0, 0, 240, 320);
                g.setColor(255);
                g.drawRect(ex1 - GameCanvas.viewportX, ey1 - GameCanvas.viewportY, (ex2 - GameCanvas.viewportX) - (ex1 - GameCanvas.viewportX), (ey2 - GameCanvas.viewportY) - (ey1 - GameCanvas.viewportY));
            }
        }
    }
}
