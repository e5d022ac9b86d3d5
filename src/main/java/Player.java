/**
 * The player.
 */
public class Player {

    public final boolean isActive() {
        return active;
    }

    boolean active = false;

    /**
     * The action under way, -1 for no action.
     */
    public int actionId = -1;

    public boolean controllable = false;
}
