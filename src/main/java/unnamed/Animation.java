/*
 * The animation of one sprite kind, read from one /a.bin entry: the image ids it draws from, its
 * frames (an image region, an anchor offset and a box each), its actions (lists of frame and tick
 * steps) and five bytes of movement data per action. The playback state lives in the caller's
 * SpriteAnimator, which hands it to frameAt and advance.
 *
 * Entry body, big-endian, as read by read():
 *   u8 flags                          bit 0: logic object, no images
 *   u8 imageCount,  imageCount x s16  image id (index in ResourcePaths.resourcePaths)
 *   u8 frameCount,  per frame: u8 image slot (index in imageIds), s16 srcX, s16 srcY, s16 width,
 *                   s16 height, s16 anchorX, s16 anchorY, s16 box left, top, right, bottom
 *   u8 actionCount, per action: u8 stepCount, then stepCount x (u8 frame, u8 ticks)
 *   actionCount x 5 bytes actionMotion   flags, speedX, speedY, speedZ, delay
 * Anchor and box are relative to the sprite's position; the region's top-left corner is drawn at
 * position + anchor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {

    public int flags;
    public short[] imageIds;
    public byte[] actionMotion;

    private byte[] frameSlots;
    // 4 shorts per frame: srcX, srcY, width, height
    private short[] frameRects;
    // 2 shorts per frame: anchorX, anchorY
    private short[] frameAnchors;
    // 4 shorts per frame: left, top, right, bottom
    private short[] frameBoxes;
    private byte[][] stepFrames;
    private byte[][] stepTicks;

    /**
     * Reads one entry body, exactly the bytes of the layout above and no more.
     */
    public void read(DataInputStream in) throws IOException {
        flags = in.readUnsignedByte();

        int count = in.readUnsignedByte();
        imageIds = new short[count];
        for (int i = 0; i < count; i++) {
            imageIds[i] = in.readShort();
        }

        count = in.readUnsignedByte();
        frameSlots = new byte[count];
        frameRects = new short[count * 4];
        frameAnchors = new short[count * 2];
        frameBoxes = new short[count * 4];
        for (int i = 0; i < count; i++) {
            frameSlots[i] = in.readByte();
            for (int j = 0; j < 4; j++) {
                frameRects[i * 4 + j] = in.readShort();
            }
            frameAnchors[i * 2] = in.readShort();
            frameAnchors[i * 2 + 1] = in.readShort();
            for (int j = 0; j < 4; j++) {
                frameBoxes[i * 4 + j] = in.readShort();
            }
        }

        count = in.readUnsignedByte();
        stepFrames = new byte[count][];
        stepTicks = new byte[count][];
        for (int i = 0; i < count; i++) {
            int steps = in.readUnsignedByte();
            stepFrames[i] = new byte[steps];
            stepTicks[i] = new byte[steps];
            for (int j = 0; j < steps; j++) {
                stepFrames[i][j] = in.readByte();
                stepTicks[i][j] = in.readByte();
            }
        }

        actionMotion = new byte[count * 5];
        in.readFully(actionMotion);
    }

    /**
     * Frame shown at the given step of an action; 0 when either is out of range.
     */
    public int frameAt(int action, int step) {
        if (action < 0 || action >= stepFrames.length || step < 0 || step >= stepFrames[action].length) {
            return 0;
        }
        return stepFrames[action][step] & 0xFF;
    }

    /**
     * Moves the playback state one tick on. state is [0] current frame, [1] action, [2] step,
     * [3] ticks spent on that step. Returns true on the tick an action's last step ends: a looping
     * action then starts again (and reports true once per pass), a non-looping one stays on its
     * last frame and keeps reporting true. An action without steps is always finished.
     */
    public boolean advance(int[] state, boolean loop) {
        int action = state[1];
        if (action < 0 || action >= stepFrames.length || stepFrames[action].length == 0) {
            return true;
        }
        byte[] frames = stepFrames[action];
        byte[] ticks = stepTicks[action];
        int last = frames.length - 1;
        if (state[2] < 0 || state[2] > last) {
            state[2] = 0;
        }
        boolean ended = false;
        if (++state[3] >= ticksOf(ticks[state[2]])) {
            state[3] = 0;
            if (++state[2] > last) {
                ended = true;
                if (loop) {
                    state[2] = 0;
                } else {
                    // One tick short of the end, so the next call ends the action again.
                    state[2] = last;
                    state[3] = ticksOf(ticks[last]) - 1;
                }
            }
        }
        state[0] = frames[state[2]] & 0xFF;
        return ended;
    }

    private static int ticksOf(byte ticks) {
        int t = ticks & 0xFF;
        return t < 1 ? 1 : t;
    }

    /**
     * Draws one frame with frames[] indexed by image slot. flipX (or mirror, which flips once
     * more) mirrors it left to right about the position, flipY top to bottom. Frames out of range
     * and missing images draw nothing.
     */
    public void drawFrame(Graphics g, Image[] frames, int x, int y, int frame, boolean flipX, boolean flipY,
            boolean mirror) {
        if (frames == null || frame < 0 || frame >= frameSlots.length) {
            return;
        }
        int slot = frameSlots[frame] & 0xFF;
        if (slot >= frames.length || frames[slot] == null) {
            return;
        }
        int width = frameRects[frame * 4 + 2];
        int height = frameRects[frame * 4 + 3];
        if (width <= 0 || height <= 0) {
            return;
        }
        boolean flipH = flipX != mirror;
        int left = flipH ? x - frameAnchors[frame * 2] - width : x + frameAnchors[frame * 2];
        int top = flipY ? y - frameAnchors[frame * 2 + 1] - height : y + frameAnchors[frame * 2 + 1];
        int transform;
        if (flipH) {
            transform = flipY ? javax.microedition.lcdui.game.Sprite.TRANS_ROT180
                    : javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        } else {
            transform = flipY ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180
                    : javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        }
        g.drawRegion(frames[slot], frameRects[frame * 4], frameRects[frame * 4 + 1], width, height, transform,
                left, top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Box component index (0 left, 1 top, 2 right, 3 bottom) of a frame, relative to the
     * position; with flipX, left and right are mirrored about the position. 0 for a frame out of
     * range, as logic objects have no frames.
     */
    public int boxEdge(int frame, int index, boolean flipX) {
        return box(frame, index, flipX && (index & 1) == 0);
    }

    /**
     * The same box as boxEdge; with flipY, top and bottom are mirrored about the position.
     */
    public int boxEdgeFlipY(int frame, int index, boolean flipY) {
        return box(frame, index, flipY && (index & 1) == 1);
    }

    // A mirrored side is the opposite side (index ^ 2: left and right, top and bottom) negated.
    private int box(int frame, int index, boolean mirrored) {
        if (frame < 0 || frame >= frameSlots.length) {
            return 0;
        }
        return mirrored ? -frameBoxes[frame * 4 + (index ^ 2)] : frameBoxes[frame * 4 + index];
    }
}
