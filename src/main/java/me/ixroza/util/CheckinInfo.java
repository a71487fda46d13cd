package me.ixroza.util;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The check-in card of the hot list header, read from the "new_ct" object of the hot, check-in and
 * award replies; only the keys present are taken, so a short award reply updates what it names.
 * Keys: cv_type (-1 = share check-in, else the visit slot to claim next), cv_state (1 claimable,
 * -9 done), ttp (server time, ms), checkin_id/checkin_title/checkin_desc/checkin_award (the share
 * check-in), visits (the day's visit slots: id, title, desc, award, start and end as "HH:mm").
 * The slot of the moment is read from the device clock corrected by the Prefs "time_diff"
 * (server time minus device time), hence the Activity arguments.
 */
public class CheckinInfo {
    private static final int NONE = -100;

    private int cvType = -1;
    private int cvState;
    private String day;

    private long checkinId;
    private String checkinTitle;
    private String checkinDesc;
    private int checkinAward;

    private final List<Visit> visits = new ArrayList<Visit>();

    private static final class Visit {
        long id;
        String title;
        String desc;
        int award;
        int start; // minutes of the day
        int end;
    }

    public CheckinInfo() {
    }

    public void fromJson(JSONObject ct, Activity activity) {
        if (ct.has("cv_type")) cvType = ct.optInt("cv_type", -1);
        if (ct.has("cv_state")) cvState = ct.optInt("cv_state");
        if (ct.has("checkin_id")) checkinId = ct.optLong("checkin_id");
        if (ct.has("checkin_title")) checkinTitle = ct.optString("checkin_title");
        if (ct.has("checkin_desc")) checkinDesc = ct.optString("checkin_desc");
        if (ct.has("checkin_award")) checkinAward = ct.optInt("checkin_award");
        JSONArray vs = ct.optJSONArray("visits");
        if (vs != null) {
            visits.clear();
            for (int i = 0; i < vs.length(); i++) {
                JSONObject v = vs.optJSONObject(i);
                if (v == null) continue;
                Visit visit = new Visit();
                visit.id = v.optLong("id");
                visit.title = v.optString("title");
                visit.desc = v.optString("desc");
                visit.award = v.optInt("award");
                visit.start = minutes(v.optString("start"));
                visit.end = minutes(v.optString("end"));
                visits.add(visit);
            }
        }
        day = dayOf(ct.has("ttp") ? ct.optLong("ttp") : now(activity));
    }

    private static int minutes(String hhmm) {
        try {
            String[] p = hhmm.split(":");
            return Integer.parseInt(p[0].trim()) * 60 + Integer.parseInt(p[1].trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static long now(Activity activity) {
        return System.currentTimeMillis() + Prefs.getLong(activity, "time_diff");
    }

    private static String dayOf(long millis) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date(millis));
    }

    private static int minuteOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    public int getNoneType() {
        return NONE;
    }

    /**
     * The index of the visit slot open now, or getNoneType().
     */
    public int getTime(Activity activity) {
        int m = minuteOfDay(now(activity));
        for (int i = 0; i < visits.size(); i++) {
            if (visits.get(i).start <= m && m < visits.get(i).end) {
                return i;
            }
        }
        return NONE;
    }

    /**
     * The start time (ms) of the latest slot that has opened today, or -1 when none has yet.
     */
    public long getLatestVisitTime(Activity activity) {
        long now = now(activity);
        int m = minuteOfDay(now);
        int latest = -1;
        for (Visit v : visits) {
            if (v.start >= 0 && v.start <= m && v.start > latest) {
                latest = v.start;
            }
        }
        return latest == -1 ? -1 : now - now % 60000L - (m - latest) * 60000L;
    }

    /**
     * The slot shown: the open one, else the next to open, else the last.
     */
    private Visit shown(Activity activity) {
        if (visits.isEmpty()) return null;
        int t = getTime(activity);
        if (t != NONE) return visits.get(t);
        int m = minuteOfDay(now(activity));
        for (Visit v : visits) {
            if (v.start > m) return v;
        }
        return visits.get(visits.size() - 1);
    }

    public String getVisit_title(Activity activity) {
        Visit v = shown(activity);
        return v == null ? "" : v.title;
    }

    public String getVisit_desc(Activity activity) {
        Visit v = shown(activity);
        return v == null ? "" : v.desc;
    }

    public int getVisit_award(Activity activity) {
        Visit v = shown(activity);
        return v == null ? 0 : v.award;
    }

    public long getVisit_id(Activity activity) {
        Visit v = shown(activity);
        return v == null ? 0 : v.id;
    }

    public boolean isSameDay(Activity activity) {
        return dayOf(now(activity)).equals(day);
    }

    /**
     * -2: the record is from another day, start today's; -3: derive the state from the clock (the
     * open slot is claimable, outside a slot nothing is); any other value is a cv_type the server
     * gave: that slot is claimable if open now, otherwise the slots before it are done.
     */
    public void fixState(Activity activity, int type) {
        if (type == -2 || type == -3) {
            if (type == -2) {
                day = dayOf(now(activity));
            }
            int t = getTime(activity);
            if (t == NONE) {
                cvState = -9;
            } else {
                cvType = t;
                cvState = 1;
            }
        } else {
            cvType = type;
            cvState = (type == -1 || type == getTime(activity)) ? 1 : -9;
        }
    }

    public int getCVType() {
        return cvType;
    }

    public void setCVType(int cvType) {
        this.cvType = cvType;
    }

    public int getCVState() {
        return cvState;
    }

    public long getCheckin_id() {
        return checkinId;
    }

    public String getCheckin_title() {
        return checkinTitle;
    }

    public String getCheckin_desc() {
        return checkinDesc;
    }

    public int getCheckin_award() {
        return checkinAward;
    }
}
