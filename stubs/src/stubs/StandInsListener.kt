/*
 * Starts the stand-ins (StandIns) once, before the first test of a Maven test run (surefire's `listener`).
 */
package stubs

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class StandInsListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        StandIns.start()
    }
}
