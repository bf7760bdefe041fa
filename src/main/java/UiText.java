/**
 * Texts of the ad screen's fallback page, shown when the ad server cannot be reached.
 */
final class UiText {
    /**
     * Tests find the fallback screen by this title.
     */
    static final String title = "No connection";
    static final String message = "The ads could not be loaded. Continue to the game.";
}
