package com.galvotix.App;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;

import java.util.Date;

/**
 * IntentService that receives activity recognition updates and relays them
 * by sending a broadcast intent.
 */
public class ActivityRecognitionIntentService extends IntentService {
    /**
     * Action of the relayed broadcast; receivers must filter on this exact string.
     */
    public static final String BROADCAST_UPDATE = "com.galvotix.App.ACTIVITY_UPDATE";
    public static final String RECOGNITION_RESULT = "ACTIVITY_UPDATE";

    /**
     * Intent services must have a constructor without arguments. Otherwise a runtime
     * error is reported.
     */
    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionService");
    }

    /**
     * Receives activity recognition results
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            Log.d("DroidGap", "ActivityRecognition got new update! " + new Date().toString());
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            Intent bintent = new Intent(BROADCAST_UPDATE);
            bintent.putExtra(RECOGNITION_RESULT, result);
            // Restricting the broadcast to this app's package keeps other apps from receiving the
            // recognition result.
            bintent.setPackage(BuildConfig.APPLICATION_ID);
            // Ordered delivery lets receivers run one at a time in priority order.
            sendOrderedBroadcast(bintent, null);
        }
    }
}
