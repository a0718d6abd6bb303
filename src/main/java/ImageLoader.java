import javax.microedition.lcdui.Image;

/**
 * Loads images and raw resources from the MIDlet's jar through the MIDlet itself.
 */
final class ImageLoader {
    private static GameCanvas2 game;

    /**
     * Must run before exists or loadBytes, which both go through this MIDlet.
     */
    public static void init(GameCanvas2 g) {
        game = g;
    }

    public static Image loadImage(String name) throws java.io.IOException {
        // Images skip the MIDlet and come straight from Image.createImage.
        return Image.createImage(name);
    }

    public static boolean exists(String name) {
        return game.resourceExists(name);
    }

    /**
     * Reads the whole resource and sets the MIDlet's resourceLength; a missing resource gives an
     * empty array.
     */
    public static byte[] loadBytes(String name) {
        return game.readResourceBytes(name, 0);
    }
}
