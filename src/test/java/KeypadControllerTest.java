import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Drives the touch layer as the game's Canvas does: touch events, then update() once a frame.
 */
public class KeypadControllerTest {

    private static final int FIRE = '5';

    private GameState game;

    private KeypadController keypad;

    @Before
    public void setUp() {
        game = new GameState();
        keypad = KeypadController.getInstance(game);
        GameState.deviceModel = "";
        GameConfig.rotateScreen = false;
        GameState.confirmDialogShown = false;
        GameState.dialogResult = -1;
        GameState.confirmAvailable = false;
        GameState.menuSelection = -1;
        GameState.menuScrollOffset = 0;
        GameState.lastEntryEnabled = false;
        GameState.rightSoftKeyShown = false;
        GameState.fireButtonShown = false;
        GameState.popup = null;
        GameState.popupTouchEnabled = false;
        GameState.touchReleased = false;
        GameState.pendingMessage = null;
        GameState.gameMode = 0;
        GameState.player = new Player();
        CursorRenderer.firstCornerShown = false;
        CursorRenderer.secondCornerShown = false;
        // A screen with no keys that also ends the compact layout, so the next screen is built anew.
        enter(24);
        for (int code = -7; code <= '9'; code++) {
            game.releaseKey(code, false);
        }
    }

    private void enter(int screen) {
        GameState.screenState = screen;
        keypad.update();
    }

    private void down(int x, int y) {
        keypad.onTouchDown(x, y);
        keypad.update();
    }

    private void up(int x, int y) {
        keypad.onTouchUp(x, y);
        keypad.update();
    }

    private void tap(int x, int y) {
        down(x, y);
        up(x, y);
    }

    private void enterPlay() {
        GameState.gameMode = 7;
        GameState.player.active = true;
        GameState.player.controllable = true;
        enter(17);
    }

    @Test
    public void tapAnywhereSendsFiveOnLiftForOneUpdate() {
        int[] screens = {4, 23, 3};
        for (int i = 0; i < screens.length; i++) {
            enter(screens[i]);
            down(200, 100);
            assertFalse(GameState.isKeyHeld('5'));
            up(200, 100);
            assertTrue("screen " + screens[i], GameState.isKeyHeld('5'));
            keypad.update();
            assertFalse(GameState.isKeyHeld('5'));
        }
    }

    @Test
    public void confirmButtonsSetChoiceAndLiftSendsFire() {
        GameState.confirmDialogShown = true;
        // On screen 8 a dialog with a result adds no full-screen key.
        GameState.dialogResult = 0;
        int[] screens = {3, 6, 8, 12};
        for (int i = 0; i < screens.length; i++) {
            enter(screens[i]);
            down(100, 130);
            assertEquals(1, GameState.confirmChoice);
            up(100, 130);
            assertTrue("screen " + screens[i], GameState.isKeyHeld(FIRE));
            keypad.update();
            down(220, 130);
            assertEquals(0, GameState.confirmChoice);
            keypad.onTouchMove(220, 200);
            keypad.update();
            assertEquals(-1, GameState.confirmChoice);
            up(220, 200);
            assertFalse(GameState.isKeyHeld(FIRE));
            enter(0);
        }
    }

    @Test
    public void menuEntrySetsSelectionAndLiftSendsFire() {
        GameState.optionEntries = new String[3];
        GameState.shortEntries = new String[3];
        GameState.menuEntries = new String[3];
        GameState.pagedEntries = new String[3];
        GameState.menuScrollOffset = 2;
        // Screen, a point on its second entry, and the selection it gives.
        int[][] cases = {{8, 200, 90, 3}, {10, 200, 125, 1}, {11, 200, 90, 1}, {12, 200, 90, 3}, {13, 250, 90, 1}, {14, 200, 125, 1}};
        for (int i = 0; i < cases.length; i++) {
            enter(cases[i][0]);
            down(cases[i][1], cases[i][2]);
            assertEquals("screen " + cases[i][0], cases[i][3], GameState.menuSelection);
            up(cases[i][1], cases[i][2]);
            assertTrue("screen " + cases[i][0], GameState.isKeyHeld(FIRE));
            keypad.update();
            assertFalse(GameState.isKeyHeld(FIRE));
            enter(0);
        }
    }

    @Test
    public void menuScreenRules() {
        // Screen 11 leaves out the last entry until it is enabled.
        GameState.menuEntries = new String[3];
        enter(11);
        down(200, 140);
        assertEquals(-1, GameState.menuSelection);
        GameState.lastEntryEnabled = true;
        enter(0);
        enter(11);
        down(200, 140);
        assertEquals(2, GameState.menuSelection);
        up(200, 140);

        // Screen 12 gets page keys 2 and 8 only with more than 4 entries.
        GameState.pageSize = 4;
        GameState.pagedEntries = new String[4];
        enter(12);
        tap(200, 5);
        assertFalse(GameState.isKeyHeld('2'));
        GameState.pagedEntries = new String[5];
        enter(0);
        enter(12);
        tap(200, 5);
        assertTrue(GameState.isKeyHeld('2'));
        keypad.update();
        tap(200, 220);
        assertTrue(GameState.isKeyHeld('8'));
        keypad.update();

        // Screen 8 adds the full-screen key 5 once a dialog is pending.
        GameState.optionEntries = new String[1];
        enter(8);
        tap(20, 20);
        assertFalse(GameState.isKeyHeld('5'));
        GameState.confirmDialogShown = true;
        keypad.update();
        tap(20, 20);
        assertTrue(GameState.isKeyHeld('5'));
    }

    @Test
    public void itemsLieInTwoColumnsWithBottomAndCornerButtons() {
        GameState.itemCount = 5;
        GameState.pageSize = 6;
        CursorRenderer.firstCornerShown = true;
        CursorRenderer.secondCornerShown = true;
        enter(6);
        // Two items on the left, three on the right, then the bottom buttons beside x 58 and the
        // corner buttons against the right edge.
        int[][] points = {{20, 140}, {190, 100}, {190, 190}, {80, 220}, {30, 220}, {380, 190}, {380, 220}};
        int[] selections = {1, 2, 4, 5, 6, 7, 8};
        for (int i = 0; i < points.length; i++) {
            down(points[i][0], points[i][1]);
            assertEquals(selections[i], GameState.menuSelection);
            up(points[i][0], points[i][1]);
            assertTrue(GameState.isKeyHeld(FIRE));
            keypad.update();
        }
        // Only the first corner button takes the bottom place.
        CursorRenderer.secondCornerShown = false;
        enter(0);
        enter(6);
        down(380, 220);
        assertEquals(7, GameState.menuSelection);
        down(380, 190);
        assertEquals(-1, GameState.menuSelection);
    }

    @Test
    public void arrowScreensSendTheSideKeyOnLift() {
        // Screen, left x, right x, left code, right code.
        int[][] cases = {{7, 20, 370, '4', '6'}, {15, 10, 380, '4', '6'}, {18, 10, 380, '2', '8'}};
        for (int i = 0; i < cases.length; i++) {
            enter(cases[i][0]);
            tap(cases[i][1], 120);
            assertTrue("screen " + cases[i][0], GameState.isKeyHeld(cases[i][3]));
            keypad.update();
            tap(cases[i][2], 120);
            assertTrue("screen " + cases[i][0], GameState.isKeyHeld(cases[i][4]));
            keypad.update();
            tap(200, 120);
            assertFalse(GameState.isKeyHeld(cases[i][3]) || GameState.isKeyHeld(cases[i][4]));
        }
    }

    @Test
    public void softKeysArePlacedPerScreen() {
        enter(7);
        tap(20, 220);
        assertTrue(GameState.isKeyHeld(-6));
        keypad.update();
        tap(360, 220);
        assertTrue(GameState.isKeyHeld(-7));
        keypad.update();

        // Screen 10 shows only the right one.
        enter(10);
        assertFalse(keypad.getLeftSoftVisible());
        assertTrue(keypad.getRightSoftVisible());
        tap(20, 220);
        assertFalse(GameState.isKeyHeld(-6));

        // Screen 17 moves the left one to the top-left.
        enter(17);
        assertTrue(keypad.getCompactLayout());
        tap(20, 45);
        assertTrue(GameState.isKeyHeld(-6));
        keypad.update();

        // Screen 18 shows the left one only with the first corner button and confirmAvailable.
        CursorRenderer.firstCornerShown = true;
        enter(18);
        assertFalse(keypad.getLeftSoftVisible());
        assertTrue(keypad.getRightSoftVisible());
        GameState.confirmAvailable = true;
        enter(0);
        enter(18);
        assertTrue(keypad.getLeftSoftVisible());
        assertFalse(keypad.getRightSoftVisible());
        assertFalse(keypad.getCompactLayout());
    }

    @Test
    public void aimPadHoldsTheDirectionKeyAndSwapsAndReleasesIt() {
        enterPlay();
        down(60, 110);
        assertTrue(GameState.isKeyHeld('2'));
        assertEquals(3, GameState.directionSlot);
        assertEquals(3, KeypadController.getHeldDigit());
        keypad.onTouchMove(130, 180);
        keypad.update();
        assertFalse(GameState.isKeyHeld('2'));
        assertTrue(GameState.isKeyHeld('6'));
        up(130, 180);
        assertFalse(GameState.isKeyHeld('6'));
        assertEquals(10, GameState.directionSlot);
        assertEquals(0, KeypadController.getHeldDigit());
    }

    @Test
    public void aimPadRules() {
        enterPlay();
        int[][] points = {{130, 180}, {110, 230}, {60, 250}, {10, 230}, {-10, 180}, {10, 130}, {60, 110}, {110, 130}};
        char[] codes = {'6', '9', '8', '7', '4', '1', '2', '3'};
        for (int i = 0; i < points.length; i++) {
            down(points[i][0], points[i][1]);
            assertTrue("point " + i, GameState.isKeyHeld(codes[i]));
            up(points[i][0], points[i][1]);
            assertFalse(GameState.isKeyHeld(codes[i]));
        }
        // Within 12 pixels of the centre no key is held.
        down(71, 191);
        assertEquals(-9999, keypad.getDirectionKey());
        up(71, 191);
        // A touch beyond the pad holds nothing, and neither does the pad while a message is
        // pending.
        down(150, 180);
        assertFalse(GameState.isKeyHeld('6'));
        up(150, 180);
        GameState.pendingMessage = "message";
        down(130, 180);
        assertFalse(GameState.isKeyHeld('6'));
    }

    @Test
    public void playKeysFollowThePlayerAndThePopup() {
        // Keys 0 and 5 are placed only while no right soft key is shown.
        GameState.rightSoftKeyShown = true;
        enterPlay();
        down(300, 200);
        assertFalse(GameState.isKeyHeld('0'));
        up(300, 200);
        GameState.rightSoftKeyShown = false;
        // Then they are held while the finger stays on them.
        down(300, 200);
        assertTrue(GameState.isKeyHeld('0'));
        up(300, 200);
        assertFalse(GameState.isKeyHeld('0'));
        down(360, 200);
        assertTrue(GameState.isKeyHeld(FIRE));
        keypad.onTouchMove(200, 50);
        keypad.update();
        assertFalse(GameState.isKeyHeld(FIRE));
        up(200, 50);

        // A player who cannot act gets key 5 only as the fire button.
        GameState.player.active = false;
        down(360, 200);
        assertFalse(GameState.isKeyHeld(FIRE));
        up(360, 200);
        GameState.fireButtonShown = true;
        down(360, 200);
        assertTrue(GameState.isKeyHeld(FIRE));
        up(360, 200);
        GameState.fireButtonShown = false;

        // The popup's button sends 5 on lift, once an idle update has marked the touch released.
        GameState.popup = new Popup();
        GameState.popup.showing = true;
        GameState.popup.hasButton = true;
        GameState.popupTouchEnabled = true;
        keypad.update();
        down(360, 180);
        assertFalse(GameState.isKeyHeld(FIRE));
        up(360, 180);
        assertTrue(GameState.isKeyHeld(FIRE));
    }

    @Test
    public void touchingThePadDropsLatchedKeys() {
        enterPlay();
        game.pressKey('4', false);
        GameState.leftKeyLatched = true;
        GameState.keysLatched = true;
        down(60, 180);
        assertFalse(GameState.isKeyHeld('4'));
        assertFalse(GameState.leftKeyLatched);
        assertFalse(GameState.keysLatched);
    }

    @Test
    public void turnedScreenActsAtTheTurnedPoint() {
        GameConfig.rotateScreen = true;
        enter(7);
        // Raw (10, 50) acts at (50, 230), on the left soft key.
        tap(10, 50);
        assertTrue(GameState.isKeyHeld(-6));
        assertEquals(50, GameState.pointerDownX);
        assertEquals(230, GameState.pointerDownY);
    }

    @Test
    public void liftIsMadeUpOnTheSamsungAfterThreeIdleUpdates() {
        GameState.deviceModel = "SAMSUNG SGH-F480L";
        enter(4);
        down(200, 100);
        keypad.update();
        assertFalse(GameState.isKeyHeld('5'));
        keypad.update();
        assertTrue(GameState.isKeyHeld('5'));
    }

    @Test
    public void holdKeyTappedWithinOneUpdateIsStillPressed() {
        enterPlay();
        keypad.onTouchDown(300, 200);
        keypad.onTouchUp(300, 200);
        keypad.update();
        assertTrue(GameState.isKeyHeld('0'));
        keypad.update();
        assertFalse(GameState.isKeyHeld('0'));
    }

    @Test
    public void hitTestEdges() {
        // Keys take both edges; the row added later wins where keys overlap.
        enter(20);
        keypad.configureKeyEnabled(3, 100, 100, 50, 50);
        keypad.configureKeyEnabled(9, 150, 100, 50, 50);
        tap(150, 150);
        assertTrue(GameState.isKeyHeld('9'));
        assertFalse(GameState.isKeyHeld('3'));
        keypad.update();
        tap(100, 100);
        assertTrue(GameState.isKeyHeld('3'));
        keypad.update();

        // Regions leave out their right and bottom edges, and a lift on an edge sends nothing.
        GameState.optionEntries = new String[1];
        enter(13);
        down(370, 40);
        assertEquals(-1, GameState.menuSelection);
        down(200, 35);
        assertEquals(0, GameState.menuSelection);
        up(200, 35);
        assertFalse(GameState.isKeyHeld(FIRE));
    }

    @Test
    public void publicCalls() {
        enter(20);
        keypad.configureKey(3, 100, 100, 50, 50, 0);
        keypad.onTouchDown(120, 120);
        assertTrue(KeypadController.isPressing());
        keypad.update();
        assertTrue(keypad.isKeyPressed(3));
        assertTrue(GameState.isKeyHeld('3'));
        keypad.onTouchMove(121, 120);
        assertTrue(KeypadController.isDragging());
        keypad.hideKey(3);
        keypad.update();
        assertFalse(keypad.isKeyPressed(3));

        // reset() drops the touch, so a key under it is not pressed.
        keypad.configureKeyEnabled(4, 100, 100, 50, 50);
        keypad.onTouchDown(120, 120);
        keypad.reset();
        assertFalse(KeypadController.isPressing());
        keypad.update();
        assertFalse(keypad.isKeyPressed(4));
    }
}
