/*
 * Robolectric tests of the beacon side: AppBeaconService binds the AltBeacon library and monitors
 * a region, and the app asks the test backend about ranged Eddystone UID beacons and broadcasts
 * notification messages. They also cover how BeaconJob is scheduled from App's lifecycle and the
 * beacon-poll setting, the job's 30 s scan, and the boot and passive-scan receivers. The tests
 * play the library by calling its registered monitor and ranging notifiers directly.
 */
package com.galvotix.App;

import static com.galvotix.App.AppHarness.application;
import static com.galvotix.App.AppHarness.await;
import static com.galvotix.App.AppHarness.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;

import com.galvotix.App.ctxwidget.CtxWidgetProvider;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest extends WithBackend {
    /**
     * Every test beacon uses this namespace as id1. Keys in the tassaBeacon store are namespace
     * plus instance, and the same key with "not" appended.
     */
    private static final String NAMESPACE = "0x00112233445566778899";
    /**
     * 3,600,000 ms.
     */
    private static final long HOUR = 60 * 60 * 1000;

    @Before
    public void setUp() throws Exception {
        // These values show up in the usage lines the app posts, as the third and last fields.
        App.UID = "user-1";
        App.UIT = "type-1";
        // the library keeps one manager per process: each test gets a new one
        Field instance = BeaconManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Stores the time each beacon was last asked under namespace plus instance, and the
     * notification id it got under that key plus "not". An empty id means the server had nothing
     * to show.
     */
    private static SharedPreferences seen() {
        return application().getSharedPreferences("tassaBeacon", Context.MODE_PRIVATE);
    }

    /** Plays the device: Bluetooth LE is there and the library's service binds. */
    private static void bluetoothLe() {
        shadowOf(application().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent bind = new Intent(application(), BeaconService.class);
        // The binder comes from a real library service, so bindService calls from the app connect
        // to it.
        IBinder binder = Robolectric.buildService(BeaconService.class, bind).create().get().onBind(bind);
        shadowOf(application()).setComponentNameAndServiceForBindService(new ComponentName(application(), BeaconService.class), binder);
    }

    private static BeaconManager manager() {
        return BeaconManager.getInstanceForApplication(application());
    }

    /** As the library: the phone enters the region of all beacons. */
    private static Region enter() {
        // Takes the first monitored region, the one AppBeaconService registers.
        Region region = manager().getMonitoredRegions().iterator().next();
        for (MonitorNotifier notifier : manager().getMonitoringNotifiers()) {
            notifier.didEnterRegion(region);
        }
        return region;
    }

    /** Starts the scan service and, as the library, enters the region. */
    private static Region scanInRegion() {
        bluetoothLe();
        Robolectric.buildService(AppBeaconService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return enter();
    }

    private static Beacon eddystoneUid(String instance) {
        return new Beacon.Builder().setId1(NAMESPACE).setId2(instance).setServiceUuid(0xfeaa).setBeaconTypeCode(0x00).build();
    }

    /** As the library: these beacons are ranged; waits until the app has stored what it asked. */
    private static void range(Region region, Beacon... beacons) throws Exception {
        // Only the first ranging notifier is called. The 300 ms sleep and the looper idle are the
        // whole wait before the caller checks the store.
        manager().getRangingNotifiers().iterator().next().didRangeBeaconsInRegion(Arrays.asList(beacons), region);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Broadcasts with this action carry the notification fields checked below: header, notId and
     * channel.
     */
    private static List<Intent> messages() {
        List<Intent> messages = new ArrayList<>();
        for (Intent intent : shadowOf(application()).getBroadcastIntents()) {
            if ("com.galvotix.gcm.messages.FROM_GCM".equals(intent.getAction())) {
                messages.add(intent);
            }
        }
        return messages;
    }

    @Test
    public void rangedBeaconIsAskedFromTheServerAndNotified() throws Exception {
        bluetoothLe();
        ServiceController<AppBeaconService> service = Robolectric.buildService(AppBeaconService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager().isAnyConsumerBound());
        // Confirms the library is bound and its parsers are set up before ranging starts.
        assertEquals(1 + 3, manager().getBeaconParsers().size()); // the library's own layout and the three Eddystone ones

        range(enter(), eddystoneUid("0x000000000001"));

        Intent message = await(() -> messages().isEmpty() ? null : messages().get(0));
        assertEquals("Tervetuloa kahvilaan", message.getStringExtra("header"));
        assertEquals("501", message.getStringExtra("notId"));
        assertEquals("BEACONS", message.getStringExtra("channel"));
        assertEquals("501", seen().getString(NAMESPACE + "0x000000000001not", null));
        // A usage line reads event, timestamp, UID, namespace, instance and UIT, separated by
        // semicolons.
        assertTrue(usage(1).get(0).matches("BeaconSeen;\\d+;user-1;" + NAMESPACE + ";0x000000000001;type-1"));

        // Destroying the service unbinds from the library and drops the monitored region.
        service.destroy();
        assertFalse(manager().isAnyConsumerBound());
        assertTrue(manager().getMonitoredRegions().isEmpty());
    }

    @Test
    public void askingAndNotifyingLimits() throws Exception {
        Region region = scanInRegion();
        long now = System.currentTimeMillis();
        // Seeds two beacons: 0x01 was notified 2 h ago with id 501, and 0x02 was notified 10 min
        // ago with id 502.
        seen().edit()
                .putLong(NAMESPACE + "0x000000000001", now - 2 * HOUR).putString(NAMESPACE + "0x000000000001not", "501")
                .putLong(NAMESPACE + "0x000000000002", now - 10 * 60000).putString(NAMESPACE + "0x000000000002not", "502")
                .commit();

        // unknown beacon: asked, nothing to show, empty id stored; again within 30 s: not asked
        range(region, eddystoneUid("0x0000000000ff"));
        await(() -> seen().contains(NAMESPACE + "0x0000000000ff") ? true : null);
        long unknownSeen = seen().getLong(NAMESPACE + "0x0000000000ff", 0);
        // The unknown beacon's stored time is new, so it is at least the test's start time.
        assertTrue(unknownSeen >= now);
        assertEquals("", seen().getString(NAMESPACE + "0x0000000000ffnot", null));
        range(region, eddystoneUid("0x0000000000ff"));
        // The unchanged time shows the second ranging did not ask again.
        assertEquals(unknownSeen, seen().getLong(NAMESPACE + "0x0000000000ff", 0));

        // notified 10 min ago: not asked within the hour; notified 2 h ago: asked, same notification not shown
        range(region, eddystoneUid("0x000000000001"), eddystoneUid("0x000000000002"));
        // Beacon 0x02 keeps its stored time, so it was not asked.
        assertEquals(now - 10 * 60000, seen().getLong(NAMESPACE + "0x000000000002", 0));
        // Beacon 0x01 was asked, but it keeps its time because the same id 501 came back and
        // nothing was shown.
        assertEquals(now - 2 * HOUR, seen().getLong(NAMESPACE + "0x000000000001", 0));
        assertTrue(messages().isEmpty());

        // one usage line a beacon a visit
        assertEquals(3, usage(3).size());
        Thread.sleep(300);
        // After a further wait the backend still has three lines, so no post arrived late.
        assertEquals(3, backend.getUsage().size());
    }

    @Test
    public void leavingTheRegionPrunesOldEntries() throws Exception {
        Region region = scanInRegion();
        long now = System.currentTimeMillis();
        // These are two entries 11 h and 9 h old. Leaving the region removes only the older one,
        // so the cut-off lies between 9 and 11 hours.
        seen().edit()
                .putLong("0xaa0x01", now - 11 * HOUR).putString("0xaa0x01not", "1")
                .putLong("0xaa0x02", now - 9 * HOUR).putString("0xaa0x02not", "2")
                .commit();

        for (MonitorNotifier notifier : manager().getMonitoringNotifiers()) {
            notifier.didExitRegion(region);
        }

        // The older entry's "not" key is removed together with it.
        assertFalse(seen().contains("0xaa0x01"));
        assertFalse(seen().contains("0xaa0x01not"));
        assertTrue(seen().contains("0xaa0x02"));
        // Leaving the region also stops ranging.
        assertTrue(manager().getRangedRegions().isEmpty());
    }

    @Test
    public void withoutBluetoothLeNothingIsScanned() {
        // Without the Bluetooth LE system feature, starting the service binds nothing and sets up
        // no region.
        Robolectric.buildService(AppBeaconService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(manager().isAnyConsumerBound());
        assertTrue(manager().getMonitoredRegions().isEmpty());
    }

    private static JobScheduler jobs() {
        return (JobScheduler) application().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Pausing the activity, or destroying it, schedules a persisted periodic BeaconJob with App's
     * interval and flex, unless the beacon setting is "false".
     */
    @Test
    public void pausingOrClosingTheAppSchedulesTheBeaconJobUnlessPollIsOff() {
        ActivityController<App> controller = launch(new Intent(Intent.ACTION_MAIN));
        controller.pause();

        JobInfo job = jobs().getPendingJob(BeaconJob.JOB_ID);
        assertEquals(BeaconJob.class.getName(), job.getService().getClassName());
        assertTrue(job.isPersisted());
        assertTrue(job.isPeriodic());
        assertEquals(App.BEACONPOLLINTERVAL, job.getIntervalMillis());
        assertEquals(App.BEACONFLEXINTERVAL, job.getFlexMillis());

        jobs().cancelAll();
        launch(new Intent(Intent.ACTION_MAIN)).destroy();
        assertNotNull(jobs().getPendingJob(BeaconJob.JOB_ID));

        jobs().cancelAll();
        application().getSharedPreferences(App.SETTINGSFILE, Context.MODE_PRIVATE).edit().putString(App.BEACONSETTINGKEY, "false").commit();
        launch(new Intent(Intent.ACTION_MAIN)).pause();
        launch(new Intent(Intent.ACTION_MAIN)).destroy();
        assertNull(jobs().getPendingJob(BeaconJob.JOB_ID));
    }

    /**
     * While App is paused, enableBeaconPoll starts AppBeaconService instead of scheduling the job,
     * and after disableBeaconPoll a later pause schedules nothing. While App is resumed,
     * disableBeaconPoll stops the service, and the next resume does not start it again.
     */
    @Test
    public void beaconPollSwitch() {
        ActivityController<App> controller = launch(new Intent(Intent.ACTION_MAIN));
        App app = controller.get();
        controller.pause();
        // Clears the service start from the launch, so the next check sees only what
        // enableBeaconPoll started.
        shadowOf(application()).clearStartedServices();

        app.enableBeaconPoll();
        assertNull(jobs().getPendingJob(BeaconJob.JOB_ID));
        assertEquals(AppBeaconService.class.getName(), shadowOf(application()).getNextStartedService().getComponent().getClassName());

        controller.resume().pause();
        app.disableBeaconPoll();
        assertNull(jobs().getPendingJob(BeaconJob.JOB_ID));

        controller.resume();
        app.enableBeaconPoll();
        shadowOf(application()).clearStartedServices();
        // The loop empties the stopped-service queue so the next check sees only the stop from
        // disableBeaconPoll.
        while (shadowOf(application()).getNextStoppedService() != null) {
            // drops the stops of the earlier pauses
        }
        app.disableBeaconPoll();
        assertEquals(AppBeaconService.class.getName(), shadowOf(application()).getNextStoppedService().getComponent().getClassName());
        controller.pause().resume();
        assertNull(shadowOf(application()).getNextStartedService());
    }

    /**
     * onStartJob returns true, so the job keeps running after the call returns. After 1 s it is
     * bound and has refreshed the widget. At 30 s in total it unbinds and finishes.
     */
    @Test
    public void beaconJobScansThirtySecondsAndRefreshesTheContextWidget() {
        bluetoothLe();
        // A widget must exist for the refresh to have something to update.
        shadowOf(AppWidgetManager.getInstance(application())).createWidget(CtxWidgetProvider.class, R.layout.tassactxwidget);
        BeaconJob job = Robolectric.buildService(BeaconJob.class).create().get();

        assertTrue(job.onStartJob(null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(manager().isAnyConsumerBound());
        assertFalse(shadowOf(job).getIsJobFinished());
        boolean refreshed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BeaconJob")) {
            refreshed |= item.msg.equals("Calling widget update");
        }
        assertTrue(refreshed);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(manager().isAnyConsumerBound());
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void startupReceiverSetsNoAlarmOnNewerApis() {
        // Only the boot broadcast is sent, so no alarm and no started service means the receiver
        // does nothing on this API level.
        new StartupBroadcastReceiver().onReceive(application(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(shadowOf((android.app.AlarmManager) application().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(application()).getAllStartedServices().isEmpty());
    }

    @Test
    public void passiveScanResultsAreLogged() {
        // A scan result is built with a device address, an RSSI of -60 and a null scan record, and
        // is passed with the platform's callback-type and result-list extras.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                0, 1, 0, 3, 127, -60, 0, null, 0);
        Intent intent = new Intent().putExtra("android.bluetooth.le.extra.CALLBACK_TYPE", 1)
                .putParcelableArrayListExtra("android.bluetooth.le.extra.LIST_SCAN_RESULT", new ArrayList<>(Collections.singletonList(result)));
        new BeaconBroadcastReceiver().onReceive(application(), intent);
        // An intent without extras still logs the first line and nothing more, which gives the
        // four expected log lines.
        new BeaconBroadcastReceiver().onReceive(application(), new Intent());

        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DroidGap")) {
            lines.add(item.msg);
        }
        assertEquals(Arrays.asList("Scan result received", "Passive background scan callback type: 1", "Scan result: 3 none", "Scan result received"), lines);
    }
}
