/*
 * Plays frame-based animations described by the packed tables of a SpriteData and draws each frame
 * as a list of parts: image regions, arcs, lines, rectangles and rounded rectangles. setSequence
 * picks an animation and setFrame a frame within it. advance counts ticks against each frame's
 * duration, steps, loops or calls onSequenceEnd, and passes each new frame's offset to
 * setPosition. paint walks the current frame's part records through paintPart, while subclasses
 * supply the origin, the mirror mode and the end-of-sequence reaction. Mirror mode 1 reflects
 * horizontally and 2 vertically in every drawing and event-point method.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AnimatedSprite {
  private SpriteData data;
  public int animIndex;
  public int frameIndex;
  public int frameCount;
  public int loopFrame;
  private int tickCounter;
  private int frameRecord;
  /**
   * Reused result of getEventPoint holding x, y, width and height; each successful call overwrites
   * it.
   */
  private int[] pointBuffer = new int[4];

  public AnimatedSprite(SpriteData d) {
    data = d;
  }

  public final void setSequence(int idx) {
    animIndex = idx;
    // sequenceRanges holds an inclusive first and last frame-table entry per animation, so entries
    // 10 to 13 give frameCount 4.
    int slot = animIndex << 1;
    frameCount = data.sequenceRanges[slot + 1] - data.sequenceRanges[slot] + 1;
    setFrame(0);
  }

  public final void setFrame(int idx) {
    frameIndex = idx;
    tickCounter = 0;
    // frameTable stores four shorts per entry: part record, duration in ticks, and x and y
    // offsets; only the record is read here.
    int entry = data.sequenceRanges[animIndex << 1] + frameIndex;
    frameRecord = data.frameTable[entry << 2];
  }

  public final int countEvents() {
    int count = 0;
    // partTable records are four shorts each (index, x, y, type), and recordRanges gives each
    // frame record's start and end positions in it.
    int pos = data.recordRanges[frameRecord << 1];
    short end = data.recordRanges[(frameRecord << 1) + 1];
    while (pos < end) {
      // Skips index, x and y to reach the type; type 15 marks an event point rather than something
      // to draw.
      pos += 3;
      if ((byte) data.partTable[pos++] == 15) {
        count++;
      }
    }
    return count;
  }

  /**
   * Returns the idx-th type-15 part of the current frame in pointBuffer, with its size taken from
   * markerSizes by the part's index and its position mirrored like a drawn box, or null when the
   * frame has fewer such parts.
   */
  public final int[] getEventPoint(int idx) {
    int found = -1;
    int pos = data.recordRanges[frameRecord << 1];
    short end = data.recordRanges[(frameRecord << 1) + 1];
    while (pos < end) {
      short slot = data.partTable[pos++];
      int x = (int) data.partTable[pos++];
      int y = (int) data.partTable[pos++];
      if ((byte) data.partTable[pos++] != 15) {
        continue;
      }
      if (++found == idx) {
        int sizeIndex = slot << 1;
        pointBuffer[2] = data.markerSizes[sizeIndex];
        pointBuffer[3] = data.markerSizes[sizeIndex + 1];
        byte mirror = getMirror();
        if (mirror == 1) {
          x = -x - pointBuffer[2];
        } else if (mirror == 2) {
          y = -y - pointBuffer[3];
        }
        pointBuffer[0] = x;
        pointBuffer[1] = y;
        return pointBuffer;
      }
    }
    return null;
  }

  public final void advance() {
    int entry = data.sequenceRanges[animIndex << 1] + frameIndex;
    int base = entry << 2;
    // tickCounter climbs to the frame's duration before a step; since setFrame resets it and a
    // step then adds one, the first frame after setSequence lasts duration + 1 calls and later
    // frames duration calls.
    if (tickCounter < (int) data.frameTable[base + 1]) {
      tickCounter++;
      return;
    }
    if (frameIndex >= frameCount - 1) {
      if (loopFrame >= 0) {
        // One less than loopFrame lets the setFrame below land on loopFrame. Without a loop the
        // sprite stays on its last frame, and because tickCounter is not reset, each further call
        // reaches onSequenceEnd again.
        frameIndex = loopFrame - 1;
      } else {
        onSequenceEnd();
        return;
      }
    }
    setFrame(frameIndex + 1);
    int nextEntry = data.sequenceRanges[animIndex << 1] + frameIndex;
    base = nextEntry << 2;
    short px = data.frameTable[base + 2];
    short py = data.frameTable[base + 3];
    // The new frame's offset is negated on the mirrored axis before it goes to setPosition.
    setPosition(getMirror() == 1 ? -px : (int) px, getMirror() == 2 ? -py : (int) py);
    tickCounter++;
  }

  public final void paint(Graphics g) {
    int pos = data.recordRanges[frameRecord << 1];
    short end = data.recordRanges[(frameRecord << 1) + 1];
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    while (pos < end) {
      short index = data.partTable[pos++];
      int x = data.partTable[pos++];
      int y = data.partTable[pos++];
      byte type = (byte) data.partTable[pos++];
      paintPart(g, x, y, index, type);
      // paintImage narrows the clip with clipRect, so the clip saved above is put back after every
      // part.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  public final void paintPart(Graphics g, int x, int y, int idx, byte type) {
    // even types are image parts: bits 3..7 hold the image slot, bits 1..2 the flip
    if ((type & 1) == 0) {
      byte slot = (byte) ((type & 0xF8) >> 3);
      byte flip = (byte) (type & 7);
      byte trans = (byte) (flip >> 1);
      paintImage(g, x, y, slot, idx, trans);
      return;
    }
    // Odd types select a primitive, with 3, 9 and 13 the filled forms of 1, 7 and 11; type 15 and
    // any other odd value draw nothing.
    switch (type) {
      case 1:
      case 3:
        int i2 = idx * 5;
        paintArc(g, x, y, data.arcTable[i2], data.arcTable[i2 + 1], data.arcTable[i2 + 2],
            data.arcTable[i2 + 3], data.arcTable[i2 + 4], type == 3);
        return;
      case 5:
        i2 = idx * 3;
        paintLine(g, x, y, data.lineTable[i2], data.lineTable[i2 + 1], data.lineTable[i2 + 2]);
        return;
      case 7:
      case 9:
        i2 = idx * 3;
        paintRect(g, x, y, data.rectTable[i2], data.rectTable[i2 + 1], data.rectTable[i2 + 2],
            type == 9);
        return;
      default:
        if (type == 11 || type == 13) {
          i2 = idx * 5;
          paintRoundRect(g, x, y, data.roundRectTable[i2], data.roundRectTable[i2 + 1],
              data.roundRectTable[i2 + 2], data.roundRectTable[i2 + 3],
              data.roundRectTable[i2 + 4], type == 13);
        }
    }
  }

  public final void paintImage(Graphics g, int x, int y, byte slot, int idx, byte flip) {
    int i2 = idx * 4;
    // imageRegions holds four shorts per region: source x, y, width and height in its image.
    int clipX = (int) data.imageRegions[i2++];
    int clipY = (int) data.imageRegions[i2++];
    short clipWidth = data.imageRegions[i2++];
    short clipHeight = data.imageRegions[i2];
    byte mirror = getMirror();
    byte orientation = 0;
    // Equal flip and mirror cancel to orientation 0; a single nonzero value gives that
    // orientation, and two different nonzero values draw nothing.
    if (flip != mirror) {
      if (flip != 0 && mirror != 0) {
        return;
      }
      orientation = (byte) (flip + mirror);
    }
    if (mirror == 1) {
      // Reflects the box about the origin: a region at x 5 with width 10 now spans -15 to -5.
      x = -x - (int) clipWidth;
    } else if (mirror == 2) {
      y = -y - (int) clipHeight;
    }
    if (data.usesSlicedImages) {
      // Sliced images keep one Image per region and orientation, indexed from the slot's first
      // region; anchor 20 is TOP | LEFT.
      g.drawImage(
          ((Image[][]) data.imageSlots.elementAt(slot))
              [idx - (int) data.slotFirstRegion[slot]][orientation],
          x + getX(), y + getY(), 20);
      return;
    }
    Image[] arr = (Image[]) data.imageSlots.elementAt(slot);
    if (orientation == 1) {
      // Sheets are stored pre-flipped, so the source rectangle is mirrored too: sheet width 100,
      // region x 10 and width 20 give x 70.
      clipX = arr[0].getWidth() - (int) clipWidth - clipX;
    } else if (orientation == 2) {
      clipY = arr[0].getHeight() - (int) clipHeight - clipY;
    }
    int x0 = x + getX();
    int y0 = y + getY();
    // The clip limits the whole-sheet draw to the region's box, and the sheet is shifted so the
    // region's corner lands on x0, y0.
    g.clipRect(x0, y0, (int) clipWidth, (int) clipHeight);
    g.drawImage(arr[orientation], x0 - clipX, y0 - clipY, 20);
  }

  public final void paintArc(Graphics g, int x, int y, int w, int h, int start, int ext, int color,
      boolean fill) {
    byte mirror = getMirror();
    if (mirror == 1) {
      x = -x - w;
    } else if (mirror == 2) {
      y = -y - h;
    }
    int x0 = x + getX();
    int y0 = y + getY();
    g.setColor(color);
    if (fill) {
      g.fillArc(x0, y0, w, h, start, ext);
      return;
    }
    g.drawArc(x0, y0, w, h, start, ext);
  }

  public final void paintLine(Graphics g, int x0, int y0, int x1, int y1, int color) {
    byte mirror = getMirror();
    if (mirror == 1) {
      // Lines have no width, so mirroring only negates the endpoints.
      x0 = -x0;
      x1 = -x1;
    } else if (mirror == 2) {
      y0 = -y0;
      y1 = -y1;
    }
    x0 += getX();
    x1 += getX();
    y0 += getY();
    y1 += getY();
    g.setColor(color);
    g.drawLine(x0, y0, x1, y1);
  }

  public final void paintRect(Graphics g, int x, int y, int w, int h, int color, boolean fill) {
    g.setColor(color);
    byte mirror = getMirror();
    if (mirror == 1) {
      x = -x - w;
    } else if (mirror == 2) {
      y = -y - h;
    }
    x += getX();
    y += getY();
    if (fill) {
      g.fillRect(x, y, w, h);
      return;
    }
    g.drawRect(x, y, w, h);
  }

  public final void paintRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH,
      int color, boolean fill) {
    byte mirror = getMirror();
    if (mirror == 1) {
      x = -x - w;
    } else if (mirror == 2) {
      y = -y - h;
    }
    x += getX();
    y += getY();
    g.setColor(color);
    if (fill) {
      g.fillRoundRect(x, y, w, h, arcW, arcH);
      return;
    }
    g.drawRoundRect(x, y, w, h, arcW, arcH);
  }

  /**
   * Screen origin that every part offset is added to.
   */
  public abstract int getX();

  public abstract int getY();

  public abstract void setPosition(int x, int y);

  /**
   * The drawing code treats 1 as horizontal and 2 as vertical mirroring.
   */
  public abstract byte getMirror();

  public abstract void onSequenceEnd();
}
