package unnamed;

/**
 * The strategy screen: only the members its callers call, filled by the strategy issues.
 */
public final class WarGameCanvas extends Screen {
    public WarGameCanvas(GameScreen app) {
        super(app);
    }

    public final void prepare() {
    }

    public final void newGame() {
    }

    public final void enterState(int s) {
    }

    public final void setArmy(Battle winner) {
    }

    public final boolean sendSms(String number, String text) {
        return false;
    }

    public final void handleConfirm(int id, boolean success) {
    }

    public final void paint() {
    }

    public final void handleKey() {
    }

    public final void loadImages() {
    }

    public final void releaseImages() {
    }

    public final void reset() {
    }
}
