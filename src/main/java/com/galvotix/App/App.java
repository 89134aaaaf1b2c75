/*
 * Hosts a Cordova web app and connects it to device services. Startup waits briefly for a network
 * connection, requests location and Bluetooth scan permissions, and then resumeCreate loads the
 * local index page. If the launching link needs resolving, loadId follows its redirect on a worker
 * thread first. It also starts activity recognition, geofence updates and beacon polling, and the
 * lifecycle methods switch these off and on as the activity pauses and resumes. Broadcast results,
 * notification links and resolved links reach the page as JavaScript calls. The static helpers
 * keep the user id, token and language in shared preferences and build the Retrofit client that
 * createNotificationChannels uses.
 */
package com.galvotix.App;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galvotix.App.ctxwidget.CtxWidgetProvider;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class App extends CordovaActivity implements NoticeDialogFragment.NoticeDialogListener  {

	/**
	 * Static lifecycle flag: true from onCreate or onResume until onPause or onDestroy clears it;
	 * onDestroy reads it to see whether onPause has already scheduled the background beacon work.
	 */
	public static boolean RUNNING = false;

	private static final int PERMISSION_LOCATION_REQUEST = 1;

	public static final String PREFFILE = "tassaPref";
	public static final String CURRENTVERSION = "6";
	public static final String VERSIONSETTING = "version";
    public static final String UIDSETTING = "uid";
    public static final String UITSETTING = "uit";
    public static final String LANGSETTING = "lang";
    public static final String SETTINGSFILE = "tassaSettings";

    public static String UID;
    public static String UIT;
    public static String LANG;

    private static Retrofit SERVER;

	static public final String TAG = "DroidGap";

	public static final String BEACONSETTINGKEY = "beaconPoll";
	public static final String BEACONSETTINGDEFAULT = "true";
	/**
	 * The poll period is 13 × 60000 = 780000 ms. On API 24 and above it is raised to
	 * JobInfo.getMinPeriodMillis() when that is larger, so setPeriodic never gets a period below
	 * the platform minimum; the SDK check is needed because that method does not exist on older
	 * releases.
	 */
	public static final long BEACONPOLLINTERVAL = (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && (13 * 60000) < JobInfo.getMinPeriodMillis()) ? JobInfo.getMinPeriodMillis() : (13 * 60000);
	/**
	 * Flex window for the periodic beacon job; it is zero below API 24, where an alarm is used in
	 * place of a job and the value is never read.
	 */
	public static final long BEACONFLEXINTERVAL = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? JobInfo.getMinFlexMillis() : 0;

    /**
     * FLAG_IMMUTABLE only exists from API 23, so older releases get FLAG_UPDATE_CURRENT alone.
     */
    public static final int PENDING_INTENT_FLAG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
    // Play services fills its results into the geofence and activity intents, and the context widget's
    // items fill theirs into its click template, so those stay mutable.
    public static final int MUTABLE_PENDING_INTENT_FLAG = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

    /**
     * Activity recognition update interval in milliseconds: 1000 × 10 = 10 s.
     */
    private static final long ACTIVITY_DETECTION_INTERVAL = 1000L * 10L;

    /**
     * Cached so that stopActivityDetection removes updates with the same PendingIntent that
     * startActivityDetection registered.
     */
    private PendingIntent mActivityRecognitionPendingIntent;
    /**
     * Geofences waiting to be added; the list is set to null only after the add succeeds, so a
     * failed add is retried on the next resumeCreate.
     */
    private List<Geofence> mCurrentGeofences;
	private PendingIntent mGeofencePendingIntent;
	/**
	 * Geofence ids waiting to be removed; like mCurrentGeofences, it is cleared only on success
	 * and is retried by resumeCreate.
	 */
	private List<String> mGeofenceIdsToRemove;
	private Handler loadHandler;
	/**
	 * Non-null while beacon polling is enabled; onPause, onResume and onDestroy use it to stop and
	 * restart the beacon service.
	 */
	private Intent mBeaconService;
	private Handler newIntentHandler;
	/**
	 * Link query awaiting the page; getLinkSnippet hands it over once and clears it.
	 */
	private String linkSnippet;

	private BroadcastReceiver br = null;

	/**
	 * Vibration pattern for notification channels: the first value is the delay before vibrating,
	 * and after that on and off durations alternate in milliseconds.
	 */
	public static final long[] VIBRATE = {100, 600, 600, 200, 200, 200, 200, 200};


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // Cordova's init creates appView, which resumeCreate and the broadcast receiver use later,
        // so it must run before either of them.
        super.init();

		RUNNING = true;
		initBr();

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Polls connectivity up to 30 times, 100 ms apart, which blocks the main thread for about
		// 3 s at most. A connected check breaks out early, so i reaches 30 only when all 30 checks
		// failed.
		int i = 0;
		while (i < 30) {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			i++;
		}

		Log.d(TAG, "Tried network connection " + i + " times");

		// With no network, startup stops here; NoticeDialogFragment's buttons then call either
		// onDialogPositiveClick, which continues with resumeCreate, or onDialogNegativeClick,
		// which finishes the activity.
		if (i == 30) {
			DialogFragment dialog = new NoticeDialogFragment();
			dialog.show(getFragmentManager(), "NoticeDialog");
            return;
		}

        // Each permission request returns early, and startup continues from
        // onRequestPermissionsResult instead. Both requests share the same request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_LOCATION_REQUEST);
            return;
        }

        // BLUETOOTH_SCAN is a runtime permission only from API 31, so it is asked for only there
        // and only once fine location has been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_SCAN},
                    PERMISSION_LOCATION_REQUEST);
            return;
        }

        // Only reached when the network is up and all needed permissions are already held.
        resumeCreate();
	}

    /**
     * Only the first grant result is checked. On a grant, resumeCreate runs directly without
     * returning to the Bluetooth check in onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_LOCATION_REQUEST: {

                // An empty result array, as when the request is cancelled, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "coarse location permission granted");
                    resumeCreate();
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Paikannus ei toimi");
                    builder.setMessage("Koska paikannuslupaa ei hyväksytty, paikannus ei toimi");
                    builder.setPositiveButton(android.R.string.ok, null);
                    // Startup resumes even after a denial, once the user dismisses the notice;
                    // location features simply receive no data.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            resumeCreate();
                        }
                    });
                    builder.show();
                }
                return;
            }
        }
    }

    /**
     * Second half of startup. It clears the web cache on a version change, loads the page with any
     * link from the launching intent, and then starts activity recognition, geofences and beacon
     * polling.
     */
    private void resumeCreate() {
        SharedPreferences settings = getSharedPreferences(SETTINGSFILE, MODE_PRIVATE);
        // A missing stored version (first run) also differs from CURRENTVERSION, so the cache is
        // cleared once per install and once per version bump, and the new version is stored.
        if (!CURRENTVERSION.equals(settings.getString(VERSIONSETTING, null))) {

            Log.d(TAG, "Version change detected, clearing cache");

            appView.clearCache();

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(VERSIONSETTING, CURRENTVERSION);
            editor.apply();
        }

        Log.d(TAG, "Google api init done");

        // If this is a QR or nfc code, load 'online'
        linkSnippet = null;
        final Intent intent = getIntent();
        // Without intent data, the page gets the linkSnippet extra when extras exist; getQuery
        // returns an empty string if that extra is absent.
        if (intent == null || intent.getData() == null)	{

            if (intent != null && intent.getExtras() != null) {
                super.loadUrl("https://localhost/index.html" + getQuery(intent));
            } else {
                super.loadUrl("https://localhost/index.html");
            }
        } else {

            Uri data = intent.getData();
            Log.d(TAG, "App: data.getHost(): " + data.getHost() + " data.getPath(): " + data.getPath());
            // These hosts, or any path longer than "/", mean the link redirects elsewhere and has
            // to be resolved over the network before its query is known.
            if ("qr.links.example".equals(data.getHost()) || "nfc.links.example".equals(data.getHost()) ||
                    "app.links.example".equals(data.getHost()) || (data.getPath() != null && data.getPath().length() > 1)) {

                // A Handler built without a Looper binds to the calling thread, which is the main
                // thread here, so loadUrl runs on the UI thread. It is created before the worker
                // starts, so the field is set when the worker sends its message.
                loadHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 0) {
                            String link = msg.obj.toString();
                            App.super.loadUrl("https://localhost/index.html" + link);
                        }
                        super.handleMessage(msg);
                    }
                };

                // Network I/O is not allowed on the main thread, so loadId runs on a plain worker
                // thread and hands its result back through loadHandler.
                new Thread() {
                    public void run() {
                        String link = intent.getDataString();
                        Message message = loadId(link);
                        loadHandler.sendMessage(message);
                    }
                }.start();
            } else {
                // Other links carry their query directly, so they load at once without a network
                // round trip.
                super.loadUrl("https://localhost/index.html" + getQuery(intent));
            }
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Activity detection starts here on first launch and again in each onResume; onPause stops
        // it.
        startActivityDetection();

        // Removal is requested before addition, so pending removals from an earlier session are
        // issued before pending additions. Both calls do nothing when their pending list is null
        // or empty.
        unregisterGeofences();
        registerGeofences();

        // Beacon polling is on unless the stored setting is something other than "true"; an unset
        // value counts as on.
        String beaconPollSetting = settings.getString(BEACONSETTINGKEY, BEACONSETTINGDEFAULT);
        if (BEACONSETTINGDEFAULT.equals(beaconPollSetting)) {

            enableBeaconPoll();
        } else {

            disableBeaconPoll();
        }
    }

    /**
     * Handles links that arrive while the activity already exists. Unlike startup, it does not
     * reload the page; it passes the query to Page.notificationLinkHandler and keeps it in
     * linkSnippet.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // If this is a QR or nfc code, load 'online'
        if (intent != null) {

            Log.d(TAG, "New intent: " + intent.getDataString());
            if (intent.getData() != null) {
                final Uri data = intent.getData();
                // Uses the same host and path test as resumeCreate, so redirecting links are
                // resolved by loadId on a worker thread.
                if ("qr.links.example".equals(data.getHost()) || "nfc.links.example".equals(data.getHost()) ||
                        "app.links.example".equals(data.getHost()) || (data.getPath() != null && data.getPath().length() > 1)) {

                    newIntentHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 0) {
                                linkSnippet = String.valueOf(msg.obj);
                                // JSONObject.quote turns the snippet into an escaped JavaScript
                                // string literal, so quotes or backslashes in a link cannot break
                                // the injected call.
                                appView.sendJavascript("Page.notificationLinkHandler(" + JSONObject.quote(linkSnippet) + ", true);");
                            }
                            super.handleMessage(msg);
                        }
                    };

                    new Thread() {
                        public void run() {
                            String link = intent.getDataString();
                            Message message = loadId(link);
                            newIntentHandler.sendMessage(message);
                        }
                    }.start();
                } else {
                    linkSnippet = getQuery(intent);
                    appView.sendJavascript("Page.notificationLinkHandler(" + JSONObject.quote(linkSnippet) + ", true);");
                }
            } else if (intent.getExtras() != null) {
                linkSnippet = getQuery(intent);
                appView.sendJavascript("Page.notificationLinkHandler(" + JSONObject.quote(linkSnippet) + ", true);");
            }
        }
    }

    /**
     * Read-once accessor: a second call returns null until a new link arrives. Example: after a
     * link with query "?id=5", the first call returns "?id=5" and the next returns null.
     */
    public String getLinkSnippet() {
	    String result = linkSnippet;
	    linkSnippet = null;
	    return result;
    }

	/**
	 * Called when the system is about to start resuming a previous activity.
	 */
	@Override
	protected void onPause() {
		Log.d(TAG, "pause: unregistering receiver");
		// Each shutdown step has its own catch, so a failure in one, such as unregistering a
		// receiver that was never registered, does not skip the others.
		try {
			getApplicationContext().unregisterReceiver(br);
		} catch(Exception e) {

		}

        try {
            stopActivityDetection();
        } catch (Exception e) {

        }

		try {
			if (mBeaconService != null) {
				stopService(mBeaconService);
			}
		} catch(Exception e) {

		}

		// Cleared before the scheduling below, so onDestroy, which checks RUNNING, does not
		// schedule the same background work again after a pause.
		RUNNING = false;

		// Once the app leaves the foreground, background beacon polling takes over from the
		// service stopped above, but only when polling is enabled.
		if (!BEACONSETTINGDEFAULT.equals(getSharedPreferences(SETTINGSFILE, MODE_PRIVATE).getString(BEACONSETTINGKEY, BEACONSETTINGDEFAULT))) {
			Log.d(TAG, "Beacon poll is off, no job on pause");
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			Log.d(TAG, "Creating job on pause");
		    JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		    JobInfo.Builder builder = new JobInfo.Builder(BeaconJob.JOB_ID, new ComponentName(this, BeaconJob.class));
		    builder.setPersisted(true);
		    builder.setExtras(new PersistableBundle());
		    builder.setPeriodic(BEACONPOLLINTERVAL, BEACONFLEXINTERVAL);

		    JobInfo job = builder.build();
			Log.d(TAG, "Scheduling BeaconJob");
			int result = jobScheduler.schedule(job);
			if (result < 0) {
				Log.e(TAG, "Failed to schedule beacon job.  Beacons will not be detected. Error: " + result);
			}
		} else {
			// Below API 24, a one-shot elapsed-time alarm broadcasts to StartupBroadcastReceiver
			// once BEACONPOLLINTERVAL has passed.
			Log.d(TAG, "Setting alarm on pause");
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent alarmIntent = new Intent(getApplicationContext(), StartupBroadcastReceiver.class);
			PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);

			alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + BEACONPOLLINTERVAL, pendingAlarmIntent);
		}

        // Asks every placed context widget to refresh its stack view data on pause.
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        ComponentName widgetComponent = new ComponentName(this, CtxWidgetProvider.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        if (widgetIds != null && widgetIds.length > 0) {
            Log.d(TAG, "Calling widget update on pause");
            widgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.ctxwidget_stack_view);
        }

		super.onPause();
	}

	/**
	 * Called when the activity will start interacting with the user.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		RUNNING = true;

		Log.d(TAG, "resume: registering receiver");
		// Registers the receiver again after onPause unregistered it, so broadcasts reach the page
		// again while the activity is in the foreground.
		initBr();
        startActivityDetection();

        try {
            // Restarts the beacon service only if polling was enabled in this instance.
            if (mBeaconService != null) {
                startService(mBeaconService);
            }
        } catch (Exception e) {

        }
	}

	/**
	 * Unregisters the receiver and stops the beacon service again, and schedules background
	 * polling only if onPause has not already done so.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "destroy: unregistering receiver");
		try {
			getApplicationContext().unregisterReceiver(br);
		} catch(Exception e) {

		}

        try {
            if (mBeaconService != null) {
                stopService(mBeaconService);
            }
        } catch (Exception e) {

        }

		Log.d(TAG, "destroy: not killed yet?");
		// RUNNING is still true only when no onPause ran after the last resume. The branch below
		// repeats the scheduling from onPause.
		if (RUNNING) {

			RUNNING = false;
			if (!BEACONSETTINGDEFAULT.equals(getSharedPreferences(SETTINGSFILE, MODE_PRIVATE).getString(BEACONSETTINGKEY, BEACONSETTINGDEFAULT))) {
				Log.d(TAG, "Beacon poll is off, no job on destroy");
			} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

				Log.d(TAG, "Creating job on destroy");
				JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
				JobInfo.Builder builder = new JobInfo.Builder(BeaconJob.JOB_ID, new ComponentName(this, BeaconJob.class));
				builder.setPersisted(true);
				builder.setExtras(new PersistableBundle());
				builder.setPeriodic(BEACONPOLLINTERVAL, BEACONFLEXINTERVAL);

				JobInfo job = builder.build();
				Log.d(TAG, "Scheduling BeaconJob");
				int result = jobScheduler.schedule(job);
				if (result < 0) {
					Log.e(TAG, "Failed to schedule beacon job.  Beacons will not be detected. Error: " + result);
				}
			} else {
				Log.d(TAG, "Setting alarm on destroy");
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				Intent alarmIntent = new Intent(getApplicationContext(), StartupBroadcastReceiver.class);
				PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);

				alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + BEACONPOLLINTERVAL, pendingAlarmIntent);
			}

		}
		super.onDestroy();
	}

	/**
	 * Creates the receiver once and registers it on the application context on each call, so
	 * onPause and onDestroy must unregister it from the same context.
	 */
	private void initBr() {

		if (br == null) {
			br = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {

					Log.d(TAG, "Broadcast received " + intent.getAction());

					// Activity updates carry an ActivityRecognitionResult under ACTIVITY_UPDATE,
					// and only the most probable activity is forwarded to the page.
					if (intent.hasExtra("ACTIVITY_UPDATE")) {

						ActivityRecognitionResult result = intent.getParcelableExtra("ACTIVITY_UPDATE");

						DetectedActivity activity = result.getMostProbableActivity();

						// Types without a case, such as TILTING or UNKNOWN, leave the name null.
						// JSONObject.put with a null value removes the key, so the event then has
						// no "type" field.
						String activityJavascriptName = null;
						switch (activity.getType()) {
							case DetectedActivity.IN_VEHICLE:
								activityJavascriptName = "vehicle";
								break;
							case DetectedActivity.ON_FOOT:
								activityJavascriptName = "walk";
								break;
							case DetectedActivity.STILL:
								activityJavascriptName = "still";
								break;
							case DetectedActivity.ON_BICYCLE:
								activityJavascriptName = "bike";
								break;
						}

						try {

							JSONObject obj = new JSONObject().put("event", "activity");
							obj.put("type", activityJavascriptName);

							Log.d(TAG, "BroadcastReceiver:onReceived, activity recognition GCM_Event(" + obj.toString() + ");");
							appView.sendJavascript("GCM_Event(" + obj.toString() + ");");
						} catch (JSONException e) {

							Log.e(TAG, "BroadcastReceiver:onReceive activity recognition, JSON exception " + e);
						}
					} else {

						Bundle bundle = intent.getExtras();

						if (bundle != null) {

							// A regId extra marks a registration result and is sent as a
							// "registered" event. Any other extra bundle is sent as a "message"
							// event.
							if (bundle.getString("regId") != null) {

								try {

									JSONObject obj = new JSONObject().put("event", "registered");
									obj.put("regid", bundle.getString("regId"));

									Log.d(TAG, "BroadcastReceiver:onReceive, registration recieved GCM_Event(" + obj.toString() + ");");
									appView.sendJavascript("GCM_Event(" + obj.toString() + ");");
								} catch (JSONException e) {

									Log.e(TAG, "BroadcastReceiver:onReceive, JSON exception " + e);
								}
							} else {

								try {

									JSONObject obj = new JSONObject().put("event", "message");

									// Copies every extra with getString. A non-String extra yields
									// null, which JSONObject.put turns into an omitted key.
									for (String key : bundle.keySet()) {
										obj.put(key, bundle.getString(key));
									}

									Log.d(TAG, "BroadcastReceiver:onReceived, message received GCM_Event(" + obj.toString() + ");");
									appView.sendJavascript("GCM_Event(" + obj.toString() + ");");
								} catch (JSONException e) {

									Log.e(TAG, "BroadcastReceiver:onReceive, JSON exception " + e);
								}
							}
						}
					}
					// Together with the filter priority, this stops an ordered broadcast from
					// reaching lower-priority receivers once the page has handled it.
					abortBroadcast();
				}
			};
		}

		// One receiver serves two actions, push messages and activity updates, and onReceive tells
		// them apart by their extras.
		IntentFilter intentFilter = new IntentFilter("com.galvotix.gcm.messages.FROM_GCM");
		intentFilter.setPriority(1);
		intentFilter.addAction("com.galvotix.App.ACTIVITY_UPDATE");
		getApplicationContext().registerReceiver(br, intentFilter);
	}

	/**
	 * Resolves a redirecting link to the query and fragment of its target. The returned message
	 * always has what 0, and on any failure its obj is an empty string, so the handlers can append
	 * obj unconditionally.
	 */
	private static Message loadId(String intentDataString) {
		Message message = new Message();
		message.what = 0;

		try {

			LOG.d(TAG, "Connecting: " + intentDataString);
			URL url = new URL(intentDataString);
			// Redirect following is turned off process-wide for HttpURLConnection, so the first
			// response's Location header can be read as the target.
			HttpURLConnection.setFollowRedirects(false);
			URLConnection urlConnection = url.openConnection();
			InputStream in = urlConnection.getInputStream();

			LOG.d(TAG, "Connected: " + urlConnection.getURL().toString());

			Uri data = null;
			// An unchanged URL means no redirect was followed, so the target comes from the
			// Location header. A missing header makes Uri.parse fail, and the catch then returns
			// an empty snippet.
			if (urlConnection.getURL().equals(url)) {

				LOG.d(TAG, "Connection header: " + urlConnection.getHeaderField("Location"));
				data = Uri.parse(urlConnection.getHeaderField("Location"));
			} else {

				data = Uri.parse(urlConnection.getURL().toString());
			}
			in.close();

			// A target containing "resources/tags" is itself one more redirect, so a second hop
			// reads its Location header as the final target.
			if (data != null && data.toString() != null && data.toString().contains("resources/tags")) {
				urlConnection = new URL(data.toString()).openConnection();
				in = urlConnection.getInputStream();

				LOG.d(TAG, "Second connection header: " + urlConnection.getHeaderField("Location"));
				data = Uri.parse(urlConnection.getHeaderField("Location"));
				in.close();
			}

			// Example: a final target ending in "x?id=5#top" gives "?id=5#top"; with neither a
			// query nor a fragment, the result is "".
			String query = data.getQuery() != null ? "?" + data.getQuery() : "";
			query += data.getFragment() != null ? "#" + data.getFragment() : "";
			message.obj = query;
		} catch(Exception e) {

			LOG.d(TAG, "App: exception e " + e);
			message.obj = "";
		}

		return message;
	}

    /**
     * Builds the snippet from the intent data's query and fragment, falling back to the
     * linkSnippet extra. Example: data "…?a=1" gives "?a=1"; no data and an extra of "?b=2" give
     * "?b=2"; neither gives "".
     */
    private String getQuery(Intent intent) {

	    Uri data = intent.getData();
        String query = "";

        if (data != null) {
            query = data.getQuery() != null ? "?" + data.getQuery() : "";
            query += data.getFragment() != null ? "#" + data.getFragment() : "";
        }

        // The extra is used only when the data produced nothing, so a link's own query wins over
        // the extra.
        if (query.isEmpty() && intent.getExtras() != null && intent.getExtras().get("linkSnippet") != null) {

            query = (String)intent.getExtras().get("linkSnippet");
        }

        return query;
    }

	/**
	 * Public entry point: it stores a copy of the ids as the pending removal list and issues the
	 * removal at once. If removal fails, the list stays set for resumeCreate to retry.
	 */
	public void unregisterGeofences(Set<String> idsToRemove) {

		this.mGeofenceIdsToRemove = new ArrayList<String>(idsToRemove);
		unregisterGeofences();
	}

	private void unregisterGeofences() {

		if (this.mGeofenceIdsToRemove != null && !this.mGeofenceIdsToRemove.isEmpty()) {

			try {
				LocationServices.getGeofencingClient(this).removeGeofences(mGeofenceIdsToRemove)
						.addOnSuccessListener(this, new OnSuccessListener<Void>() {
							@Override
							public void onSuccess(Void aVoid) {

								// Runs on the activity's main thread because the listener is
								// registered with the activity.
								mGeofenceIdsToRemove = null;
								Log.i(TAG, "geofences removed successfully");
							}
						})
						.addOnFailureListener(this, new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception e) {

								Log.i(TAG, "could not remove geofences");
							}
						});
			} catch (SecurityException securityException) {
				Log.e(TAG, "Invalid location permission. You need to use ACCESS_FINE_LOCATION with geofences",
						securityException);
			}
		}
	}

	/**
	 * Converts each GeofenceData into a Geofence, replacing any pending list, and issues the add.
	 * An empty input leaves an empty list, and nothing is sent.
	 */
	public void registerGeofences(List<GeofenceUtils.GeofenceData> geofenceDatas) {

		this.mCurrentGeofences = new ArrayList<Geofence>();
		for (GeofenceUtils.GeofenceData gd : geofenceDatas) {
			mCurrentGeofences.add(gd.toGeofence());
		}

		registerGeofences();
	}

	private void registerGeofences() {

		if (mCurrentGeofences != null && !mCurrentGeofences.isEmpty()) {

			try {
				// INITIAL_TRIGGER_ENTER makes a fence the device is already inside trigger an
				// enter transition as soon as it is added.
				GeofencingRequest request = new GeofencingRequest.Builder().addGeofences(mCurrentGeofences).setInitialTrigger(Geofence.INITIAL_TRIGGER_ENTER).build();
				LocationServices.getGeofencingClient(this).addGeofences(request, getGeofencePendingIntent())
						.addOnSuccessListener(this, new OnSuccessListener<Void>() {
							@Override
							public void onSuccess(Void aVoid) {

								// The pending list is cleared only on success, so a failed add is
								// retried on the next resumeCreate.
								mCurrentGeofences = null;
								Log.i(TAG, "geofences added successfully");
							}
						})
						.addOnFailureListener(this, new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception e) {

								Log.i(TAG, "could not add geofences", e);
							}
						});
			} catch (SecurityException securityException) {
				Log.e(TAG, "Invalid location permission. You need to use ACCESS_FINE_LOCATION with geofences", securityException);
			}
		}
	}

	/**
	 * Lazily creates the PendingIntent and reuses it, so every add goes to the same
	 * ReceiveTransitionsBroadcast target with the TRANSITION action.
	 */
	private PendingIntent getGeofencePendingIntent() {
		if (mGeofencePendingIntent != null) {
			return mGeofencePendingIntent;
		}
		Intent intent = new Intent(this, ReceiveTransitionsBroadcast.class);
		intent.setAction("com.galvotix.App.TRANSITION");

		mGeofencePendingIntent = PendingIntent.getBroadcast(this, 0, intent, MUTABLE_PENDING_INTENT_FLAG);
		return mGeofencePendingIntent;
	}

    /**
     * Positive answer on the no-network notice: startup continues without a connection.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
	    resumeCreate();
    }

    /**
     * Negative answer on the no-network notice: the activity closes.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        super.finish();
    }

    /**
     * Requests activity updates every ACTIVITY_DETECTION_INTERVAL. If the result of onSuccess or
     * onFailure is only a log entry, startup is never blocked by it.
     */
    private void startActivityDetection() {
		ActivityRecognitionClient client = ActivityRecognition.getClient(this);

		// ACTIVITY_RECOGNITION is a runtime permission only from API 29. Without it, detection is
		// skipped silently, and no request for it is made here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {

			Task<Void> task = client.requestActivityUpdates(ACTIVITY_DETECTION_INTERVAL, getActivityPendingIntent());
			task.addOnSuccessListener(this, new OnSuccessListener<Void>() {
				@Override
				public void onSuccess(Void aVoid) {

					Log.i(TAG, "activity recognition started successfully");
				}
			})
			.addOnFailureListener(this, new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception e) {

					Log.i(TAG, "could not start activity recognition");
				}
			});
		}
	}

	/**
	 * Mirrors startActivityDetection with the same permission test and the same cached
	 * PendingIntent, which removeActivityUpdates needs in order to match the earlier request.
	 */
	private void stopActivityDetection() {
		ActivityRecognitionClient client = ActivityRecognition.getClient(this);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {

			Task<Void> task = client.removeActivityUpdates(getActivityPendingIntent());
			task.addOnSuccessListener(this, new OnSuccessListener<Void>() {
				@Override
				public void onSuccess(Void aVoid) {

					Log.i(TAG, "activity recognition stopped successfully");
				}
			})
			.addOnFailureListener(this, new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception e) {

					Log.i(TAG, "could not stop activity recognition");
				}
			});
		}
	}

	/**
	 * Lazily creates and caches a service PendingIntent for ActivityRecognitionIntentService, with
	 * request code 0.
	 */
	private PendingIntent getActivityPendingIntent() {
		if (mActivityRecognitionPendingIntent != null) {
			return mActivityRecognitionPendingIntent;
		}

		mActivityRecognitionPendingIntent = PendingIntent.getService(this, 0, new Intent(this, ActivityRecognitionIntentService.class), MUTABLE_PENDING_INTENT_FLAG);
		return mActivityRecognitionPendingIntent;
	}

	/**
	 * Starts the foreground beacon service. From API 24, it first cancels the background job so
	 * the service and the job do not both poll.
	 */
	public void enableBeaconPoll() {

		Log.d(TAG, "Enabling beacon poll");
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

            JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(BeaconJob.JOB_ID);

            mBeaconService = new Intent(this, AppBeaconService.class);
            startService(mBeaconService);
        } else {

            mBeaconService = new Intent(this, AppBeaconService.class);
            startService(mBeaconService);
            ComponentName componentName = new ComponentName(getApplicationContext(), StartupBroadcastReceiver.class);
            // Below API 24, the StartupBroadcastReceiver component is enabled and then sent an
            // explicit broadcast right away; without the enable step, that receiver would not get
            // the broadcast or later alarms.
            getApplicationContext().getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            Intent intent = new Intent(getApplicationContext(), StartupBroadcastReceiver.class);
            getApplicationContext().sendBroadcast(intent);
        }
	}

	/**
	 * Cancels the background job, or disables the receiver component below API 24, and stops the
	 * service. Clearing mBeaconService keeps the lifecycle methods from restarting it.
	 */
	public void disableBeaconPoll() {

		Log.d(TAG, "Disabling beacon poll");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

            JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(BeaconJob.JOB_ID);

            if (mBeaconService != null) {
                stopService(mBeaconService);
                mBeaconService = null;
            }
        } else {

            ComponentName componentName = new ComponentName(getApplicationContext(), StartupBroadcastReceiver.class);
            getApplicationContext().getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            try {
                if (mBeaconService != null) {
                    stopService(mBeaconService);
                    mBeaconService = null;
                }
            } catch (Exception e) {

            }
        }
	}

    /**
     * Stores the user id, token and language, writing only changed keys and skipping the write
     * when all three match. All three arguments must be non-null, since equals is called on them.
     */
    public void setUidUit(String uid, String uit, String lang) {

        SharedPreferences settings = getSharedPreferences(SETTINGSFILE, MODE_PRIVATE);
        String settingsUid = settings.getString(UIDSETTING, null);
        String settingsUit = settings.getString(UITSETTING, null);
        String settingsLang = settings.getString(LANGSETTING, null);

        if (!uid.equals(settingsUid) || !uit.equals(settingsUit) || !lang.equals(settingsLang)) {

            SharedPreferences.Editor editor = settings.edit();

            if (!uid.equals(settingsUid)) {
                editor.putString(UIDSETTING, uid);
            }

            if (!uit.equals(settingsUit)) {
                editor.putString(UITSETTING, uit);
            }

            if (!lang.equals(settingsLang)) {
                editor.putString(LANGSETTING, lang);
            }

            editor.apply();
        }

        // The static fields are updated even when nothing changed, so other components can read
        // them without going through preferences.
        App.UID = uid;
        App.UIT = uit;
        App.LANG = lang;

        // Notification channels exist only from API 26, the first level above N_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            createNotificationChannels();
        }
    }

    /**
     * Fetches the server's alert types for LANG and makes one notification channel for each, plus
     * three local types added to the list. Retrofit runs the callbacks on the main thread.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannels() {

        Retrofit server = getServer(getApplicationContext());
        UbicsService.AlertTypeI service = server.create(UbicsService.AlertTypeI.class);
        Call<UbicsService.AlertTypes> call = service.getAlertTypes(LANG);
        call.enqueue(new Callback<UbicsService.AlertTypes>() {
            @Override
            public void onResponse(Call<UbicsService.AlertTypes> call, Response<UbicsService.AlertTypes> response) {
                if (response.isSuccessful()) {
                    UbicsService.AlertTypes alertTypes = response.body();

                    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                    // Local channel ids that are not among the server's alert types; their names
                    // depend on whether LANG is "fi".
                    alertTypes.types.add(new UbicsService.AlertType("BEACONS", "Eddystone" + ("fi".equals(LANG) ? "-majakat" : " beacons")));
                    alertTypes.types.add(new UbicsService.AlertType("GFCOLL", "fi".equals(LANG) ? "Oppaat lähellä" : "Guides nearby"));
                    alertTypes.types.add(new UbicsService.AlertType("GFPOI", "fi".equals(LANG) ? "Lähi-ilmoitukset" : "Proximity ads"));

                    List<NotificationChannel> channels = new ArrayList<>();

                    for (UbicsService.AlertType type : alertTypes.types) {

                        // The alert type string becomes the channel id. Creating a channel with an
                        // id that already exists keeps that channel's existing behaviour settings,
                        // so repeated calls do not overwrite user changes.
                        NotificationChannel chan = new NotificationChannel(type.type, type.name, NotificationManager.IMPORTANCE_DEFAULT);
                        chan.enableLights(true);
                        chan.setLightColor(Color.RED);
                        chan.enableVibration(true);
                        chan.setVibrationPattern(VIBRATE);
                        chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                        channels.add(chan);
                    }

                    manager.createNotificationChannels(channels);
                } else {
                    Log.d(TAG, "Response was not success, failed to load alerttypes");
                }
            }

            @Override
            public void onFailure(Call<UbicsService.AlertTypes> call, Throwable t) {
                Log.d(TAG, "Failed to load alerttypes");
            }
        });
    }

    /**
     * Loads the stored user id, token and language into the static fields for code that runs
     * without the activity, such as the background job. Values never set come back null.
     */
    public static void setUidUit(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SETTINGSFILE, MODE_PRIVATE);

        UID = settings.getString(UIDSETTING, null);
        UIT = settings.getString(UITSETTING, null);
        LANG = settings.getString(LANGSETTING, null);
    }

    /**
     * Returns the shared Retrofit client with OkHttp's default timeouts.
     */
    public static Retrofit getServer(Context context) {
        return getServer(context, 0);
    }

    /**
     * A readTimeout of 0 returns a lazily built shared client; if the assets cannot be read,
     * SERVER stays null and the next call tries again. Any other value builds a new, uncached
     * client each time.
     */
    public static Retrofit getServer(Context context, int readTimeout) {
        if (SERVER == null && readTimeout == 0) {
            try {
                Properties props = new Properties();
                InputStream is = context.getAssets().open("www/server.properties");
                props.load(is);
                is.close();

                String baseUrl = props.getProperty("baseUrl");
                SERVER = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build();
            } catch (IOException e) {
                Log.e(TAG, "COULD NOT READ PROPERTIES", e);
            }
        }

        if (readTimeout != 0) {
            try {
                Properties props = new Properties();
                InputStream is = context.getAssets().open("www/server.properties");
                props.load(is);
                is.close();

                String baseUrl = props.getProperty("baseUrl");
                Retrofit.Builder builder = new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create());
                // The one value, in seconds, is applied to connecting, reading and writing alike.
                // Example: readTimeout 30 gives three 30-second timeouts.
                builder.client(new OkHttpClient.Builder().connectTimeout(readTimeout, TimeUnit.SECONDS).readTimeout(readTimeout, TimeUnit.SECONDS).writeTimeout(readTimeout, TimeUnit.SECONDS).build());
                return builder.build();
            } catch (IOException e) {
                Log.e(TAG, "COULD NOT READ PROPERTIES", e);
            }
        }

        // Also reached when a custom-timeout client could not be built, so the caller then gets
        // the shared client, which may be null.
        return SERVER;
    }
}
