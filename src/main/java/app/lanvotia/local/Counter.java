/*
 * Keeps a per-day tally of notifications per app in a JSON record read and written through Probe,
 * counting each key once until its removal lets a repost count again.
 */
package app.lanvotia.local;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class Counter extends NotificationListenerService {
    /**
     * In-memory only, so it starts empty whenever a new service instance is created.
     */
    Set<String> live = new HashSet<>();

    @Override
    public void onNotificationRemoved(StatusBarNotification s) {
        live.remove(s.getKey());
    }

    @Override
    public void onNotificationPosted(StatusBarNotification s) {
        // Count each new, non-ongoing notification from other apps once per key
        if (s.isOngoing() || s.getPackageName().equals(getPackageName()) || !live.add(s.getKey()))
            return;
        try {
            Probe probe = new Probe(this);
            String key = "n" + LocalDate.now();
            String app = probe.label(s.getPackageName());
            JSONObject day = new JSONObject(probe.secret(key, "{}"));
            // optInt yields 0 for an app not yet seen, so its first notification stores 1;
            // packages mapping to the same label share one count.
            day.put(app, day.optInt(app) + 1);
            probe.writeSecret(key, day.toString());
        } catch (Exception ignored) {
        }
    }
}
