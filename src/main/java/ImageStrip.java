/*
 * A set of alternative images for the font or for one sprite record, for example one per colour
 * variant; select picks the one that is drawn. The images are read from GameWorld's data stream,
 * already positioned at the entry: u8 count, then count times (u16 big-endian length n, n bytes of
 * a PNG image). Reading goes through GameWorld.readByte and readUnsignedByte so that
 * streamPosition stays in step for later seeks.
 */
import javax.microedition.lcdui.Image;

public final class ImageStrip {
    Image[] images;
    /**
     * Index of the image in use, always below count when count is positive.
     */
    int frameIndex;
    int count;

    ImageStrip() {
    }

    void load() {
        count = GameWorld.readUnsignedByte();
        images = new Image[count];
        for (int i = 0; i < count; i++) {
            int length = GameWorld.readUnsignedByte() << 8 | GameWorld.readUnsignedByte();
            byte[] data = new byte[length];
            for (int n = 0; n < length; n++) {
                data[n] = GameWorld.readByte();
            }
            images[i] = Image.createImage(data, 0, length);
        }
        frameIndex = 0;
    }

    /**
     * The font's images are read the same way as a sprite's.
     */
    void init() {
        load();
    }

    /**
     * A variant beyond the last image selects the last one, so a request for variant 2 of a
     * one-image strip draws image 0.
     */
    void select(int index) {
        if (index >= count) {
            index = count - 1;
        }
        if (index < 0) {
            index = 0;
        }
        frameIndex = index;
    }
}
