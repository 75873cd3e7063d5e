/*
 * Holds a leader, an owning empire, a delay that starts at 1 and an x/y offset, plus one palette
 * array shared by every instance.
 */
package unnamed;

public final class FrameData {

    public static int[] palette = null;
    public Officer leader = null;
    public Empire owner = null;
    public int delay = 1;
    public int offsetX = 0;
    public int offsetY = 0;
}
