/*
 * Declares the Retrofit endpoint interfaces of the app's backend, the classes their responses are
 * read into, and two static helpers. A caller is made with
 * App.getServer(context).create(SomeInterface.class), as ReceiveTransitionsBroadcast does for
 * Usage, and its calls are then enqueued or executed. loadTimetables wraps the form-posted route
 * query of ContextCardI and runs it on the calling thread. clearHTML turns text that carries HTML
 * into plain text by dropping tags and decoding a fixed set of entities.
 */
package com.galvotix.App;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public final class UbicsService {

    public interface Beacons {
        /**
         * Retrofit leaves out any query parameter whose value is null, so passing null for the
         * Boolean seen omits it from the request.
         */
        @GET("resources/beacons/get")
        Call<PushMessage> getBeacon(@Query("id1") String id1, @Query("id2") String id2, @Query("u") String u, @Query("uit") String uit, @Query("notId") String notId, @Query("seen") Boolean seen);
    }

    /**
     * Holds one beacon message; header, payload, linkSnippet and notId match the extra keys that
     * NotificationReceiver reads.
     */
    public static class PushMessage {
        public final String header;
        public final String payload;
        public final String linkSnippet;
        public final String notId;
        public final String channelId;
        public PushMessage(String header, String payload, String linkSnippet, String notId, String channelId) {
            this.header = header;
            this.payload = payload;
            this.linkSnippet = linkSnippet;
            this.notId = notId;
            this.channelId=channelId;
        }
    }

    public interface Usage {
        /**
         * The whole list is sent as the request body, in the format of whatever converter the
         * Retrofit instance uses; each element is one semicolon-separated line built by
         * ReceiveTransitionsBroadcast.addUsage.
         */
        @POST("usage/data/json")
        Call<Void> postUsage(@Body List<String> usage);
    }

    public interface AlertTypeI {
        @GET("push/sync/types")
        Call<AlertTypes> getAlertTypes(@Query("l") String language);
    }

    public static class AlertType {
        public final String type;
        public final String name;

        public AlertType(String type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    public static class AlertTypes {
        public final List<AlertType> types;

        public AlertTypes(List<AlertType> types) {
            this.types = types;
        }
    }

    public interface ContextCardI {
        /**
         * lat, lon, limit and version are primitives and are always sent, while a null accuracy,
         * like any null String here, is left out of the query.
         */
        @GET("resources/contexts/cards")
        Call<List<ContextCard>> getContextCards(@Query("lat") double lat, @Query("lon") double lon, @Query("city") String city, @Query("mood") String mood, @Query("limit") int limit, @Query("u") String u, @Query("uit") String uit, @Query("v") int version, @Query("l") String language, @Query("acc") Double accuracy);

        /**
         * The time value becomes a path segment; unlike in getContextCards, accuracy here is a
         * primitive double and is always sent.
         */
        @GET("resources/shop/ads/{time}")
        Call<AdsHolder> loadAds(@Path("time") long time, @Query("ids") String uids, @Query("l") String lang, @Query("uit") String uit, @Query("u") String uuid, @Query("num") int num, @Query("lat") double lat, @Query("lon") double lon, @Query("acc") double accuracy, @Query("city") String city);

        @GET("resources/lookup/city")
        Call<City> lookupCity(@Query("lat") double lat, @Query("lon") double lon, @Query("u") String u, @Query("uit") String uit);

        /**
         * FormUrlEncoded makes q a form field in the body, while u and uit stay in the URL query.
         */
        @FormUrlEncoded
        @POST("resources/route/api")
        Call<TimetableData> loadTimetables(@Query("u") String u, @Query("uit") String uit, @Field("q") String q);
    }

    public static class City {
        public String city;
    }

    public static class ContextCard {
        public List<ContextCardAction> actions;
        public String bgImg;
        public Long distance;
        public String groupId;
        public long id;
        public Map<String, ContextCardI18n> i18n;
        public String icon;
        public String name;
        public String profiled;
        public String title;
    }

    public static class ContextCardI18n {
        public String name;
        public String title;
    }

    public static class ContextCardAction {
        public ActionType actionType;
        public Object ad;
        public long id;
        public String image;
        public String link;
        public Poi poi;
        public String text;
        public String title;
        public Warnings warnings;
        Map<String, ContextCardActionI18n> i18n;

        public enum ActionType {
            ILINK, POI, AD, POIAD, ELINK, WEATHERWARNING, OPENPOI, LATESTAD, EVENT, NEARESTPOI, NONE, IBANNER, EBANNER, NUMADS
        }
    }

    public static class ContextCardActionI18n {
        public String text;
        public String title;
    }

    public static class Poi {
        public AdHolder ad;
        public Boolean hasAd;
        public String id;
        /**
         * item and items nest further Poi objects, so one response can describe a tree of places.
         */
        public Poi item;
        public List<Poi> items;
        public String name;
        public String photo;
        public String stopCode;
    }

    public static class Warning {
        public String amount;
        public String cond;
        public String dir;
        public String edir;
        public String from;
        public String index;
        public String period;
        public String reason;
        public String sev;
        public String slip;
        public String speed;
        public String temp;
        public String to;
    }

    public static class Warnings {
        public Warning ffire;
        public Warning freeze;
        public Warning gfire;
        public Warning heat;
        public String issued;
        public Warning ped;
        public Warning rain;
        public Warning thunder;
        public Warning traffic;
        public Warning uv;
    }

    public static class Ad {
        public String body;
        public Integer contentType;
        public String header;
        public String id;
        public String imgurl;
        public String poiId;
    }

    public static class AdHolder {
        public Ad ad;
        public Im im;
    }

    public static class Im {

    }

    public static class AdsHolder {
        public List<AdHolder> ads;
    }

    /**
     * Nests the answer to the route query: TimetableData.data.stop.stoptimesWithoutPatterns holds
     * one StopTimeData per departure, and its trip.route gives the line names.
     */
    public static class TimetableData {
        public StopWrapper data;
    }

    public static class StopWrapper {
        public StopData stop;
    }

    public static class StopData {
        public List<StopTimeData> stoptimesWithoutPatterns;
    }

    public static class StopTimeData {
        public long realtimeDeparture;
        public long scheduledDeparture;
        public long serviceDay;
        public String stopHeadsign;
        public TripData trip;
    }

    public static class TripData {
        public RouteData route;
    }

    public static class RouteData {
        public String longName;
        public String shortName;
    }

    /**
     * Builds a JSON object whose query string asks for the next limit departures of the stop, sent
     * as form field q. For example, id S1 and limit 5 embed stop(id:\"S1\") and
     * numberOfDepartures:5. execute() blocks until the response arrives, so this must not run on
     * Android's main thread, and it throws on network failure.
     */
    public static Response<TimetableData> loadTimetables(ContextCardI contextCardI, String id, int limit, String uuid, String uit) throws Exception {
        return contextCardI.loadTimetables(uuid, uit, "{\"query\":\"{stop(id:\\\"" + id + "\\\"){stoptimesWithoutPatterns(numberOfDepartures:" + limit + "){realtimeDeparture scheduledDeparture serviceDay stopHeadsign trip{route{shortName longName}}}}}\"}").execute();
    }

    public static String clearHTML(String text, boolean inline) {
        String content = "";
        StringBuilder all = new StringBuilder();
        // Text that is null, or that has neither both '<' and '>' nor any '&', is returned
        // unchanged and untrimmed.
        if (text == null || !((text.contains("<") && text.contains(">")) || text.contains("&"))) {
            return text;
        }
        // Walks the text, treating each '<' up to the next '>' as a tag. The text between two tags
        // is flushed to all when the next tag starts. It is followed by a space if inline is set
        // or the tag begins with <span or </span><span, and by a line break otherwise.
        do {
            if (text.startsWith("<") && text.contains(">")) {
                // Example: "a</span><span>b" gives "a b", while "Hi</p><p>x" with inline false
                // gives "Hi", a line break, then "x".
                boolean spanLike = text.startsWith("<span") || text.startsWith("</span><span");
                text = text.substring(text.indexOf('>') + 1);
                if (content.length() > 0) {
                    if (inline || spanLike) {
                        all.append(content + " ");
                    } else {
                        // %n gives the platform line separator.
                        all.append(content + String.format("%n"));
                    }
                }
                content = "";
            } else {
                int pos = text.indexOf('<');
                // A 0 here means the text starts with '<' but holds no '>', and -1 means there is
                // no further tag; both take the rest of the text as content, which ends the loop.
                if (pos <= 0) pos = text.length();
                content += text.substring(0, pos);
                text = text.substring(pos);
            }
        } while (text.length() > 0);
        // The last run of text is appended without a trailing separator.
        if (content.length() > 0) all.append(content);
        text = all.toString();
        // Entities are decoded only when an '&' remains after tags are stripped; otherwise the
        // result is trimmed instead, and decoded output keeps its surrounding whitespace.
        if (text.contains("&")) {
            text = text.replace("&quot;", "\"");
            text = text.replace("&apos;", "'");
            text = text.replace("&lt;", "<");
            text = text.replace("&gt;", ">");
            text = text.replace("&nbsp;", " ");
            text = text.replace("&euro;", "€");
            text = text.replace("&#8364;", "€");
            text = text.replace("&#x20AC;", "€");
            text = text.replace("&Auml;", "Ä");
            text = text.replace("&auml;", "ä");
            text = text.replace("&Ouml;", "Ö");
            text = text.replace("&ouml;", "ö");
            text = text.replace("&Aring;", "Å");
            text = text.replace("&aring;", "å");
            text = text.replace("&deg;", "°");
            text = text.replace("&sup2;", "²");
            text = text.replace("&sup3;", "³");
            text = text.replace("&copy;", "©");
            text = text.replace("&reg;", "®");
            // &amp; is decoded after the others, so "&amp;lt;" becomes "&lt;" rather than "<".
            text = text.replace("&amp;", "&");
            text = text.replace("&#8209;", "-");
            // Removes leftover named entities of one to seven word characters, such as "&hellip;",
            // including any produced by the &amp; step. Numeric ones such as "&#39;" do not match,
            // because '#' is not a word character.
            text = text.replaceAll("&\\w{1,7};", "");
            return text;
        } else return text.trim();
    }
}
