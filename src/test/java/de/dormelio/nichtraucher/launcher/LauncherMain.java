package de.dormelio.nichtraucher.launcher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The README's start command (`exec:exec@start`): runs LauncherSession outside surefire, with stdin. */
public class LauncherMain {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LauncherSession.class);
        // Each failure prints its full stack trace; the exit code below then tells the caller
        // whether the session passed.
        for (Failure failure : result.getFailures()) {
            System.out.println("launcher failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1); // Robolectric leaves non-daemon threads behind
    }
}
