/*
 * One sprite record: modules (rectangles of the sheet image), frames built from parts that each
 * place one module, and animations that step through frames. GameWorld.loadSprite fills every
 * array from the sprite pack; images is attached later by loadSpriteImages. Frames are drawn
 * relative to an origin point, and the last drawFrame argument carries flip bits: 1 mirrors
 * horizontally about the origin, 2 vertically.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    /**
     * Record flags; bits 0x100 and 0x200 mean module widths and heights were stored as shorts.
     */
    short flags;
    int moduleCount;
    int frameCount;
    int animCount;
    /**
     * Top-left corner of each module in the sheet image, stored as unsigned bytes.
     */
    byte[] moduleX;
    byte[] moduleY;
    short[] moduleWidth;
    short[] moduleHeight;
    /**
     * Offset of each frame from the actor position, returned by frameOffsetX and frameOffsetY.
     */
    short[] frameOffsetX;
    short[] frameOffsetY;
    /**
     * Width and height of each frame, indexed by frame id.
     */
    short[] imageWidth;
    short[] imageHeight;
    /**
     * Parts of frame f are partModule[framePartStart[f]] onwards, (framePartCount[f] & 0xff) of
     * them.
     */
    short[] framePartCount;
    short[] framePartStart;
    short[] partModule;
    /**
     * Position of each part relative to the frame origin.
     */
    short[] partX;
    short[] partY;
    /**
     * Flip bits of each part, combined with the drawFrame flags.
     */
    byte[] partFlags;
    /**
     * Steps of animation a are the entries animStart[a] to animStart[a] + animLength[a] - 1 of the
     * per-step arrays below.
     */
    byte[] animLength;
    short[] animStart;
    short[] frameIds;
    /**
     * Ticks each step is shown, as an unsigned byte.
     */
    byte[] frameDurations;
    short[] frameDx;
    short[] frameDy;
    byte[] animFlags;
    /**
     * Image variant to draw with; 0 leaves the choice to images.frameIndex.
     */
    int palette;
    /**
     * While 1, every frame is drawn mirrored horizontally.
     */
    int mirrored;
    ImageStrip images;

    int frameAt(int anim, int frame) {
        return frameIds[animStart[anim] + frame];
    }

    int frameWidth(int anim, int frame) {
        return imageWidth[frameAt(anim, frame)];
    }

    int frameHeight(int anim, int frame) {
        return imageHeight[frameAt(anim, frame)];
    }

    int frameOffsetX(int anim, int frame) {
        return frameOffsetX[frameAt(anim, frame)];
    }

    int frameOffsetY(int anim, int frame) {
        return frameOffsetY[frameAt(anim, frame)];
    }

    int imageWidth(int frameId) {
        return imageWidth[frameId];
    }

    /**
     * Draws step frame of animation anim with its origin at (x, y). Nothing is drawn before the
     * images are loaded. Each part's module is cut from the selected image and clipped to it.
     */
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flip) {
        if (images == null || images.count == 0) {
            return;
        }
        int variant = palette != 0 ? palette : images.frameIndex;
        if (variant >= images.count || variant < 0) {
            variant = images.count - 1;
        }
        Image image = images.images[variant];
        if (image == null) {
            return;
        }
        if (mirrored != 0) {
            flip ^= 1;
        }
        int id = frameAt(anim, frame);
        int first = framePartStart[id];
        int last = first + (framePartCount[id] & 0xff);
        for (int part = first; part < last; part++) {
            int module = partModule[part];
            int sx = moduleX[module] & 0xff;
            int sy = moduleY[module] & 0xff;
            int w = moduleWidth[module];
            int h = moduleHeight[module];
            // Widths and heights read as bytes were stored signed.
            if ((flags & 0x100) == 0) {
                w &= 0xff;
            }
            if ((flags & 0x200) == 0) {
                h &= 0xff;
            }
            if (sx + w > image.getWidth()) {
                w = image.getWidth() - sx;
            }
            if (sy + h > image.getHeight()) {
                h = image.getHeight() - sy;
            }
            if (w <= 0 || h <= 0) {
                continue;
            }
            // The frame flip mirrors the part's place and image; the part's own flip only its
            // image.
            int dx = (flip & 1) != 0 ? x - partX[part] - w : x + partX[part];
            int dy = (flip & 2) != 0 ? y - partY[part] - h : y + partY[part];
            int imageFlip = (flip ^ partFlags[part]) & 3;
            // Sprite transforms: 2 mirror, 1 mirror rotated 180 (a vertical flip), 3 rotate 180.
            int transform = imageFlip == 1 ? 2 : imageFlip == 2 ? 1 : imageFlip;
            g.drawRegion(image, sx, sy, w, h, transform, dx, dy, 20);
        }
    }
}
