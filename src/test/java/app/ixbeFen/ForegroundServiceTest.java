/*
 * Checks two things about ForegroundService. First, the application's onCreate starts it, and its
 * check logs once at once and again ten seconds later on its own looper. Second, getPingResult
 * returns ping statistics for a reachable host and null for a name that does not resolve.
 */
package app.ixbeFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    @Test
    public void appStartsCheckThatLogsEveryTenSeconds() {
        // Robolectric runs Application.onCreate before the test, so the first started service is
        // the one it requested.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        // Passes flags 0 and start id 1; this start is what begins the repeating check.
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1);
        // The check and its ping run on the service's own thread, not on the main thread.
        Looper check = ShadowLooper.getAllLoopers().stream().filter(looper -> looper.getThread().getName().equals(ForegroundService.TAG)).findFirst().get();
        shadowOf(check).idle();
        // Idling without moving the clock runs only the immediate check, giving one log line.
        assertEquals(1, ShadowLog.getLogsForTag(ForegroundService.TAG).size());
        // Moving that looper's clock ten seconds runs the next scheduled check and adds a second
        // line.
        shadowOf(check).idleFor(Duration.ofSeconds(10));
        assertEquals(2, ShadowLog.getLogsForTag(ForegroundService.TAG).size());
        service.destroy();
    }

    @Test
    public void pingResultGivesStatisticsOrNull() {
        String result = ForegroundService.getPingResult("localhost");
        assertTrue(result, result.startsWith("localhost ping statistics \n3 packets transmitted, 3 received") && result.contains("\nmin/avg/max/mdev = "));
        // Names under .invalid never resolve, so the ping fails and the method returns null.
        assertNull(ForegroundService.getPingResult("no-such-host.invalid"));
    }
}
