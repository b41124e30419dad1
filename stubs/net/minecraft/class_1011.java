// Stand-in for Minecraft's native image (class_1011): a decoded image as a plain array of ARGB pixels.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public class_1011(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage read = ImageIO.read(stream);
        if (read == null) {
            throw new IOException("not a readable image");
        }
        class_1011 image = new class_1011(read.getWidth(), read.getHeight());
        read.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    /**
     * An x at or past the width reads into the next row here, whereas the game's image throws for
     * out-of-bounds coordinates.
     */
    public int method_4315(int x, int y) {
        return pixels[y * width + x];
    }

    @Override
    public void close() {
    }
}
