import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full screen. It makes the game and its touch layer, hands them the phone's pointer
 * events, and runs the game loop in its own thread.
 */
public class MainCanvas extends Canvas implements Runnable {

    public MainCanvas() {
        setFullScreenMode(true);
        // The game is laid out for 400 by 240; a screen taller than wide gets it turned.
        GameConfig.rotateScreen = getHeight() > getWidth();
        keypad = KeypadController.getInstance(new GameState());
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            synchronized (this) {
                keypad.update();
            }
            repaint();
            try {
                Thread.sleep(FRAME_TIME);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    final void stop() {
        running = false;
    }

    /**
     * The game's art is missing, so the screen is cleared and only the touch cursor is drawn.
     */
    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        CursorRenderer.draw(g);
    }

    protected synchronized void pointerPressed(int x, int y) {
        keypad.onTouchDown(x, y);
    }

    protected synchronized void pointerDragged(int x, int y) {
        keypad.onTouchMove(x, y);
    }

    protected synchronized void pointerReleased(int x, int y) {
        keypad.onTouchUp(x, y);
    }

    private static final long FRAME_TIME = 50L;

    private KeypadController keypad;

    private volatile boolean running = true;
}
