import javax.microedition.lcdui.Graphics;

/**
 * The touch cursor: where the finger is, in game coordinates, and whether it is down. It also
 * knows whether the corner buttons, frames 47 and 49 of sprite 11, are shown; the game decides.
 */
public class CursorRenderer {

    public static void onPress(int x, int y) {
        cursorX = x;
        cursorY = y;
        down = true;
    }

    public static void onDrag(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    public static void onRelease(int x, int y) {
        cursorX = x;
        cursorY = y;
        down = false;
    }

    public static boolean hasFirstCornerButton() {
        return firstCornerShown;
    }

    public static boolean hasSecondCornerButton() {
        return secondCornerShown;
    }

    /**
     * Draws a plain mark at the touch point while the finger is down. With rotateScreen on, the
     * game point (x, y) is turned back to the screen's (240 - y, x).
     */
    public static void draw(Graphics g) {
        if (!down) {
            return;
        }
        int x = cursorX;
        int y = cursorY;
        if (GameConfig.rotateScreen) {
            x = 240 - cursorY;
            y = cursorX;
        }
        g.setColor(0xFFFFFF);
        g.drawLine(x - MARK_SIZE, y, x + MARK_SIZE, y);
        g.drawLine(x, y - MARK_SIZE, x, y + MARK_SIZE);
        g.drawArc(x - MARK_SIZE, y - MARK_SIZE, MARK_SIZE * 2, MARK_SIZE * 2, 0, 360);
    }

    private static final int MARK_SIZE = 8;

    private static int cursorX = -9999;

    private static int cursorY = -9999;

    private static boolean down = false;

    static boolean firstCornerShown = false;

    static boolean secondCornerShown = false;
}
