import java.util.Vector;

/**
 * The shared tables that AnimatedSprite plays, read by ResourceLoader.loadSpriteData. All the
 * tables are flat: each entry takes a fixed number of consecutive elements.
 */
public final class SpriteData
{
    /** Two per sequence: first and last frame entry, inclusive. */
    public short[] sequenceRanges;
    /** Four per frame entry: record index, hold ticks, dx and dy. */
    public short[] frameTable;
    /** Two per record: start and end (exclusive) offset into partTable, in shorts. */
    public short[] recordRanges;
    /** Four per part: index, x, y and type (low byte). */
    public short[] partTable;
    /** Two per event marker: width and height. */
    public short[] markerSizes;
    /** Five per arc: width, height, start angle, arc angle and RGB. */
    public int[] arcTable;
    /** Three per line: end x, end y and RGB. */
    public int[] lineTable;
    /** Three per rectangle: width, height and RGB. */
    public int[] rectTable;
    /** Five per rounded rectangle: width, height, arc width, arc height and RGB. */
    public int[] roundRectTable;
    /** Four per image region: x, y, width and height inside the slot's image. */
    public short[] imageRegions;
    /** True when each slot holds one image per region (Image[][]), false for an atlas (Image[]). */
    public boolean usesSlicedImages;
    /**
     * One element per image slot: Image[4] indexed by flip when not sliced, otherwise
     * Image[regions][4].
     */
    public Vector imageSlots;
    /** Per slot, the global index of its first region (sliced data only). */
    public short[] slotFirstRegion;
}
