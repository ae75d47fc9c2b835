package app.lanvotia.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    Application app;

    @Before
    public void setUp() {
        Keystore.register();
        app = RuntimeEnvironment.getApplication();
    }

    static void grant(Application app) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    static void event(Application app, String pkg, int type, long when) {
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(ShadowUsageStatsManager.EventBuilder
                .buildEvent().setPackage(pkg).setEventType(type).setTimeStamp(when).build());
    }

    static Main open(Intent intent) throws Exception {
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        settle(main);
        return main;
    }

    static void settle(Main main) throws Exception {
        Thread job;
        do {
            job = main.job;
            if (job != null) job.join();
            shadowOf(Looper.getMainLooper()).idle();
        } while (job != main.job);
    }

    static String screen(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder();
        if (view instanceof TextView) b.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(screen(((ViewGroup) view).getChildAt(i)));
        return b.toString();
    }

    static void click(Main main, String label) {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v instanceof Button) v.performClick();
    }

    @Test
    public void openingSchedulesDailyAsksNotificationsAndGatesWithoutUsageAccess() throws Exception {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        Main main = open(new Intent());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(main.job);
        assertTrue(screen(main.text).contains("إذن الوصول إلى الاستخدام"));
        click(main, "منح إذن");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void reportShowsTheDaysScreenTimePerAppAndUnlocks() throws Exception {
        grant(app);
        long start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 60_000;
        event(app, "", UsageEvents.Event.KEYGUARD_HIDDEN, start);
        event(app, "com.chat", UsageEvents.Event.MOVE_TO_FOREGROUND, start);
        event(app, "com.video", UsageEvents.Event.MOVE_TO_FOREGROUND, start + 600_000);
        event(app, "", UsageEvents.Event.SCREEN_NON_INTERACTIVE, start + 4_200_000);
        String text = screen(open(new Intent()).text);
        assertTrue(text, text.contains("وقت الشاشة: 1 س 10 د\n• com.video: 1 س 0 د\n• com.chat: 0 س 10 د"));
        assertTrue(text, text.contains("مرات فتح القفل: 1"));
        assertTrue(text, text.contains("المزامنة: غير مربوط"));
    }

    @Test
    public void yesterdayShowsTheSavedDailyPane() throws Exception {
        LocalDate day = LocalDate.now().minusDays(1);
        long start = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + 60_000;
        new Probe(app).save("daily", new JSONObject().put("selected", day.toString())
                .put("rows", new JSONArray().put(new JSONArray().put(start).put(120).put("Old").put("com.old").put(0)))
                .put("unlocks", new JSONArray()).toString());
        String text = screen(Robolectric.buildActivity(Main.class, new Intent().putExtra("yesterday", true)).create().get().text);
        assertTrue(text, text.startsWith(day + "\nوقت الشاشة: 0 س 2 د\n• Old: 0 س 2 د"));
    }

    public static class Docs extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            if (id.equals("root")) {
                c.addRow(new Object[]{"sub", "sub", DocumentsContract.Document.MIME_TYPE_DIR, 0});
                c.addRow(new Object[]{"small", "small.txt", "text/plain", 5L << 20});
                for (int i = 0; i < 8; i++) c.addRow(new Object[]{"f" + i, "file" + i + ".mp4", "video/mp4", (10L + i) << 20});
            } else c.addRow(new Object[]{"deep", "deep.zip", "application/zip", 50L << 20});
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void scanKeepsTheEightLargestFilesOfTheWholeTree() throws Exception {
        grant(app);
        Robolectric.buildContentProvider(Docs.class).create("docs");
        Main main = open(new Intent());
        click(main, "الملفات الكبيرة");
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildTreeDocumentUri("docs", "root")));
        settle(main);
        String text = screen(main.text);
        assertTrue(text, text.contains("• deep.zip: 50 ميغابايت") && text.contains("• file1.mp4: 11 ميغابايت"));
        assertFalse(text, text.contains("file0.mp4") || text.contains("small.txt"));
    }

    @Test
    public void backupRestoresWithItsPassphraseOnly() throws Exception {
        Main main = open(new Intent());
        Probe probe = new Probe(app);
        probe.writeSecret("pair", "10.0.0.2 00112233445566778899aabbccddeeff");
        shadowOf(main).getNextStartedActivityForResult();
        click(main, "نسخ احتياطي");
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(screen(main.note).contains("كلمة مرور"));

        Uri file = Uri.parse("content://files/backup");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(file, out);
        main.pass.setText("right");
        click(main, "نسخ احتياطي");
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        settle(main);
        probe.writeSecret("pair", "changed");

        shadowOf(app.getContentResolver()).registerInputStreamSupplier(file, () -> new ByteArrayInputStream(out.toByteArray()));
        main.pass.setText("wrong");
        click(main, "استعادة");
        pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        settle(main);
        assertTrue(screen(main.note).contains("تحقق من كلمة المرور"));
        assertEquals("changed", probe.secret("pair", ""));

        main.pass.setText("right");
        click(main, "استعادة");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
        settle(main);
        assertEquals("10.0.0.2 00112233445566778899aabbccddeeff", probe.secret("pair", ""));
    }

    @Test
    public void syncsWithThePairedPcAndWaitsOnAWrongCode() throws Exception {
        grant(app);
        File file = File.createTempFile("plan", ".json");
        Files.writeString(file.toPath(), "{\"math\":{\"updated\":7,\"topic\":\"algebra\"}}");
        Pc pc = new Pc("127.0.0.1", file);
        try {
            new Probe(app).writeSecret("pair", pc.code);
            assertTrue(screen(open(new Intent()).text).contains("المزامنة: تمت المزامنة"));
            assertEquals("algebra", StudyPlan.read(app).getJSONObject("math").getString("topic"));
            new Probe(app).writeSecret("pair", pc.code.replaceAll(".$", pc.code.endsWith("0") ? "1" : "0"));
            assertTrue(screen(open(new Intent()).text).contains("المزامنة: بانتظار اللاب"));
        } finally {
            pc.server.close();
        }
    }
}
