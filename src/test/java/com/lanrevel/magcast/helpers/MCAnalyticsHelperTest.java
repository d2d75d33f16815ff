/*
 * Checks that logEvent sends exactly one hit, read back from the log under tag GAv4, whose message
 * joins the tracking id, the screenview hit type and the event name.
 */
package com.lanrevel.magcast.helpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MCAnalyticsHelperTest {

    @Test
    public void sendsOneScreenViewNamedByTheEvent() {
        MCAnalyticsHelper.logEvent("Issue 12 opened", true, RuntimeEnvironment.getApplication());

        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GAv4");
        assertEquals(1, hits.size());
        assertEquals("UA-00000000-1 screenview: Issue 12 opened", hits.get(0).msg);
    }
}
