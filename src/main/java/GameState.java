import java.util.Vector;

/**
 * The game. Its state is static, so the screens and the touch layer read and set it directly; the
 * one instance, made by the Canvas, takes the keys and the touches.
 */
public class GameState {

    /**
     * Holds the code until releaseKey lets it go. The touch layer passes false for fromKeypad.
     */
    public void pressKey(int keyCode, boolean fromKeypad) {
        Integer code = new Integer(keyCode);
        if (!heldKeys.contains(code)) {
            heldKeys.addElement(code);
        }
    }

    public void releaseKey(int keyCode, boolean fromKeypad) {
        heldKeys.removeElement(new Integer(keyCode));
    }

    public static boolean isKeyHeld(int keyCode) {
        return heldKeys.contains(new Integer(keyCode));
    }

    /**
     * Keeps the point, in game coordinates, where the last touch went down.
     */
    public void onPointerDown(int x, int y) {
        pointerDownX = x;
        pointerDownY = y;
    }

    /**
     * The game's mode; 7 is play.
     */
    public static int getGameMode() {
        return gameMode;
    }

    /**
     * The codes held now, as Integers.
     */
    private static Vector heldKeys = new Vector();

    static int pointerDownX = -1;
    static int pointerDownY = -1;

    static int gameMode = 0;

    /**
     * The phone's model, as the phone reports it.
     */
    public static String deviceModel = System.getProperty("microedition.platform");

    /**
     * The screen shown now.
     */
    public static int screenState = 0;

    public static boolean confirmDialogShown = false;

    /**
     * 1 for the left confirm button, 0 for the right one, -1 for none.
     */
    public static int confirmChoice = -1;

    /**
     * The answer to the dialog shown, -1 while it is pending.
     */
    public static int dialogResult = -1;

    public static boolean confirmAvailable = false;

    public static int menuSelection = -1;

    public static int menuScrollOffset = 0;

    public static int pickSelection = -1;

    public static int itemCount = 0;

    public static int pageSize = 0;

    public static String[] optionEntries = new String[0];

    public static String[] shortEntries = new String[0];

    public static String[] menuEntries = new String[0];

    public static String[] pagedEntries = new String[0];

    public static boolean lastEntryEnabled = false;

    /**
     * The aim direction: odd while a direction is held, the even value one higher once it is let
     * go, 0 for none.
     */
    public static int directionSlot = 0;

    public static boolean rightSoftKeyShown = false;

    public static boolean fireButtonShown = false;

    public static boolean popupTouchEnabled = false;

    public static boolean touchReleased = false;

    public static boolean leftKeyLatched = false;

    public static boolean rightKeyLatched = false;

    public static boolean keysLatched = false;

    public static boolean specialButtonPressed = false;

    public static int stageIndex = 0;

    /**
     * A message waiting to be shown, null when none.
     */
    public static String pendingMessage = null;

    /**
     * The game's art is missing, so sprite 11, the buttons, is a blank placeholder whose frames
     * all have the soft keys' size, 55 by 32.
     */
    public static GameSprite[] sprites = new GameSprite[12];

    static {
        sprites[11] = new GameSprite(55, 32);
    }

    public static ControlPanel controlPanel = new ControlPanel();

    /**
     * The popup being shown, or null.
     */
    public static Popup popup = null;

    public static Player player = new Player();
}
