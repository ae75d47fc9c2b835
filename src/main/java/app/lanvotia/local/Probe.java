/*
 * Gathers usage data on the device and builds one JSON report from it. collect() turns the last
 * fifteen days of usage events into foreground sessions and unlock times. refresh() merges those
 * with the stored history and adds launcher apps that have no sessions, per-day metrics from
 * metrics() and the result of the last scan(). When a pair value is stored, refresh() also sends
 * the report through Link and saves the reply. Stored values all go through
 * secret()/writeSecret(), which use cached() and save() and move any matching SharedPreferences
 * entry into a file.
 */
package app.lanvotia.local;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps the application context of whatever Context is passed in, so system-service, file and
 * preference calls all resolve against the app and not against the caller.
 */
class Probe extends ContextWrapper {
    /**
     * Static, so refresh() calls from every Probe instance run one at a time while it holds this
     * lock.
     */
    final static Object guard = new Object();
    /**
     * Package-to-label cache filled by label(). It belongs to one instance and is never cleared.
     */
    Map<String, String> labels = new HashMap<>();
    /**
     * Fallback store: secret() reads a key here only when no file of that name exists, and then
     * moves the entry into a file.
     */
    SharedPreferences pref;

    Probe(Context base) {
        super(base.getApplicationContext());
        pref = getSharedPreferences("local", MODE_PRIVATE);
    }

    /**
     * True only when the usage-stats app op is MODE_ALLOWED for this uid; a default or ignored
     * mode counts as denied, and refresh() then throws.
     */
    boolean allowed() {
        AppOpsManager m = getSystemService(AppOpsManager.class);
        return m.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Sums received and sent bytes over all buckets of one network type's summary, and adds each
     * bucket's total to traffic under the app label. Calling it for Wi-Fi and then mobile on the
     * same traffic object merges both. On success acc gets this type's total under key, running
     * rx/tx sums and netSamples=1. Any exception skips the acc update and returns an empty string.
     */
    String network(JSONObject acc, long start, long end, int type, String key, JSONObject traffic) {
        try (NetworkStats s = getSystemService(NetworkStatsManager.class).querySummary(type, null, start, end)) {
            NetworkStats.Bucket b = new NetworkStats.Bucket();
            long r = 0, t = 0;
            while (s.hasNextBucket() && s.getNextBucket(b)) {
                long rs = b.getRxBytes(), ts = b.getTxBytes();
                t += ts;
                r += rs;
                String[] pkgs = getPackageManager().getPackagesForUid(b.getUid());
                // A uid with no packages is named "UID n"; a shared uid is credited to its first
                // package's label.
                String name = pkgs == null || pkgs.length == 0 ? "UID " + b.getUid() : label(pkgs[0]);
                traffic.put(name, traffic.optLong(name) + rs + ts);
            }
            acc.put(key, r + t)
                    .put("rx", acc.optLong("rx") + r)
                    .put("tx", acc.optLong("tx") + t)
                    .put("netSamples", 1);
            return key;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds one object per date, keyed by its ISO date, for today and the 14 days before it, and
     * writes each back to its m<date> file. It then adds older stored m files and deletes m or n
     * files older than 370 days.
     */
    JSONObject metrics() throws Exception {
        LocalDate today = LocalDate.now();
        ZoneId zone = ZoneId.systemDefault();
        JSONObject all = new JSONObject();
        for (int i = 0; i < 15; i++) {
            LocalDate item = today.minusDays(i);
            String k = item.toString();
            String key = "m" + k;
            JSONObject o = new JSONObject(secret(key, "{}"));
            // Today and yesterday are always queried again; an older day is queried only until a
            // netSamples value has been stored for it.
            if (i < 2 || !o.has("netSamples")) {
                long start = item.atStartOfDay(zone).toInstant().toEpochMilli();
                // For today the window ends now, not at the next midnight.
                long end = Math.min(System.currentTimeMillis(),
                        item.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli());
                // Wi-Fi and mobile totals accumulate into the same object
                JSONObject traffic = new JSONObject(), net = new JSONObject();
                network(net, start, end, ConnectivityManager.TYPE_WIFI, "wifi", traffic);
                network(net, start, end, ConnectivityManager.TYPE_MOBILE, "mobile", traffic);
                // Copied only when at least one query succeeded, so a day where both fail gets no
                // netSamples and is tried again on the next call.
                if (net.has("netSamples")) {
                    Iterator<String> names = net.keys();
                    while (names.hasNext()) {
                        String n = names.next();
                        o.put(n, net.get(n));
                    }
                    o.put("traffic", traffic);
                }
            }
            // Memory, storage and battery figures are a snapshot, taken only for today's entry.
            if (i == 0) {
                ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
                getSystemService(ActivityManager.class).getMemoryInfo(mem);
                o.put("ram", mem.totalMem - mem.availMem)
                        .put("capacity", mem.totalMem);
                StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
                o.put("free", stat.getAvailableBytes())
                        .put("total", stat.getTotalBytes());
                BatteryManager battery = getSystemService(BatteryManager.class);
                int level = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                if (level >= 0 && level <= 100) {
                    boolean charging = battery.isCharging();
                    // Drop accumulates only when neither the stored reading nor the current one is
                    // charging. Example: stored level 80, current 72 gives drop += 8. A rise adds
                    // 0, and with no stored level the current level is used, so nothing is added.
                    if (!charging && !o.optBoolean("charging"))
                        o.put("drop", o.optInt("drop") + Math.max(0, o.optInt("level", level) - level));
                    o.put("level", level).put("charging", charging);
                    // A null receiver returns the last sticky battery broadcast without
                    // registering anything; the extras default to 0 or -1 when absent.
                    Intent b = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    if (b != null) o.put("health", b.getIntExtra(BatteryManager.EXTRA_HEALTH, 0))
                            .put("temperature", b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1))
                            .put("cycles", b.getIntExtra("android.os.extra.CYCLE_COUNT", -1));
                }
            }
            // Notification data lives in a separate n<date> file and is attached only when it is
            // not an empty object.
            String notice = secret("n" + k, "{}");
            if (!notice.equals("{}")) o.put("notifications", new JSONObject(notice));
            all.put(k, o);
            writeSecret(key, o.toString());
        }
        // Only names of the form m or n followed by yyyy-mm-dd match. With this fixed format,
        // comparing the date strings as text gives date order.
        for (String key : fileList()) {
            if (!key.matches("[mn][0-9]{4}-[0-9]{2}-[0-9]{2}")) continue;
            String day = key.substring(1);
            if (day.compareTo(today.minusDays(370).toString()) < 0) deleteFile(key);
            else if (key.startsWith("m") && !all.has(day)) all.put(day, new JSONObject(secret(key, "{}")));
        }
        return all;
    }

    /**
     * Returns the file's text, or the literal string "null" when the file is missing or
     * unreadable; secret() treats that as absent. Data without the WQ prefix, or of 4 bytes or
     * fewer, is read as UTF-8 and rewritten through save(). If that rewrite throws, the call also
     * returns "null".
     */
    String cached(String file) {
        try (FileInputStream input = openFileInput(file)) {
            byte[] data = Vault.read(input);
            // a "WQ" header marks an encrypted file; plain files are re-saved encrypted
            boolean encrypted = data.length > 4 && data[0] == 'W' && data[1] == 'Q';
            String value = encrypted
                    ? Vault.decrypt(data, Vault.key()) : new String(data, StandardCharsets.UTF_8);
            if (!encrypted) save(file, value);
            return value;
        } catch (Exception e) {
            return "null";
        }
    }

    /**
     * AtomicFile leaves the old file in place until finishWrite, so a failed write discards the
     * partial data and rethrows the cause as IOException.
     */
    void save(String file, String value) throws IOException {
        AtomicFile box = new AtomicFile(new File(getFilesDir(), file));
        FileOutputStream output = null;
        try {
            byte[] data = Vault.encrypt(value, Vault.key());
            output = box.startWrite();
            output.write(data);
            box.finishWrite(output);
        } catch (Exception e) {
            if (output != null) box.failWrite(output);
            throw new IOException(e);
        }
    }

    /**
     * Reads the file first, then a preference entry of the same name, which is migrated to a file
     * on first read. defaultValue is returned only when neither exists.
     */
    String secret(String file, String defaultValue) {
        String value = cached(file);
        if (!"null".equals(value)) return value;
        if (!pref.contains(file)) return defaultValue;
        value = pref.getString(file, defaultValue);
        writeSecret(file, value);
        return value;
    }

    /**
     * The preference entry is removed only after the file write succeeded. Failures become
     * IllegalStateException, which aborts callers such as metrics() and scan().
     */
    void writeSecret(String file, String value) {
        try {
            save(file, value);
            pref.edit().remove(file).apply();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    String refresh() throws Exception {
        synchronized (guard) {
            // Without usage access the whole refresh fails before anything is read or written.
            if (!allowed()) throw new IOException();
            JSONObject report = collect(), old;
            JSONArray rows = report.getJSONArray("rows"), oldRows, oldUnlocks, unlocks;
            Set<String> known = new HashSet<>();
            long cutoff = System.currentTimeMillis() - 370L * 24 * 60 * 60 * 1000;
            // New data covers only 15 days, so older rows and unlocks are carried over from the
            // stored history if they are within 370 days. A carried row must also end no later
            // than the start of the first new row. Example: with first new start T, an old row at
            // T−600000 ms lasting 300 s is kept, and one lasting 700 s is dropped. Any parse
            // failure, such as no history yet, keeps only the new data. Carried items are appended
            // after the new ones.
            try {
                old = new JSONObject(cached("history"));
                oldRows = old.getJSONArray("rows");
                oldUnlocks = old.getJSONArray("unlocks");
                unlocks = report.getJSONArray("unlocks");
                long firstStart = rows.length() == 0 ? System.currentTimeMillis() : rows.getJSONArray(0).getLong(0);
                for (int i = 0; i < oldRows.length(); i++) {
                    JSONArray row = oldRows.getJSONArray(i);
                    long start = row.getLong(0);
                    if (start >= cutoff && start + row.getLong(1) * 1000L <= firstStart) rows.put(row);
                }
                long firstUnlock = unlocks.length() == 0 ? System.currentTimeMillis() : unlocks.getLong(0);
                for (int i = 0; i < oldUnlocks.length(); i++) {
                    long unlock = oldUnlocks.getLong(i);
                    if (unlock >= cutoff && unlock < firstUnlock) unlocks.put(unlock);
                }
            } catch (Exception ignored) {
            }
            // Saved before studyPlan and the other extras are added, so the history holds only the
            // device, rows, unlocks and at fields.
            save("history", report.toString());
            for (int i = 0; i < rows.length(); i++) known.add(rows.getJSONArray(i).getString(3));
            JSONArray unused = new JSONArray();
            Intent launches = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // Lists by label each launcher app whose package has no row. known.add also stops an
            // app with several launcher activities from appearing twice.
            for (ResolveInfo app : getPackageManager().queryIntentActivities(launches, 0)) {
                String pkg = app.activityInfo.packageName;
                if (known.add(pkg)) unused.put(label(pkg));
            }
            report.put("unused", unused).put("metrics", metrics());
            String pair = secret("pair", "");
            String status = "غير مربوط";
            // Status stays at its default when no pair is stored, and also when the pair changed
            // during the exchange. The reply must name device "windows". It is merged and saved
            // only if the pair read again afterwards is unchanged; otherwise the pc file is
            // deleted. Any exception sets the waiting status.
            if (!pair.isEmpty()) try {
                report.put("studyPlan", StudyPlan.read(this));
                String reply = Link.exchange(pair, report.toString());
                if (!"windows".equals(new JSONObject(reply).getString("device"))) throw new IOException();
                if (pair.equals(secret("pair", ""))) {
                    StudyPlan.merge(this, new JSONObject(reply).optJSONObject("studyPlan"));
                    save("pc", reply);
                    status = "تمت المزامنة";
                } else deleteFile("pc");
            } catch (Exception e) {
                status = "بانتظار اللاب • راجع الشبكة وكود الربط";
            }
            // studyPlan was added only for the exchange and is not part of the returned report.
            report.remove("studyPlan");
            report.put("sync", status);
            String scan = secret("scan", "{}");
            if (!scan.equals("{}")) report.put("scan", new JSONObject(scan));
            return report.toString();
        }
    }

    /**
     * Walks the document tree breadth-first and keeps the eight largest files of at least 10 MiB,
     * storing them as name-to-size JSON under scan for refresh() to attach. Sizes are TreeMap
     * keys, so two files of equal size keep only the later one.
     */
    void scan(Uri folder) throws Exception {
        ArrayDeque<String> pending = new ArrayDeque<>();
        pending.add(DocumentsContract.getTreeDocumentId(folder));
        TreeMap<Long, String> largest = new TreeMap<>();
        // at most limit entries are visited across the whole tree
        int scanned = 0, limit = 20000;
        while (!pending.isEmpty() && scanned < limit) {
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(folder, pending.remove());
            try (Cursor c = getContentResolver().query(children, new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
                while (c != null && c.moveToNext()) {
                    // Files and folders both count toward the limit; reaching it stops even
                    // partway through a folder's listing.
                    if (scanned++ >= limit) break;
                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2)))
                        pending.add(c.getString(0));
                    else if (c.getLong(3) >= 10L * 1024 * 1024) {
                        largest.put(c.getLong(3), c.getString(1));
                        // Once a ninth entry arrives the smallest is dropped, so the map always
                        // holds the largest eight seen so far.
                        if (largest.size() > 8) largest.pollFirstEntry();
                    }
                }
            }
        }
        JSONObject result = new JSONObject();
        for (Map.Entry<Long, String> item : largest.entrySet()) result.put(item.getValue(), item.getKey());
        writeSecret("scan", result.toString());
    }

    /**
     * Resolves each package's label once. A package that can't be resolved is labelled with its
     * package name, and that fallback is cached as well.
     */
    String label(String pkg) {
        if (!labels.containsKey(pkg)) {
            String name;
            try {
                name = getPackageManager().getApplicationLabel(
                        getPackageManager().getApplicationInfo(pkg, 0)).toString();
            } catch (Exception e) {
                name = pkg;
            }
            labels.put(pkg, name);
        }
        return labels.get(pkg);
    }

    /**
     * Replays the last 15 days of usage events: current holds the foreground app and started holds
     * its start time. Each KEYGUARD_HIDDEN timestamp is recorded as an unlock. Throws when the
     * event query returns null.
     */
    JSONObject collect() throws Exception {
        long to = System.currentTimeMillis();
        UsageEvents events = getSystemService(UsageStatsManager.class)
                .queryEvents(to - 15L * 24 * 60 * 60 * 1000, to);
        if (events == null) throw new IOException();
        JSONArray rows = new JSONArray(), unlocks = new JSONArray();
        UsageEvents.Event event = new UsageEvents.Event();
        String current = null;
        long started = 0;
        boolean stopped = false, blocked = false;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            long when = event.getTimeStamp();
            int type = event.getEventType();
            String app = event.getPackageName();
            // The flags are updated before the close and open checks below. After the screen turns
            // on with the keyguard shown, blocked stays true until KEYGUARD_HIDDEN, so foreground
            // events in between start no session.
            if (type == UsageEvents.Event.SCREEN_INTERACTIVE) stopped = false;
            if (type == UsageEvents.Event.KEYGUARD_HIDDEN) {
                unlocks.put(when);
                stopped = false;
                blocked = false;
            }
            if (type == UsageEvents.Event.SCREEN_NON_INTERACTIVE) stopped = true;
            if (type == UsageEvents.Event.KEYGUARD_SHOWN) blocked = true;
            if (type == UsageEvents.Event.DEVICE_SHUTDOWN || type == UsageEvents.Event.DEVICE_STARTUP) {
                stopped = false;
                blocked = false;
            }
            // Closing is checked before opening. When another app comes to the foreground, the old
            // session ends and the new one starts at the same timestamp.
            if (current != null && (type == UsageEvents.Event.SCREEN_NON_INTERACTIVE
                    || type == UsageEvents.Event.KEYGUARD_SHOWN
                    || type == UsageEvents.Event.DEVICE_SHUTDOWN
                    || type == UsageEvents.Event.DEVICE_STARTUP
                    || (type == UsageEvents.Event.MOVE_TO_BACKGROUND && current.equals(app))
                    || (type == UsageEvents.Event.MOVE_TO_FOREGROUND && !current.equals(app)))) {
                add(rows, current, started, when);
                current = null;
            }
            if (type == UsageEvents.Event.MOVE_TO_FOREGROUND && app != null && !stopped && !blocked
                    && current == null) {
                current = app;
                started = when;
            }
        }
        // A session still open at the end is closed at the query end time.
        if (current != null) add(rows, current, started, to);
        return new JSONObject().put("device", "android").put("rows", rows)
                .put("unlocks", unlocks).put("at", to);
    }

    /**
     * Drops sessions under one second and stores [start ms, whole seconds, label, package, 0]; for
     * example, 2500 ms becomes 2. refresh() reads index 0 as the start, index 1 as the duration
     * and index 3 as the package.
     */
    void add(JSONArray rows, String app, long start, long end) throws Exception {
        long duration = end - start;
        if (duration < 1000) return;
        rows.put(new JSONArray().put(start).put(duration / 1000).put(label(app)).put(app).put(0));
    }
}
