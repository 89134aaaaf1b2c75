/*
 * Scans for Eddystone beacons through the AltBeacon library and turns newly seen beacons into
 * local notification broadcasts and usage reports. initBeaconManager configures the shared manager
 * and binds this object as consumer; once connected, onBeaconServiceConnect starts monitoring one
 * region that matches any beacon, and region entry and exit switch ranging on and off through
 * toggleRangeNotifier. Each ranging pass asks the server about beacons not recently handled,
 * rebroadcasts any returned message, and records per-beacon times and notification ids in a
 * private preferences file, which region exit prunes. Usage lines collected during a pass are
 * posted at its end.
 */
package com.galvotix.App;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.utils.UrlBeaconUrlCompressor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Beacon management for foreground and period background beacon scanning jobs
 */

public class AppBeacons implements MonitorNotifier, BeaconConsumer {
    private static final String TAG = "AppBeacons";
    /**
     * Minimum wait before a beacon whose last query produced a notification id is asked about
     * again: one hour, 3,600,000 ms.
     */
    private static final long CHECKLIMIT = 60*60*1000;      // 1 h
    /**
     * Age after which a stored beacon entry is stale: region exit prunes it, and the last query
     * argument turns false. 10 h is 36,000,000 ms.
     */
    private static final long SEENLIMIT = 10 * CHECKLIMIT;  // 10 h
    /**
     * Private preferences file holding, per beacon, the last handled time under the key id1+id2
     * and the last notification id under id1+id2+"not".
     */
    private static final String PREFFILE = "tassaBeacon";
    /**
     * Serves both as the foreground pause between scans and as the window in which a just-handled
     * beacon is skipped outright.
     */
    private static final long SCANLIMIT = 30*1000;          // 30 s


    /**
     * Per-beacon record keyed by the hex forms of its first two identifiers; seen is the last
     * handled time in ms, 0 when nothing is stored, and notId the last notification id, empty
     * meaning none.
     */
    public static class BeaconData {
        private final String id1;
        private final String id2;
        private long seen;
        private String notId;

        /**
         * Constructor from given values
         * @param id1
         * @param id2
         * @param seen
         * @param notId
         */
        public BeaconData(String id1, String id2, long seen, String notId) {
            this.id1 = id1;
            this.id2 = id2;
            this.seen = seen;
            // Null becomes empty so the later isEmpty and equals calls on notId need no null
            // check.
            this.notId = notId == null ? "" : notId;
        }

        /**
         * Constructor from a beacon and its stored preferences
         * @param beacon
         * @param pref
         */
        public BeaconData(Beacon beacon, SharedPreferences pref) {
            this.id1 = beacon.getId1().toHexString();
            this.id2 = beacon.getId2().toHexString();
            // A missing entry gives 0, so the time checks in ranging treat the beacon as never
            // handled.
            this.seen = pref.getLong(this.id1 + this.id2, 0);
            this.notId = pref.getString(this.id1 + this.id2 + "not", "");
        }

        /**
         * Only queues both entries on the editor; the caller must apply it.
         */
        public void toPreferences(SharedPreferences.Editor pEdit) {
            pEdit.putLong(this.id1 + this.id2, this.seen);
            pEdit.putString(this.id1 + this.id2 + "not", this.notId);
        }

        /**
         * Only queues removals; nothing changes until the editor is applied.
         */
        void removePreferences(SharedPreferences.Editor pEdit) {
            pEdit.remove(this.id1 + this.id2);
            pEdit.remove(this.id1 + this.id2 + "not");
        }
    }

    private Context mCtx;
    private BeaconManager mBeaconManager;
    private boolean mBeaconConnected = false;
    private boolean mInBeaconRegion = false;
    private Region mRegion;

    /**
     * Usage lines gathered during one ranging pass; postUsage sends and then empties it.
     */
    private List<String> usage = new ArrayList<>();
    /**
     * Badges (id1;id2) already reported, which keeps each beacon to one usage line until region
     * exit clears the set.
     */
    private Set<String> seenBeacons = new HashSet<>();

    public AppBeacons(Context pCtx) {
        mCtx = pCtx;
    }

    /**
     * Initialise mBeaconManager object and begin connect to Beacon manger service
     */
    public void initBeaconManager() {
        // Skip if the beacon manager is already running
        if (mBeaconManager != null && mBeaconConnected) {
            Log.d(TAG, "BEACON MANAGER IS ALREADY RUNNING");
            return;
        }
        // getInstanceForApplication returns the library's shared manager for the application
        // context.
        mBeaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
        // Check Bluetooth LE availability
        try {
            // Bluetooth being off is only logged and setup continues; only missing BLE support
            // aborts, leaving mBeaconConnected false so a later call runs setup again.
            if (!mBeaconManager.checkAvailability()) {
                Log.d(TAG, "Bluetooth off, should it be set on?");

            }
        } catch (BleNotAvailableException e) {
            Log.i(TAG, "!!!NO BLUETOOTH LE SUPPORT!!!");
            return;
        }

        mBeaconManager.setForegroundBetweenScanPeriod(SCANLIMIT);
        // Set the beacon layout
        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BeaconParser.EDDYSTONE_UID_LAYOUT));
        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BeaconParser.EDDYSTONE_TLM_LAYOUT));
        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BeaconParser.EDDYSTONE_URL_LAYOUT));
        // Set before the bind completes, so a second call returns early at the check above even if
        // the connection callback has not arrived yet.
        mBeaconConnected = true;
        // A region with all identifiers null matches every beacon the added parsers decode.
        mRegion = new Region("all beacons", null, null, null);
        mBeaconManager.setBackgroundMode(false);
        try {
            // Any exception here is only logged, and binding still proceeds.
            mBeaconManager.setEnableScheduledScanJobs(false);
        } catch (Exception e) {
            Log.d(TAG, "Beacon manager exception", e);
        }
        // Binding is asynchronous; monitoring and ranging start only in onBeaconServiceConnect.
        mBeaconManager.bind(this);
    }

    /**
     * If initBeaconManager never created the manager or returned early, the exception raised here
     * is caught and logged, and mBeaconConnected keeps its value.
     */
    public void stopBeaconManager() {
        try {
            mBeaconManager.stopMonitoringBeaconsInRegion(mRegion);
            mBeaconManager.stopRangingBeaconsInRegion(mRegion);
            mBeaconManager.unbind(this);
            mBeaconConnected = false;
        } catch (Exception e) {
            Log.d(TAG, "Beaconmanager destroy exception", e);
        }
    }

    /**
     * These BeaconConsumer methods delegate to the wrapped context, through which the library
     * binds its scanning service.
     */
    @Override
    public Context getApplicationContext() {
        return mCtx.getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        mCtx.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return mCtx.bindService(intent, serviceConnection, i);
    }

    /**
     * Called when beacon manager is connected
     */
    @Override
    public void onBeaconServiceConnect() {
        Log.d(TAG, "Beacon service connected");
        mBeaconConnected = true;
        // Monitoring events then arrive through this object's didEnterRegion and didExitRegion.
        mBeaconManager.setMonitorNotifier(this);
        try {
            mBeaconManager.startMonitoringBeaconsInRegion(mRegion);
        } catch (RemoteException e) {
            Log.w(TAG, "Remote exception ", e);
        }
        try {
            // Applies the region state known at connect time; ranging starts only if an entry was
            // already recorded.
            toggleRangeNotifier();
        } catch (RemoteException e) {
            Log.w(TAG, "Remote exception ", e);
        }
    }

    /**
     * Connected and inside the region: installs a fresh range notifier and starts ranging;
     * connected and outside: stops ranging; not connected: only logs.
     */
    private void toggleRangeNotifier() throws RemoteException {
        if (mBeaconConnected) {
            if (mInBeaconRegion) { // only if ranging wanted
                mBeaconManager.setRangeNotifier(new RangeNotifier() {
                    @Override
                    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                        // Each pass handles every reported beacon and then posts the usage
                        // gathered; the existing URL-frame branch only logs the decoded address.
                        final SharedPreferences pref = mCtx.getSharedPreferences(PREFFILE, Context.MODE_PRIVATE);
                        for (Beacon beacon : beacons) {
                            Log.d(TAG, "Found beacon " + beacon.getBluetoothName() + " " + beacon.toString());
                            if (beacon.getServiceUuid() == 0xfeaa && beacon.getBeaconTypeCode() == 0x10) {
                                // This is a Eddystone-URL frame
                                String url = UrlBeaconUrlCompressor.uncompress(beacon.getId1().toByteArray());
                                Log.d(TAG, "And it is transmitting url: " + url);
                            } else {
                                // Both identifiers are required, since together they form the
                                // preference key and the server query.
                                if (beacon.getId1() == null || beacon.getId2() == null)
                                    continue;
                                addUsage(beacon);
                                final BeaconData bData = new BeaconData(beacon, pref);
                                final long now = new Date().getTime();
                                // Example with now = seen + 20 s: inside the 30 s SCANLIMIT,
                                // skipped. With now = seen + 40 min and a non-empty notId: inside
                                // CHECKLIMIT, skipped; with an empty notId the server is queried
                                // again.
                                if ((bData.seen + SCANLIMIT) > now) {
                                    Log.d(TAG, "Beacon already scanned");
                                    continue;
                                } else if (!bData.notId.isEmpty() && (bData.seen + CHECKLIMIT) > now) {
                                    Log.d(TAG, "Beacon checked too recent: " + ((now - bData.seen) / (60.0 * 60 * 1000)));
                                    continue;
                                }
                                // The server client is created per beacon; UID and UIT are loaded
                                // from the context first if either is still null.
                                UbicsService.Beacons beaconApi = App.getServer(mCtx.getApplicationContext()).create(UbicsService.Beacons.class);
                                if (App.UID == null || App.UIT == null)
                                    App.setUidUit(getApplicationContext());
                                // The last argument is true when the beacon was handled in the
                                // last 10 hours; now is captured before the call, so the callback
                                // stores the query time rather than the response time.
                                beaconApi.getBeacon(beacon.getId1().toHexString(), beacon.getId2().toHexString(), App.UID, App.UIT, bData.notId, (bData.seen + SEENLIMIT) > now).enqueue(new Callback<UbicsService.PushMessage>() {
                                    @Override
                                    public void onResponse(Call<UbicsService.PushMessage> call, Response<UbicsService.PushMessage> response) {
                                        if (response.isSuccessful()) {
                                            UbicsService.PushMessage pushMessage =  response.body();
                                            // The same notification id within 10 hours is not
                                            // broadcast again, and returning here also leaves the
                                            // stored time unchanged.
                                            if (bData.notId.equals(pushMessage.notId) && (bData.seen + SEENLIMIT) > now) {
                                                Log.d(TAG, "Beacon seen too recent: " + ((now - bData.seen) / (60.0*60*1000)));
                                                return;
                                            }
                                            Log.d(TAG, "Creating beacon notification for " + pushMessage.notId);
                                            // Rebuilt with the same action and extras that pushed
                                            // messages use, limited to this app's package; the
                                            // channel falls back to BEACONS.
                                            Intent intent = new Intent("com.galvotix.gcm.messages.FROM_GCM");
                                            if (pushMessage.header != null)
                                                intent.putExtra("header", pushMessage.header);
                                            if (pushMessage.payload != null)
                                                intent.putExtra("payload", pushMessage.payload);
                                            if (pushMessage.linkSnippet != null)
                                                intent.putExtra("linkSnippet", pushMessage.linkSnippet);
                                            if (pushMessage.notId != null)
                                                intent.putExtra("notId", pushMessage.notId);
                                            if (pushMessage.channelId != null)
                                                intent.putExtra("channel", pushMessage.channelId);
                                            else
                                                intent.putExtra("channel", "BEACONS");
                                            intent.setPackage(BuildConfig.APPLICATION_ID);
                                            mCtx.sendOrderedBroadcast(intent, null);
                                            // A non-empty id arms the one-hour CHECKLIMIT wait; an
                                            // empty one leaves only the 30 s SCANLIMIT wait.
                                            bData.notId = (pushMessage.notId != null ? pushMessage.notId : "");
                                        } else {  // Do check later also if nothing
                                            bData.notId = "";
                                        }
                                        // Reached for every response except the duplicate case
                                        // above; the record is written through a fresh editor and
                                        // applied asynchronously.
                                        bData.seen = now;
                                        SharedPreferences.Editor edit = mCtx.getSharedPreferences(PREFFILE, Context.MODE_PRIVATE).edit();
                                        bData.toPreferences(edit);
                                        edit.apply();
                                    }

                                    // A failed call stores nothing, so the beacon is queried again
                                    // on the next pass.
                                    @Override
                                    public void onFailure(Call<UbicsService.PushMessage> call, Throwable t) {
                                    }
                                });

                            }
                        }
                        // Runs once per pass after all beacons, even when none added usage.
                        postUsage();
                    }
                });
                mBeaconManager.startRangingBeaconsInRegion(mRegion);
            }
            else {
                mBeaconManager.stopRangingBeaconsInRegion(mRegion);
            }
        } else if (mBeaconManager != null && mInBeaconRegion) {
            // Only logged; binding itself happens in initBeaconManager.
            Log.d(TAG, "mBeaconManager not bound, binding");
        } else if (mBeaconManager == null) {
            Log.e(TAG, "BeaconManager is null");
        }
    }

    @Override
    public void didEnterRegion(Region region) {
        Log.d(TAG, "!!!!!!!!!!!!!!!!!!DID ENTER REGION " + region.getUniqueId());
        // Entry turns ranging on through toggleRangeNotifier.
        mInBeaconRegion = true;
        // check ranging is wanted
        try {
            toggleRangeNotifier();
        } catch (RemoteException e) {
            Log.w(TAG, "Remote exception ", e);
        }
    }

    @Override
    public void didExitRegion(Region region) {
        Log.d(TAG, "!!!!!!!!!!!!!!!!!!!DID EXIT REGION " + region.toString());
        // Exit stops ranging, then prunes stale entries from the preferences file.
        mInBeaconRegion = false;
        // check ranging is not wanted
        try {
            toggleRangeNotifier();
        } catch (RemoteException e) {
            Log.w(TAG, "Remote exception ", e);
        }
        final SharedPreferences pref = mCtx.getSharedPreferences(PREFFILE, Context.MODE_PRIVATE);
        final long now = new Date().getTime();
        Map<String, ?> beaconTime = pref.getAll();
        SharedPreferences.Editor pEdit = pref.edit();
        boolean modified = false;
        for (String key: beaconTime.keySet()) {
            try {
                // Only time keys, those not ending in "not", are tested. Example: seen at T and
                // now T + 11 h gives T + 10 h < now, so the time and its id are both removed. A
                // value that is not a Long makes the cast throw, and that key is skipped.
                if (!key.endsWith("not") && ((Long) beaconTime.get(key) + SEENLIMIT) < now) {
                    modified = true;
                    pEdit.remove(key);
                    if (beaconTime.containsKey(key+"not"))
                        pEdit.remove(key+"not");
                }
            } catch (Exception e) {
            }
        }
        // The editor is applied only when at least one key was removed.
        if (modified)
            pEdit.apply();
        // Clearing lets each beacon add one usage line again after the next entry.
        seenBeacons.clear();
    }

    /**
     * Region state reports are ignored; only entry and exit drive ranging.
     */
    @Override
    public void didDetermineStateForRegion(int i, Region region) {

    }


    /**
     * Records each badge at most once between region exits, stamped with the time it was first
     * ranged.
     */
    private void addUsage(Beacon beacon) {
        if (App.UID == null || App.UIT == null)
            App.setUidUit(getApplicationContext());
        // For usage BeaconSeen;<time>;<uid>;id1;id2;<uit>
        String badge = beacon.getId1().toHexString() + ";" + beacon.getId2().toHexString();
        if (!seenBeacons.contains(badge)) {
            usage.add("BeaconSeen;" + new Date().getTime() + ";" + App.UID + ";" + badge + ";" + App.UIT);
            seenBeacons.add(badge);
        }
    }

    /**
     * Sends the list asynchronously and only logs the outcome; the list is cleared whether or not
     * a request was made, so lines from a failed post are not sent again.
     */
    private void postUsage() {
        if (!usage.isEmpty()) {
            UbicsService.Usage usageApi = App.getServer(mCtx.getApplicationContext()).create(UbicsService.Usage.class);
            usageApi.postUsage(usage).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call call, Response response) {
                    Log.d(TAG, "Usage posted " + response.code() + " " + response.message());
                }

                @Override
                public void onFailure(Call call, Throwable t) {

                    Log.d(TAG, "Usage post error");
                }
            });
        }
        usage.clear();
    }
}
