import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's drawing code. Every draw call queues one entry on the draw list with a depth; nothing
 * is drawn at the call. ChessCanvas.flushSprites sorts the list by depth at the end of each frame
 * and draws it through renderSprite. The sprite table keeps pictures that live across frames, and
 * update() queues each of them once a frame.
 */
final class Renderer {

    // ---- draw list ----------------------------------------------------------
    static int spriteCount = 0; // 本帧已登记的条目数
    static int[] drawOrder = new int[1024];
    static int[] spriteDepth = new int[1024];
    // Kind 1 rectangle, 2 arc, 3 line, 4 text, 0 image.
    private static byte[] kinds = new byte[1024];
    // An Image for image entries, a String for text.
    private static Object[] pictures = new Object[1024];
    private static int[][] values = new int[1024][];
    // Numbered images, each loaded from /images/<number>.png on first use.
    private static Image[] images = new Image[100];

    // ---- sprite table -------------------------------------------------------
    // A free slot is null. A used one holds x, y, frame, image, life, frames, transform, anchor,
    // depth. Life counts frames down; -1 shows the frames once; -2 stays until removed.
    static int[][] spriteTable = new int[32][];
    static Object activeSprite;
    // The search for a free slot starts after the last one taken, so a slot that was just freed is
    // not handed out again at once while an old handle to it may still be in use.
    private static int nextSlot = 0;

    static Image loadImage(String name) {
        try {
            return Image.createImage("/images/" + name + ".png");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Image image(int number) {
        if (images[number] == null) {
            images[number] = loadImage(String.valueOf(number));
        }
        return images[number];
    }

    /**
     * Opens a scene's drawing: the whole screen is cleared to the colour.
     */
    static void setGraphics(Graphics g, int color) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    private static void queue(int kind, Object picture, int[] entry, int depth) {
        if (spriteCount < drawOrder.length) {
            kinds[spriteCount] = (byte) kind;
            pictures[spriteCount] = picture;
            values[spriteCount] = entry;
            spriteDepth[spriteCount] = depth;
            drawOrder[spriteCount] = spriteCount;
            spriteCount++;
        }
    }

    static void drawSprite(int image, int x, int y, int anchor, byte transform, int depth) {
        Image img = image(image);
        drawSpriteRegion(image, x, y, 0, 0, img.getWidth(), img.getHeight(), anchor, transform, depth);
    }

    static void drawSpriteRegion(int image, int x, int y, int srcX, int srcY, int w, int h, int anchor,
            byte transform, int depth) {
        queue(0, image(image), new int[] {x, y, srcX, srcY, w, h, anchor, transform}, depth);
    }

    static void drawClip(int image, int x, int y, int[] clip, int anchor, byte transform, int depth) {
        drawSpriteRegion(image, x, y, clip[0], clip[1], clip[2], clip[3], anchor, transform, depth);
    }

    static void drawClip(int image, int x, int y, byte[] clip, int anchor, byte transform, int depth) {
        drawSpriteRegion(image, x, y, clip[0], clip[1], clip[2], clip[3], anchor, transform, depth);
    }

    static void drawRect(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int depth) {
        queue(kind, null, new int[] {x, y, w, h, fill ? 1 : 0, anchor, color}, depth);
    }

    /** An arc. */
    static void drawShape(byte kind, int x, int y, int w, int h, int startAngle, int arcAngle, boolean fill,
            int anchor, int color, int depth) {
        queue(kind, null, new int[] {x, y, w, h, fill ? 1 : 0, anchor, color, startAngle, arcAngle}, depth);
    }

    /** A line; the anchor does not move it. */
    static void drawShape(byte kind, int x1, int y1, int x2, int y2, int anchor, int color, int depth) {
        queue(kind, null, new int[] {x1, y1, x2, y2, color}, depth);
    }

    static void drawText(byte kind, String text, int x, int y, int anchor, int color, int outlineColor, int depth) {
        queue(kind, text, new int[] {x, y, anchor, color, outlineColor}, depth);
    }

    static void drawPlainText(byte kind, String text, int x, int y, int anchor, int color, int depth) {
        queue(kind, text, new int[] {x, y, anchor, color}, depth);
    }

    private static int left(int x, int w, int anchor) {
        return (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    private static int top(int y, int h, int anchor) {
        return (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
    }

    static void renderSprite(Graphics g, int entry) {
        int[] v = values[entry];
        switch (kinds[entry]) {
            case 1:
            case 2: {
                int x = left(v[0], v[2], v[5]);
                int y = top(v[1], v[3], v[5]);
                g.setColor(v[6]);
                if (kinds[entry] == 1 && v[4] != 0) {
                    g.fillRect(x, y, v[2], v[3]);
                } else if (kinds[entry] == 1) {
                    g.drawRect(x, y, v[2], v[3]);
                } else if (v[4] != 0) {
                    g.fillArc(x, y, v[2], v[3], v[7], v[8]);
                } else {
                    g.drawArc(x, y, v[2], v[3], v[7], v[8]);
                }
                break;
            }
            case 3:
                g.setColor(v[4]);
                g.drawLine(v[0], v[1], v[2], v[3]);
                break;
            case 4: {
                String text = (String) pictures[entry];
                if (v.length > 4) { // 描边
                    g.setColor(v[4]);
                    for (int d = -1; d <= 1; d += 2) {
                        g.drawString(text, v[0] + d, v[1], v[2]);
                        g.drawString(text, v[0], v[1] + d, v[2]);
                    }
                }
                g.setColor(v[3]);
                g.drawString(text, v[0], v[1], v[2]);
                break;
            }
            default: {
                Image img = (Image) pictures[entry];
                if (v[7] != 0 && v[2] >= 0 && v[3] >= 0 && v[4] > 0 && v[5] > 0
                        && v[2] + v[4] <= img.getWidth() && v[3] + v[5] <= img.getHeight()) {
                    g.drawRegion(img, v[2], v[3], v[4], v[5], v[7], v[0], v[1], v[6]);
                    break;
                }
                // Cut the way ChessCanvas cuts: clip to the target rectangle and draw the whole
                // image shifted, so a cell outside the sheet draws nothing.
                int x = left(v[0], v[4], v[6]);
                int y = top(v[1], v[5], v[6]);
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                g.clipRect(x, y, v[4], v[5]);
                g.drawImage(img, x - v[2], y - v[3], Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipW, clipH);
                break;
            }
        }
    }

    // ---- sprite table -------------------------------------------------------
    private static int add(int x, int y, int frame, int image, int life, int frames, int transform, int anchor,
            int depth) {
        for (int n = 0; n < spriteTable.length; n++) {
            int k = (nextSlot + n) % spriteTable.length;
            if (spriteTable[k] == null) {
                spriteTable[k] = new int[] {x, y, frame, image, life, frames, transform, anchor, depth};
                nextSlot = k + 1;
                return k;
            }
        }
        return -1;
    }

    /**
     * A sprite stands on (x, y) by the middle of its foot, as the pieces do. With frames above 0
     * its image is a strip of that many cells.
     */
    static int addSprite(int x, int y, int frame, int image, int life, int frames, int transform, int depth) {
        return add(x, y, frame, image, life, frames, transform, Graphics.BOTTOM | Graphics.HCENTER, depth);
    }

    /**
     * Shows a picture with its top left corner at (x, y) for life frames.
     */
    static void spawnAnimation(int x, int y, int image, int frame, int life, int frames, int transform, int depth) {
        add(x, y, frame, image, life, frames, transform, Graphics.TOP | Graphics.LEFT, depth);
    }

    static void removeSprite(int handle) {
        if (handle >= 0 && handle < spriteTable.length) {
            spriteTable[handle] = null;
        }
    }

    static void clearAll() {
        for (int k = 0; k < spriteTable.length; k++) {
            spriteTable[k] = null;
        }
        spriteCount = 0;
    }

    /**
     * Once a frame: each live sprite queues its picture, steps to its next frame and ages.
     */
    static void update() {
        for (int k = 0; k < spriteTable.length; k++) {
            int[] s = spriteTable[k];
            if (s == null) {
                continue;
            }
            Image img = image(s[3]);
            int w = s[5] > 0 ? img.getWidth() / s[5] : img.getWidth();
            drawSpriteRegion(s[3], s[0], s[1], s[5] > 0 ? s[2] * w : 0, 0, w, img.getHeight(), s[7], (byte) s[6], s[8]);
            if (++s[2] >= s[5]) {
                s[2] = 0;
                if (s[4] == -1) {
                    spriteTable[k] = null;
                }
            }
            if (s[4] > 0 && --s[4] == 0) {
                spriteTable[k] = null;
            }
        }
    }

    /** Life left, or -9999 when the handle names no live sprite. */
    static int getSpriteState(int handle) {
        return handle >= 0 && handle < spriteTable.length && spriteTable[handle] != null ? spriteTable[handle][4] : -9999;
    }

    static void setSpriteState(int life, int handle) {
        spriteTable[handle][4] = life;
    }

    static int getSpriteFrame(int handle) {
        return spriteTable[handle][2];
    }

    static void setSpriteFrame(int frame, int handle) {
        spriteTable[handle][2] = frame;
    }

    static int getSpriteX(int handle) {
        return spriteTable[handle][0];
    }

    static int getSpriteY(int handle) {
        return spriteTable[handle][1];
    }

    static void translateSprite(int dx, int dy, int handle) {
        spriteTable[handle][0] += dx;
        spriteTable[handle][1] += dy;
    }
}
