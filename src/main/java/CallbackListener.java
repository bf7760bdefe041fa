/**
 * Told when an ad operation starts, finishes or fails.
 */
interface CallbackListener {
    void onStart();

    void onFinish();

    /**
     * Called in place of onFinish when the step fails.
     */
    void onError(Exception exception);
}
