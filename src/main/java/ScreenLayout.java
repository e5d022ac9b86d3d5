/**
 * The layout of the screen being drawn. The touch layer resets it on every screen change, so the
 * new screen lays itself out before it is drawn.
 */
public class ScreenLayout {

    public static void resetLayout() {
        laidOut = false;
    }

    /**
     * False until the screen shown now has laid itself out.
     */
    static boolean laidOut = false;
}
