package me.ixroza;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import velvilia.plat.lib.LogUtil;

/**
 * Started by PointReceiver when a source (extra "type", e.g. "velvilia") reports new points. It
 * hands the refresh of the balance to MzReceiver and stops.
 */
public class SrvMonitor extends Service {
    private static final String TAG = LogUtil.makeLogTag(SrvMonitor.class);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String type = intent != null ? intent.getStringExtra("type") : null;
        LogUtil.LOGI(TAG, "points changed, type:" + type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MzReceiver.ACTION_TOTAL_DAMI));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
