/*
 * Supplies the items shown in one collection widget instance. The framework calls onDataSetChanged
 * off the main thread, where the code picks the best last known location, resolves a city and
 * fetches context cards synchronously, turning each card into a WidgetItem kept in mWidgetItems.
 * getCount, getViewAt and getItemId then read that list. The list survives between refreshes, so a
 * failed fetch keeps the previous cards, and a placeholder item with id -1 stands in when nothing
 * could be loaded; it renders the error layout, and tapping it asks for another refresh.
 */
package com.galvotix.App.ctxwidget;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.app.ActivityCompat;

import com.galvotix.App.App;
import com.galvotix.App.UbicsService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Provides the data in the form of a `ListView` like collection to the collection widget
 */
class CtxRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Sent unchanged with every context card request.
     */
    private static final String MOOD="androidWidget";
    /**
     * Read from the launching intent and passed to every WidgetItem, so its views and tap intents
     * belong to this widget instance.
     */
    private int mAppWidgetId;
    private Context mContext;
    /**
     * Replaced only after a successful card response, so it keeps stale cards when a refresh
     * fails.
     */
    private List<WidgetItem> mWidgetItems=new ArrayList<>();

    public CtxRemoteViewsFactory(Context context, Intent intent) {
        mContext=context;
        mAppWidgetId=intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        Log.d("DroidGap", "Ctxwidget on create");
    }

    @Override
    public void onDataSetChanged() {
        Log.d("DroidGap", "Ctxwidget dataset changed");
        // Every failure here is only logged, including one thrown by Tasks.await; loadData is then
        // skipped and the current list stays as it was.
        try {
            LocationManager locationManager=(LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);

            // loadData sends these identifiers with every request, so they must be set first.
            if (App.UID == null || App.UIT == null) {
                App.setUidUit(mContext);
            }

            Location gpsLocation=null, networkLocation=null;

            boolean fineLocation=(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED);
            boolean coarseLocation=(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED);

            // Each provider is queried only when its matching permission is granted; otherwise
            // that location stays null.
            if (fineLocation) {
                gpsLocation=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else {
                Log.d("DroidGap","No location permission???");
            }

            if (coarseLocation) {
                networkLocation=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else {
                Log.d("DroidGap","No location permission???");
            }

            // With no GPS fix, the network fix stands in for it, so the getTime comparison below
            // never reads a null GPS location.
            if (gpsLocation==null) {
                Log.d("DroidGap","GPS location is null");
                gpsLocation=networkLocation;
            }

            Location loc;

            // The newer of the two fixes wins: a network fix at time 2000 beats a GPS fix at 1000,
            // while equal times keep GPS.
            if (networkLocation!=null && networkLocation.getTime()>gpsLocation.getTime()) {
                Log.d("DroidGap","Using network location");
                loc=networkLocation;
            } else if (gpsLocation!=null) loc=gpsLocation;
            else loc=null;

            // When Play Services is present and both permissions are granted, a non-null fused
            // last location replaces the choice made above; every branch ends in loadData with
            // whatever location is left.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext)== ConnectionResult.SUCCESS) {
                FusedLocationProviderClient locationProviderClient=LocationServices.getFusedLocationProviderClient(mContext);

                if (fineLocation && coarseLocation) {
                    // Tasks.await blocks until the task completes, which is only allowed off the
                    // main thread, where this callback runs.
                    Location location=Tasks.await(locationProviderClient.getLastLocation());
                    if (location!=null) {
                        Log.d("DroidGap","Using google loc");
                        loc=location;
                        loadData(loc);
                    } else {
                        Log.d("DroidGap", "Using last loc");
                        loadData(loc);
                    }
                } else {
                    Log.d("DroidGap","No location permission???");
                    loadData(loc);
                }
            } else {
                Log.d("DroidGap","No google service");
                loadData(loc);
            }
        } catch (Exception e) {
            Log.d("DroidGap", "Error loading", e);
        }
    }

    /**
     * Communicate with mobileapi to get context cards that should be shown in widget
     * @param loc Location that should be used or null if no location available
     */
    private void loadData(Location loc) {
        // Without a location nothing is requested: existing cards are kept, and only an empty list
        // gets the error placeholder.
        if (loc==null) {
            Log.d("DroidGap", "Null location not loading anything "+mWidgetItems.size());

            if (mWidgetItems.isEmpty()) {
                mWidgetItems.add(new WidgetItem(null, null, null, mContext, mAppWidgetId));
            }

            return;
        }

        UbicsService.ContextCardI cardService = App.getServer(mContext.getApplicationContext(),60).create(UbicsService.ContextCardI.class);

        // Stays null if the lookup fails; the card request is still sent, with a null city.
        String city=null;

        // Retry only when the request throws
        for (int i=10;i>0;--i) {
            try {
                // Up to ten attempts are made, but an HTTP error response ends the loop at once.
                // For example, two exceptions followed by a 500 response make three calls and
                // leave city null.
                Response<UbicsService.City> returnedCity=cardService.lookupCity(loc.getLatitude(), loc.getLongitude(),App.UID,App.UIT).execute();

                if (returnedCity.isSuccessful()) {
                    city=returnedCity.body().city;
                }
                else Log.d("DroidGap", "Failed to load city for widget - response not success");
                break;
            } catch (Exception e) {
                Log.d("DroidGap", "Failed to load city for widget", e);
            }
        }

        // Follows the same ten-attempt rule as the city lookup.
        for (int i=10;i>0;--i) {
            try {
                Log.d("DroidGap","Loading cards "+loc.getLatitude()+", "+loc.getLongitude()+", "+city);
                Response<List<UbicsService.ContextCard>> cards=cardService.getContextCards(loc.getLatitude(), loc.getLongitude(), city,MOOD,6, App.UID,App.UIT,3050,App.LANG,(double ) loc.getAccuracy()).execute();

                if (cards.isSuccessful()) {
                    // The list is cleared only on success, and cards that WidgetItem marks invalid
                    // are dropped, so a response made only of invalid cards still ends with the
                    // placeholder below.
                    mWidgetItems.clear();

                    for (UbicsService.ContextCard card:cards.body()) {
                        WidgetItem item=new WidgetItem(card, loc, city, mContext, mAppWidgetId);
                        if (item.isValid()) mWidgetItems.add(item);
                    }

                    Log.d("DroidGap","Cards loaded "+mWidgetItems.size());
                } else Log.d("DroidGap", "Failed to load context cards for widget - response not success");
                break;
            } catch (Exception e) {
                Log.d("DroidGap", "Failed to load context cards for widget", e);
            }
        }

        // Ensures getCount is at least one after any completed load.
        if (mWidgetItems.isEmpty()) {
            Log.d("DroidGap", "Could not load anything");
            mWidgetItems.add(new WidgetItem(null, null, null, mContext, mAppWidgetId));
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return mWidgetItems.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Positions past the end wrap around the list: position 5 with 3 items shows item 2. An
        // empty list gets a fresh placeholder.
        if (position>=mWidgetItems.size()) {
            if (mWidgetItems.isEmpty()) {
                return (new WidgetItem(null, null, null, mContext, mAppWidgetId))
                        .getView(mContext, mAppWidgetId);
            } else {
                return mWidgetItems.get(position%mWidgetItems.size()).getView(mContext, mAppWidgetId);
            }
        }

        return mWidgetItems.get(position).getView(mContext, mAppWidgetId);
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three layouts WidgetItem.getView can inflate: error, number-of-ads and
        // regular item.
        return 3;
    }

    @Override
    public long getItemId(int position) {
        // Uses the same wrap-around as getViewAt, so ids line up with the views returned.
        if (position>=mWidgetItems.size()) {
            if (mWidgetItems.isEmpty()) return (new WidgetItem(null, null, null, mContext, mAppWidgetId)).getId();
            else return mWidgetItems.get(position%mWidgetItems.size()).getId();
        }
        return mWidgetItems.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from the cards, and every placeholder repeats -1, so the ids are declared not
        // stable.
        return false;
    }
}
