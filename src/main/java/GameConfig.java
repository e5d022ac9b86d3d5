/**
 * The game's settings.
 */
public class GameConfig {

    /**
     * On, the screen is turned: a raw touch at (x, y) acts at (y, 240 - x).
     */
    public static boolean rotateScreen = false;
}
