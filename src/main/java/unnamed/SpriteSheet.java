/*
 * Parses a binary sprite description and draws its frames from the images in
 * BattleScreen.unitSprites. load reads a format byte that sets the width of most later numbers,
 * then reads three tables in order: part rectangles, frames and animations. drawFrame walks one
 * frame's part list, combines each part's flip and rotate bits with the caller's flips, and draws
 * the parts that reach the 240x320 screen. getFrameId maps an animation entry to its frame number.
 * load must finish before the other methods are used.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Parts are source rectangles, frames place parts with offsets and transforms, and animations
 * hold pairs of frame id and ticks held, and four anchor values.
 */
public final class SpriteSheet {

    /**
     * Starts at 1 and is replaced by the first byte that load reads.
     */
    byte format = 1;
    /**
     * Per animation, values stored in pairs: the frame id at even indexes and the second value at
     * odd indexes.
     */
    short[][] animationFrames;
    /**
     * Number of pairs in each animation; getFrameId checks indexes against it.
     */
    short[] frameCounts;
    /**
     * Four values per animation, starting at 4*i.
     */
    short[] anchorBoxes;
    short[] partTotals;
    /**
     * Per frame, four shorts per part: part index, transform bits, x offset and y offset.
     */
    short[][] frameParts;
    /**
     * Four raw bytes per frame at offset 4*i, read without regard to format; frameSrcY is laid out
     * the same way.
     */
    byte[] frameSrcX;
    byte[] frameSrcY;
    /**
     * Five values per part at 5*i: source x, y, width, height and a fifth value.
     */
    short[] partBoxes;

    /**
     * Format 1 reads an unsigned byte, so a stored -1 gives 255. Format 2 reads a signed short,
     * and format 4 reads an int cut down to a short. Any other format reads nothing and returns 0.
     */
    private short readValue(DataInputStream dataInputStream) throws IOException {
        if (this.format == 1) {
            return (short)(dataInputStream.readByte() & 255);
        } else if (this.format == 2) {
            return dataInputStream.readShort();
        } else {
            return this.format == 4 ? (short)dataInputStream.readInt() : 0;
        }
    }

    public final void load(DataInputStream dataInputStream) throws Exception {
        this.format = dataInputStream.readByte();
        // One value is read and discarded to keep the stream in step with the layout.
        this.readValue(dataInputStream);
        short count = this.readValue(dataInputStream);
        this.partBoxes = new short[count * 5];

        int i;
        for(i = 0; i < count; ++i) {
            this.partBoxes[5 * i] = this.readValue(dataInputStream);
            this.partBoxes[5 * i + 1] = this.readValue(dataInputStream);
            this.partBoxes[5 * i + 2] = this.readValue(dataInputStream);
            this.partBoxes[5 * i + 3] = this.readValue(dataInputStream);
            this.partBoxes[5 * i + 4] = this.readValue(dataInputStream);
        }

        count = this.readValue(dataInputStream);
        this.frameParts = new short[count][];
        this.frameSrcX = new byte[count * 4];
        this.frameSrcY = new byte[count * 4];

        for(i = 0; i < count; ++i) {
            dataInputStream.read(this.frameSrcX, i << 2, 4);
            dataInputStream.read(this.frameSrcY, i << 2, 4);
            short partCount = this.readValue(dataInputStream);
            this.frameParts[i] = new short[partCount * 4];

            for(int j = 0; j < partCount; ++j) {
                // The part index and transform bits are always single signed bytes; drawFrame
                // masks them with 255, so -2 means part 254.
                this.frameParts[i][j * 4] = dataInputStream.readByte();
                this.frameParts[i][j * 4 + 1] = dataInputStream.readByte();
                // Offsets use the format width and may be negative only in formats 2 and 4.
                this.frameParts[i][j * 4 + 2] = this.readValue(dataInputStream);
                this.frameParts[i][j * 4 + 3] = this.readValue(dataInputStream);
            }
        }

        count = this.readValue(dataInputStream);
        this.frameCounts = new short[count];
        this.animationFrames = new short[count][];
        this.partTotals = new short[count];
        this.anchorBoxes = new short[count * 4];

        // Each animation holds entryCount pairs, then a total, then four anchor values.
        for(i = 0; i < count; ++i) {
            short entryCount = this.readValue(dataInputStream);
            this.frameCounts[i] = entryCount;
            this.animationFrames[i] = new short[entryCount * 2];

            int j;
            for(j = 0; j < entryCount; ++j) {
                this.animationFrames[i][j << 1] = this.readValue(dataInputStream);
                this.animationFrames[i][(j << 1) + 1] = this.readValue(dataInputStream);
            }

            // One value per animation, read after the pairs and before the anchors.
            this.partTotals[i] = this.readValue(dataInputStream);

            for(j = 0; j < 4; ++j) {
                this.anchorBoxes[i * 4 + j] = this.readValue(dataInputStream);
            }
        }

        // The stream is closed here, so callers must not read further from it.
        dataInputStream.close();
    }

    /**
     * Returns -1 for an animation or index out of range, so an animation with 3 pairs gives -1 for
     * index 3. Otherwise it returns the frame id of that entry as 0 to 255.
     */
    public final int getFrameId(int animation, int index) {
        if (animation >= 0 && animation < this.frameCounts.length) {
            return index >= 0 && index < this.frameCounts[animation] ? this.animationFrames[animation][index << 1] & 255 : -1;
        } else {
            return -1;
        }
    }

    /**
     * imageIndex selects the image in BattleScreen.unitSprites. frameIndex is not range-checked,
     * and x and y are the frame's origin on screen.
     */
    public final void drawFrame(Graphics graphics, int imageIndex, int x, int y, boolean flipX, boolean flipY, int frameIndex) {
        short[] partsInFrame = this.frameParts[frameIndex];
        int start = 0;

        for(int step = 0; step < partsInFrame.length; step += 4) {
            int partIndex = (partsInFrame[step] & 255) * 5;
            int transformId = partsInFrame[step + 1] & 255;
            short partX = this.partBoxes[partIndex + 0];
            short partY = this.partBoxes[partIndex + 1];
            short partWidth = this.partBoxes[partIndex + 2];
            short partHeight = this.partBoxes[partIndex + 3];
            // Bit 0 of the transform mirrors a part, bit 1 flips it vertically and bit 2 rotates
            // it. The caller's flips toggle these by XOR, so flipX with bit 0 set draws the part
            // unmirrored.
            boolean isPartFlippedX = flipX ^ (transformId & 1) != 0;
            boolean isPartFlippedY = flipY ^ (transformId & 2) != 0;
            boolean isPartRotated = (transformId & 4) != 0;
            // A caller flip mirrors the part's offset around the origin.
            int finalX = flipX ? x - partsInFrame[step + 2] : x + partsInFrame[step + 2];
            int finalY = flipY ? y - partsInFrame[step + 3] : y + partsInFrame[step + 3];
            // Rotation swaps width and height, and the on-screen box uses the swapped size.
            short renderWidth = isPartRotated ? partHeight : partWidth;
            short renderHeight = isPartRotated ? partWidth : partHeight;
            // A mirrored part is anchored at its far edge, so its width is subtracted. With offset
            // 10, width 8 and flipX, finalX is x-10-8 = x-18, and the part spans x-18 to x-10,
            // mirroring x+10 to x+18.
            finalX -= isPartFlippedX ^ isPartRotated ? renderWidth : 0;
            finalY -= isPartFlippedY ? renderHeight : 0;
            // skip parts that lie completely off the 240x320 screen
            if (finalY <= 320 && finalY + renderHeight >= 0 && finalX <= 240 && finalX + renderWidth >= 0) {
                int transform = transformFlags(isPartFlippedX, isPartFlippedY, isPartRotated);
                // The source rectangle uses the unrotated size, and drawRegion applies the
                // rotation itself.
                graphics.drawRegion(BattleScreen.unitSprites[imageIndex], partX, partY, partWidth, partHeight, transform, finalX, finalY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Returns MIDP Sprite transform constants. Without rotation, a horizontal flip gives 2
     * (mirror), a vertical flip gives 1 (mirror plus 180) and both give 3 (180). With rotation the
     * base is 5 (rotate 90): flipH lowers it to 4 and flipV adds 2, so rotate plus flipV gives 7.
     */
    private static int transformFlags(boolean flipH, boolean flipV, boolean rotate) {
        if (rotate) {
            return 4 + (flipH ? 0 : 1) + (flipV ? 2 : 0);
        }
        return (flipH ? 2 : 0) + (flipV ? 1 : 0);
    }
}
