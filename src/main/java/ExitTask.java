/**
 * A worker thread that sleeps for a short time before destroying the app.
 */
public final class ExitTask implements Runnable
{
    /**
     * Reference to the thread running this task.
     */
    public static Thread exitThread;

    /**
     * Sleeps for two seconds, then destroys the MIDlet and runs the garbage collector.
     */
    public final void run()
    {
        try
        {
            // The delay gives pending screens or sounds time to finish before the app is
            // destroyed.
            Thread.sleep(2000);
        }
        catch (Exception ex)
        { }
		
        try
        {
            // false lets the MIDlet refuse destruction; a refusal or error is ignored.
            GameCanvas.midlet.destroyApp(false);
        }
        catch (Exception ex)
        { }

        System.gc();
    }
}
