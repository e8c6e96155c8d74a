import org.junit.After;

/** Stops the launch a test started. */
public abstract class GameTestBase {
    /**
     * Runs after each test, failed ones too, so the next test does not meet a launch still
     * running.
     */
    @After
    public void stop() throws Exception {
        GameDriver.stop();
    }
}
