/**
 * The panel of play controls on screen 17. The touch layer sets its state when the screen is
 * entered.
 */
public class ControlPanel {

    public final void setState(int state, int step) {
        this.state = state;
        this.step = step;
    }

    int state = 0;

    int step = 0;
}
