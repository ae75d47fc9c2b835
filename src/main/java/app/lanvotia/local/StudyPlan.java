/*
 * The study plan shared with the PC: entries keyed by id, each with an "updated" time. The phone
 * keeps it encrypted in the "plan" file; merge takes the PC's entry unless the phone's is newer.
 */
package app.lanvotia.local;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONObject;

class StudyPlan {
    static JSONObject read(Context context) throws Exception {
        return new JSONObject(new Probe(context).secret("plan", "{}"));
    }

    static void merge(Context context, JSONObject pc) throws Exception {
        if (pc == null) return;
        new Probe(context).writeSecret("plan", merge(read(context), pc).toString());
    }

    /**
     * Puts each entry of other into plan unless plan's entry of the same id is newer.
     */
    static JSONObject merge(JSONObject plan, JSONObject other) throws Exception {
        for (Iterator<String> ids = other.keys(); ids.hasNext();) {
            String id = ids.next();
            JSONObject mine = plan.optJSONObject(id), theirs = other.getJSONObject(id);
            if (mine == null || mine.optLong("updated") <= theirs.optLong("updated")) plan.put(id, theirs);
        }
        return plan;
    }
}
