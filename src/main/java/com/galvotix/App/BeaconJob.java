/*
 * Runs beacon scanning as a scheduled job for a fixed 30 seconds: onStartJob initialises an
 * AppBeacons instance and posts a delayed task that stops it and reports the job finished without
 * rescheduling. It also asks any placed context widgets to refresh their stack view one second
 * later. If the system stops the job first, scanning is stopped and a reschedule is requested.
 */
package com.galvotix.App;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Handler;
import android.util.Log;

import com.galvotix.App.ctxwidget.CtxWidgetProvider;

public class BeaconJob extends JobService {
    private static final String TAG = "BeaconJob";
    private AppBeacons beacons;
    private Handler mStopHandler = new Handler();
    public static final int JOB_ID = 74554;


    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.d(TAG, "Running beacon job");
        if (beacons == null) {
            beacons = new AppBeacons(this);
        }
        beacons.initBeaconManager();
        mStopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Beacon job ends");
                beacons.stopBeaconManager();
                jobFinished(jobParameters, false);
            }}, 30*1000); // 30s = 30 000 ms

        final AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        final int[] ids = mgr.getAppWidgetIds(new ComponentName(this, CtxWidgetProvider.class));
        if (ids != null) {
            if (ids.length > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Calling widget update");
                        mgr.notifyAppWidgetViewDataChanged(ids, R.id.ctxwidget_stack_view);
                    }}, 1000);
            }
        }
        // Returning true tells the system the work continues until jobFinished is called from the
        // delayed task.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        if (beacons != null) {
            Log.d(TAG, "Beacon job ended by OS");
            beacons.stopBeaconManager();
        }
        // Returning true asks the system to reschedule the job.
        return true;
    }

}
