/**
 * One of the game's sprites, measured by its frames. The game's art is missing, so a sprite here
 * is a blank placeholder: its frames all have one size and each animation shows one frame, the
 * one with the animation's number.
 */
public class GameSprite {

    public GameSprite(int frameWidth, int frameHeight) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /**
     * The frame that an animation shows at a step.
     */
    public final int getFrameIndex(int animation, int step) {
        return animation;
    }

    public final int getFrameWidth(int frame) {
        return frameWidth;
    }

    public final int getFrameHeight(int frame) {
        return frameHeight;
    }

    private int frameWidth;

    private int frameHeight;
}
