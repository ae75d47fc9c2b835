package app.lanvotia.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents.Event;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    Application app;
    Probe probe;
    ShadowNotificationManager nm;

    @Before
    public void setUp() {
        Keystore.register();
        app = RuntimeEnvironment.getApplication();
        probe = new Probe(app);
        nm = shadowOf(app.getSystemService(NotificationManager.class));
    }

    void runDaily() throws Exception {
        Daily daily = Robolectric.buildService(Daily.class).create().get();
        assertTrue(daily.onStartJob(null));
        for (int i = 0; i < 400 && !shadowOf(daily).getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue(shadowOf(daily).getIsJobFinished());
    }

    @Test
    public void dailyAnnouncesYesterdayOncePerDayOnlyWhenAuto() throws Exception {
        MainTest.grant(app);
        runDaily();
        assertNull(nm.getNotification(42));
        probe.pref.edit().putBoolean("auto", true).commit();
        runDaily();
        String yesterday = LocalDate.now().minusDays(1).toString();
        assertEquals(yesterday, new JSONObject(probe.secret("daily", "{}")).getString("selected"));
        Intent open = shadowOf(nm.getNotification(42).contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("yesterday", false));
        app.getSystemService(NotificationManager.class).cancelAll();
        runDaily();
        assertNull(nm.getNotification(42));
    }

    JSONObject pane(int days, long today) throws Exception {
        JSONObject metrics = new JSONObject().put(LocalDate.now().toString(), new JSONObject().put("netSamples", 1).put("rx", today));
        for (int i = 1; i <= days; i++)
            metrics.put(LocalDate.now().minusDays(i).toString(), new JSONObject().put("netSamples", 1).put("rx", 80L << 20).put("tx", 20L << 20));
        return new JSONObject().put("metrics", metrics);
    }

    @Test
    public void spikeNeedsFiveDaysTwiceTheMedianAndIsSentOncePerDay() throws Exception {
        Daily daily = Robolectric.buildService(Daily.class).create().get();
        daily.checkSpike(probe, pane(4, 1L << 30));
        daily.checkSpike(probe, pane(5, 199L << 20));
        assertNull(nm.getNotification(43));
        daily.checkSpike(probe, pane(5, 200L << 20));
        assertTrue(nm.getNotification(43) != null);
        app.getSystemService(NotificationManager.class).cancelAll();
        daily.checkSpike(probe, pane(5, 1L << 30));
        assertNull(nm.getNotification(43));
    }

    StatusBarNotification note(String pkg, int id, boolean ongoing) {
        Notification n = new Notification();
        if (ongoing) n.flags |= Notification.FLAG_ONGOING_EVENT;
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, n, UserHandle.getUserHandleForUid(Process.myUid()), null, 0);
    }

    @Test
    public void counterCountsEachKeyOnceUntilRemovedAndSkipsOngoingAndOwn() throws Exception {
        Counter counter = Robolectric.buildService(Counter.class).create().get();
        counter.onNotificationPosted(note("com.chat", 1, false));
        counter.onNotificationPosted(note("com.chat", 1, false));
        counter.onNotificationPosted(note("com.chat", 2, true));
        counter.onNotificationPosted(note(app.getPackageName(), 3, false));
        counter.onNotificationRemoved(note("com.chat", 1, false));
        counter.onNotificationPosted(note("com.chat", 1, false));
        assertEquals("{\"com.chat\":2}", probe.secret("n" + LocalDate.now(), "{}"));
        MainTest.grant(app);
        assertTrue(MainTest.screen(MainTest.open(new Intent()).text).contains("الإشعارات:\n• com.chat: 2\n"));
    }

    @Test
    public void sessionsEndOnScreenOffKeyguardAndAnotherAppAndShortOnesDrop() throws Exception {
        long t = System.currentTimeMillis() - 3_600_000;
        MainTest.event(app, "a", Event.MOVE_TO_FOREGROUND, t);
        MainTest.event(app, "", Event.KEYGUARD_SHOWN, t + 5000);
        MainTest.event(app, "b", Event.MOVE_TO_FOREGROUND, t + 6000);
        MainTest.event(app, "", Event.KEYGUARD_HIDDEN, t + 7000);
        MainTest.event(app, "c", Event.MOVE_TO_FOREGROUND, t + 8000);
        MainTest.event(app, "d", Event.MOVE_TO_FOREGROUND, t + 8500);
        MainTest.event(app, "", Event.SCREEN_NON_INTERACTIVE, t + 10500);
        MainTest.event(app, "e", Event.MOVE_TO_FOREGROUND, t + 11000);
        JSONObject report = probe.collect();
        assertEquals("[[" + t + ",5,\"a\",\"a\",0],[" + (t + 8500) + ",2,\"d\",\"d\",0]]", report.getJSONArray("rows").toString());
        assertEquals("[" + (t + 7000) + "]", report.getJSONArray("unlocks").toString());
    }

    @Test
    public void refreshCarriesOnlyRecentHistoryThatEndsBeforeTheNewData() throws Exception {
        MainTest.grant(app);
        long t = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), old = t - 400L * 86_400_000;
        MainTest.event(app, "", Event.KEYGUARD_HIDDEN, t);
        MainTest.event(app, "new", Event.MOVE_TO_FOREGROUND, t);
        MainTest.event(app, "", Event.SCREEN_NON_INTERACTIVE, t + 60_000);
        probe.save("history", new JSONObject().put("rows", new JSONArray()
                        .put(new JSONArray().put(old).put(60).put("x").put("ancient").put(0))
                        .put(new JSONArray().put(t - 600_000).put(300).put("x").put("kept").put(0))
                        .put(new JSONArray().put(t - 600_000).put(700).put("x").put("overlap").put(0)))
                .put("unlocks", new JSONArray().put(old).put(t - 1000).put(t + 1000)).toString());
        JSONObject report = new JSONObject(probe.refresh());
        JSONArray rows = report.getJSONArray("rows");
        assertEquals(2, rows.length());
        assertEquals("kept", rows.getJSONArray(1).getString(3));
        assertEquals("[" + t + "," + (t - 1000) + "]", report.getJSONArray("unlocks").toString());
    }

    @Test
    public void linkRefusesBadCodesAndPublicAddressesBeforeConnecting() {
        String hex = "00112233445566778899aabbccddeeff";
        for (String code : new String[]{"127.0.0.1 abc", "127.0.0.1", "8.8.8.8 " + hex, "100.128.0.1 " + hex})
            assertEquals(code, IOException.class, assertThrows(IOException.class, () -> Link.exchange(code, "{}")).getClass());
    }
}
