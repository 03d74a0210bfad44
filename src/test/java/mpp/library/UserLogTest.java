/*
 * Checks that UserLog keeps only the newest 2000 records once more than MaxRecords are written,
 * and that its LogWatcher hears of each addition and of a single removal.
 */
package mpp.library;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserLogTest {

    @Test
    public void trimmingKeepsNewestAndReportsRemovedCount() {
        final List<String> calls = new ArrayList<>();
        UserLog.clear();
        UserLog.setLogWatcher(new UserLog.LogWatcher() {
            public void logRecordAdded(UserLog.LogRecord logRecord) {
                calls.add("added " + logRecord.getEvent());
            }

            public void recordsRemoved(int idx, int count) {
                calls.add("removed " + idx + " " + count);
            }
        });
        try {
            // The loop bound is inclusive, so it writes MaxRecords + 1 records, r0 to r3000; the
            // assertions below imply MaxRecords is 3000.
            for (int i = 0; i <= UserLog.MaxRecords; i++)
                UserLog.writeLog("r" + i);
            assertEquals(2000, UserLog.size());
            assertEquals("r3000", UserLog.getLogRecord(0).getEvent());
            assertEquals("r1001", UserLog.getLogRecord(1999).getEvent());
            assertNull(UserLog.getLogRecord(2000));
            assertEquals("r3000", UserLog.getLogRecords()[0].getEvent());
            // 3001 added calls plus one removed call, so the trim happens once, after the final
            // write.
            assertEquals(3002, calls.size());
            assertEquals("added r3000", calls.get(3000));
            // 3001 written minus 1001 removed leaves the 2000 asserted above.
            assertEquals("removed 0 1001", calls.get(3001));
        } finally {
            // UserLog state is static, so the watcher and records are reset for later tests.
            UserLog.setLogWatcher(null);
            UserLog.clear();
        }
    }
}
