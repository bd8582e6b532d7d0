import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads and caches the numbered resources. Every resource is /res/&lt;id&gt; with an extension:
 * images .png (indexed colour, so a palette .pal can replace the PLTE chunk), sprite data .spr,
 * track data .trk and MIDI .mid. Images and sprite data are cached under their id until unloaded.
 */
public final class ResourceLoader
{
    /** Image cache: Integer id to Image. */
    private static final Hashtable images = new Hashtable();
    /** Sprite cache: Integer id to SpriteData. */
    private static final Hashtable sprites = new Hashtable();
    /** The extensions that getBytes and openStream try, in this order. */
    private static final String[] RAW_EXTENSIONS = {".mid", ".trk", ".spr", ".pal"};
    /**
     * Image transform per part flip: 0 none, 1 horizontal mirror, 2 vertical mirror, 3 both. The
     * game's own Sprite hides the MIDP class, so its constants are named in full.
     */
    private static final int[] FLIP_TRANSFORMS = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180
    };
    /**
     * The eight bytes every PNG file starts with.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
    /**
     * Built on the first crc32 call; two threads building it at once make equal tables, and either
     * is kept.
     */
    private static int[] crcTable;

    private ResourceLoader()
    {
    }

    /**
     * Returns the cached image, loading it on a cache miss. Returns null when the image cannot be
     * read.
     */
    public static Image getImage(int id)
    {
        Image img = (Image) images.get(new Integer(id));
        // A missing image is not cached, so each call tries to read it again.
        if (img == null)
        {
            img = createImage(id, -1);
            if (img != null)
            {
                images.put(new Integer(id), img);
            }
        }
        return img;
    }

    /**
     * Loads each image that is not cached yet. The flag is not used.
     */
    public static void loadImages(int[] ids, boolean flag)
    {
        if (ids == null)
        {
            return;
        }
        for (int i = 0; i < ids.length; i++)
        {
            getImage(ids[i]);
        }
    }

    public static void unloadImages(int[] ids)
    {
        if (ids == null)
        {
            return;
        }
        for (int i = 0; i < ids.length; i++)
        {
            unloadImage(ids[i]);
        }
    }

    public static void unloadImage(int id)
    {
        // Only the cache entry goes; holders of the image keep it.
        images.remove(new Integer(id));
    }

    /**
     * Drops every cached image and sprite data.
     */
    public static void releaseAll()
    {
        images.clear();
        sprites.clear();
        // Asks the VM to free the dropped images before the next load.
        System.gc();
    }

    /**
     * Loads image ids[i] recoloured with palette paletteIds[i] and caches it under ids[i], replacing
     * any cached copy. A missing or negative palette id loads the plain image. The flag is not used.
     */
    public static void loadTinted(int[] ids, int[] paletteIds, boolean flag)
    {
        if (ids == null)
        {
            return;
        }
        for (int i = 0; i < ids.length; i++)
        {
            loadImage(ids[i], paletteAt(paletteIds, i));
        }
    }

    public static void loadSpriteData(int id, int[] imageIds)
    {
        loadSpriteData(id, imageIds, null, 0, false);
    }

    public static void loadSpriteData(int id, int[] imageIds, int[] paletteIds)
    {
        loadSpriteData(id, imageIds, paletteIds, 0, false);
    }

    /**
     * Loads images imageIds[k] into the image cache, recoloured with paletteIds[k] where that is
     * given and not negative, then reads sprite resource id and caches its SpriteData, with image
     * slot k built from image imageIds[k]. It is read anew on every call, because the same sprite
     * id is used with other images and palettes from stage to stage. The int and the boolean are
     * not used.
     */
    public static void loadSpriteData(int id, int[] imageIds, int[] paletteIds, int n, boolean b)
    {
        byte[] raw = readResource(path(id, ".spr"));
        if (raw == null)
        {
            System.out.println("ResourceLoader: no sprite data " + id);
            return;
        }
        try
        {
            SpriteData data = readSpriteData(
                    new DataInputStream(new ByteArrayInputStream(raw)));
            // A null id list gives sprite data with no image slots.
            int count = (imageIds == null) ? 0 : imageIds.length;
            for (int k = 0; k < count; k++)
            {
                Image img = loadImage(imageIds[k], paletteAt(paletteIds, k));
                // Slot k comes from imageIds[k], in the same order.
                data.imageSlots.addElement(buildSlot(data, k, img));
            }
            // Cached only when every slot is built; a failure keeps any earlier data of this id.
            sprites.put(new Integer(id), data);
        }
        catch (Exception e)
        {
            System.out.println("ResourceLoader: bad sprite data " + id + ": " + e);
        }
    }

    /**
     * Does what the five-argument loadSpriteData does, on a new thread, then calls
     * h.onValue(value) on that thread.
     */
    public static void loadTrack(final int id, final int[] imageIds, final int[] paletteIds,
            final int n, final boolean b, final ScreenHandler h, final int value)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    loadSpriteData(id, imageIds, paletteIds, n, b);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
                // The handler runs whether or not the load worked, so getSpriteData may still
                // return null.
                if (h != null)
                {
                    h.onValue(value);
                }
            }
        }).start();
    }

    /**
     * Returns the cached SpriteData, or null when it is not loaded.
     */
    public static SpriteData getSpriteData(int id)
    {
        return (SpriteData) sprites.get(new Integer(id));
    }

    /**
     * Drops the cached SpriteData only; its images stay in the image cache.
     */
    public static void unloadSprite(int id)
    {
        sprites.remove(new Integer(id));
    }

    /**
     * Returns the raw bytes of the first of /res/id.mid, .trk, .spr and .pal that exists, or null.
     */
    public static byte[] getBytes(int id)
    {
        // The order matters: an id with both a .mid and a .trk gives the .mid.
        for (int i = 0; i < RAW_EXTENSIONS.length; i++)
        {
            byte[] data = readResource(path(id, RAW_EXTENSIONS[i]));
            if (data != null)
            {
                return data;
            }
        }
        System.out.println("ResourceLoader: no data " + id);
        return null;
    }

    /**
     * Opens the first of /res/id.mid, .trk, .spr and .pal that exists, or returns null.
     */
    public static InputStream openStream(int id)
    {
        for (int i = 0; i < RAW_EXTENSIONS.length; i++)
        {
            // The caller owns the returned stream and closes it.
            InputStream in = ResourceLoader.class.getResourceAsStream(path(id, RAW_EXTENSIONS[i]));
            if (in != null)
            {
                return in;
            }
        }
        System.out.println("ResourceLoader: no data " + id);
        return null;
    }

    private static String path(int id, String extension)
    {
        return new StringBuffer("/res/").append(id).append(extension).toString();
    }

    private static int paletteAt(int[] paletteIds, int i)
    {
        // A negative entry is handed back as it is; loadImage then loads the plain image.
        if (paletteIds == null || i >= paletteIds.length)
        {
            return -1;
        }
        return paletteIds[i];
    }

    /**
     * A plain image comes from the cache when it is there. A recoloured one is always made anew
     * and replaces the cached image of that id.
     */
    private static Image loadImage(int id, int paletteId)
    {
        if (paletteId < 0)
        {
            return getImage(id);
        }
        // A tinted copy replaces the cached image, so later getImage calls return it.
        Image img = createImage(id, paletteId);
        if (img != null)
        {
            images.put(new Integer(id), img);
        }
        return img;
    }

    private static Image createImage(int id, int paletteId)
    {
        byte[] png = readResource(path(id, ".png"));
        if (png == null)
        {
            System.out.println("ResourceLoader: no image " + id);
            return null;
        }
        if (paletteId >= 0)
        {
            byte[] palette = readResource(path(paletteId, ".pal"));
            // Without its palette the plain image is still made, and cached under the id.
            if (palette == null)
            {
                System.out.println("ResourceLoader: no palette " + paletteId);
            }
            else
            {
                png = replacePalette(png, palette);
            }
        }
        try
        {
            return Image.createImage(png, 0, png.length);
        }
        catch (IllegalArgumentException e)
        {
            // Image.createImage rejects undecodable data with IllegalArgumentException; null is
            // returned.
            System.out.println("ResourceLoader: bad image " + id);
            return null;
        }
    }

    /**
     * Returns a copy of the PNG whose PLTE chunk data is the palette (RGB triplets; extra bytes
     * past the last whole triplet, or past 256 colours, are dropped), with the chunk length and
     * CRC written anew. A PNG without a PLTE chunk is returned unchanged.
     */
    static byte[] replacePalette(byte[] png, byte[] palette)
    {
        for (int i = 0; i < PNG_SIGNATURE.length; i++)
        {
            // Data that is not a PNG is returned unchanged.
            if (png.length <= i || png[i] != PNG_SIGNATURE[i])
            {
                return png;
            }
        }
        // Whole RGB triplets only, at most 256: 100 bytes give 99, 800 give 768.
        int paletteLength = palette.length - palette.length % 3;
        if (paletteLength > 768)
        {
            paletteLength = 768;
        }
        int pos = PNG_SIGNATURE.length;
        // A chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, so 12 bytes plus
        // its length.
        while (pos + 12 <= png.length)
        {
            int length = readInt(png, pos);
            // A length with the top bit set, or one running past the end, stops the search.
            if (length < 0 || pos + 12 + length > png.length)
            {
                break;
            }
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T'
                    && png[pos + 7] == 'E')
            {
                int tail = pos + 12 + length;
                // The old size less the old palette data plus the new.
                byte[] out = new byte[png.length - length + paletteLength];
                System.arraycopy(png, 0, out, 0, pos);
                writeInt(out, pos, paletteLength);
                // The chunk type bytes are copied as they are.
                System.arraycopy(png, pos + 4, out, pos + 4, 4);
                System.arraycopy(palette, 0, out, pos + 8, paletteLength);
                // As PNG requires, the CRC covers the type and data, not the length.
                writeInt(out, pos + 8 + paletteLength, crc32(out, pos + 4, 4 + paletteLength));
                // Everything after the old chunk's CRC follows the new one.
                System.arraycopy(png, tail, out, pos + 12 + paletteLength, png.length - tail);
                return out;
            }
            // The search stops at IEND, the last chunk.
            if (png[pos + 4] == 'I' && png[pos + 5] == 'E' && png[pos + 6] == 'N'
                    && png[pos + 7] == 'D')
            {
                break;
            }
            pos += 12 + length;
        }
        System.out.println("ResourceLoader: image has no palette to replace");
        return png;
    }

    private static int readInt(byte[] b, int pos)
    {
        // Big-endian, the byte order of PNG chunk fields.
        return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8)
                | (b[pos + 3] & 0xFF);
    }

    private static void writeInt(byte[] b, int pos, int v)
    {
        b[pos] = (byte) (v >>> 24);
        b[pos + 1] = (byte) (v >>> 16);
        b[pos + 2] = (byte) (v >>> 8);
        b[pos + 3] = (byte) v;
    }

    /**
     * The CRC-32 of PNG (and zip): reflected polynomial 0xEDB88320, start and final xor ~0.
     */
    static int crc32(byte[] b, int off, int len)
    {
        if (crcTable == null)
        {
            int[] table = new int[256];
            for (int n = 0; n < 256; n++)
            {
                int c = n;
                for (int k = 0; k < 8; k++)
                {
                    c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
                }
                table[n] = c;
            }
            crcTable = table;
        }
        int c = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++)
        {
            // The mask drops the sign extension of the byte, keeping the table index in 0 to 255.
            c = crcTable[(c ^ b[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }

    private static byte[] readResource(String name)
    {
        InputStream in = ResourceLoader.class.getResourceAsStream(name);
        if (in == null)
        {
            return null;
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Stops at the end of the stream (-1) and also on a read of 0 bytes.
            while ((n = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
        catch (IOException e)
        {
            System.out.println("ResourceLoader: cannot read " + name + ": " + e);
            return null;
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Reads the .spr layout: each table is an unsigned short count followed by that many
     * big-endian shorts (or ints for the arc, line, rect and round-rect tables), in field order,
     * with usesSlicedImages as one byte (0 false) before slotFirstRegion.
     */
    static SpriteData readSpriteData(DataInputStream in) throws IOException
    {
        SpriteData data = new SpriteData();
        data.sequenceRanges = readShorts(in);
        data.frameTable = readShorts(in);
        data.recordRanges = readShorts(in);
        data.partTable = readShorts(in);
        data.markerSizes = readShorts(in);
        data.arcTable = readInts(in);
        data.lineTable = readInts(in);
        data.rectTable = readInts(in);
        data.roundRectTable = readInts(in);
        data.imageRegions = readShorts(in);
        // Any nonzero byte reads as true.
        data.usesSlicedImages = in.readBoolean();
        data.slotFirstRegion = readShorts(in);
        data.imageSlots = new Vector();
        return data;
    }

    private static short[] readShorts(DataInputStream in) throws IOException
    {
        // The count is unsigned, so a table holds up to 65535 entries.
        short[] values = new short[in.readUnsignedShort()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = in.readShort();
        }
        return values;
    }

    private static int[] readInts(DataInputStream in) throws IOException
    {
        int[] values = new int[in.readUnsignedShort()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = in.readInt();
        }
        return values;
    }

    /**
     * Builds image slot k. Only the orientations that some image part of slot k uses are made;
     * the others stay null (Sprite never mirrors, so a part's flip is the orientation drawn).
     */
    static Object buildSlot(SpriteData data, int k, Image img)
    {
        boolean[] flips = new boolean[FLIP_TRANSFORMS.length];
        // The plain orientation is always made, even when no part uses it.
        flips[0] = true;
        // Four shorts per part; the low byte of the fourth holds: bit 0 clear for an image part,
        // bits 3 to 7 the slot, bits 1 and 2 the flip. E.g. 0x1A is slot 3, flip 1.
        for (int p = 3; p < data.partTable.length; p += 4)
        {
            int type = data.partTable[p] & 0xFF;
            if ((type & 1) == 0 && ((type & 0xF8) >> 3) == k)
            {
                flips[(type & 7) >> 1] = true;
            }
        }
        if (!data.usesSlicedImages)
        {
            // Unsliced, a slot holds one whole image per orientation, indexed by flip.
            Image[] slot = new Image[FLIP_TRANSFORMS.length];
            if (img != null)
            {
                slot[0] = img;
                for (int f = 1; f < FLIP_TRANSFORMS.length; f++)
                {
                    if (flips[f])
                    {
                        slot[f] = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(),
                                FLIP_TRANSFORMS[f]);
                    }
                }
            }
            return slot;
        }
        int regions = data.imageRegions.length / 4;
        // Slot k owns regions [first, end); the last slot runs to the table end, and a slot past
        // the table gets none.
        int first = (k < data.slotFirstRegion.length) ? data.slotFirstRegion[k] : regions;
        int end = (k + 1 < data.slotFirstRegion.length) ? data.slotFirstRegion[k + 1] : regions;
        // A reversed range gives an empty slot rather than a negative array size.
        Image[][] slot = new Image[Math.max(0, end - first)][FLIP_TRANSFORMS.length];
        if (img != null)
        {
            for (int r = first; r < end; r++)
            {
                // Four values per region: x, y, width and height in the image.
                int regionOffset = r << 2;
                for (int f = 0; f < FLIP_TRANSFORMS.length; f++)
                {
                    if (flips[f])
                    {
                        slot[r - first][f] = Image.createImage(img, data.imageRegions[regionOffset],
                                data.imageRegions[regionOffset + 1], data.imageRegions[regionOffset + 2],
                                data.imageRegions[regionOffset + 3], FLIP_TRANSFORMS[f]);
                    }
                }
            }
        }
        return slot;
    }
}
