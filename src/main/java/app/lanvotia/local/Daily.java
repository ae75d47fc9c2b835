/*
 * Background job that, when Probe allows it and the "auto" preference is on, refreshes data on a
 * worker thread, checks today's network use for a spike, stores the result with yesterday as the
 * selected day, and announces yesterday's report. Preferences "last" and "spike" hold the dates
 * already notified, so later runs on the same date stay quiet. The stopped flag, set by onStopJob,
 * is checked between steps and keeps jobFinished from being called once the system has stopped the
 * job.
 */
package app.lanvotia.local;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class Daily extends JobService {
    /**
     * Written by onStopJob and read by the worker thread, hence volatile.
     */
    volatile boolean stopped;

    @Override
    public boolean onStartJob(JobParameters job) {
        stopped = false;
        new Thread(() -> {
            try {
                Probe probe = new Probe(this);
                if (stopped || !probe.allowed() || !probe.pref.getBoolean("auto", false)) return;
                String data = probe.refresh();
                LocalDate day = LocalDate.now().minusDays(1);
                if (stopped) return;
                JSONObject pane = new JSONObject(data);
                checkSpike(probe, pane);
                pane.put("selected", day.toString());
                probe.save("daily", pane.toString());
                // Notify about yesterday's report only once per day
                if (!day.toString().equals(probe.pref.getString("last", ""))) {
                    NotificationManager nm = getSystemService(NotificationManager.class);
                    nm.createNotificationChannel(new NotificationChannel("day", "التقرير اليومي", NotificationManager.IMPORTANCE_DEFAULT));
                    nm.notify(42, new Notification.Builder(this, "day")
                            .setContentTitle("وقتي • تقرير أمس جاهز")
                            .setContentText("افتح ملخص الاستهلاك والتوصيات")
                            .setSmallIcon(R.drawable.logo)
                            .setContentIntent(PendingIntent.getActivity(this, 1, new Intent(this, Main.class).putExtra("yesterday", true), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                            .setAutoCancel(true)
                            .build());
                    probe.pref.edit().putString("last", day.toString()).apply();
                }
            } catch (Exception ignored) {
            } finally {
                // Skipped after onStopJob; false asks for no rescheduling, even after an
                // exception.
                if (!stopped) jobFinished(job, false);
            }
        }).start();
        // True tells JobScheduler the work goes on in the thread and ends with jobFinished.
        return true;
    }

    void checkSpike(Probe probe, JSONObject pane) throws Exception {
        String today = LocalDate.now().toString();
        if (today.equals(probe.pref.getString("spike", ""))) return;
        JSONObject metrics = pane.getJSONObject("metrics");
        JSONObject metric = metrics.optJSONObject(today);
        if (metric == null || metric.optInt("netSamples") == 0) return;
        List<Long> history = new ArrayList<>();
        for (int i = 1; i <= 14; i++) {
            JSONObject past = metrics.optJSONObject(LocalDate.now().minusDays(i).toString());
            if (past != null && past.optInt("netSamples") > 0)
                history.add(past.optLong("rx") + past.optLong("tx"));
        }
        // At least five of the past 14 days must have network samples; the median is the upper
        // middle element, so with 6 values it is the fourth smallest.
        if (history.size() < 5) return;
        Collections.sort(history);
        long median = history.get(history.size() / 2);
        // With a 50 MiB median the threshold is max(100, 150) MiB = 150 MiB; with 300 MiB it is
        // 600 MiB, so the fixed margin only rules below a 100 MiB median.
        long used = metric.optLong("rx") + metric.optLong("tx");
        // A spike is at least twice the median and at least 100 MiB above it
        if (used < Math.max(median * 2, median + 100L * 1024 * 1024)) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("day", "تقارير وقتي", NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(43, new Notification.Builder(this, "day")
                .setContentTitle("وقتـي • استخدام الشبكة زاد")
                .setContentText("استهلاك اليوم تعدّى المعتاد. افتح اللوحة لمعرفة التطبيقات.")
                .setSmallIcon(R.drawable.logo)
                .build());
        probe.pref.edit().putString("spike", today).apply();
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        stopped = true;
        // True asks the system to reschedule the interrupted job.
        return true;
    }
}
