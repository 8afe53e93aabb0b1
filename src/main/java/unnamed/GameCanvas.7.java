/*
 * Loads, caches and frees game resources from indexed archive files and draws a tile layer, with
 * all state held in static fields. Most loaders call openAnimStream, which reads an index of
 * 6-byte entries into keyBuffer and skips the stream to one entry. getResourceSize then uses that
 * same keyBuffer to size the entry, so it must run after openAnimStream and before the finally
 * block sets keyBuffer to null. Scene bytes are loaded into sceneData and then walked in order:
 * parseSpriteData first, then parseEventData from the offset it returns. Sprites live in two pools
 * sized by frameBudgetMs. lastColIndex counts the active overlay entries and lastRowIndex counts
 * the visible list built from them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * All loaders, caches and sprite pools below are static and shared by every caller, so a load or
 * clear made from one place changes what every other method sees.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants {

    public static final int ROW_HEIGHT;



    public boolean running;

    public static boolean paused2;
    public static boolean busy2;
    public static int frameTick;
    public static int cameraX3;
    public static int cameraY3;
    public static boolean inputLocked2;
    public static int[] levelCounts;
    public static int bonusScore;
    public static int totalScore;
    public static int coins2;
    public static EntityList entityList;
    public static boolean isMusicOn;
    public static long idleTicks;
    public static boolean isLoaded;
    public static boolean initialized;
    public static boolean dialogOpen2;
    public static byte colorIndex;
    public static int cameraX2;
    public static int cameraY2;
    public static int tileWidth2;
    public static int tileHeight2;
    /**
     * Indexed as [layer][row][col]; drawTiles reads only layer 0, and each short selects which
     * cached image to draw.
     */
    public static short[][][] tileMap;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int baseTileW;
    public static int baseTileH;
    public static Random random;
    public static String[] messageLines;
    /**
     * Raw bytes of one scene entry; parseSpriteData and then parseEventData walk it in order by
     * byte offset.
     */
    public static byte[] sceneData;
    public static int scratchCount;
    public static byte[] pixelBuffer;
    public static int objectCount;
    public static int pathCount;
    public static short[] colorTable;
    /**
     * Byte offset in sceneData where each object record begins, filled by parseSpriteData.
     */
    public static int[] spriteOffsets;
    /**
     * Four shorts per object (index obj*4 to obj*4+3), read from record bytes 16 to 23; rightEdges
     * holds the next four, from bytes 24 to 31.
     */
    public static short[] leftEdges;
    public static short[] rightEdges;
    public static int edgeCount;
    public static short[] eventIds;
    public static short[] bottomEdges;
    /**
     * Per event, one short per frame; cellBitmaps holds the matching frame data of size*10 bytes
     * each.
     */
    public static short[][] eventFrames;
    public static byte[][][] cellBitmaps;
    public static Image[] images;
    public static Animation[] animations;
    public static int animCount;
    /**
     * Holds the flags value of each loaded animation, at the same index as in animations.
     */
    public static int[] animFrameCounts;
    /**
     * Lazily filled image cache indexed by the same id as Archive.entries; a null slot means the
     * image is not yet loaded or was released.
     */
    public static final Object[] imageCache;
    /**
     * Pool of frameBudgetMs sprites made by allocSprites; a slot value of -1 marks an entry as
     * unused.
     */
    public static Sprite[] overlayPanels;
    /**
     * Rebuilt by updateVisibleSprites; only the first lastRowIndex entries are current, and
     * anything after them is left over from earlier passes.
     */
    public static Sprite[] tooltipPanels;
    /**
     * Number of current entries in tooltipPanels.
     */
    public static int lastRowIndex;
    /**
     * Number of overlayPanels entries that loops scan; parseSpriteData sets it to objectCount, so
     * objectCount must not exceed the pool size.
     */
    public static int lastColIndex;
    /**
     * Used in this code as the capacity of both sprite pools.
     */
    public static int frameBudgetMs;
    public static Sprite cameraFocus;
    /**
     * Index table of the last resource opened by openAnimStream, 6 bytes per entry: a 4-byte
     * big-endian end offset, then a 2-byte value. Every loader sets it to null once its stream is
     * closed.
     */
    public static byte[] keyBuffer;
    /**
     * Entry count read from the last index header; loadMusic uses it as the number of tracks.
     */
    public static int keyIndex;
    public static Player[] players;
    /**
     * Set to the current time whenever playMusicTrack tries to create a missing player.
     */
    public static long lastPlayTime;

    /**
     * First tiles image 12 in a 2x2 grid at x = 0 or 180 and y = 0 or 320, covering the 360x640
     * area. Then draws each layer-0 tile offset by the camera. For example, the tile at row 2, col
     * 3 with tileWidth2 32 and cameraX2 10 is drawn at x 86.
     */
    public static void drawTiles(Graphics graphics) {
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                graphics.drawImage(getImage(12), row * 180, col * 320, 0);
            }
        }

        for (int row = 0; row < tileMap[0].length; row++) {
            for (int col = 0; col < tileMap[0][row].length; col++) {
                short tile = tileMap[0][row][col];
                int drawX = col * tileWidth2 - cameraX2;
                int drawY = row * tileHeight2 - cameraY2;
                // Tile values with no case, including 0, draw nothing.
                switch (tile) {
                    case 0:
                        break;

                    case 1:
                        graphics.drawImage(getImage(7), drawX, drawY, 0);
                        break;

                    case 2:
                        graphics.drawImage(getImage(8), drawX, drawY, 0);
                        break;

                    case 3:
                        graphics.drawImage(getImage(9), drawX, drawY, 0);
                        break;

                    case 4:
                        graphics.drawImage(getImage(10), drawX, drawY, 0);
                        break;

                    case 20:
                        graphics.drawImage(getImage(45), drawX, drawY, 0);
                        break;

                    case 96:
                        graphics.drawImage(getImage(4), drawX, drawY, 0);
                        break;

                    case 97:
                        graphics.drawImage(getImage(6), drawX, drawY, 0);
                        break;

                    case 98:
                        graphics.drawImage(getImage(3), drawX, drawY, 0);
                        break;

                    case 99:
                        graphics.drawImage(getImage(5), drawX, drawY, 0);
                }
            }
        }

        // Leaves the clip set to the full 360x640 area for whatever draws next.
        graphics.setClip(0, 0, 360, 640);
    }

    /**
     * Turns a pixel position into a packed tile pair: tileX in the upper 16 bits, tileY in the
     * lower. Both axes divide by half of baseTileW. Example with zero map sizes, baseTileW 64,
     * baseTileH 32, x 64, y 16: offsetX 64, offsetY 32, divisor 32, tileX (32+32)/32 = 2, tileY
     * (32-32)/32 = 0, result 2<<16 = 131072.
     */
    private static int toIsoScreen(int x, int y) {
        int offsetX = x + mapPixelWidth;
        int offsetY = y + (mapPixelHeight + (baseTileH >> 1));
        int xDiv = baseTileW >> 1;
        int yDiv = baseTileW >> 1;
        int tileX = ((offsetY + (offsetX >> 1)) / xDiv);
        int tileY = ((offsetY - (offsetX >> 1)) / yDiv);
        return tileY + (tileX << 16);
    }

    /**
     * Returns 0 only when both min and max are 0 or less. Every other call takes a remainder by
     * (max - min), so callers must keep max different from min or an ArithmeticException is
     * thrown. Mode 0 gives min to max-1; for example, min 3 and max 7 give positiveRand%4+3, which
     * is 3..6. Mode 1 gives the negated range, -max+1 to -min, so -6..-3 here.
     */
    private static int randomInRange( int mode, int min,  int max) {
        int rand;
        if (((min <= 0 ? 1 : 0) & (max <= 0 ? 1 : 0)) != 0) {
            return 0;
        }
        // drawn for every mode, even those that use fresh values below
        int positiveRand = random.nextInt() >>> 1;

        switch (mode) {
            case 0:
                return positiveRand % (max - min) + min;
            case 1:
                // Unary minus applies before %, so the remainder is 0 or negative, and then min is
                // subtracted.
                return -positiveRand % (max - min) - min;
            case 2:
                rand = random.nextInt();
                // The sign of one draw picks the side: a negative draw gives a remainder of 0 or
                // less, minus min, and a non-negative draw gives min and up.
                return rand < 0 ? rand % (max - min) - min : rand % (max - min) + min;
            case 3:
                // The sign test and the value come from separate draws, so the remainder's sign
                // does not follow the branch taken.
                return random.nextInt() < 0
                        ? random.nextInt() % (max - min) - min
                        : random.nextInt() % (max - min) + min;
            default:
                return 0;
        }
    }

    /**
     * Serves from messageLines once loadStringTable has run; before that, it reads the string
     * resource from the start on every call.
     */
    public static String getString(int idx) {
        if (messageLines != null) {
            return messageLines[idx];
        }
        String str = "";
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(Archive.entries[57]));

        try {
            // Skips the 2-byte string count that loadStringTable uses to size its array.
            stream.readUnsignedShort();
            int skip = 0;

            // Strings are stored back to back in modified UTF-8 with no index, so reaching string
            // idx means reading and discarding every string before it.
            for (int iterator = 0; iterator < idx; iterator++) {
                stream.readUTF();
            }

            str = stream.readUTF();
        } catch (Exception exception) {
            // On failure, str keeps its initial value and that is returned.
            logError("s");
        } finally {
            try {
                stream.close();
                keyBuffer = null;
                System.gc();
            } catch (IOException exception) {
            }
        }

        return str;
    }

    /**
     * Reads the count and then every string, so later getString calls are array lookups. If a read
     * fails partway, the remaining slots stay null and getString returns null for them.
     */
    private static void loadStringTable() {
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(Archive.entries[57]));

        try {
            messageLines = new String[stream.readUnsignedShort()];

            for (int iterator = 0; iterator < messageLines.length; iterator++) {
                messageLines[iterator] = stream.readUTF();
            }
        } catch (Exception exception) {
            logError("s");
        } finally {
            try {
                stream.close();
                keyBuffer = null;
                System.gc();
            } catch (IOException exception) {
            }
        }

    }

    /**
     * Replaces sceneData with the bytes of entry id. If openAnimStream throws, sceneData keeps its
     * previous contents.
     */
    private static void loadSceneData(int id) {
        DataInputStream stream = null;

        try {
            stream = openAnimStream(Archive.entries[2], id);
            // The entry size is its end offset minus the previous entry's end offset, taken from
            // the keyBuffer that openAnimStream just filled.
            sceneData = new byte[getResourceSize(id)];
            stream.readFully(sceneData, (int) 0, (int) sceneData.length);
        } catch (Exception exception) {
            logError("scene");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    keyBuffer = null;
                    System.gc();
                } catch (IOException exception) {
                }
            }

        }

    }

    /**
     * Layout: a count byte and that many bytes, then a 2-byte count and that many shorts, then a
     * 2-byte object count and the object records. Returns the offset just past the last record,
     * which is where parseEventData starts. Counts read with readByte are signed, so only 0..127
     * can be used there.
     */
    private static int parseSpriteData() {
        int offset = 0;
        scratchCount = readByte(sceneData, offset);
        offset++;
        pixelBuffer = new byte[scratchCount];

        for (int idx = 0; idx < scratchCount; idx++) {
            pixelBuffer[idx] = readByte(sceneData, offset);
            offset++;
        }

        pathCount = readBigEndianInt(sceneData, offset, 2);
        offset += 2;
        colorTable = new short[pathCount];

        for (int idx = 0; idx < pathCount; idx++) {
            colorTable[idx] = (short) readBigEndianInt(sceneData, offset, 2);
            offset += 2;
        }

        objectCount = readBigEndianInt(sceneData, offset, 2);
        offset += 2;
        spriteOffsets = new int[objectCount];
        leftEdges = new short[objectCount * 4];
        rightEdges = new short[objectCount * 4];

        for (int idx = 0; idx < objectCount; idx++) {
            spriteOffsets[idx] = offset;
            // The record's first 2 bytes are its body length; the edge shorts sit at bytes 16 to
            // 31 of the record.
            leftEdges[idx * 4] = (short) readBigEndianInt(sceneData, offset + 12 + 3 + 1, 2);
            leftEdges[idx * 4 + 1] = (short) readBigEndianInt(sceneData, offset + 14 + 3 + 1, 2);
            leftEdges[idx * 4 + 2] = (short) readBigEndianInt(sceneData, offset + 16 + 3 + 1, 2);
            leftEdges[idx * 4 + 3] = (short) readBigEndianInt(sceneData, offset + 18 + 3 + 1, 2);
            rightEdges[idx * 4] = (short) readBigEndianInt(sceneData, offset + 20 + 3 + 1, 2);
            rightEdges[idx * 4 + 1] = (short) readBigEndianInt(sceneData, offset + 22 + 3 + 1, 2);
            rightEdges[idx * 4 + 2] = (short) readBigEndianInt(sceneData, offset + 24 + 3 + 1, 2);
            rightEdges[idx * 4 + 3] = (short) readBigEndianInt(sceneData, offset + 26 + 3 + 1, 2);
            // Advances by 16 plus the length field. For example, a record at 100 with length 20
            // puts the next record at 136.
            offset += 16 + readBigEndianInt(sceneData, offset, 2);
        }

        // Makes sprite scans cover one overlay slot per object.
        lastColIndex = objectCount;
        return offset;
    }

    /**
     * Drops what parseSpriteData built, so sceneData must be parsed again before these arrays are
     * used.
     */
    private static void clearSpriteData() {
        if (colorIndex == 10) {
            cameraFocus = null;
        }

        scratchCount = 0;
        pixelBuffer = null;
        objectCount = 0;
        pathCount = 0;
        colorTable = null;
        spriteOffsets = null;
        leftEdges = null;
    }

    private static void clearEventData() {
        edgeCount = 0;
        eventIds = null;
        bottomEdges = null;
        eventFrames = (short[][]) null;
        cellBitmaps = (byte[][][]) null;
    }

    /**
     * Each event is a short id, a frame-count byte, and then per frame a short, a size byte and
     * size*10 bytes. For example, size 3 copies 30 bytes. A zero count returns at once and leaves
     * any earlier event arrays untouched, so clearEventData should run first.
     */
    private static int parseEventData(int offset) {
        edgeCount = readByte(sceneData, offset);
        if (edgeCount == 0) {
            return offset + 1;
        }
        offset++;
        eventIds = new short[edgeCount];
        bottomEdges = new short[edgeCount];
        eventFrames = new short[edgeCount][];
        cellBitmaps = new byte[edgeCount][][];
        for (int idx = 0; idx < edgeCount; idx++) {
            eventIds[idx] = readBigEndianShort(sceneData, offset);
            offset += 2;
            byte frameCount = readByte(sceneData, offset);
            offset++;
            // Despite the field name, this stores the event's frame count.
            bottomEdges[idx] = (short) frameCount;
            eventFrames[idx] = new short[frameCount];
            cellBitmaps[idx] = new byte[frameCount][];
            for (int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
                eventFrames[idx][frameIdx] = readBigEndianShort(sceneData, offset);
                offset += 2;
                byte size = readByte(sceneData, offset);
                offset++;
                cellBitmaps[idx][frameIdx] = new byte[size * 10];
                copyBytes(sceneData, offset, cellBitmaps[idx][frameIdx]);
                offset += cellBitmaps[idx][frameIdx].length;
            }
        }

        return offset;
    }

    private static void clearAnimData() {
        images = null;
        animations = null;
        animCount = 0;
        animFrameCounts = null;
    }

    /**
     * On first use, reads only the 2-byte animation count from the start of entries[0] to size
     * both arrays. Later calls read just entry idx, and only if it is not cached yet.
     */
    private static Animation loadAnimation(int idx) {
        DataInputStream stream = null;
        if (animations == null) {
            try {
                stream = openResource(Archive.entries[0]);
                animCount = stream.readShort();
                animations = new Animation[animCount];
                animFrameCounts = new int[animCount];
            } catch (Exception exception) {
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                        // Set to null so the finally block of the second try does not close this
                        // stream again if openAnimStream throws.
                        stream = null;
                        keyBuffer = null;
                        System.gc();
                    } catch (IOException exception) {
                    }
                }

            }
        }

        try {
            if (animations[idx] == null) {
                stream = openAnimStream(Archive.entries[0], idx);
                // Each entry starts with a 2-byte length; Animation.read then parses the body.
                stream.readUnsignedShort();
                Animation animation = new Animation();
                animation.read(stream);
                animations[idx] = animation;
                animFrameCounts[idx] = animation.flags;
            }
        } catch (Exception exception) {
            logError("anim");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    keyBuffer = null;
                    System.gc();
                } catch (IOException exception) {
                }
            }

        }

        return animations[idx];
    }

    /**
     * Reads several animations in one forward pass over entries[0]. The caller's id array is
     * sorted in place, and it must not be empty.
     */
    private static Animation[] loadAnimations(short[] bufs) {
        DataInputStream stream = null;
        int temp2 = bufs.length - 1;

        // Bubble sort puts the ids in ascending order, so that entries can be reached by skipping
        // forward only.
        for (int i = 0; i < bufs.length - 1; i++) {
            for (int j = 0; j < temp2 - i; j++) {
                if (bufs[j] > bufs[j + 1]) {
                    short tmp = bufs[j];
                    bufs[j] = bufs[j + 1];
                    bufs[j + 1] = (short) tmp;
                }
            }
        }

        // number of entries to skip before each requested animation
        int[] counts = new int[bufs.length];
        // Turns the sorted ids into gaps to skip. For example, {5,2,9} sorts to {2,5,9} and gives
        // counts {2,2,3}: skip 2 entries and read entry 2, skip entries 3 and 4 and read 5, skip 6
        // to 8 and read 9. A repeated id gives a gap of -1, and that id is not read again.
        counts[0] = bufs[0];

        for (int idx = 0; idx < counts.length - 1; idx++) {
            counts[idx + 1] = bufs[idx + 1] - bufs[idx] - 1;
        }

        try {
            stream = openResource(Archive.entries[0]);
            // The header and index table are read only when the arrays are first created; that is
            // what puts the stream at the first entry for the gap walk.
            if (animations == null) {
                animCount = stream.readShort();
                animations = new Animation[animCount];
                animFrameCounts = new int[animCount];
                keyIndex = animCount;
                keyBuffer = new byte[keyIndex * 6];
                stream.readFully(keyBuffer, (int) 0, (int) (keyIndex * 6));
            }

            for (int idx = 0; idx < counts.length; idx++) {
                if (counts[idx] == 0) {
                    if (animations[bufs[idx]] == null) {
                        stream.readUnsignedShort();
                        Animation animation2 = new Animation();
                        animation2.read(stream);
                        animations[bufs[idx]] = animation2;
                        animFrameCounts[bufs[idx]] = animation2.flags;
                    }
                } else if (counts[idx] > 0) {
                    for (int j = 0; j < counts[idx]; j++) {
                        // Skips one entry by reading its 2-byte length and then skipping that many
                        // bytes.
                        stream.skip(stream.readUnsignedShort());
                    }

                    stream.readUnsignedShort();
                    Animation animation2 = new Animation();
                    animation2.read(stream);
                    animations[bufs[idx]] = animation2;
                    animFrameCounts[bufs[idx]] = animation2.flags;
                }
            }
        } catch (Exception exception) {
            logError(String.valueOf(String.valueOf(exception.toString())) + "anim");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    keyBuffer = null;
                    System.gc();
                } catch (IOException exception) {
                }
            }

        }

        return animations;
    }

    /**
     * Loads images only for animations whose flags bit 0 is clear. Each frame image is loaded once
     * into images by id. Then every pooled and visible sprite using this animation gets a new
     * frames array built from those images.
     */
    private static void loadAnimImages(int idx, boolean useBinary) {
        Animation animation;
        byte[] buffer;
        if (images == null) {
            images = new Image[ImageNames.names.length];
        }
        if (((animation = animations[idx]).flags & 1) == 0) {
            for (int cnt = 0; cnt < animation.frameIds.length; cnt++) {
                int id = animation.frameIds[cnt];
                if (images[id] == null) {
                    if (useBinary) {
                        DataInputStream stream = null;

                        try {
                            // Binary path: the ai.bin entry holds a 2-byte length and then the
                            // encoded image bytes.
                            stream = openAnimStream("/ai.bin", id);
                            buffer = new byte[stream.readUnsignedShort()];
                            stream.read(buffer);
                            images[id] = Image.createImage(buffer, 0, buffer.length);
                        } catch (Exception exception) {
                        } finally {
                            if (stream != null) {
                                try {
                                    stream.close();
                                    keyBuffer = null;
                                    System.gc();
                                } catch (IOException exception) {
                                }
                            }

                        }
                    } else {
                        try {
                            // File path: the image name with .png changed to .dat, loaded through
                            // loadImage.
                            images[id] = loadImage(replaceAll(
                                    "/" + ImageNames.names[id], ".png", ".dat"));
                        } catch (Exception exception) {
                            logError("   error animation image");
                        }
                    }
                }
            }

            // Only the first lastColIndex overlay entries and the first lastRowIndex visible
            // entries are refreshed.
            for (int temp3 = 0; temp3 < lastColIndex; temp3++) {
                if (overlayPanels[temp3] != null && overlayPanels[temp3].animation != null
                        && overlayPanels[temp3].animIndex == idx) {
                    overlayPanels[temp3].frames = new Image[animation.frameIds.length];

                    for (int temp4 = 0; temp4 < animation.frameIds.length; temp4++) {
                        overlayPanels[temp3].frames[temp4] = images[animation.frameIds[temp4]];
                    }
                }
            }

            for (int temp3 = 0; temp3 < lastRowIndex; temp3++) {
                if (tooltipPanels[temp3] != null && tooltipPanels[temp3].animation != null
                        && tooltipPanels[temp3].animIndex == idx) {
                    tooltipPanels[temp3].frames = new Image[animation.frameIds.length];

                    for (int temp4 = 0; temp4 < animation.frameIds.length; temp4++) {
                        tooltipPanels[temp3].frames[temp4] = images[animation.frameIds[temp4]];
                    }
                }
            }

        }
    }

    /**
     * Replaces every occurrence by splitting on oldStr and joining with newStr. For example,
     * "/a.png" splits into "/a" and "" and joins to "/a.dat". A string without oldStr comes back
     * unchanged.
     */
    private static String replaceAll(String str, String oldStr, String newStr) {
        EntityList temp = splitString(str, oldStr);
        StringBuffer buffer = new StringBuffer();

        for (int idx = 0; idx < temp.count; idx++) {
            buffer.append(temp.get(idx));
            if (idx != temp.count - 1) {
                buffer.append(newStr);
            }
        }

        return buffer.toString();
    }

    /**
     * Always adds the trailing remainder, so the result has one more part than there are
     * occurrences. delim must not be empty: indexOf of an empty string is always 0, so the loop
     * would never end.
     */
    private static EntityList splitString(String str, String delim) {
        EntityList parts = new EntityList();
        String remaining = str;
        String current = null;
        while (remaining.indexOf(delim) != -1) {
            current = remaining.substring(0, remaining.indexOf(delim));
            remaining = remaining.substring(remaining.indexOf(delim) + delim.length());
            parts.add(current);
        }
        parts.add(remaining);
        return parts;
    }

    // resource holds a length-prefixed image body; the shared header is prepended
    private static Image loadImage(String str) {
        DataInputStream stream = null;
        int length = 0;
        byte[] buffer = null;

        try {
            InputStream in = "".getClass().getResourceAsStream(str);
            stream = new DataInputStream(in);
            // The 4-byte length counts only the body, not the header.
            length = stream.readInt();
            buffer = new byte[length + GameConstants.HEADER.length];

            for (int idx = 0; idx < GameConstants.HEADER.length; idx++) {
                buffer[idx] = GameConstants.HEADER[idx];
            }

            for (int sizeIdx = 0; sizeIdx < length; sizeIdx++) {
                buffer[sizeIdx + GameConstants.HEADER.length] = stream.readByte();
            }

            stream.close();
        } catch (Exception exception) {
            // Logs the exception text, a fixed message and the resource path.
            logError(String.valueOf(String.valueOf(exception.toString()))
                    + "\u56FE\u7247\u52A0\u8F7D\u9519\u8BEF"
                    + str);
        }

        return Image.createImage(buffer, 0, buffer.length);
    }

    /**
     * Loads an image on first request and caches it. A failed load is logged, leaves the slot
     * null, and is tried again on the next call.
     */
    private static Image getImage( int id) {
        if (imageCache[id] == null) {
            try {
                imageCache[id] = loadImage(replaceAll(Archive.entries[id], ".png", ".dat"));
            } catch (Exception exception) {
                logError(String.valueOf(String.valueOf(new StringBuffer("!!! ").append(Archive.entries[id])))
                );
            }
        }

        return (Image) imageCache[id];
    }

    /**
     * Clears only the first cache slot whose image equals the one given, so a later getImage
     * reloads it from its resource.
     */
    private static void releaseImage(Image image) {
        if (image != null) {
            for (int temp = 0; temp < imageCache.length; temp++) {
                if (image.equals(imageCache[temp])) {
                    imageCache[temp] = null;
                    break;
                }
            }
        }

    }

    private static void clearImageSlot( int idx) {
        imageCache[idx] = null;
    }

    /**
     * Keeps the pooled Sprite objects but resets them and marks them unused with slot -1, so
     * addVisibleSprite skips them. Pool entries must exist, so this needs allocSprites first.
     */
    private static void resetSprites() {
        lastRowIndex = 0;
        lastColIndex = 0;

        for (int idx = 0; idx < frameBudgetMs; idx++) {
            overlayPanels[idx].reset();
            overlayPanels[idx].frames = null;
            overlayPanels[idx].slot = -1;
        }

    }

    private static void freeSprites() {
        lastRowIndex = 0;
        lastColIndex = 0;
        tooltipPanels = null;
        overlayPanels = null;
    }

    /**
     * Only overlayPanels is filled; tooltipPanels stays null in every slot until
     * updateVisibleSprites stores pooled sprites there.
     */
    private static void allocSprites() {
        lastRowIndex = 0;
        lastColIndex = 0;
        overlayPanels = new Sprite[frameBudgetMs];
        tooltipPanels = new Sprite[frameBudgetMs];

        for (int idx = 0; idx < frameBudgetMs; idx++) {
            overlayPanels[idx] = new Sprite();
            overlayPanels[idx].slot = -1;
        }

    }

    /**
     * Makes sure the animation and its images are loaded first, so the new sprite can take frames
     * from the caches. The sprite is not placed in either pool.
     */
    public static Sprite createSprite(
             int animId,
             int mode,
             boolean keepRef) {
        loadAnimation(animId);
        loadAnimImages(animId, false);
        Sprite sprite = new Sprite();
        sprite.init(0, animId, mode);
        return sprite;
    }

    /**
     * Scans the whole pool, including unused slots, and returns the first match or null. It needs
     * allocSprites to have run, because empty entries would throw.
     */
    public static Sprite findSpriteById(int id) {
        for (int i = 0; i < overlayPanels.length; i++) {
            if (id == overlayPanels[i].id) {
                return overlayPanels[i];
            }
        }

        return null;
    }

    /**
     * Adds a pooled sprite to the visible list only when it has a slot, does not have flag 80, and
     * its animation has flags bit 0 clear.
     */
    private static void addVisibleSprite(int i) {
        Sprite sprite = overlayPanels[i];
        if (sprite.slot > -1 && !sprite.hasFlag(80)) {
            if (sprite.animation != null && (sprite.animation.flags & 1) == 0) {
                tooltipPanels[lastRowIndex] = sprite;
                lastRowIndex++;
            }

        }
    }

    /**
     * Rebuilds the visible list from scratch, so sprites that no longer qualify drop out.
     */
    public static void updateVisibleSprites() {
        lastRowIndex = 0;

        for (int idx = 0; idx < lastColIndex; idx++) {
            addVisibleSprite(idx);
        }

    }

    /**
     * Errors are only printed to standard output; callers go on with whatever state they have.
     */
    private static void logError(String msg) {
        System.out.println(msg);
    }

    /**
     * Opens the resource with the stream at byte 0, so callers read the header themselves.
     */
    private static DataInputStream openResource(String resName) {
        DataInputStream stream = new DataInputStream(resName.getClass().getResourceAsStream(resName));
        return stream;
    }

    // reads the 6-byte index table and positions the stream at the start of entry id
    private static DataInputStream openAnimStream(String resName, int id) throws Exception {
        int offset = 0;
        DataInputStream stream = new DataInputStream(resName.getClass().getResourceAsStream(resName));
        keyIndex = stream.readUnsignedShort();
        keyBuffer = new byte[keyIndex * 6];
        stream.readFully(keyBuffer, (int) 0, (int) (keyIndex * 6));
        int temp3 = 0;
        // The 2-byte value in entry id is -1 when the entry has its own data; any other value
        // makes the stream start where entry currentId starts, so the two share data.
        int currentId = (short) readBigEndianInt(keyBuffer, id * 6 + 4, 2);
        if (currentId == -1) {
            if (id > 0) {
                // The start of an entry is the end offset of the entry before it; entry 0 starts
                // at 0.
                offset = readBigEndianInt(keyBuffer, temp3 = (id - 1) * 6, 4);
            }

            int temp5 = id - 1;

            // An end offset of -1 marks an entry with no data, so the walk steps back to earlier
            // entries until it finds a real offset.
            for (; offset == -1; offset = readBigEndianInt(keyBuffer, temp5-- * 6, 4)) {
            }
        } else {
            if (currentId > 0) {
                offset = readBigEndianInt(keyBuffer, (temp3 = (currentId - 1) * 6), 4);
            }

            int temp5 = currentId - 1;

            for (; offset == -1; offset = readBigEndianInt(keyBuffer, temp5-- * 6, 4)) {
            }
        }

        // Offsets count from the first byte after the index table. For example, if entry 2 ends at
        // 500, opening entry 3 skips 500 bytes.
        stream.skip(offset);
        return stream;
    }

    /**
     * Entry size is end(idx) minus end(idx-1), with end(-1) taken as 0; for example, ends of 120
     * and 300 give 180. keyBuffer must still hold the index of the same resource.
     */
    private static int getResourceSize(int idx) {
        int base = 0;
        if (idx > 0) {
            base = readBigEndianInt(keyBuffer, (idx - 1) * 6, 4);
        }

        return readBigEndianInt(keyBuffer, idx * 6, 4) - base;
    }

    /**
     * Builds an unsigned value from len bytes, most significant first; for example, 0x01 0x2C with
     * len 2 gives 300. With len 4 the result can be negative, and FF FF FF FF gives -1. Callers
     * cast 2-byte results to short to make them signed.
     */
    public static final int readBigEndianInt( byte[] buf,  int offset,  int len) {
        int idx = 0;
        int result = 0;
        while (idx < len) {
            result <<= 8;
            result |= buf[offset + idx] & 0xFF;
            idx++;
        }

        return result;
    }

    public static short readBigEndianShort(byte[] buf, int offset) {
        // The high byte keeps its sign, so 0xFF 0xFE gives -2.
        return (short) ((buf[offset] << 8) + (buf[offset + 1] & 0xFF));
    }

    public static byte readByte(byte[] buf, int offset) {
        return buf[offset];
    }

    /**
     * Fills all of dest from src starting at srcPos; src must have dest.length bytes left from
     * there.
     */
    private static byte[] copyBytes(byte[] src, int srcPos, byte[] dest) {
        System.arraycopy(src, srcPos, dest, 0, dest.length);
        return dest;
    }

    /**
     * On the first call, opens entries[58] only to read its index count, which sets the size of
     * players. It then creates every missing track, using keyIndex as left by the most recent
     * index read. Nothing here starts playback.
     */
    private static void loadMusic() {
        DataInputStream stream = null;
        if (players == null) {
            try {
                stream = openAnimStream(Archive.entries[58], 0);
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                        keyBuffer = null;
                        System.gc();
                    } catch (IOException exception) {
                    }
                }

            }

            players = new Player[keyIndex];
        }

        for (int idx = 0; idx < keyIndex; idx++) {
            playMusicTrack(idx);
        }

    }

    /**
     * Reads a track fully into memory and creates a MIDI player from a byte stream. realize()
     * prepares the player, and then the in-memory stream is closed. Tracks that already have a
     * player are left alone.
     */
    private static void playMusicTrack( int idx) {
        if (players[idx] == null) {
            DataInputStream stream = null;

            try {
                stream = openAnimStream(Archive.entries[58], idx);
                byte[] data = new byte[getResourceSize(idx)];
                stream.readFully(data);
                InputStream in = new ByteArrayInputStream(data);
                players[idx] = Manager.createPlayer(in, "audio/midi");
                players[idx].realize();
                in.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                        keyBuffer = null;
                        System.gc();
                    } catch (IOException exception) {
                    }
                }

            }

            // Stamped after every creation attempt, whether it succeeded or not.
            lastPlayTime = System.currentTimeMillis();
        }
    }
}
