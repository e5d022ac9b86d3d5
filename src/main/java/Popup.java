/**
 * A popup the game shows over a screen.
 */
public class Popup {

    public final boolean isShowing() {
        return showing;
    }

    boolean showing = false;

    /**
     * True when the popup has a button that a touch can press.
     */
    public boolean hasButton = false;
}
