/*
 * Turns one context card into the data for one widget entry, and later into RemoteViews. The
 * constructor walks the card's actions to pick a title, image, link snippet and optional ad. It
 * may make blocking network calls for timetables, ads and the image, then lets an ad and departure
 * times override the text; getView reads only these fields. A null card yields the id -1
 * placeholder, and some action types mark the item invalid so the factory drops it.
 */
package com.galvotix.App.ctxwidget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.galvotix.App.App;
import com.galvotix.App.R;
import com.galvotix.App.UbicsService;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

/**
 * Handles context cards fetched from mobileapi and creates views of them when needed
 */
public class WidgetItem {
    /**
     * Cleared by LATESTAD, WEATHERWARNING and NONE actions; it stays true for the placeholder.
     */
    private boolean valid=true;
    private long id;

    private String title=null;
    private String body=null;
    private String adTitle=null;
    /**
     * Appended to the query when the item is tapped. "#..." forms come from action links,
     * "&id=..." forms from points of interest and ads.
     */
    private String linkSnippet=null;
    private String actionText=null;
    private String actionLink=null;

    /**
     * Selects the number-of-ads layout in getView instead of the regular one.
     */
    private boolean asNumAds=false;
    private int numads=0;

    private Bitmap bmp=null;

    public WidgetItem(UbicsService.ContextCard card, Location location, String city, Context context, int appWidgetId) {
        // The placeholder keeps every text field null, and getView shows it as the error layout.
        if (card==null) {
            id=-1;
            bmp=null;
            return;
        }

        id=card.id;

        title=card.title;

        UbicsService.AdHolder usedAd=null;

        String imgurl=null;

        List<UbicsService.StopTimeData> timetables=null;

        // Actions are applied in order, so a later action overwrites the title, image or link set
        // by an earlier one.
        if (card.actions!=null)
            for (UbicsService.ContextCardAction action:card.actions) {
                switch (action.actionType) {
                    case NUMADS:
                        asNumAds=true;
                        // The ad value arrives as a Double here and is truncated, so 12.0 becomes
                        // 12.
                        if (action.ad!=null) numads=(int)((Double) action.ad).doubleValue();
                        title=action.title;
                        // Falls back to the card's background image when the action has none.
                        imgurl=action.image!=null?action.image:card.bgImg;
                        if (action.link!=null) linkSnippet="#"+action.link;
                        break;
                    case LATESTAD:
                    case WEATHERWARNING:
                    case NONE:
                        valid=false;
                        break;
                    case AD:
                        // For AD the payload is a JSON string parsed with Gson; the ad's poiId
                        // becomes the link only when every object in the chain is present.
                        if (action.ad!=null && action.ad instanceof String) {
                            usedAd=new Gson().fromJson((String) action.ad,UbicsService.AdHolder.class);

                            if (usedAd!=null && usedAd.ad!=null && usedAd.ad.poiId!=null)
                                linkSnippet="&id="+usedAd.ad.poiId;
                        }
                        break;
                    case POI:
                    case OPENPOI:
                    case POIAD:
                    case NEARESTPOI:
                    case EVENT: {
                        UbicsService.Poi poi=action.poi;

                        // NEARESTPOI wraps a list. Its first entry is used, unwrapped through its
                        // item field when that is set, and that entry's ad becomes the item's ad.
                        if (action.actionType== UbicsService.ContextCardAction.ActionType.NEARESTPOI) {
                            poi=(action.poi.items.get(0)).item!=null?(action.poi.items.get(0)).item:action.poi.items.get(0);
                            if (poi.ad!=null) usedAd=poi.ad;
                        }

                        title=UbicsService.clearHTML(poi.name,true);

                        imgurl=poi.photo;
                        linkSnippet="&id="+poi.id;

                        // Stops get departure times instead of ads; a failed timetable call only
                        // leaves timetables null.
                        if (poi.stopCode!=null) {
                            try {
                                Response<UbicsService.TimetableData> timetableDataResponse= UbicsService.loadTimetables(App.getServer(context.getApplicationContext()).create(UbicsService.ContextCardI.class), poi.stopCode, 5, App.UID, App.UIT);

                                if (timetableDataResponse.isSuccessful() && timetableDataResponse.body() != null && timetableDataResponse.body().data != null && timetableDataResponse.body().data.stop != null && timetableDataResponse.body().data.stop.stoptimesWithoutPatterns != null) {
                                    timetables = timetableDataResponse.body().data.stop.stoptimesWithoutPatterns;
                                }
                            } catch (Exception e) {
                                Log.d("DroidGap", "Failed to load timetables for poi " + poi.id + " in widget", e);
                            }
                        } else {
                            // Other places fetch one ad, but only if none was chosen yet and the
                            // place is flagged as having one; the first ad returned is used.
                            if (usedAd==null && poi.hasAd!=null && poi.hasAd) {
                                try {
                                    Response<UbicsService.AdsHolder> adsResponse=App.getServer(context.getApplicationContext()).create(UbicsService.ContextCardI.class).loadAds(new Date().getTime(),poi.id,App.LANG, App.UIT,App.UID,1,location.getLatitude(),location.getLongitude(),location.getAccuracy(),city).execute();

                                    if (adsResponse.isSuccessful() && adsResponse.body()!=null && adsResponse.body().ads!=null && !adsResponse.body().ads.isEmpty()) {
                                        usedAd=adsResponse.body().ads.get(0);
                                    }
                                } catch (Exception e) {
                                    Log.d("DroidGap", "Failed to load ads for poi " + poi.id + " in widget", e);
                                }
                            }
                        }

                        break;
                    }
                    case EBANNER:
                    case IBANNER:
                        imgurl=action.image;

                        // Only IBANNER sets a link; EBANNER keeps whatever link an earlier action
                        // set.
                        if (action.actionType== UbicsService.ContextCardAction.ActionType.IBANNER) {
                            linkSnippet = "#" + action.link;
                        }
                        break;
                }
            }
        // A chosen ad overrides the action's data. Its header becomes the title, with the old
        // title shown as adTitle, and its image replaces the earlier one even when the ad image is
        // null.
        if (usedAd!=null && usedAd.ad!=null) {
            if (usedAd.ad.header != null) {
                adTitle = title;
                title = UbicsService.clearHTML(usedAd.ad.header,true);
            }

            imgurl=usedAd.ad.imgurl;

            // Content type 1 shows no body. Bodies with the price marker are cut by
            // formatPlussaAd, and others are stripped of HTML.
            if (usedAd.ad.contentType != null && usedAd.ad.contentType==1) {
                body = null;
            } else if (usedAd.ad.body!=null && usedAd.ad.body.contains("\"plussaAdPrice\"")) {
                body=formatPlussaAd(usedAd.ad.body);
            } else body = UbicsService.clearHTML(usedAd.ad.body,false);

            // The ad id is appended only to an existing link, so "&id=42" becomes "&id=42&aid=7";
            // with no link, the ad id is dropped.
            if (usedAd.ad.id!=null && linkSnippet!=null) linkSnippet+="&aid="+usedAd.ad.id;
        }

        // Departure times replace any ad body. Each row starts with the scheduled time
        // zero-padded, so 9:05 shows as "09:05", plus the short weekday name when the departure
        // falls on a different weekday than today.
        if (timetables!=null && !timetables.isEmpty()) {
            body="";

            Calendar cal=Calendar.getInstance();
            Calendar calW=Calendar.getInstance();

            for (UbicsService.StopTimeData std:timetables) {
                // serviceDay and scheduledDeparture are in seconds, so their sum times 1000 gives
                // the epoch milliseconds Date expects.
                cal.setTime(new Date((std.serviceDay+std.scheduledDeparture)*1000L));
                body+=(cal.get(Calendar.HOUR_OF_DAY)<10?("0"+cal.get(Calendar.HOUR_OF_DAY)):cal.get(Calendar.HOUR_OF_DAY))+":"+ (cal.get(Calendar.MINUTE) < 10 ? ("0" + cal.get(Calendar.MINUTE)) : cal.get(Calendar.MINUTE)) + (cal.get(Calendar.DAY_OF_WEEK)!=calW.get(Calendar.DAY_OF_WEEK)?("("+cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault())+")"):"");

                // A real-time departure within 59 seconds of the schedule counts as on time. For
                // example, 40 seconds late adds only spaces, while 120 seconds late appends the
                // real-time clock in parentheses.
                if (std.realtimeDeparture<=(std.scheduledDeparture+59) && std.realtimeDeparture>=(std.scheduledDeparture-59)) body+="  ";
                else {
                    cal.setTime(new Date((std.serviceDay+std.realtimeDeparture)*1000L));
                    body+="(" + (cal.get(Calendar.HOUR_OF_DAY) < 10 ? ("0" + cal.get(Calendar.HOUR_OF_DAY)) : cal.get(Calendar.HOUR_OF_DAY)) + ":" + (cal.get(Calendar.MINUTE) < 10 ? ("0" + cal.get(Calendar.MINUTE)) : cal.get(Calendar.MINUTE))+")";
                }

                body+="  ";
                // Prefers the short route name and falls back to the long one.
                body+=std.trip.route.shortName!=null?std.trip.route.shortName:std.trip.route.longName;

                body+="  ";
                // A fixed fallback text is used when the stop has no headsign.
                body+=std.stopHeadsign!=null?std.stopHeadsign:"Saapuu / P\u00e4\u00e4tepys\u00e4kki";

                body+="\n\n";
            }

            // Removes the trailing blank line left after the last row.
            body=body.trim();
        }

        if (imgurl!=null) {
            // Downloaded synchronously inside the constructor; on any failure bmp stays null and
            // getView hides the image.
            try (InputStream in=new URL(imgurl).openConnection().getInputStream()) {
                bmp=BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.d("DroidGap","Could not load image "+imgurl,e);
            }
        }
    }

    private String formatPlussaAd(String body) {
        // Keeps only the part before the ad body div, so "<p>Price</p><div
        // class=\"plussaAdBody\">..." becomes "<p>Price</p>" before HTML is stripped. Bodies
        // without the div are cleaned whole.
        String ret=body.contains("<div class=\"plussaAdBody\">")?body.substring(0, body.indexOf("<div class=\"plussaAdBody\">")):body;

        return UbicsService.clearHTML(ret,false);
    }

    public boolean isValid() {
        return valid;
    }
    public long getId() {
        return id;
    }
    /**
     * Builds the layout for this item on every call. The fill-in intents set here are merged with
     * the provider's tap template, so their extras reach CtxWidgetProvider.onReceive.
     */
    public RemoteViews getView(Context context, int appWidgetId) {
        Bundle bundle=new Bundle();
        Intent fillInIntent = new Intent();

        RemoteViews ret;

        // The error layout carries only EXTRA_ERROR, which makes a tap reload the widget.
        if (id==-1) {
            bundle.putBoolean(CtxWidgetProvider.EXTRA_ERROR,true);
            fillInIntent.putExtras(bundle);

            ret = new RemoteViews(context.getPackageName(), R.layout.ctxwidget_error);
            ret.setOnClickFillInIntent(R.id.ctxwidget_error, fillInIntent);

            return ret;
        }

        bundle.putString(CtxWidgetProvider.EXTRA_LINKSNIPPET,linkSnippet);

        fillInIntent.putExtras(bundle);

        if (asNumAds) {
            ret = new RemoteViews(context.getPackageName(), R.layout.ctxwidget_numads);

            ret.setTextViewText(R.id.ctxwidget_numads_header,title);
            ret.setTextViewText(R.id.ctxwidget_numads_num,String.valueOf(numads));

            if (bmp!=null) {
                ret.setImageViewBitmap(R.id.ctxwidget_numads_image, bmp);
            } else ret.setViewVisibility(R.id.ctxwidget_numads_image, View.GONE);

            ret.setOnClickFillInIntent(R.id.ctxwidget_numads, fillInIntent);
        } else {
            ret = new RemoteViews(context.getPackageName(), R.layout.ctxwidget_item);

            // Each optional part is hidden with GONE when empty, so no blank space is shown.
            if (title!=null) ret.setTextViewText(R.id.ctxwidget_item_header, title);
            else ret.setViewVisibility(R.id.ctxwidget_item_header,View.GONE);

            if (bmp!=null) {
                ret.setImageViewBitmap(R.id.ctxwidget_item_image, bmp);
            } else ret.setViewVisibility(R.id.ctxwidget_item_image, View.GONE);

            if (adTitle!=null) ret.setTextViewText(R.id.ctxwidget_item_adtitle,adTitle); else ret.setViewVisibility(R.id.ctxwidget_item_adtitle,View.GONE);
            if (body!=null) ret.setTextViewText(R.id.ctxwidget_item_body,body); else ret.setViewVisibility(R.id.ctxwidget_item_body,View.GONE);

            // The action button gets its own fill-in intent, so a tap on it sends actionLink
            // instead of the item's link snippet.
            if (actionText!=null && actionLink!=null) {
                ret.setCharSequence(R.id.ctxwidget_item_action, "setText", actionText);
                Bundle bundle2=new Bundle();

                bundle2.putString(CtxWidgetProvider.EXTRA_LINKSNIPPET,actionLink);

                Intent fillInIntent2 = new Intent();
                fillInIntent2.putExtras(bundle2);

                ret.setOnClickFillInIntent(R.id.ctxwidget_item_action,fillInIntent2);
            } else {
                ret.setViewVisibility(R.id.ctxwidget_item_action,View.GONE);
            }

            ret.setOnClickFillInIntent(R.id.ctxwidget_item, fillInIntent);
        }

        return ret;
    }
}
