/*
 * Syncs a shift roster with a web server as a WorkManager job: doWork reads workType and id from
 * the input Data and runs one of four kinds of work: a single push, a full download, a full
 * upload, or a retry of failed pushes. Each push posts a form to a server script. On a JSON
 * success reply it updates Gson lists in the MyPreferences store that link local row ids to server
 * ids. On an exception the input is saved in the errorList preference, tagged with errorType and
 * errorAction and keyed by uuid, so checkUpdateErrors can replay it. The five list fields are
 * working copies, reloaded from preferences whenever their key exists.
 */
package de.pelvalia.roster;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.msebera.android.httpclient.HttpEntity;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;

import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import serialization.JsonUtils;

/**
 * Each run reads its input through getInputData. WorkManager builds a new worker for every run, so
 * the list fields below only carry state between the methods that one doWork call makes, and they
 * start empty each time.
 */
public class WebsiteWorker extends Worker {

    public WebsiteWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Failed pushes waiting for a retry, stored as Data entries under errorList. Every error path
     * reloads this list from preferences before checking for duplicates, and every success path
     * removes the entry whose uuid equals the input's uuid. The duplicate check keeps a change
     * that fails again from being added a second time.
     */
    ArrayList errorList = new ArrayList();
    /**
     * Links from local templates to server templates. Each entry holds appTemplateId (local row),
     * templateId (server id, or "-1" while only the app has it) and the fields used for matching.
     * syncFromWebsite and fetchTemplates only build this list in memory; pushUnsavedTemplates is
     * what writes it to websiteTemplates.
     */
    ArrayList templateList = new ArrayList();
    /**
     * Links for the first shift slot: shiftId (server event id), appShiftId (row id in the
     * EventsDbAdapter2 table) and date. Stored under websiteShiftOne. Shift updates and deletes
     * search it by appShiftId; overtime pushes search it by date.
     */
    ArrayList shiftOneList = new ArrayList();
    /**
     * Links for the second shift slot, with the same keys, pointing at rows of the EventsDbAdapter
     * table and stored under websiteShiftTwo. Every whichShift value other than 1 is routed here.
     */
    ArrayList shiftTwoList = new ArrayList();
    /**
     * Links from local notes to server notes: noteId (server id), appNoteId (local row) and date.
     * Stored under websiteNotes. Updates and deletes find a note by date alone.
     */
    ArrayList noteList = new ArrayList();
    /**
     * Set from the input key workType in doWork and used only to choose the branch there.
     */
    public String workType="";
    /**
     * Set from the input key id in doWork. retryErrors passes this field, not an argument, to the
     * methods it calls, so doWork must set it before retryErrors runs.
     */
    public String userId="-1";

    //Helper function for updateNote error handling
    private static boolean matchUuidForNoteUpdate(String uuid, Data item) {
        return item.getString("uuid").equals(uuid);
    }


    /**
     * Overtime inputs carry a date but no appShiftId, so updateOvertimeRemote finds the shift link
     * by date with this matcher.
     */
    private static boolean matchDateForOvertime (String date, Data item) {
        return item.getString("date").equals(date);
    }

    //Helper function for updating Overtime error handling
    private static boolean matchUuidForOvertimeError(String uuid, Data item) {
        return item.getString("uuid").equals(uuid);
    }

    //Helper functions for saving Shift Update
    private static boolean matchAppShiftIdForUpdate(String appShiftId, Data item) {
        return item.getString("appShiftId").equals(appShiftId);
    }

    private static boolean matchUuidForShiftUpdate(String uuid, Data item) {
        return item.getString("uuid").equals(uuid);
    }

    //Helper functions for saving Template Update
    private static boolean matchUuidForTemplateUpdate(String uuid, Data item) {
        return item.getString("uuid").equals(uuid);
    }

    //Helper function for addNote error handling
    private static boolean matchUuidForNoteAdd(String uuid, Data item) {
        return item.getString("uuid").equals(uuid);
    }

    //Helper function for addShift error handling
    private static boolean matchUuidForShiftAdd(String uuid, Data item) {
        return item.getString("uuid").equals(uuid);
    }

    //Helper function for addTemplate error handling
    private static boolean matchUuidForTemplateAdd(String uuid, Data item) {
        return item.getString("uuid").equals(uuid);
    }

    //Helper function for pushUnsavedTemplates
    private static boolean isUnsavedTemplate(Data item) {
        // A templateId of "-1" marks a template that syncFromWebsite created locally and that has
        // no server id yet. pushUnsavedTemplates uses this test to decide which entries to upload.
        return item.getString("templateId").equals("-1");
    }

    //Helper function for finding the note to delete
    private static boolean matchDateForNoteDelete(String date, Data item) {
        return item.getString("date").equals(date);
    }

    //Helper function for deleteNote error handling
    private static boolean matchUuidForNoteDelete(String uuid, Data item) {
        return item.getString("uuid").equals(uuid);
    }

    //Helper function for finding the shift to delete
    private static boolean matchAppShiftIdForDelete(String appShiftId, Data item) {
        return item.getString("appShiftId").equals(appShiftId);
    }

    //Helper functions for saving Shift Delete
    private static boolean  matchUuidForShiftDelete(String uuid, Data item) {
        return item.getString("uuid").equals(uuid);
    }

    //Helper functions for saving Template Delete
    private static boolean matchUuidForTemplateDelete(String uuid, Data item) {
        return item.getString("uuid").equals(uuid);
    }

    //Helper functions for checking whether a template from the website already exists
    private static boolean matchName(String name, Data item) {
        // The seven matchers from here on are chained as filters in syncFromWebsite. A template
        // counts as existing only when name, kuerzel, color, location, von, bis and pause all
        // agree. The ganztags flag is not compared.
        return item.getString("name").equals(name);

    }
    private static boolean matchKuerzel(String Kuerzel, Data item) {
        return item.getString("kuerzel").equals(Kuerzel);

    }
    private static boolean matchColor(String Color, Data item) {
        // Color is compared without case, so "#FF8800" matches "#ff8800". Every other field must
        // agree exactly, including spaces.
        return item.getString("color").toLowerCase().equals(Color.toLowerCase());

    }
    private static boolean matchLocation(String Location, Data item) {
        return item.getString("location").equals(Location);

    }
    private static boolean matchVon(String von, Data item) {
        return item.getString("von").equals(von);

    }
    private static boolean matchBis(String Bis, Data item) {
        return item.getString("bis").equals(Bis);

    }
    private static boolean matchPause(String Pause, Data item) {
        return item.getString("pause").equals(Pause);

    }

    //Helper function for finding an existing entry in the first shift list
    private static boolean matchDateInShiftOne(String date, Data item) {
        // Used when syncFromWebsite replaces a first-slot shift on some date with a newly imported
        // one, to find and drop the old link for that date.
        return item.getString("date").equals(date);

    }

    //Helper function for finding an existing entry in the second shift list
    private static boolean matchDateInShiftTwo(String date, Data item) {
        return item.getString("date").equals(date);

    }
    //Helper functions for checking local Template
    private static boolean isUnsavedTemplateForSync(Data item) {
        // These ...ForSync copies serve fetchTemplates. There the unsaved test runs first, so only
        // templates still marked "-1" can be paired with a server template.
        return item.getString("templateId").equals("-1");
    }

    private static boolean matchNameForSync(String name, Data item) {
        return item.getString("name").equals(name);

    }
    private static boolean matchKuerzelForSync(String Kuerzel, Data item) {
        return item.getString("kuerzel").equals(Kuerzel);

    }
    private static boolean matchColorForSync(String Color, Data item) {
        return item.getString("color").toLowerCase().equals(Color.toLowerCase());

    }
    private static boolean matchLocationForSync(String Location, Data item) {
        return item.getString("location").equals(Location);

    }
    private static boolean matchVonForSync(String von, Data item) {
        return item.getString("von").equals(von);

    }
    private static boolean matchBisForSync(String Bis, Data item) {
        return item.getString("bis").equals(Bis);

    }
    private static boolean matchPauseForSync(String Pause, Data item) {
        return item.getString("pause").equals(Pause);

    }

    //Helper function for finding the note to update
    private static boolean matchDateForNoteUpdate(String date, Data item) {
        return item.getString("date").equals(date);
    }

    /**
     * Computes perceived brightness with weights 0.299, 0.587 and 0.114 for red, green and blue,
     * scaled to 0..1. The color counts as dark when one minus that brightness is at least 0.75.
     * Gray 0x3F3F3F gives 63/255 ≈ 0.247, so darkness ≈ 0.753 and it is dark. Gray 0x404040 gives
     * 64/255 ≈ 0.251, so darkness ≈ 0.749 and it is light. The alpha byte is ignored, and 0
     * (black) gives darkness 1.
     */
    public boolean isDarkColor(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;

        if (darkness < 0.75) {

            return false; // It's a light color

        }

        return true; // It's a dark color

    }

    /**
     * Posts the user id with type setInActive. The reply is parsed, but the success branch is
     * empty. Failures are only printed: no errorList entry is made, so a failed call is never
     * retried.
     */
    public void setUserInactive(String userId) {

        try   {

            // Every method builds a new client per request. Connect and socket timeouts are each
            // 10000 ms, so a stalled server holds the worker for about 10 s per stage before the
            // exception reaches the catch.
            HttpClient httpclient = HttpClientBuilder.create().build();

            RequestConfig.Builder requestBuilder = RequestConfig.custom();
            requestBuilder.setConnectTimeout(10000).setSocketTimeout(10000);


            HttpPost httppost = new HttpPost(Servers.url("https://www.shiftplan-sync.example/process.php"));
            httppost.setConfig(requestBuilder.build());

            List params = new ArrayList<>(2);
            params.add(new BasicNameValuePair("id", userId));
            params.add(new BasicNameValuePair("type", "setInActive"));

            httppost.setEntity(new UrlEncodedFormEntity(params));

            // execute throws on a connection failure or timeout. A reply without a body gives a
            // null entity, and then nothing at all happens.
            HttpEntity entity = httpclient.execute(httppost).getEntity();
            if (entity != null) {

                String result =  EntityUtils.toString(entity);

                // new JSONObject throws on a reply that is not a JSON object, and getString throws
                // when status is missing. Both end in the catch below.
                JSONObject json = new JSONObject(result);
                if ((json.getString("status").equals("success") )) {

                }
            }

        } catch (Exception e) {
            e.printStackTrace();


        }
    }


    /**
     * Sends an edited note for a day that already has a server id. The server id comes from the
     * websiteNotes link with the same date. With no such link, no request is sent and no error is
     * stored, so the edit stays local only. The remaining form fields are fixed values for a
     * yellow, all-day note.
     */
    public void updateNoteRemote(String userId, Data InputData ) throws UnsupportedEncodingException {

        String note = InputData.getString("note");
        String date = InputData.getString("date");
        String uuid = InputData.getString("uuid");

        // Re-reads the UTF-8 bytes as ISO-8859-1, so each byte becomes one char. The form entity,
        // built without a charset, encodes in ISO-8859-1 and therefore sends the original UTF-8
        // bytes. For example, "ü" becomes the two chars "Ã¼" here and goes out as %C3%BC. A null
        // note throws NullPointerException here, outside the try, so no error entry is stored.
        byte ptext[] = note.getBytes("UTF-8");
        note = new String(ptext, "ISO-8859-1");


            // Preferences are opened before the request so that the link lookup, the success
            // cleanup and the error path all share one editor.
            Context context2 = getApplicationContext();
            SharedPreferences prefs1;
            prefs1 = context2.getSharedPreferences(
                    "MyPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor1 = prefs1.edit();


        // Reloads the stored links so the lookup sees notes added by earlier jobs. If the key is
        // absent, the field's current content is used; in a fresh worker that is an empty list.
        if ((prefs1.contains("websiteNotes") )) {
            Gson gson = new Gson();
            String json = prefs1.getString("websiteNotes", "");
            Type type = (new TypeToken<ArrayList<Data>>() {
            }).getType();
            noteList = (ArrayList) gson.fromJson(json, type);
        }

        // Matches on date alone, so the code assumes at most one linked note per day. When there
        // are several, findAny returns any one of them.
        Data existingNote = (Data) noteList.stream()
                    .filter((item) -> matchDateForNoteUpdate(date, (Data) item))
                    .findAny()
                    .orElse(null);



        if (existingNote != null) {


                try   {

                    HttpClient httpclient = HttpClientBuilder.create().build();


                    RequestConfig.Builder requestBuilder = RequestConfig.custom();
                    requestBuilder.setConnectTimeout(10000).setSocketTimeout(10000);

                    HttpPost httppost = new HttpPost(Servers.url("https://www.shiftplan-sync.example/process.php"));
                    httppost.setConfig(requestBuilder.build());

                    List params = new ArrayList<>(2);
                    params.add(new BasicNameValuePair("userid", userId));
                    // id carries the server's note id taken from the link, not the local
                    // appNoteId. userid is also sent, unlike the overtime and shift updates.
                    params.add(new BasicNameValuePair("id", existingNote.getString("noteId")));
                    params.add(new BasicNameValuePair("type", "updateNote"));
                    params.add(new BasicNameValuePair("textColor", "#000000"));
                    params.add(new BasicNameValuePair("idTemplate", "0"));
                    params.add(new BasicNameValuePair("start", date));
                    params.add(new BasicNameValuePair("end", date));
                    params.add(new BasicNameValuePair("color", "#fff799"));
                    params.add(new BasicNameValuePair("allDay", "true"));
                    params.add(new BasicNameValuePair("title", note));
                    params.add(new BasicNameValuePair("note", "1"));
                    httppost.setEntity(new UrlEncodedFormEntity(params));

                    HttpEntity entity = httpclient.execute(httppost).getEntity();
                    if (entity != null) {

                        String result = EntityUtils.toString(entity);

                        JSONObject json  = new JSONObject(result);
                        // Only a status of exactly "success" counts. Any other status leaves a
                        // pending errorList entry for this uuid in place and stores nothing new.
                        if ((json.getString("status").equals("success"))) {
                            System.out.println("update note erfolgt");
                            if ((prefs1.contains("errorList")) ) {
                                Gson gson = new Gson();
                                String json1 = prefs1.getString("errorList", "");
                                Type type = (new TypeToken<ArrayList<Data>>() {
                                }).getType();
                                errorList = (ArrayList) gson.fromJson(json1, type);
                                int i=0;
                                // Removes the first entry with this uuid. remove(i) changes the
                                // list under the iterator, so the break right after it is
                                // required: another next() would throw
                                // ConcurrentModificationException. i matches the iterator's
                                // position because it grows on every item that does not match. The
                                // same loop shape clears errors in every push method.
                                for(Iterator iterator10 = errorList.iterator(); iterator10.hasNext(); ) {
                                    Data item = (Data) iterator10.next();
                                    if (item.getString("uuid").equals(uuid)) {
                                        errorList.remove(i);

                                        editor1.putString("errorList", new Gson().toJson(errorList));
                                        editor1.commit();
                                        break;
                                    }
                                    else {
                                        i++;
                                    }
                                }


                            }

                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("updateNoteFehler");

                    // The entry holds errorType and errorAction so retryErrors can route it, plus
                    // appNoteId from the link and every input key. putAll runs last, so an input
                    // key with the same name overrides the values set before it.
                    Data errorData = new Data.Builder()
                            .putString("errorType", "updateErrorUpdate")
                            .putString("errorAction", "updateErrorUpdateNote")
                            .putString("appNoteId", existingNote.getString("appNoteId"))
                            .putAll(InputData)
                            .build();


                    if ((prefs1.contains("errorList")) ) {
                        Gson gson = new Gson();
                        String json1 = prefs1.getString("errorList", "");
                        Type type = (new TypeToken<ArrayList<Data>>() {
                        }).getType();
                        errorList = (ArrayList) gson.fromJson(json1, type);
                    }

                    // Skips the add when an entry with this uuid is already stored. That is the
                    // case when this call was itself a retry of that entry, and the stored entry
                    // is then kept as it was.
                    Data errorExist = (Data) errorList.stream()
                            .filter((item) -> matchUuidForNoteUpdate(uuid, (Data) item))
                            .findAny()
                            .orElse(null);
                    if (errorExist == null) {
                        errorList.add(errorData);
                        editor1.putString("errorList", new Gson().toJson(errorList));
                        editor1.commit();
                    }

                }
            }
    }

    /**
     * Creates a note on the server. When the reply's eventid is a positive number, it records the
     * link (noteId, appNoteId, date) in websiteNotes and clears the pending error for this uuid.
     * An eventid of zero or less changes nothing. A missing or non-numeric eventid throws into the
     * catch, which stores the input for a retry.
     */
    public void addNoteRemote(String userId, Data InputData ) throws UnsupportedEncodingException {

        String note = InputData.getString("note");
        String date = InputData.getString("date");
        String uuid = InputData.getString("uuid");
        String appNoteId = InputData.getString("appNoteId");

        // Same byte-for-byte re-encoding as in updateNoteRemote, so the server receives the note's
        // UTF-8 bytes.
        byte ptext[] = note.getBytes("UTF-8");
        note = new String(ptext, "ISO-8859-1");

        try   {

            HttpClient httpclient = HttpClientBuilder.create().build();


            RequestConfig.Builder requestBuilder = RequestConfig.custom();
            requestBuilder.setConnectTimeout(10000).setSocketTimeout(10000);


            HttpPost httppost = new HttpPost(Servers.url("https://www.shiftplan-sync.example/process.php"));
            httppost.setConfig(requestBuilder.build());

            List params = new ArrayList<>(2);
            params.add(new BasicNameValuePair("userid", userId));
            params.add(new BasicNameValuePair("type", "addNote"));
            params.add(new BasicNameValuePair("textColor", "#000000"));
            params.add(new BasicNameValuePair("idTemplate", "0"));
            params.add(new BasicNameValuePair("start", date));
            params.add(new BasicNameValuePair("end", date));
            params.add(new BasicNameValuePair("color", "#fff799"));
            params.add(new BasicNameValuePair("allDay", "true"));
            params.add(new BasicNameValuePair("title", note));
            params.add(new BasicNameValuePair("note", "1"));
            httppost.setEntity(new UrlEncodedFormEntity(params));

            HttpEntity entity = httpclient.execute(httppost).getEntity();
            if (entity != null) {

                String result =  EntityUtils.toString(entity);

                JSONObject json  = new JSONObject(result);

                String eventId = json.getString("eventid");

                // Only an eventid greater than 0 counts as created. For example, "57" stores
                // noteId "57", while "0" leaves the lists and errorList as they were.
                if ((Integer.parseInt(eventId)> 0 && eventId != null)) {

                    System.out.println("addNote erfolgt");

                    // Preferences are opened only after the server has accepted the note. The
                    // failure path opens them again in the catch.
                    Context context2 = getApplicationContext();
                    SharedPreferences prefs1;
                    prefs1 = context2.getSharedPreferences(
                            "MyPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor1 = prefs1.edit();


                    if ((prefs1.contains("websiteNotes"))) {
                        Gson gson = new Gson();
                        String json1 = prefs1.getString("websiteNotes", "");
                        Type type = (new TypeToken<ArrayList<Data>>() {
                        }).getType();
                        noteList = (ArrayList) gson.fromJson(json1, type);
                    }

                    // noteId is the server's event id from the reply. appNoteId and date come from
                    // the input, and date is the key that later updates and deletes search on.
                    Data noteData = new Data.Builder()
                            .putString("noteId", eventId)
                            .putString("appNoteId", appNoteId)
                            .putString("date", date)
                            .build();


                    Gson converter = new Gson();
                    // Appended without a date check. A second add for the same date leaves two
                    // links, and lookups by date then return either one.
                    noteList.add(noteData);
                    editor1.putString("websiteNotes", converter.toJson(noteList));
                    editor1.commit();


                    if ((prefs1.contains("errorList")) ) {
                        Gson gson = new Gson();
                        String json2 = prefs1.getString("errorList", "");
                        Type type2 = (new TypeToken<ArrayList<Data>>() {
                        }).getType();
                        errorList = (ArrayList) gson.fromJson(json2, type2);
                        int i=0;
                        for(Iterator iterator10 = errorList.iterator(); iterator10.hasNext(); ) {
                            Data item = (Data) iterator10.next();
                            if (item.getString("uuid").equals(uuid)) {
                                errorList.remove(i);

                                editor1.putString("errorList", new Gson().toJson(errorList));
                                editor1.commit();
                                break;
                            }
                            else {
                                i++;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("addNoteFehler");

            // No server id exists yet, so the entry holds only the two tags and the input.
            // retryErrors later passes it back to this method as its input, uuid included.
            Data errorData = new Data.Builder()
                    .putString("errorType", "updateErrorAdd")
                    .putString("errorAction", "updateErrorAddNote")
                    .putAll(InputData)
                    .build();


            Context context2 = getApplicationContext();
            SharedPreferences prefs1;
            prefs1 = context2.getSharedPreferences(
                    "MyPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor1 = prefs1.edit();


            if ((prefs1.contains("errorList")) ) {
                Gson gson = new Gson();
                String json1 = prefs1.getString("errorList", "");
                Type type = (new TypeToken<ArrayList<Data>>() {
                }).getType();
                errorList = (ArrayList) gson.fromJson(json1, type);
            }

            Data errorExist = (Data) errorList.stream()
                    .filter((item) -> matchUuidForNoteAdd(uuid, (Data) item))
                    .findAny()
                    .orElse(null);
            if (errorExist == null) {
                errorList.add(errorData);
                editor1.putString("errorList", new Gson().toJson(errorList));
                editor1.commit();
            }

        }
    }

    /**
     * Sends the overtime for one day and slot. whichShift, which defaults to 1, picks
     * websiteShiftOne or websiteShiftTwo, and the link with the same date supplies the server
     * event id. Without a link, nothing is sent and nothing is stored. Unlike the other pushes,
     * the text goes out as given, with no re-encoding, and no userid field is posted.
     */
    public void updateOvertimeRemote (String userId,  Data InputData) {

        String overtime = InputData.getString("overtime");
        String date = InputData.getString("date");
        int whichShift = InputData.getInt("whichShift",1);
        String uuid = InputData.getString("uuid");


        Context context2 = getApplicationContext();
        SharedPreferences prefs1;
        prefs1 = context2.getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = prefs1.edit();


        // Reloads only when whichShift is 1 or 2 and that slot's key exists. For any other value
        // nothing is reloaded, yet the lookup below still searches shiftTwoList.
        if (((whichShift==1) && (prefs1.contains("websiteShiftOne"))) ||
                ((whichShift==2) && (prefs1.contains("websiteShiftTwo"))) ) {
            Gson gson = new Gson();
            String json = "";
            Type type = null;

            if (whichShift==1) {
                json = prefs1.getString("websiteShiftOne", "");
                type = (new TypeToken<ArrayList<Data>>() {
                }).getType();
                shiftOneList = (ArrayList) gson.fromJson(json, type);
            } else {
                json = prefs1.getString("websiteShiftTwo", "");
                type = (new TypeToken<ArrayList<Data>>() {
                }).getType();
                shiftTwoList = (ArrayList) gson.fromJson(json, type);
            }
        }

        Data existingShift;
        if (whichShift == 1)
            existingShift = (Data) shiftOneList.stream()
                    .filter((item) -> matchDateForOvertime(date, (Data) item))
                    .findAny()
                    .orElse(null);
        else
            existingShift = (Data) shiftTwoList.stream()
                    .filter((item) -> matchDateForOvertime(date, (Data) item))
                    .findAny()
                    .orElse(null);

        if (existingShift != null) {

            try   {

                HttpClient httpclient = HttpClientBuilder.create().build();

                RequestConfig.Builder requestBuilder = RequestConfig.custom();
                requestBuilder.setConnectTimeout(10000).setSocketTimeout(10000);


                HttpPost httppost = new HttpPost(Servers.url("https://www.shiftplan-sync.example/process.php"));
                httppost.setConfig(requestBuilder.build());

                List params = new ArrayList<>(2);
                // The server event id comes from the slot link; overtime has no server id of its
                // own.
                params.add(new BasicNameValuePair("id", existingShift.getString("shiftId")));
                params.add(new BasicNameValuePair("type", "updateOvertime"));
                params.add(new BasicNameValuePair("overtime", overtime));
                httppost.setEntity(new UrlEncodedFormEntity(params));

                HttpEntity entity = httpclient.execute(httppost).getEntity();
                if (entity != null) {

                    String result =  EntityUtils.toString(entity);

                    JSONObject json = new JSONObject(result);
                    if ((json.getString("status").equals("success") )) {
                        System.out.println("update overtime erfolgt");

                        if ((prefs1.contains("errorList")) ) {
                            Gson gson = new Gson();
                            String json1 = prefs1.getString("errorList", "");
                            Type type = (new TypeToken<ArrayList<Data>>() {
                            }).getType();
                            errorList = (ArrayList) gson.fromJson(json1, type);

                            int i=0;
                            for(Iterator iterator10 = errorList.iterator(); iterator10.hasNext(); ) {
                                Data item = (Data) iterator10.next();
                                if (item.getString("uuid").equals(uuid)) {
                                    errorList.remove(i);

                                    editor1.putString("errorList", new Gson().toJson(errorList));
                                    editor1.commit();
                                    break;
                                }
                                else {
                                    i++;
                                }
                            }

                        }

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("updateOvertimeFehler");

                // appShiftId from the link is added so that deleteShiftRemote can find and drop
                // this pending overtime when its shift is deleted.
                Data errorData = new Data.Builder()
                        .putString("errorType", "updateErrorUpdate")
                        .putString("errorAction", "updateErrorUpdateOvertime")
                        .putString("appShiftId", existingShift.getString("appShiftId"))
                        .putAll(InputData)
                        .build();


                if ((prefs1.contains("errorList")) ) {
                    Gson gson = new Gson();
                    String json1 = prefs1.getString("errorList", "");
                    Type type = (new TypeToken<ArrayList<Data>>() {
                    }).getType();
                    errorList = (ArrayList) gson.fromJson(json1, type);
                }

                Data errorExist = (Data) errorList.stream()
                        .filter((item) -> matchUuidForOvertimeError(uuid, (Data) item))
                        .findAny()
                        .orElse(null);
                if (errorExist == null) {
                    errorList.add(errorData);
                    editor1.putString("errorList", new Gson().toJson(errorList));
                    editor1.commit();
                }
            }
        }
    }
    /**
     * Creates a shift event on the server from the template values in the input, then records
     * shiftId, appShiftId and date in the slot's list. idTemplate carries the local appTemplateId.
     * whichShift, which defaults to 1, is sent as shift and chooses websiteShiftOne for 1 and
     * websiteShiftTwo otherwise. Text color and the start and end values are derived below.
     */
    public void addShiftRemote (String userId,  Data InputData) throws UnsupportedEncodingException {

        String name = InputData.getString("name");
        String date = InputData.getString("date");
        int whichShift = InputData.getInt("whichShift",1);
        String uuid = InputData.getString("uuid");
        String appTemplateId = InputData.getString("appTemplateId");
        String appShiftId = InputData.getString("appShiftId");


        // name, location and kuerzel get the same UTF-8-as-ISO-8859-1 treatment as note text. Each
        // must be present: getBytes on a null value throws before the try, so no error entry is
        // stored and the exception reaches doWork, which returns failure.
        byte ptext[] = name.getBytes("UTF-8");
        name = new String(ptext, "ISO-8859-1");

        String loc = InputData.getString("location");

        ptext = loc.getBytes("UTF-8");
        loc = new String(ptext, "ISO-8859-1");

        String kuerzel = InputData.getString("kuerzel");

        ptext = kuerzel.getBytes("UTF-8");
        kuerzel = new String(ptext, "ISO-8859-1");


        String color = InputData.getString("color");
        // intColor defaults to 0 (black) when absent. isDarkColor rates black as dark, so the text
        // turns white.
        int intColor = InputData.getInt("intColor",0);
        String textColor = "#000000";
        if (isDarkColor(intColor)) textColor = "#ffffff"; //dunkel
        String pause = InputData.getString("pause");
        String allDay = "";
        String pos1 = "";
        String pos2 = "";
        boolean ganztags = InputData.getBoolean("ganztags", false);
        // For a timed shift, start and end are the date, then "T", then von or bis; for example,
        // von "06:00" gives the date followed by "T06:00". allDay is sent empty. For an all-day
        // shift, start and end are the bare date, allDay is "true", and pause is forced to
        // "00:00".
        if (!ganztags) {
            pos1 = InputData.getString("von");
            pos2 = InputData.getString("bis");
            allDay = "";
            pos1 = date + "T" + pos1;
            pos2 = date + "T" + pos2;

        } else {
            allDay = "true";
            pos1 = date;
            pos2 = date;
            pause = "00:00";

        }


        try   {

            HttpClient httpclient = HttpClientBuilder.create().build();


            RequestConfig.Builder requestBuilder = RequestConfig.custom();
            requestBuilder.setConnectTimeout(10000).setSocketTimeout(10000);


            HttpPost httppost = new HttpPost(Servers.url("https://www.shiftplan-sync.example/process.php"));
            httppost.setConfig(requestBuilder.build());

            // The initial capacity of 2 is only a hint; the list grows to the 13 fields added
            // below.
            List params = new ArrayList<>(2);

            params.add(new BasicNameValuePair("userid", userId));
            params.add(new BasicNameValuePair("type", "addShift"));
            params.add(new BasicNameValuePair("textColor", textColor));
            params.add(new BasicNameValuePair("idTemplate", appTemplateId));
            params.add(new BasicNameValuePair("start",pos1 ));
            params.add(new BasicNameValuePair("end", pos2));
            params.add(new BasicNameValuePair("color", color));
            params.add(new BasicNameValuePair("allDay", allDay));
            params.add(new BasicNameValuePair("title", name));
            params.add(new BasicNameValuePair("kuerzel", kuerzel));
            params.add(new BasicNameValuePair("pause", pause));
            params.add(new BasicNameValuePair("ort", loc));
            params.add(new BasicNameValuePair("shift", Integer.toString(whichShift)));
            httppost.setEntity(new UrlEncodedFormEntity(params));

            HttpEntity entity = httpclient.execute(httppost).getEntity();
            if (entity != null) {

                String result =  EntityUtils.toString(entity);

                JSONObject json  = new JSONObject(result);

                String eventId = json.getString("eventid");

                // As with notes, only an eventid above 0 leads to a link and to clearing the
                // pending error.
                if ((Integer.parseInt(eventId)> 0 && eventId != null)) {

                    System.out.println("addShift erfolgt");


                    Context context2 = getApplicationContext();
                    SharedPreferences prefs1;
                    prefs1 = context2.getSharedPreferences(
                            "MyPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor1 = prefs1.edit();


                    // Reloads the slot's list only after the server has accepted the shift, so the
                    // new link is appended to the latest stored version.
                    if (((whichShift==1) && (prefs1.contains("websiteShiftOne"))) ||
                            ((whichShift==2) && (prefs1.contains("websiteShiftTwo"))) ) {
                        Gson gson = new Gson();
                        String json1 = "";
                        Type type = null;

                        if (whichShift==1) {
                            json1 = prefs1.getString("websiteShiftOne", "");
                            type = (new TypeToken<ArrayList<Data>>() {
                            }).getType();
                            shiftOneList = (ArrayList) gson.fromJson(json1, type);
                        } else {
                            json1 = prefs1.getString("websiteShiftTwo", "");
                            type = (new TypeToken<ArrayList<Data>>() {
                            }).getType();
                            shiftTwoList = (ArrayList) gson.fromJson(json1, type);
                        }
                    }

                    // shiftId is the reply's eventid. updateShiftRemote and deleteShiftRemote
                    // later find this entry by appShiftId, and updateOvertimeRemote finds it by
                    // date.
                    Data shiftData = new Data.Builder()
                            .putString("shiftId", eventId)
                            .putString("appShiftId", appShiftId)
                            .putString("date", date)
                            .build();

                    Gson converter = new Gson();
                    if (whichShift == 1) {
                        shiftOneList.add(shiftData);
                        editor1.putString("websiteShiftOne", converter.toJson(shiftOneList));
                        System.out.println("websiteShiftOne erfolgt");
                    }
                    else {
                        shiftTwoList.add(shiftData);
                        editor1.putString("websiteShiftTwo", converter.toJson(shiftTwoList));
                    }
                    editor1.commit();


                    if ((prefs1.contains("errorList")) ) {
                        Gson gson = new Gson();
                        String json2 = prefs1.getString("errorList", "");
                        Type type2 = (new TypeToken<ArrayList<Data>>() {
                        }).getType();
                        errorList = (ArrayList) gson.fromJson(json2, type2);
                        int i=0;
                        for(Iterator iterator10 = errorList.iterator(); iterator10.hasNext(); ) {
                            Data item = (Data) iterator10.next();
                            if (item.getString("uuid").equals(uuid)) {
                                errorList.remove(i);

                                editor1.putString("errorList", new Gson().toJson(errorList));
                                editor1.commit();
                                System.out.println("addShiftFehler_Reset");
                                break;
                            }
                            else {
                                i++;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("addShiftFehler");

            // When the input holds appShiftId, as the local shift uploads provide,
            // deleteShiftRemote can drop this pending add if the shift is deleted before any retry
            // succeeds.
            Data errorData = new Data.Builder()
                    .putString("errorType", "updateErrorAdd")
                    .putString("errorAction", "updateErrorAddShift")
                    .putAll(InputData)
                    .build();


            Context context2 = getApplicationContext();
            SharedPreferences prefs1;
            prefs1 = context2.getSharedPreferences(
                    "MyPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor1 = prefs1.edit();


            if ((prefs1.contains("errorList")) ) {
                Gson gson = new Gson();
                String json1 = prefs1.getString("errorList", "");
                Type type = (new TypeToken<ArrayList<Data>>() {
                }).getType();
                errorList = (ArrayList) gson.fromJson(json1, type);
            }

            Data errorExist = (Data) errorList.stream()
                    .filter((item) -> matchUuidForShiftAdd(uuid, (Data) item))
                    .findAny()
                    .orElse(null);
            if (errorExist == null) {
                System.out.println("addShiftFehler_zugefügt");
                errorList.add(errorData);
                editor1.putString("errorList", new Gson().toJson(errorList));
                editor1.commit();
            }


        }
    }

    /**
     * Sends changed template values for a shift that already has a server id. The link is found by
     * appShiftId in the slot's list, and the link's stored date, not any date in the input, builds
     * start and end. Without a link, nothing is sent and nothing is stored. Encoding, text color
     * and all-day handling are the same as in addShiftRemote.
     */
    public void updateShiftRemote (String userId,  Data InputData) throws UnsupportedEncodingException {

        String name = InputData.getString("name");
        int whichShift = InputData.getInt("whichShift",1);
        String uuid = InputData.getString("uuid");
        String appTemplateId = InputData.getString("appTemplateId");
        String appShiftId = InputData.getString("appShiftId");


        byte ptext[] = name.getBytes("UTF-8");
        name = new String(ptext, "ISO-8859-1");

        String loc = InputData.getString("location");

        ptext = loc.getBytes("UTF-8");
        loc = new String(ptext, "ISO-8859-1");

        String kuerzel = InputData.getString("kuerzel");

        ptext = kuerzel.getBytes("UTF-8");
        kuerzel = new String(ptext, "ISO-8859-1");


        String color = InputData.getString("color");
        int intColor = InputData.getInt("intColor",0);
        String textColor = "#000000";
        if (isDarkColor(intColor)) textColor = "#ffffff"; //dunkel
        String pause = InputData.getString("pause");
        String allDay = "";
        String pos1 = "";
        String pos2 = "";

        boolean ganztags = InputData.getBoolean("ganztags", false);

        Context context2 = getApplicationContext();
        SharedPreferences prefs1;
        prefs1 = context2.getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = prefs1.edit();


        // As in updateOvertimeRemote, only the chosen slot's list is reloaded, and only when
        // whichShift is 1 or 2.
        if (((whichShift==1) && (prefs1.contains("websiteShiftOne"))) ||
                ((whichShift==2) && (prefs1.contains("websiteShiftTwo")))) {
            Gson gson = new Gson();
            String json = "";
            Type type = null;

            if (whichShift==1) {
                json = prefs1.getString("websiteShiftOne", "");
                type = (new TypeToken<ArrayList<Data>>() {
                }).getType();
                shiftOneList = (ArrayList) gson.fromJson(json, type);
                System.out.println("websiteShiftOne erfolgt2");
            } else {
                json = prefs1.getString("websiteShiftTwo", "");
                type = (new TypeToken<ArrayList<Data>>() {
                }).getType();
                shiftTwoList = (ArrayList) gson.fromJson(json, type);
            }
        }

        Data existingShift;
        if (whichShift == 1)
            existingShift = (Data) shiftOneList.stream()
                    .filter((item) -> matchAppShiftIdForUpdate(appShiftId, (Data) item))
                    .findAny()
                    .orElse(null);
        else
            existingShift = (Data) shiftTwoList.stream()
                    .filter((item) -> matchAppShiftIdForUpdate(appShiftId, (Data) item))
                    .findAny()
                    .orElse(null);

        if (existingShift != null) {

            // The date comes from the link, so the shift keeps its day. Only times, template
            // values and colors can change.
            String date = existingShift.getString("date");

            if (!ganztags) {
                pos1 = InputData.getString("von");
                pos2 = InputData.getString("bis");
                allDay = "";
                pos1 = date + "T" + pos1;
                pos2 = date + "T" + pos2;

            } else {
                allDay = "true";
                pos1 = date;
                pos2 = date;
                pause = "00:00";

            }


                try   {

                    HttpClient httpclient = HttpClientBuilder.create().build();


                    RequestConfig.Builder requestBuilder = RequestConfig.custom();
                    requestBuilder.setConnectTimeout(10000).setSocketTimeout(10000);


                    HttpPost httppost = new HttpPost(Servers.url("https://www.shiftplan-sync.example/process.php"));
                    httppost.setConfig(requestBuilder.build());

                    List params = new ArrayList<>(2);

                    // id is the server event id from the link. Unlike addShiftRemote, no userid is
                    // posted.
                    params.add(new BasicNameValuePair("id", existingShift.getString("shiftId")));
                    params.add(new BasicNameValuePair("type", "updateShift"));
                    params.add(new BasicNameValuePair("textColor", textColor));
                    params.add(new BasicNameValuePair("idTemplate", appTemplateId));
                    params.add(new BasicNameValuePair("start",pos1 ));
                    params.add(new BasicNameValuePair("end", pos2));
                    params.add(new BasicNameValuePair("color", color));
                    params.add(new BasicNameValuePair("allDay", allDay));
                    params.add(new BasicNameValuePair("title", name));
                    params.add(new BasicNameValuePair("kuerzel", kuerzel));
                    params.add(new BasicNameValuePair("pause", pause));
                    params.add(new BasicNameValuePair("ort", loc));
                    params.add(new BasicNameValuePair("shift", Integer.toString(whichShift)));
                    httppost.setEntity(new UrlEncodedFormEntity(params));

                    HttpEntity entity = httpclient.execute(httppost).getEntity();
                    if (entity != null) {

                        String result =  EntityUtils.toString(entity);

                        JSONObject json  = new JSONObject(result);

                        if ((json.getString("status").equals("success")) ) {

                            System.out.println("updateShift erfolgt");

                            if ((prefs1.contains("errorList")) ) {
                                Gson gson = new Gson();
                                String json1 = prefs1.getString("errorList", "");
                                Type type = (new TypeToken<ArrayList<Data>>() {
                                }).getType();
                                errorList = (ArrayList) gson.fromJson(json1, type);

                                int i=0;
                                for(Iterator iterator10 = errorList.iterator(); iterator10.hasNext(); ) {
                                    Data item = (Data) iterator10.next();
                                    if (item.getString("uuid").equals(uuid)) {
                                        errorList.remove(i);

                                        editor1.putString("errorList", new Gson().toJson(errorList));
                                        editor1.commit();
                                        break;
                                    }
                                    else {
                                        i++;
                                    }
                                }
                            }
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("updateShiftFehler");

                    // No extra link field is added here, unlike the note and overtime updates. The
                    // input's own appShiftId lets the retry find the link again.
                    Data errorData = new Data.Builder()
                            .putString("errorType", "updateErrorUpdate")
                            .putString("errorAction", "updateErrorUpdateShift")
                            .putAll(InputData)
                            .build();


                    if ((prefs1.contains("errorList")) ) {
                        Gson gson = new Gson();
                        String json1 = prefs1.getString("errorList", "");
                        Type type = (new TypeToken<ArrayList<Data>>() {
                        }).getType();
                        errorList = (ArrayList) gson.fromJson(json1, type);
                    }

                    Data errorExist = (Data) errorList.stream()
                            .filter((item) -> matchUuidForShiftUpdate(uuid, (Data) item))
                            .findAny()
                            .orElse(null);
                    if (errorExist == null) {
                        errorList.add(errorData);
                        editor1.putString("errorList", new Gson().toJson(errorList));
                        editor1.commit();
                    }
                }
            }

    }
    /**
     * Creates a template on the server and, when the eventid is positive, appends a full record to
     * websiteTemplates with that id as templateId. The server gets ISO-8859-1 re-encoded name,
     * kuerzel and location. The stored record keeps the original strings.
     */
    public void addTemplateRemote (String userId, Data InputData) throws UnsupportedEncodingException {

        String name = InputData.getString("name");
        String uuid = InputData.getString("uuid");
        String appTemplateId = InputData.getString("appTemplateId");


        // The re-encoded copies go in new variables because the original name, location and
        // kuerzel are still needed for the stored record.
        byte ptext[] = name.getBytes("UTF-8");
        String nameIso = new String(ptext, "ISO-8859-1");

        String loc = InputData.getString("location");

        ptext = loc.getBytes("UTF-8");
        String locIso = new String(ptext, "ISO-8859-1");

        String kuerzel = InputData.getString("kuerzel");

        ptext = kuerzel.getBytes("UTF-8");
        String kuerzelIso = new String(ptext, "ISO-8859-1");
        String von = InputData.getString("von");
        String bis = InputData.getString("bis");
        String pause = InputData.getString("pause");
        String color = InputData.getString("color");
        // ganztags is posted as "1" for true and "0" otherwise, including when the key is missing.
        String ganztags = "0";

        boolean ganztagsBool = InputData.getBoolean("ganztags", false);

        if (ganztagsBool) {
            ganztags = "1";
        }

        try   {

            HttpClient httpclient = HttpClientBuilder.create().build();

            RequestConfig.Builder requestBuilder = RequestConfig.custom();
            requestBuilder.setConnectTimeout(10000).setSocketTimeout(10000);


            HttpPost httppost = new HttpPost(Servers.url("https://www.shiftplan-sync.example/process.php"));
            httppost.setConfig(requestBuilder.build());

            List params = new ArrayList<>(2);

            params.add(new BasicNameValuePair("userid", userId));
            params.add(new BasicNameValuePair("type", "addTemplate"));
            params.add(new BasicNameValuePair("start", von));
            // The end time goes in a field named ende here, while the shift posts use end.
            params.add(new BasicNameValuePair("ende", bis));
            params.add(new BasicNameValuePair("color", color));
            params.add(new BasicNameValuePair("ganztags", ganztags));
            params.add(new BasicNameValuePair("name", nameIso));
            params.add(new BasicNameValuePair("kuerzel", kuerzelIso));
            params.add(new BasicNameValuePair("pause", pause));
            params.add(new BasicNameValuePair("ort", locIso));
            httppost.setEntity(new UrlEncodedFormEntity(params));

            HttpEntity entity = httpclient.execute(httppost).getEntity();
            if (entity != null) {

                String result =  EntityUtils.toString(entity);

                JSONObject json  = new JSONObject(result);

                String eventId = json.getString("eventid");

                // Same acceptance rule as for shifts and notes: only a positive eventid records
                // the template.
                if ((Integer.parseInt(eventId)> 0 && eventId != null)) {

                    Context context2 = getApplicationContext();
                    SharedPreferences prefs1;
                    prefs1 = context2.getSharedPreferences(
                            "MyPreferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor1 = prefs1.edit();


                    if ((prefs1.contains("websiteTemplates"))) {

                        Gson gson = new Gson();
                        String json1 = prefs1.getString("websiteTemplates", "");

                        Type type = (new TypeToken<ArrayList<Data>>() {
                        }).getType();

                        templateList = (ArrayList) gson.fromJson(json1, type);
                    }
                    // si is the list size before the add, which is the new record's index. With
                    // three stored templates, it gets si 3.
                    int i = templateList.size();

                    // The record stores workType, id (the user) and uuid as well as the template
                    // fields, which gives it the keys of an addTemplate job input.
                    Data templateData = new Data.Builder()
                            .putString("workType", "addTemplate")
                            .putString("id", userId)
                            .putString("appTemplateId", appTemplateId)
                            .putString("uuid", uuid)
                            .putString("templateId", eventId)
                            .putInt("si", i)
                            .putString("kuerzel", kuerzel)
                            .putString("name", name)
                            .putString("location", loc)
                            .putBoolean("ganztags", ganztagsBool)
                            .putString("von", von)
                            .putString("bis", bis)
                            .putString("pause", pause)
                            .putString("color", color)
                            .build();

                    templateList.add(templateData);
                    editor1.putString("websiteTemplates", new Gson().toJson(templateList));
                    editor1.commit();

                    if ((prefs1.contains("errorList")) ) {
                        Gson gson = new Gson();
                        String json2 = prefs1.getString("errorList", "");
                        Type type2 = (new TypeToken<ArrayList<Data>>() {
                        }).getType();
                        errorList = (ArrayList) gson.fromJson(json2, type2);

                        int j=0;
                        for(Iterator iterator10 = errorList.iterator(); iterator10.hasNext(); ) {
                            Data item = (Data) iterator10.next();
                            if (item.getString("uuid").equals(uuid)) {
                                errorList.remove(j);
                                editor1.putString("errorList", new Gson().toJson(errorList));
                                editor1.commit();
                                break;
                            }
                            else {
                                j++;
                            }
                        }

                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("addTemplateFehler");

            // As in the other add methods, the entry is the input plus its two tags; retryErrors
            // feeds it back here unchanged.
            Data errorData = new Data.Builder()
                    .putString("errorType", "updateErrorAdd")
                    .putString("errorAction", "updateErrorAddTemplate")
                    .putAll(InputData)
                    .build();


            Context context2 = getApplicationContext();
            SharedPreferences prefs1;
            prefs1 = context2.getSharedPreferences(
                    "MyPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor1 = prefs1.edit();


            if ((prefs1.contains("errorList")) ) {
                Gson gson = new Gson();
                String json1 = prefs1.getString("errorList", "");
                Type type = (new TypeToken<ArrayList<Data>>() {
                }).getType();
                errorList = (ArrayList) gson.fromJson(json1, type);
            }

            Data errorExist = (Data) errorList.stream()
                    .filter((item) -> matchUuidForTemplateAdd(uuid, (Data) item))
                    .findAny()
                    .orElse(null);
            if (errorExist == null) {
                errorList.add(errorData);
                editor1.putString("errorList", new Gson().toJson(errorList));
                editor1.commit();
            }


        }

    }

    /**
     * Sends edited values for the template whose appTemplateId matches a websiteTemplates entry,
     * using that entry's server templateId. On success, the entry is replaced by a record built
     * from the input. Afterwards, whether or not a request was sent, a pending add for the same
     * appTemplateId is rewritten with the new values, so a template the server never received is
     * created with its latest content.
     */
    public void updateTemplateRemote (String userId,  Data InputData) throws UnsupportedEncodingException {

        String name = InputData.getString("name");
        String uuid = InputData.getString("uuid");
        String appTemplateId = InputData.getString("appTemplateId");


        byte ptext[] = name.getBytes("UTF-8");
        String nameIso = new String(ptext, "ISO-8859-1");

        String loc = InputData.getString("location");

        ptext = loc.getBytes("UTF-8");
        String locIso = new String(ptext, "ISO-8859-1");

        String kuerzel = InputData.getString("kuerzel");

        ptext = kuerzel.getBytes("UTF-8");
        String kuerzelIso = new String(ptext, "ISO-8859-1");

        String von = InputData.getString("von");
        String bis = InputData.getString("bis");
        String pause = InputData.getString("pause");
        String color = InputData.getString("color");
        String ganztags="0";


        boolean ganztagsBool = InputData.getBoolean("ganztags", false);

        if (ganztagsBool) {
                ganztags = "1";

        }

        Context context2 = getApplicationContext();
        SharedPreferences prefs1;
        prefs1 = context2.getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = prefs1.edit();

        // Reloaded so that the search sees templates recorded by earlier jobs.
        if ((prefs1.contains("websiteTemplates"))) {
            Gson gson = new Gson();
            String json = prefs1.getString("websiteTemplates", "");

            Type type = (new TypeToken<ArrayList<Data>>() {
            }).getType();

            templateList = (ArrayList) gson.fromJson(json, type);
        }

        int i = 0;
        // Stops at the first matching entry through the break below. With no match, no request is
        // sent and no update error is stored.
        for(Iterator iterator = templateList.iterator(); iterator.hasNext(); ) {
            Data temp = (Data) iterator.next();


            if (temp.getString("appTemplateId").equals(appTemplateId)) {


                try {

                    HttpClient httpclient = HttpClientBuilder.create().build();

                    RequestConfig.Builder requestBuilder = RequestConfig.custom();
                    requestBuilder.setConnectTimeout(10000).setSocketTimeout(10000);


                    HttpPost httppost = new HttpPost(Servers.url("https://www.shiftplan-sync.example/process.php"));
                    httppost.setConfig(requestBuilder.build());

                    List params = new ArrayList<>(2);

                    // The server id from the stored link. For an entry still marked "-1", that
                    // value is what gets sent.
                    String id = temp.getString("templateId");

                    params.add(new BasicNameValuePair("id", id));
                    params.add(new BasicNameValuePair("type", "updateTemplate"));
                    params.add(new BasicNameValuePair("start", von));
                    params.add(new BasicNameValuePair("ende", bis));
                    params.add(new BasicNameValuePair("color", color));
                    params.add(new BasicNameValuePair("ganztags", ganztags));
                    params.add(new BasicNameValuePair("name", nameIso));
                    params.add(new BasicNameValuePair("kuerzel", kuerzelIso));
                    params.add(new BasicNameValuePair("pause", pause));
                    params.add(new BasicNameValuePair("ort", locIso));
                    httppost.setEntity(new UrlEncodedFormEntity(params));

                    HttpEntity entity = httpclient.execute(httppost).getEntity();

                    if (entity != null) {

                        String result =  EntityUtils.toString(entity);

                        JSONObject json  = new JSONObject(result);

                        if ((json.getString("status").equals("success")) ) {
                            System.out.println("updateTemplate erfolgt");

                            // si takes the size before the swap. With four stored templates it is
                            // 4, and the replaced record moves to the end of the list.
                            i = templateList.size();

                            // putAll runs last, so every input key overrides the values set above,
                            // including templateId or appTemplateId if the input has them.
                            Data templateData = new Data.Builder()
                                    .putString("templateId", temp.getString("templateId"))
                                    .putString("appTemplateId", appTemplateId)
                                    .putInt("si", i)
                                    .putAll(InputData)
                                    .build();

                            // temp is the object taken from this list, so remove drops exactly
                            // that entry before the new record is appended.
                            templateList.remove(temp);
                            templateList.add(templateData);
                            editor1.putString("websiteTemplates", new Gson().toJson(templateList));
                            editor1.commit();


                            if ((prefs1.contains("errorList"))) {
                                Gson gson = new Gson();
                                String json1 = prefs1.getString("errorList", "");
                                Type type = (new TypeToken<ArrayList<Data>>() {
                                }).getType();
                                errorList = (ArrayList) gson.fromJson(json1, type);

                                int j=0;
                                for(Iterator iterator10 = errorList.iterator(); iterator10.hasNext(); ) {
                                    Data item = (Data) iterator10.next();
                                    if (item.getString("uuid").equals(uuid)) {
                                        errorList.remove(j);

                                        editor1.putString("errorList", new Gson().toJson(errorList));
                                        editor1.commit();
                                        break;
                                    }
                                    else {
                                        j++;
                                    }
                                }

                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("updateTemplateFehler");

                    Data errorData = new Data.Builder()
                            .putString("errorType", "updateErrorUpdate")
                            .putString("errorAction", "updateErrorUpdateTemplate")
                            .putAll(InputData)
                            .build();


                    if ((prefs1.contains("errorList"))) {
                        Gson gson = new Gson();
                        String json1 = prefs1.getString("errorList", "");
                        Type type = (new TypeToken<ArrayList<Data>>() {
                        }).getType();
                        errorList = (ArrayList) gson.fromJson(json1, type);
                    }

                    Data errorExist = (Data) errorList.stream()
                            .filter((item) -> matchUuidForTemplateUpdate(uuid, (Data) item))
                            .findAny()
                            .orElse(null);
                    if (errorExist == null) {
                        errorList.add(errorData);
                        editor1.putString("errorList", new Gson().toJson(errorList));
                        editor1.commit();
                    }
                }
                // templateList has changed under the iterator: the one matching template is done
                break;

            }

        }

        //suche deselben updateErrorAddTemplate error heraus und erstelle neuen Eintrag
        if ((prefs1.contains("errorList"))) {

            Gson gson20 = new Gson();
            String json = prefs1.getString("errorList", "");
            Type type = (new TypeToken< ArrayList<Data>>(){}).getType();
            errorList = (ArrayList) gson20.fromJson(json, type);

        }
        // Walks errorList to find the first pending updateErrorAddTemplate with this
        // appTemplateId. i grows on every item, so at a match it is that item's index. The
        // replacement goes in at that same index, which keeps the retry order, and the break stops
        // the iterator before it runs over the changed list.
        i=0;
        for(Iterator iterator10 = errorList.iterator(); iterator10.hasNext(); ) {
            Data item = (Data) iterator10.next();
            // Both tests need the keys present; every stored add-template entry has errorAction
            // and appTemplateId, since both come from its input.
            if (item.getString("errorAction").equals("updateErrorAddTemplate")){
                System.out.println("updateErrorAddTemplate in updateTemplate erfolgt");
                if (item.getString("appTemplateId").equals(appTemplateId)) {
                    System.out.println("appTemplateId gleich in updateTemplate");
                    errorList.remove(i);

                    Data templateData = new Data.Builder()  //füge neuen update TemplateEntrag hinzu
                            .putString("kuerzel", kuerzel)
                            .putString("name", name)
                            .putString("location", loc)
                            .putBoolean("ganztags", ganztagsBool)
                            .putString("von", von)
                            .putString("bis", bis)
                            .putString("pause", pause)
                            .putString("color", color)
                            .build();

                    // A fresh uuid keeps this rewritten add apart from the update's own uuid, so
                    // clearing or storing the update's error entry never touches it.
                    Data updateData = new Data.Builder()
                            .putString("errorType", "updateErrorAdd")
                            .putString("errorAction", "updateErrorAddTemplate")
                            .putString("workType", "addTemplate")
                            .putString("id", userId)
                            .putString("appTemplateId", appTemplateId)
                            .putString("uuid", UUID.randomUUID().toString())
                            .putAll(templateData)
                            .build();


                    // Inserts at the removed entry's index, so the list length and the position of
                    // every other entry stay the same.
                    errorList.add(i,updateData); //an selber Stelle hinzufügen
                    editor1.putString("errorList", new Gson().toJson(errorList));
                    editor1.commit();
                    break;
                }
            }
            i++;
        }
    }


    /**
     * Uploads every in-memory template still marked "-1" and writes templateList to
     * websiteTemplates. It relies on templateList as syncFromWebsite and fetchTemplates left it in
     * the same run, and it does not reload the list first. When no unsaved template is found, the
     * list is simply stored.
     */
    public void pushUnsavedTemplates(String userId) throws UnsupportedEncodingException {
        Context context2 = getApplicationContext();
        SharedPreferences prefs1;
        prefs1 = context2.getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = prefs1.edit();

        // Not a copy: this name refers to the same list object as templateList at this point.
        // addTemplateRemote may later point templateList at a list freshly read from preferences,
        // while this name keeps the original.
        ArrayList ListeNeueTemplates = templateList;

        // findAny only tests whether any "-1" entry exists; the loop below handles all of them.
        Data unsavedTemplate = (Data) ListeNeueTemplates.parallelStream()
                .filter((item) -> isUnsavedTemplate((Data) item))
                .findAny()
                .orElse(null);

        if (unsavedTemplate != null) {

            // Walks from the end. Each step removes index i from templateList and saves the list
            // before calling addTemplateRemote. On success, addTemplateRemote reloads the saved
            // list and appends the server-backed record at the end. Entries below i keep their
            // indices in both lists, so get(i) and remove(i) keep pointing at the same template.
            for(int i = ListeNeueTemplates.size() - 1; i >= 0; --i) {

                Data tmpTemplate = (Data) ListeNeueTemplates.get(i);

                if (tmpTemplate.getString("templateId").equals("-1")) {

                    templateList.remove(i);

                    editor1.putString("websiteTemplates", new Gson().toJson(templateList));
                    // The upload runs only after the removal is stored, so the saved list never
                    // holds both the "-1" entry and the server-backed one. If commit returns
                    // false, the upload is skipped for this entry.
                    boolean success= editor1.commit();
                    if (success){
                        addTemplateRemote(userId, tmpTemplate);
                    }

                }

            }
        }
        else {
            editor1.putString("websiteTemplates", new Gson().toJson(templateList));
            editor1.commit();

        }
    }


    /**
     * Replays the first entry of errors whose errorType and errorAction form a known pair, by
     * passing it as input to the matching method, and then stops. Entries with an unknown pair are
     * passed over. The list is only read here; the called method removes the entry on success
     * through its uuid, or keeps it on failure. Returns false in every case.
     */
    public @RequiresApi(24) Boolean retryErrors(ArrayList errors) throws UnsupportedEncodingException {

        if (!errors.isEmpty()) {
            Iterator iterator = errors.iterator();
            Data error;

            while(iterator.hasNext()) {
                error = (Data)iterator.next();
                // Gson reads the stored ints back as doubles, which Data.getInt does not return
                Data.Builder withInts = new Data.Builder().putAll(error);
                // For example, whichShift stored as 2 comes back as 2.0. putInt puts 2 back under
                // the same key, so getInt("whichShift", 1) returns 2 instead of the default.
                for (Map.Entry<String, Object> value : error.getKeyValueMap().entrySet())
                    if (value.getValue() instanceof Double) withInts.putInt(value.getKey(), ((Double) value.getValue()).intValue());
                error = withInts.build();
                // Every entry stored by these methods sets both tags. An entry without them would
                // throw here and end doWork with failure.
                String errorType = error.getString("errorType");
                String errorAction = error.getString("errorAction");
                // Failed adds go back through the same methods that failed. The stored entry is a
                // valid input for them because it holds every original input key.
                if (errorType.equals("updateErrorAdd")) {
                    if (errorAction.equals("updateErrorAddTemplate")) {
                        addTemplateRemote(userId, error);
                        break;
                    }
                    if (errorAction.equals("updateErrorAddShift")) {
                        addShiftRemote(userId, error);
                        break;
                    }
                    if (errorAction.equals("updateErrorAddNote")) {
                        addNoteRemote(userId, error);
                        break;
                    }
                } else if (errorType.equals("updateErrorDelete")) {
                    // Delete entries replay through the delete methods, which also rerun their
                    // cleanup of pending add and update errors.
                    if (errorAction.equals("updateErrorDeleteTemplate")) {
                        deleteTemplateRemote(userId, error);
                        break;
                    }
                    if (errorAction.equals("updateErrorDeleteShift")) {
                        deleteShiftRemote(userId, error);
                        break;
                    }
                    if (errorAction.equals("updateErrorDeleteNote")) {
                        deleteNoteRemote(userId, error);
                        break;
                    }
                } else if (errorType.equals("updateErrorUpdate")) {
                    // Update entries replay through the update methods. Each one looks up its link
                    // again, so an entry whose link is gone sends nothing.
                    if (errorAction.equals("updateErrorUpdateTemplate"))  {
                        updateTemplateRemote(userId, error);
                        break;
                    }

                    if (errorAction.equals("updateErrorUpdateShift")) {
                        updateShiftRemote(userId, error);
                        break;
                    }
                    if (errorAction.equals("updateErrorUpdateOvertime")) {
                        updateOvertimeRemote(userId, error);
                        break;
                    }
                    if (errorAction.equals("updateErrorUpdateNote")) {
                        updateNoteRemote(userId, error);
                        break;
                    }

                }
            }
        }

        return false;
    }

    /**
     * Deletes the server note linked to the input date and then removes that link from
     * websiteNotes. Whatever the outcome, it next drops the first pending add or update error for
     * a note on that date, so neither is sent after the delete. Without a link, no request is sent
     * and only that cleanup runs.
     */
    public void deleteNoteRemote(String userId, Data InputData ) {

         String uuid = InputData.getString("uuid");
         String date = InputData.getString("date");

        Context context2 = getApplicationContext();
        SharedPreferences prefs1;
        prefs1 = context2.getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = prefs1.edit();


        if ((prefs1.contains("websiteNotes") )) {
            Gson gson = new Gson();
            String json = prefs1.getString("websiteNotes", "");
            Type type = (new TypeToken<ArrayList<Data>>() {
            }).getType();
            noteList = (ArrayList) gson.fromJson(json, type);
        }

            // Uses the same lookup by date as updateNoteRemote.
            Data existingNote = (Data) noteList.stream()
                    .filter((item) -> matchDateForNoteDelete(date, (Data) item))
                    .findAny()
                    .orElse(null);



            if (existingNote != null) {


                try   {

                    HttpClient httpclient = HttpClientBuilder.create().build();


                    RequestConfig.Builder requestBuilder = RequestConfig.custom();
                    requestBuilder.setConnectTimeout(10000).setSocketTimeout(10000);

                    HttpPost httppost = new HttpPost(Servers.url("https://www.shiftplan-sync.example/process.php"));
                    httppost.setConfig(requestBuilder.build());

                    List params = new ArrayList<>(2);
                    params.add(new BasicNameValuePair("userid", userId));
                    params.add(new BasicNameValuePair("type", "deleteNote"));
                    params.add(new BasicNameValuePair("id", existingNote.getString("noteId")));
                    httppost.setEntity(new UrlEncodedFormEntity(params));

                    HttpEntity entity = httpclient.execute(httppost).getEntity();
                    if (entity != null) {

                        String result =  EntityUtils.toString(entity);

                        JSONObject json = new JSONObject(result);
                        if ((json.getString("status").equals("success") )) {
                            System.out.println("deleteNote erfolgt");

                            // Removes the matched link object from the list it came from and saves
                            // the list before clearing the error.
                            noteList.remove(existingNote);
                            editor1.putString("websiteNotes", new Gson().toJson(noteList));
                            editor1.commit();

                            if ((prefs1.contains("errorList")) ) {
                                Gson gson = new Gson();
                                String json1 = prefs1.getString("errorList", "");
                                Type type = (new TypeToken<ArrayList<Data>>() {
                                }).getType();
                                errorList = (ArrayList) gson.fromJson(json1, type);

                                int i=0;
                                for(Iterator iterator10 = errorList.iterator(); iterator10.hasNext(); ) {
                                    Data item = (Data) iterator10.next();
                                    if (item.getString("uuid").equals(uuid)) {
                                        errorList.remove(i);

                                        editor1.putString("errorList", new Gson().toJson(errorList));
                                        editor1.commit();
                                        break;
                                    }
                                    else {
                                        i++;
                                    }
                                }

                            }

                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("deleteNoteFehler");

                    Data errorData = new Data.Builder()
                            .putString("errorType", "updateErrorDelete")
                            .putString("errorAction", "updateErrorDeleteNote")
                            .putAll(InputData)
                            .build();


                    if ((prefs1.contains("errorList"))  ) {
                        Gson gson = new Gson();
                        String json1 = prefs1.getString("errorList", "");
                        Type type = (new TypeToken<ArrayList<Data>>() {
                        }).getType();
                        errorList = (ArrayList) gson.fromJson(json1, type);
                    }

                    Data errorExist = (Data) errorList.stream()
                            .filter((item) -> matchUuidForNoteDelete(uuid, (Data) item))
                            .findAny()
                            .orElse(null);
                    if (errorExist == null) {
                        errorList.add(errorData);
                        editor1.putString("errorList", new Gson().toJson(errorList));
                        editor1.commit();
                    }

                }

            }


        if ((prefs1.contains("errorList")) ) {  //suche selben addNote error heraus und lösche
            Gson gson20 = new Gson();
            String json = prefs1.getString("errorList", "");
            Type type = (new TypeToken< ArrayList<Data>>(){}).getType();
            errorList = (ArrayList) gson20.fromJson(json, type);
        }

        // Both tests run on each item, and the first item that passes either one is removed. i
        // grows only after both tests fail, so it always indexes the current item. At most one
        // pending entry is dropped per call, and the new delete error, if any, is not matched.
        int i=0;
        for(Iterator iterator10 = errorList.iterator(); iterator10.hasNext(); ) {
            Data item = (Data) iterator10.next();
            if (item.getString("errorAction").equals("updateErrorAddNote")) {
                System.out.println("updateErrorAddNote in deleteNote erfolgt");
                if (item.getString("date").equals(date)) {
                    System.out.println("appNoteId gleich in deleteNote");
                    errorList.remove(i);

                    editor1.putString("errorList", new Gson().toJson(errorList));
                    editor1.commit();
                    break;
                }
            }
            if (item.getString("errorAction").equals("updateErrorUpdateNote")) {
                System.out.println("updateErrorUpdateNote in deleteNote erfolgt");
                if (item.getString("date").equals(date)) {
                    System.out.println("appNoteId gleich in deleteNote");
                    errorList.remove(i);

                    editor1.putString("errorList", new Gson().toJson(errorList));
                    editor1.commit();
                    break;
                }
            }  i++;
        }



    }

    /**
     * Deletes the server event linked by appShiftId in the slot's list and drops the link. Then,
     * whatever the outcome, it removes the first pending add-shift or overtime error carrying the
     * same appShiftId. For a shift that was never uploaded, only that cleanup runs.
     */
    public void deleteShiftRemote(String userId, Data InputData) {

        String uuid = InputData.getString("uuid");
        String date = InputData.getString("date");
        int whichShift = InputData.getInt("whichShift", 1);
        String appShiftId = InputData.getString("appShiftId");

        Context context2 = getApplicationContext();
        SharedPreferences prefs1;
        prefs1 = context2.getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = prefs1.edit();


        if (((whichShift == 1) && (prefs1.contains("websiteShiftOne"))) ||
                ((whichShift == 2) && (prefs1.contains("websiteShiftTwo")))) {
            Gson gson = new Gson();
            String json = "";
            Type type = null;

            if (whichShift == 1) {
                json = prefs1.getString("websiteShiftOne", "");
                type = (new TypeToken<ArrayList<Data>>() {
                }).getType();
                shiftOneList = (ArrayList) gson.fromJson(json, type);
            } else {
                json = prefs1.getString("websiteShiftTwo", "");
                type = (new TypeToken<ArrayList<Data>>() {
                }).getType();
                shiftTwoList = (ArrayList) gson.fromJson(json, type);
            }
        }

        // The lookup is by appShiftId, so the input's date is used only by the error entry.
        Data existingShift;
        if (whichShift == 1)
            existingShift = (Data) shiftOneList.stream()
                    .filter((item) -> matchAppShiftIdForDelete(appShiftId, (Data) item))
                    .findAny()
                    .orElse(null);
        else
            existingShift = (Data) shiftTwoList.stream()
                    .filter((item) -> matchAppShiftIdForDelete(appShiftId, (Data) item))
                    .findAny()
                    .orElse(null);

            if (existingShift != null) {

                try   {

                    HttpClient httpclient = HttpClientBuilder.create().build();


                    RequestConfig.Builder requestBuilder = RequestConfig.custom();
                    requestBuilder.setConnectTimeout(10000).setSocketTimeout(10000);

                    HttpPost httppost = new HttpPost(Servers.url("https://www.shiftplan-sync.example/process.php"));
                    httppost.setConfig(requestBuilder.build());

                    List params = new ArrayList<>(2);
                    params.add(new BasicNameValuePair("userid", userId));
                    params.add(new BasicNameValuePair("type", "deleteShift"));
                    params.add(new BasicNameValuePair("id", existingShift.getString("shiftId")));
                    httppost.setEntity(new UrlEncodedFormEntity(params));

                    HttpEntity entity = httpclient.execute(httppost).getEntity();
                    if (entity != null) {

                        String result =  EntityUtils.toString(entity);

                        JSONObject json = new JSONObject(result);
                        if ((json.getString("status").equals("success") )) {
                            System.out.println("deleteShift erfolgt");
                            if (whichShift == 1) {
                                // The matched link object is removed, and the slot's list is saved
                                // in the commit that follows.
                                shiftOneList.remove(existingShift);
                                editor1.putString("websiteShiftOne", new Gson().toJson(shiftOneList));
                            } else {
                                shiftTwoList.remove(existingShift);
                                editor1.putString("websiteShiftTwo", new Gson().toJson(shiftTwoList));
                            }
                            editor1.commit();

                            if ((prefs1.contains("errorList")) ) {
                                Gson gson = new Gson();
                                String json1 = prefs1.getString("errorList", "");
                                Type type = (new TypeToken<ArrayList<Data>>() {
                                }).getType();
                                errorList = (ArrayList) gson.fromJson(json1, type);

                                int i = 0;
                                for (Iterator iterator10 = errorList.iterator(); iterator10.hasNext(); ) {
                                    Data item = (Data) iterator10.next();
                                    if (item.getString("uuid").equals(uuid)) {
                                        errorList.remove(i);

                                        editor1.putString("errorList", new Gson().toJson(errorList));
                                        editor1.commit();
                                        break;
                                    } else {
                                        i++;
                                    }
                                }

                            }

                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("deleteShiftFehler");

                    Data errorData = new Data.Builder()
                            .putString("errorType", "updateErrorDelete")
                            .putString("errorAction", "updateErrorDeleteShift")
                            .putAll(InputData)
                            .build();

                    if ((prefs1.contains("errorList"))) {
                        Gson gson = new Gson();
                        String json1 = prefs1.getString("errorList", "");
                        Type type = (new TypeToken<ArrayList<Data>>() {
                        }).getType();
                        errorList = (ArrayList) gson.fromJson(json1, type);
                    }

                    Data errorExist = (Data) errorList.stream()
                            .filter((item) -> matchUuidForShiftDelete(uuid, (Data) item))
                            .findAny()
                            .orElse(null);
                    if (errorExist == null) {
                        errorList.add(errorData);
                        editor1.putString("errorList", new Gson().toJson(errorList));
                        editor1.commit();
                    }
                }
            }


        if ((prefs1.contains("errorList")) ) {  //suche selben addShift error heraus und lösche
            Gson gson20 = new Gson();
            String json = prefs1.getString("errorList", "");
            Type type = (new TypeToken< ArrayList<Data>>(){}).getType();
            errorList = (ArrayList) gson20.fromJson(json, type);
        }

        // As in deleteNoteRemote, the first pending entry that passes either test is removed and
        // the scan stops. Overtime entries can match because updateOvertimeRemote adds appShiftId
        // to them.
        int i=0;
        for(Iterator iterator10 = errorList.iterator(); iterator10.hasNext(); ) {
            Data item = (Data) iterator10.next();
            if (item.getString("errorAction").equals("updateErrorAddShift")) {
                System.out.println("updateErrorAddShift in deleteShift erfolgt");
                if (item.getString("appShiftId").equals(appShiftId) ) {
                    System.out.println("appShiftId gleich in deleteShift");
                    errorList.remove(i);

                    editor1.putString("errorList", new Gson().toJson(errorList));
                    editor1.commit();
                    break;
                }
            }
            if (item.getString("errorAction").equals("updateErrorUpdateOvertime")) {
                System.out.println("updateErrorUpdateOvertime in deleteShift erfolgt");
                if (item.getString("appShiftId").equals(appShiftId) ) {
                    System.out.println("appShiftId gleich in deleteShift");
                    errorList.remove(i);

                    editor1.putString("errorList", new Gson().toJson(errorList));
                    editor1.commit();
                    break;
                }
            }
        i++;
        }




    }

    /**
     * Sends a delete for each websiteTemplates entry whose appTemplateId matches, using its server
     * templateId, and removes the entry on success. The list is saved after the loop whatever
     * happened. Then the first pending add-template error with the same appTemplateId is removed,
     * so a template deleted before it reached the server is not created later.
     */
    public void deleteTemplateRemote(String userId, Data InputData ) {

        String uuid = InputData.getString("uuid");
        String appTemplateId = InputData.getString("appTemplateId");


        Context context2 = getApplicationContext();
        SharedPreferences prefs1;
        prefs1 = context2.getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = prefs1.edit();


        if ((prefs1.contains("websiteTemplates"))) {
            Gson gson = new Gson();
            String json = prefs1.getString("websiteTemplates", "");

            Type type = (new TypeToken<ArrayList<Data>>() {
            }).getType();

            templateList = (ArrayList) gson.fromJson(json, type);
        }

        // Another name for the same list object, so removing through templateList also changes
        // what this loop reads.
        ArrayList myTemplates = templateList;


        {

            // Has no break, so every entry with this appTemplateId is sent a delete, not only the
            // first.
            for(int i = 0; i < myTemplates.size(); ++i) {


                Data tmpTemplate = (Data) myTemplates.get(i);

                if (tmpTemplate.getString("appTemplateId").equals(appTemplateId)) {


                    try   {

                        HttpClient httpclient = HttpClientBuilder.create().build();

                        RequestConfig.Builder requestBuilder = RequestConfig.custom();
                        requestBuilder.setConnectTimeout(10000).setSocketTimeout(10000);


                        HttpPost httppost = new HttpPost(Servers.url("https://www.shiftplan-sync.example/process.php"));
                        httppost.setConfig(requestBuilder.build());

                        List params = new ArrayList<>(2);
                        params.add(new BasicNameValuePair("userid", userId));
                        params.add(new BasicNameValuePair("type", "deleteTemplate"));
                        params.add(new BasicNameValuePair("id", tmpTemplate.getString("templateId")));
                        httppost.setEntity(new UrlEncodedFormEntity(params));

                        HttpEntity entity = httpclient.execute(httppost).getEntity();
                        if (entity != null) {

                            String result =  EntityUtils.toString(entity);

                            JSONObject json = new JSONObject(result);

                            if ((json.getString("status").equals("success") )) {
                                System.out.println("deleteTemplate erfolgt:" + tmpTemplate.getString("templateId"));

                                // This removal reaches preferences only through the save after the
                                // loop; the errorList commit below writes only the error list.
                                templateList.remove(i);

                                if ((prefs1.contains("errorList")) ) {
                                    Gson gson = new Gson();
                                    String json1 = prefs1.getString("errorList", "");
                                    Type type = (new TypeToken<ArrayList<Data>>() {
                                    }).getType();
                                    errorList = (ArrayList) gson.fromJson(json1, type);

                                    int j = 0;
                                    for(Iterator iterator10 = errorList.iterator(); iterator10.hasNext(); ) {
                                        Data item = (Data) iterator10.next();
                                        if (item.getString("uuid").equals(uuid)) {
                                            errorList.remove(j);

                                            editor1.putString("errorList", new Gson().toJson(errorList));
                                            editor1.commit();
                                            break;
                                        } else {
                                            j++;
                                        }
                                    }

                                }

                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("deleteTemplateFehler");

                        Data errorData = new Data.Builder()
                                .putString("errorType", "updateErrorDelete")
                                .putString("errorAction", "updateErrorDeleteTemplate")
                                .putAll(InputData)
                                .build();


                        if ((prefs1.contains("errorList")) ) {
                            Gson gson = new Gson();
                            String json1 = prefs1.getString("errorList", "");
                            Type type = (new TypeToken<ArrayList<Data>>() {
                            }).getType();
                            errorList = (ArrayList) gson.fromJson(json1, type);
                        }

                        Data errorExist = (Data) errorList.stream()
                                .filter((item) -> matchUuidForTemplateDelete(uuid, (Data) item))
                                .findAny()
                                .orElse(null);
                        if (errorExist == null) {
                            errorList.add(errorData);
                            editor1.putString("errorList", new Gson().toJson(errorList));
                            editor1.commit();
                        }

                    }

                }

            }
        }

        // Saved even when no request succeeded. With no match, this rewrites the reloaded list
        // unchanged.
        editor1.putString("websiteTemplates", new Gson().toJson(templateList));
        editor1.commit();


        if ((prefs1.contains("errorList"))) {  //suche selben addTemplate error heraus und lösche
            Gson gson20 = new Gson();
            String json = prefs1.getString("errorList", "");
            Type type = (new TypeToken< ArrayList<Data>>(){}).getType();
            errorList = (ArrayList) gson20.fromJson(json, type);
        }

        // Same single-removal scan as in the other deletes, this time for pending template adds
        // with the same appTemplateId.
        int i=0;
        for(Iterator iterator10 = errorList.iterator(); iterator10.hasNext(); ) {
            Data item = (Data) iterator10.next();
            if (item.getString("errorAction").equals("updateErrorAddTemplate")) {
                System.out.println("updateErrorAddTemplate in deleteTemplate erfolgt");
                if (item.getString("appTemplateId").equals(appTemplateId)) {
                    System.out.println("appTemplateId gleich in deleteTemplate");
                    errorList.remove(i);

                    editor1.putString("errorList", new Gson().toJson(errorList));
                    editor1.commit();
                    break;
                }
            } i++;
        }
    }



    /**
     * Reads every row of the first-slot events table, fills in the shift's template values from
     * its template row, and pushes it through addShiftRemote with whichShift 1 and a fresh uuid.
     * There is one request per row, in table order, and each failure is stored in errorList like
     * any other add.
     */
    public void uploadLocalShiftsOne(String userId) throws UnsupportedEncodingException{

        TemplatesDbAdapter dbHelper = new TemplatesDbAdapter(getApplicationContext());

        dbHelper.open();
        EventsDbAdapter2 dbHelper2 = new EventsDbAdapter2(getApplicationContext());

        dbHelper2.open();
        EventsDbAdapter dbHelper3 = new EventsDbAdapter(getApplicationContext());

        dbHelper3.open();

        Cursor cursor = dbHelper2.fetchAll();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            long appShiftId = cursor.getInt(0);

            // Template columns are read by position: 1 kuerzel, 2 name, 3 color as an int, 4
            // location, 5 all-day flag (1 means true), 6 von, 7 bis, 8 pause.
            Cursor templateCursor = dbHelper.fetchById(cursor.getInt(cursor.getColumnIndex("idTemplate")));
            int intColor = templateCursor.getInt(3);
            // Masks off the alpha byte and prints six uppercase hex digits, zero-padded: opaque
            // blue 0xFF0000FF becomes "#0000FF". The full int is still sent as intColor for the
            // text-color choice.
            String color = String.format("#%06X", 0xFFFFFF & intColor);
            Boolean ganztags=false;
            if (templateCursor.getInt(5) == 1) ganztags=true;
            Data InputData = new Data.Builder()
                    .putString("kuerzel", templateCursor.getString(1))
                    .putString("name", templateCursor.getString(2))
                    .putString("location", templateCursor.getString(4))
                    .putBoolean("ganztags", ganztags)
                    .putString("von", templateCursor.getString(6))
                    .putString("bis", templateCursor.getString(7))
                    .putString("pause", templateCursor.getString(8))
                    .putString("color", color)
                    .putInt("intColor", intColor)
                    .putString("date", cursor.getString(cursor.getColumnIndex("date")))
                    .putInt("whichShift", 1)
                    .build();


                    // appShiftId is the event row id and appTemplateId the template row id, both
                    // as strings. These are the keys that the shift links and later updates use.
                    Data initialtemplateData = new Data.Builder()
                            .putString("appShiftId", String.valueOf(appShiftId))
                            .putString("appTemplateId", String.valueOf(templateCursor.getInt(0)))
                            .putString("uuid", UUID.randomUUID().toString())
                            .putAll(InputData)
                            .build();

                    addShiftRemote(userId, initialtemplateData);


            cursor.moveToNext();
        }

        dbHelper.close();
        dbHelper2.close();
        dbHelper3.close();
    }

    /**
     * Works like uploadLocalShiftsOne, but reads the second-slot table through dbHelper3 with
     * whichShift 2, so successful adds land in websiteShiftTwo.
     */
    public void uploadLocalShiftsTwo(String userId) throws UnsupportedEncodingException{

        TemplatesDbAdapter dbHelper = new TemplatesDbAdapter(getApplicationContext());

        dbHelper.open();
        EventsDbAdapter2 dbHelper2 = new EventsDbAdapter2(getApplicationContext());

        dbHelper2.open();
        EventsDbAdapter dbHelper3 = new EventsDbAdapter(getApplicationContext());

        dbHelper3.open();

        Cursor cursor = dbHelper3.fetchAll();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            long appShiftId = cursor.getInt(0);

            Cursor templateCursor = dbHelper.fetchById(cursor.getInt(cursor.getColumnIndex("idTemplate")));
            int intColor = templateCursor.getInt(3);
            String color = String.format("#%06X", 0xFFFFFF & intColor);
            Boolean ganztags=false;
            if (templateCursor.getInt(5) == 1) ganztags=true;
            Data InputData = new Data.Builder()
                .putString("kuerzel", templateCursor.getString(1))
                .putString("name", templateCursor.getString(2))
                .putString("location", templateCursor.getString(4))
                .putBoolean("ganztags", ganztags)
                .putString("von", templateCursor.getString(6))
                .putString("bis", templateCursor.getString(7))
                .putString("pause", templateCursor.getString(8))
                .putString("color", color)
                .putInt("intColor", intColor)
                .putString("date", cursor.getString(cursor.getColumnIndex("date")))
                .putInt("whichShift", 2)
                .build();


            Data initialtemplateData = new Data.Builder()
                    .putString("appShiftId", String.valueOf(appShiftId))
                    .putString("appTemplateId", String.valueOf(templateCursor.getInt(0)))
                    .putString("uuid", UUID.randomUUID().toString())
                    .putAll(InputData)
                    .build();

            addShiftRemote(userId, initialtemplateData);


            cursor.moveToNext();

        }

        dbHelper.close();
        dbHelper2.close();
        dbHelper3.close();



    }

    /**
     * Pushes every note row through addNoteRemote with a fresh uuid. Column 0 becomes appNoteId,
     * column 1 is the date and column 4 the note text.
     */
    public void uploadLocalNotes(String userId) throws UnsupportedEncodingException{

        NotesDbAdapter dbHelper = new NotesDbAdapter(getApplicationContext());

        dbHelper.open();


        Cursor cursor = dbHelper.fetchAll();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            // The row id is read as an int and widened; ids above the int range would not survive
            // this.
            long appNoteId = cursor.getInt(0);

                    Data initialNote = new Data.Builder()
                            .putString("appNoteId", String.valueOf(appNoteId))
                            .putString("uuid", UUID.randomUUID().toString())
                            .putString("date", cursor.getString(1))
                            .putString("note", cursor.getString(4))
                            .build();
                            addNoteRemote(userId, initialNote);


            cursor.moveToNext();
        }

        dbHelper.close();



    }

    /**
     * For each overtime row, pushes the overtime of each slot whose template id is above 0.
     * syncFromWebsite writes -1 for a slot without a shift, so such slots are skipped.
     * updateOvertimeRemote needs the shift link for the date, so this must run after the shift
     * uploads, which is the order doWork uses.
     */
    public void uploadLocalOvertime(String userId) {
        OvertimeDbAdapter dbHelper5;
        dbHelper5 = new OvertimeDbAdapter(getApplicationContext());

        dbHelper5.open();

        Cursor cursor = dbHelper5.fetchAll();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            int id = cursor.getInt(0);

            int idTemplateOne = cursor.getInt(cursor.getColumnIndexOrThrow("idTemplateOne"));
            int idTemplateTwo = cursor.getInt(cursor.getColumnIndexOrThrow("idTemplateTwo"));
            String overtimeOne = cursor.getString(cursor.getColumnIndexOrThrow("overtimeOne"));
            String overtimeTwo = cursor.getString(cursor.getColumnIndexOrThrow("overtimeTwo"));
            String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));

            // Each slot gets its own uuid, so a failure in one slot stores its own error entry,
            // apart from the other slot's.
            if (idTemplateOne > 0) {
               Data InputData = new Data.Builder()
                    .putInt("whichShift", 1)
                    .putString("uuid", UUID.randomUUID().toString())
                    .putString("date", date)
                    .putString("overtime", overtimeOne)
                    .build();

               updateOvertimeRemote(userId, InputData);

            }

            if (idTemplateTwo > 0) {
                Data InputData = new Data.Builder()
                        .putInt("whichShift", 2)
                        .putString("uuid", UUID.randomUUID().toString())
                        .putString("date", date)
                        .putString("overtime", overtimeTwo)
                        .build();

                updateOvertimeRemote(userId, InputData);

            }

            cursor.moveToNext();


        }

        dbHelper5.close();
    }

    /**
     * Pushes every template row through addTemplateRemote with its row id as appTemplateId and a
     * fresh uuid. Color gets the same alpha-free hex form as in the shift uploads.
     */
    public void uploadLocalTemplates(String userId) throws UnsupportedEncodingException{

        TemplatesDbAdapter dbHelper = new TemplatesDbAdapter(getApplicationContext());

        dbHelper.open();

        Cursor cursor = dbHelper.fetchAll();
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {
            int id = cursor.getInt(0);

            int intColor = cursor.getInt(3);
            String color = String.format("#%06X", 0xFFFFFF & intColor);
            Boolean ganztags=false;
            if (cursor.getInt(5) == 1) ganztags=true;
                Data InputData = new Data.Builder()

                        .putString("kuerzel", cursor.getString(1))
                        .putString("name", cursor.getString(2))
                        .putString("location", cursor.getString(4))
                        .putBoolean("ganztags", ganztags)
                        .putString("von", cursor.getString(6))
                        .putString("bis", cursor.getString(7))
                        .putString("pause", cursor.getString(8))
                        .putString("color", color)
                        .build();


                        Data initialtemplateData = new Data.Builder()
                                .putString("appTemplateId", String.valueOf(id))
                                .putString("uuid", UUID.randomUUID().toString())
                                .putAll(InputData)
                                .build();

                        addTemplateRemote(userId, initialtemplateData);

            cursor.moveToNext();
        }

        dbHelper.close();
    }

    /**
     * Rebuilds the local templates, both shift tables and the overtime table from the server's
     * event list. It calls recreateTable on each adapter and starts the three lists and sortedIds
     * empty. For each event it reuses a template with the same values or inserts a new one marked
     * "-1", then inserts the shift and any overtime. The shift lists and sortedIds are saved at
     * the end; templateList stays in memory for the steps that doWork runs next.
     */
    public void syncFromWebsite(String userId){
        TemplatesDbAdapter dbHelper;
        dbHelper = new TemplatesDbAdapter(getApplicationContext());

        dbHelper.open();
        EventsDbAdapter2 dbHelper2;
        dbHelper2 = new EventsDbAdapter2(getApplicationContext());

        dbHelper2.open();
        EventsDbAdapter dbHelper3;
        dbHelper3 = new EventsDbAdapter(getApplicationContext());

        dbHelper3.open();
        OvertimeDbAdapter dbHelper5;
        dbHelper5 = new OvertimeDbAdapter(getApplicationContext());

        dbHelper5.open();

        // Runs before the download, so if the request then fails, the tables have already been
        // passed to recreateTable.
        dbHelper.recreateTable();
        dbHelper2.recreateTable();
        dbHelper3.recreateTable();
        dbHelper5.recreateTable();


        int intColor;
        Boolean ganztags = false;
        Integer shift;


        Context context2 = getApplicationContext();
        SharedPreferences prefs1;
        prefs1 = context2.getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = prefs1.edit();

        // New empty lists, so the links rebuilt below refer only to the rows inserted in this
        // call.
        templateList = new ArrayList<>();
        shiftOneList = new ArrayList<>();
        shiftTwoList = new ArrayList<>();

        //ArrayList für Import von Website per json
        ArrayList<String> sortedIds = new ArrayList();
        try {
            // Whatever sortedIds held is cleared after loading, so after this call it holds only
            // the template row ids inserted here, in insert order.
            String sortJsonString = prefs1.getString("sortedIds", JsonUtils.serialize(sortedIds));
            sortedIds = (ArrayList<String>) JsonUtils.deserialize(sortJsonString);
            sortedIds.clear();

        } catch (IOException e) {
            e.printStackTrace();
        }

        try   {

            HttpClient httpclient = HttpClientBuilder.create().build();


            RequestConfig.Builder requestBuilder = RequestConfig.custom();
            requestBuilder.setConnectTimeout(10000).setSocketTimeout(10000);

            HttpPost httppost = new HttpPost(Servers.url("https://www.shiftplan-sync.example/json.php"));
            httppost.setConfig(requestBuilder.build());

            List params = new ArrayList<>(2);
            params.add(new BasicNameValuePair("userid", userId));
            httppost.setEntity(new UrlEncodedFormEntity(params));

            HttpEntity entity = httpclient.execute(httppost).getEntity();
            if (entity != null) {

                String result =  EntityUtils.toString(entity);

                JSONArray json  = new JSONArray(result);

                // Each element is one shift event with id, title, kuerzel, color, ort, allDay,
                // start, end, pause, overtime and shift. A missing key makes getString or getInt
                // throw and ends the whole sync.
                for (int i = 0; i< json.length(); i++) {
                    JSONObject eintrag  = json.getJSONObject(i);

                    String id = eintrag.getString("id");
                    String title = eintrag.getString("title");
                    String kuerzel = eintrag.getString("kuerzel");
                    String color = eintrag.getString("color");

                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // read, which also ends the sync. The string form is kept for matching.
                    intColor = Color.parseColor(color);

                    String location = eintrag.getString("ort");

                    String ganztagsString = "";
                    ganztagsString = eintrag.getString("allDay");

                    String start = eintrag.getString("start");

                    String end = eintrag.getString("end");

                    String von;
                    String bis;
                    // For timed events, start and end hold a date, a separator and a time: from
                    // index 11 on is the time, and the first 10 chars are the date. A start of the
                    // form yyyy-MM-ddTHH:mm gives von "HH:mm" and start "yyyy-MM-dd". All-day
                    // events keep start as given, with von and bis empty.
                    if (ganztagsString.equals("true")) {
                        ganztags=true;
                        von="";
                        bis="";
                    }
                    else {
                        ganztags=false;
                        von = start.substring(11, start.length());
                        bis = end.substring(11, end.length());
                        start = start.substring(0, 10);

                    }
                    // Splitting the date on "-" gives the year in [0] and the month in [1], both
                    // passed as strings to the table inserts.
                    String[] separated = start.split("-");
                    String jahr = separated[0]; // this will contain year
                    String monat =  separated[1]; // this will contain month

                    String pause = eintrag.getString("pause");

                   String overtime = eintrag.getString("overtime");

                    // shift 1 goes to the first-slot table and list; every other value goes to the
                    // second.
                    shift= eintrag.getInt("shift");

                    eintrag.getString("idTemplate");

                    //1. check Template ob es schon existiert
                    Data templateDataexists = (Data) templateList.parallelStream()
                            .filter((item) -> matchName(title, (Data) item))
                            .filter((item) -> matchKuerzel(kuerzel, (Data) item))
                            .filter((item) -> matchColor(color, (Data) item))
                            .filter((item) -> matchLocation(location, (Data) item))
                            .filter((item) -> matchVon(von, (Data) item))
                            .filter((item) -> matchBis(bis, (Data) item))
                            .filter((item) -> matchPause(pause, (Data) item))
                            .findAny()
                            .orElse(null);


                    //1.1 wenn Template existiert,
                    if (templateDataexists != null) {
                        // Since templateList was emptied at the start, a match means an earlier
                        // event in this same response created the template, and its row id is
                        // reused.
                        String templateId = "";
                        templateId = templateDataexists.getString("appTemplateId");

                        Cursor okCursor = dbHelper5.fetchByDate(start);

                        if (shift == 1) {
                            long appShiftId = dbHelper2.insertEvent(Integer.parseInt(templateId), start, monat, jahr);

                            // An overtime equal to "+ 00:00" writes nothing. Otherwise, the day's
                            // overtime row is updated with this slot's value and template id, and
                            // the other slot's values are read back and kept. With no row for the
                            // day, one is inserted with "+ 00:00" and template id -1 for the other
                            // slot.
                            boolean charEqual = overtime.equals("+ 00:00");

                            if (!charEqual) {
                                if (okCursor != null && okCursor.getCount() > 0) {

                                    int okID = okCursor.getInt(okCursor.getColumnIndexOrThrow("_id"));
                                    String overtimeTwo = okCursor.getString(okCursor.getColumnIndexOrThrow("overtimeTwo"));
                                    Integer templateIdTwo = okCursor.getInt(okCursor.getColumnIndexOrThrow("idTemplateTwo"));
                                    dbHelper5.updateOvertime(okID, start, monat, jahr, "00:00", "00:00", overtime, overtimeTwo, Integer.parseInt(templateId), templateIdTwo);
                                } else {
                                    dbHelper5.insertOvertime(start, monat, jahr, "00:00", "00:00", overtime, "+ 00:00", Integer.parseInt(templateId), -1);
                                }
                            }

                            // shiftId is the server event id, so later pushes for this local row
                            // reach this event.
                            Data shiftData = new Data.Builder()
                                    .putString("shiftId", String.valueOf(id))
                                    .putString("appShiftId", String.valueOf(appShiftId))
                                    .putString("date", start)
                                    .build();

                            shiftOneList.add(shiftData);

                        } else {

                            long appShiftId = dbHelper3.insertEvent(Integer.parseInt(templateId), start, monat, jahr);

                            boolean charEqual = overtime.equals("+ 00:00");

                            if (!charEqual) {
                                if (okCursor != null && okCursor.getCount() > 0) {

                                    int okID = okCursor.getInt(okCursor.getColumnIndexOrThrow("_id"));
                                    String getOvertimeOne = okCursor.getString(okCursor.getColumnIndexOrThrow("overtimeOne"));
                                    Integer templateOneId = okCursor.getInt(okCursor.getColumnIndexOrThrow("idTemplateOne"));
                                    dbHelper5.updateOvertime(okID, start, monat, jahr, "00:00", "00:00", getOvertimeOne, overtime, templateOneId, Integer.parseInt(templateId));
                                } else {
                                    dbHelper5.insertOvertime(start, monat, jahr, "00:00", "00:00", "+ 00:00", overtime, -1, Integer.parseInt(templateId));
                                }
                            }

                            Data shiftData = new Data.Builder()
                                    .putString("shiftId", String.valueOf(id))
                                    .putString("appShiftId", String.valueOf(appShiftId))
                                    .putString("date", start)
                                    .build();

                            shiftTwoList.add(shiftData);
                        }


                    }
                    else { //2. templateId insert

                        // A new local template row. Its id goes into sortedIds and into a "-1"
                        // record, so fetchTemplates or pushUnsavedTemplates can give it a server
                        // id.
                        long appTemplateId = dbHelper.insertTemplate(kuerzel, title, intColor, location, ganztags, von, bis, pause);

                         sortedIds.add(String.valueOf(appTemplateId));


                        // Holds the server-side strings, so fetchTemplates can compare this record
                        // with the server's own template list.
                        Data templateData = new Data.Builder()
                                .putString("kuerzel", kuerzel)
                                .putString("name", title)
                                .putString("location", location)
                                .putBoolean("ganztags", ganztags)
                                .putString("von", von)
                                .putString("bis", bis)
                                .putString("pause", pause)
                                .putString("color", color)
                                .build();

                        Data newtemplateData = new Data.Builder()
                                .putString("templateId", "-1")  //wird beim nächsten Sync direkt hochgeladen
                                .putString("appTemplateId", String.valueOf(appTemplateId))
                                .putAll(templateData)
                                .build();

                        templateList.add(newtemplateData);


                            Cursor okCursor = dbHelper5.fetchByDate(start);




                       //3. check existing shift
                            Cursor shiftcursor = dbHelper3.fetchByDate(start);
                            Cursor shiftcursor2 = dbHelper2.fetchByDate(start);

                            // Only in this branch is an existing row for the same date and slot
                            // deleted first, together with its link found by date, so the new
                            // shift takes its place.
                            if (shift == 1) {
                                if (shiftcursor2 != null && shiftcursor2.getCount() > 0) {

                                    //delete old Shift if exists
                                    System.out.println("lösche:" + start);
                                    dbHelper2.deleteEvent(shiftcursor2.getInt(shiftcursor2.getColumnIndexOrThrow("_id")));
                                    String shiftDate = start;
                                    Data existingShiftOne = (Data) shiftOneList.parallelStream()
                                            .filter((item) -> matchDateInShiftOne(shiftDate, (Data) item))
                                            .findAny()
                                            .orElse(null);
                                    // When no link has that date, existingShiftOne is null, and
                                    // remove(null) returns false without changing the list.
                                    shiftOneList.remove(existingShiftOne);
                                }

                            // The newly inserted template row is cast to int for the event insert
                            // and the overtime row.
                            long appShiftId = dbHelper2.insertEvent((int) appTemplateId, start, monat, jahr);

                            boolean charEqual = overtime.equals("+ 00:00");

                            if (!charEqual) {
                                    if (okCursor != null && okCursor.getCount() > 0) {

                                        int okID = okCursor.getInt(okCursor.getColumnIndexOrThrow("_id"));
                                        String overtimeTwo = okCursor.getString(okCursor.getColumnIndexOrThrow("overtimeTwo"));
                                        Integer templateIdTwo = okCursor.getInt(okCursor.getColumnIndexOrThrow("idTemplateTwo"));
                                        dbHelper5.updateOvertime(okID, start, monat, jahr, "00:00", "00:00", overtime, overtimeTwo, (int) appTemplateId, templateIdTwo);
                                    } else {
                                        dbHelper5.insertOvertime(start, monat, jahr, "00:00", "00:00", overtime, "+ 00:00", (int) appTemplateId, -1);
                                    }
                            }


                                Data shiftData = new Data.Builder()
                                        .putString("shiftId", String.valueOf(id))
                                        .putString("appShiftId", String.valueOf(appShiftId))
                                        .putString("date", start)
                                        .build();

                                shiftOneList.add(shiftData);
                            }
                            else {
                                if (shiftcursor != null && shiftcursor.getCount() > 0) {

                                    //delete old Shift if exists
                                    System.out.println("lösche:" + start);
                                    dbHelper3.deleteEvent(shiftcursor.getInt(shiftcursor.getColumnIndexOrThrow("_id")));
                                    String shiftDate = start;
                                    Data existingShiftTwo = (Data) shiftTwoList.parallelStream()
                                            .filter((item) -> matchDateInShiftTwo(shiftDate, (Data) item))
                                            .findAny()
                                            .orElse(null);
                                    shiftTwoList.remove(existingShiftTwo);
                                }

                                long appShiftId = dbHelper3.insertEvent((int) appTemplateId, start, monat, jahr);

                                boolean charEqual = overtime.equals("+ 00:00");
                                if (!charEqual) {
                                    if (okCursor != null && okCursor.getCount() > 0) {

                                        int okID = okCursor.getInt(okCursor.getColumnIndexOrThrow("_id"));
                                        String getOvertimeOne = okCursor.getString(okCursor.getColumnIndexOrThrow("overtimeOne"));
                                        Integer templateOneId = okCursor.getInt(okCursor.getColumnIndexOrThrow("idTemplateOne"));

                                        dbHelper5.updateOvertime(okID, start, monat, jahr, "00:00", "00:00", getOvertimeOne, overtime, templateOneId, (int) appTemplateId);
                                    } else {
                                        dbHelper5.insertOvertime(start, monat, jahr, "00:00", "00:00", "+ 00:00", overtime, -1, (int) appTemplateId);
                                    }
                                }

                                Data shiftData = new Data.Builder()
                                        .putString("shiftId", String.valueOf(id))
                                        .putString("appShiftId", String.valueOf(appShiftId))
                                        .putString("date", start)
                                        .build();

                                shiftTwoList.add(shiftData);
                            }

                       }



                    }

                }


            } catch (Exception e) {
                e.printStackTrace();
                // the work fails: the lists stored before stay and nothing else is fetched
                throw new RuntimeException(e);
            }


        // Reached only when no exception was thrown; the shift lists are then written in one
        // commit.
        dbHelper.close();
        dbHelper2.close();
        dbHelper3.close();
        dbHelper5.close();

            Gson converter = new Gson();

            editor1.putString("websiteShiftOne", converter.toJson(shiftOneList));
            editor1.putString("websiteShiftTwo", converter.toJson(shiftTwoList));
            editor1.commit();

        try {
            // apply updates the in-memory preferences at once and writes to disk later, so
            // fetchTemplates, which runs next, reads this sortedIds.
            prefs1.edit().putString("sortedIds", JsonUtils.serialize(sortedIds)).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the local notes and the websiteNotes links with the server's notes. It calls
     * recreateTable first, then inserts one note per entry with its start date and title, linking
     * the server id to the new row id. The links are saved only when the whole response was read.
     */
    public void fetchNotes(String userId){

        NotesDbAdapter dbHelper;
        dbHelper = new NotesDbAdapter(getApplicationContext());

        dbHelper.open();
        // Runs before the request, so if the fetch fails, the notes table has already been passed
        // to recreateTable.
        dbHelper.recreateTable();

        Context context2 = getApplicationContext();
        SharedPreferences prefs1;
        prefs1 = context2.getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = prefs1.edit();

        noteList = new ArrayList<>();

        try   {


            HttpClient httpclient = HttpClientBuilder.create().build();


            RequestConfig.Builder requestBuilder = RequestConfig.custom();
            requestBuilder.setConnectTimeout(10000).setSocketTimeout(10000);

            HttpPost httppost = new HttpPost(Servers.url("https://www.shiftplan-sync.example/notes.php"));
            httppost.setConfig(requestBuilder.build());

            List params = new ArrayList<>(2);
            params.add(new BasicNameValuePair("userid", userId));
            httppost.setEntity(new UrlEncodedFormEntity(params));

            HttpEntity entity = httpclient.execute(httppost).getEntity();
            if (entity != null) {

                String result =  EntityUtils.toString(entity);

                JSONArray json  = new JSONArray(result);

                for (int i = 0; i< json.length(); i++) {

                    JSONObject eintrag  = json.getJSONObject(i);

                    String id = eintrag.getString("id");
                    String title = eintrag.getString("title");
                    String startDate = eintrag.getString("start");
                    String endDate = eintrag.getString("end");

                    // start is used whole as the date, and its first two "-" parts give the year
                    // and month.
                    String[] separated = startDate.split("-");
                    String jahr = separated[0]; // this will contain year
                    String monat =  separated[1]; // this will contain month

                    long appNoteId = dbHelper.insertNote(startDate, monat, jahr, title);

                    // Uses the same link shape as addNoteRemote, so later updates and deletes find
                    // these notes by date.
                    Data newData = new Data.Builder()
                            .putString("noteId", id)
                            .putString("appNoteId", String.valueOf(appNoteId))
                            .putString("date", startDate)
                            .build();

                    noteList.add(newData);


                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // the work fails: the note list stored before stays
            throw new RuntimeException(e);
        }

        dbHelper.close();

        Gson converter = new Gson();

        editor1.putString("websiteNotes", converter.toJson(noteList));
        editor1.commit();
    }

    /**
     * Reads the server's templates from the Vorlagen array. Each server template is paired with an
     * unsaved "-1" template from syncFromWebsite that has equal values. A paired template keeps
     * its local row id and takes the server id. An unpaired server template gets a new local row,
     * and its id is appended to sortedIds. templateList is left in memory for
     * pushUnsavedTemplates, which uploads whatever stays unpaired.
     */
    public void fetchTemplates(String userId){
        TemplatesDbAdapter dbHelper;
        dbHelper = new TemplatesDbAdapter(getApplicationContext());

        dbHelper.open();
        int intColor;
        Boolean ganztags = false;

        Context context2 = getApplicationContext();
        SharedPreferences prefs1;
        prefs1 = context2.getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = prefs1.edit();

        //ArrayList für Import von Website per json
        ArrayList<String> sortedIds = new ArrayList();
        try {
            String sortJsonString = prefs1.getString("sortedIds", JsonUtils.serialize(sortedIds));
            // Unlike syncFromWebsite, the loaded list is kept, so new ids are appended after those
            // that the sync stored.
            sortedIds = (ArrayList<String>) JsonUtils.deserialize(sortJsonString);

        } catch (IOException e) {
            e.printStackTrace();
        }

        try   {  //lade alle Vorlagen

            HttpClient httpclient = HttpClientBuilder.create().build();

            RequestConfig.Builder requestBuilder = RequestConfig.custom();
            requestBuilder.setConnectTimeout(10000).setSocketTimeout(10000);

            HttpPost httppost = new HttpPost(Servers.url("https://www.shiftplan-sync.example/jsonTemplates.php"));
            httppost.setConfig(requestBuilder.build());

            List params = new ArrayList<>(2);
            params.add(new BasicNameValuePair("userid", userId));
            httppost.setEntity(new UrlEncodedFormEntity(params));

            HttpEntity entity = httpclient.execute(httppost).getEntity();
            if (entity != null) {

                String result =  EntityUtils.toString(entity);

                JSONArray json = new JSONArray();

                JSONObject vorlagenJson  = new JSONObject(result);

                // getJSONArray throws when Vorlagen is missing, which ends the fetch in the catch.
                JSONArray eintrage = vorlagenJson.getJSONArray("Vorlagen");

                if (eintrage != null) {

                    for (int i = 0; i< eintrage.length(); i++) {
                        JSONObject eintrag = eintrage.getJSONObject(i);

                        String id = eintrag.getString("id");
                        String title = eintrag.getString("name");
                        String kuerzel = eintrag.getString("kuerzel");
                        String color = eintrag.getString("color");

                        intColor = Color.parseColor(color);

                        String location = eintrag.getString("location");

                        String ganztagsString = "";
                        ganztagsString = eintrag.getString("ganztags");

                        String von = eintrag.getString("von");

                        String bis = eintrag.getString("bis");

                        String pause = eintrag.getString("pause");

                        ganztags = false;

                        // ganztags counts as all-day only for "1"; any other value means a timed
                        // template.
                        if (ganztagsString.equals("1")) ganztags = true;


                        //1. check Template ob es schon existiert
                        Data templateDataexists = (Data) templateList.parallelStream()
                                .filter((item) -> isUnsavedTemplateForSync((Data) item))
                                .filter((item) -> matchNameForSync(title, (Data) item))
                                .filter((item) -> matchKuerzelForSync(kuerzel, (Data) item))
                                .filter((item) -> matchColorForSync(color, (Data) item))
                                .filter((item) -> matchLocationForSync(location, (Data) item))
                                .filter((item) -> matchVonForSync(von, (Data) item))
                                .filter((item) -> matchBisForSync(bis, (Data) item))
                                .filter((item) -> matchPauseForSync(pause, (Data) item))
                                .findAny()
                                .orElse(null);


                        //1.1 wenn Template existiert,
                        if (templateDataexists != null) {
                            String templateId = "";
                            templateId = templateDataexists.getString("appTemplateId");
                            // Removed and re-added with the server id, so this local template is
                            // no longer "-1" and cannot pair with a second server template that
                            // has the same values.
                            templateList.remove(templateDataexists); //löschen und neue eintragen

                            Data tempData = new Data.Builder()
                                    .putString("kuerzel", kuerzel)
                                    .putString("name", title)
                                    .putString("location", location)
                                    .putBoolean("ganztags", ganztags)
                                    .putString("von", von)
                                    .putString("bis", bis)
                                    .putString("pause", pause)
                                    .putString("color", color)
                                    .build();

                            // templateId is now the server's id, while appTemplateId stays the
                            // local row id, so shift rows inserted with that row id still refer to
                            // it.
                            Data tpData = new Data.Builder()
                                    .putString("templateId", id)
                                    .putString("appTemplateId", templateId)
                                    .putAll(tempData)
                                    .build();

                            templateList.add(tpData);


                        } else { //2. templateId insert

                            // A server template with no local counterpart gets a row here; its
                            // record already carries the server id, so it is not pushed again.
                            long appTemplateId = dbHelper.insertTemplate(kuerzel, title, intColor, location, ganztags, von, bis, pause);

                            sortedIds.add(String.valueOf(appTemplateId));

                            Data templateData = new Data.Builder()
                                    .putString("kuerzel", kuerzel)
                                    .putString("name", title)
                                    .putString("location", location)
                                    .putBoolean("ganztags", ganztags)
                                    .putString("von", von)
                                    .putString("bis", bis)
                                    .putString("pause", pause)
                                    .putString("color", color)
                                    .build();

                            Data newtemplateData = new Data.Builder()
                                    .putString("templateId", id)
                                    .putString("appTemplateId", String.valueOf(appTemplateId))
                                    .putAll(templateData)
                                    .build();

                            templateList.add(newtemplateData);

                        }
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // the work fails: no template is pushed as new
            throw new RuntimeException(e);
        }
        dbHelper.close();

           try {
               // Saved with apply, as in syncFromWebsite; reached only when the fetch did not
               // throw.
               prefs1.edit().putString("sortedIds", JsonUtils.serialize(sortedIds)).apply();
           } catch (IOException e) {
               e.printStackTrace();
           }


        }

    /**
     * Reads workType and id, runs the matching branch, and returns success unless something threw.
     * Any Throwable gives failure, including the one from a missing workType, which makes equals
     * throw. An unknown workType does nothing and still succeeds. Push methods catch their own
     * network errors, so a failed push still returns success, with its retry stored in errorList.
     */
    @Override
    public @RequiresApi(24) @NonNull Result doWork() {

        Context context = getApplicationContext();




        workType = getInputData().getString("workType");

        userId = getInputData().getString("id");

        Data InputData = getInputData();

        Context context2 = getApplicationContext();
        SharedPreferences prefs1;
        prefs1 = context2.getSharedPreferences(
                "MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = prefs1.edit();



        try {

            // Matches the exact string "setUserInaktiv"; the server type sent is "setInActive".
            if (workType.equals("setUserInaktiv")){
                setUserInactive(userId);
                System.out.println("setInActive");
            }
           else if (workType.equals("addTemplate")) {
                addTemplateRemote(userId, InputData);
                System.out.println("addTemplate");

           }
           else if (workType.equals("deleteTemplate")) {
                deleteTemplateRemote(userId, InputData);
                System.out.println("deleteTemplate");

           }
           else if (workType.equals("updateTemplate")) {
                updateTemplateRemote(userId, InputData);
                System.out.println("updateTemplate");

           }
           else if (workType.equals("addShift")) {
                addShiftRemote(userId, InputData);
                System.out.println("addShift");

           }
           else if (workType.equals("updateShift")) {
                updateShiftRemote(userId, InputData);
                System.out.println("updateShift");
           }
           else if (workType.equals("deleteShift")) {
                deleteShiftRemote(userId, InputData);
                System.out.println("deleteShift");
           }
           else if (workType.equals("updateOvertime")) {
                updateOvertimeRemote(userId, InputData);
                System.out.println("updateOvertime");
           }
           else if (workType.equals("addNote")) {
                addNoteRemote(userId, InputData);
                System.out.println("addNote");
           }
           else if (workType.equals("updateNote")) {
                updateNoteRemote(userId, InputData);
                System.out.println("updateNote");
           }
           else if (workType.equals("deleteNote")) {
                deleteNoteRemote(userId, InputData);
                System.out.println("deleteNote");
           }
           else if (workType.equals("getDataWebsite")) {
                // Order matters here. syncFromWebsite builds templateList with "-1" entries,
                // fetchTemplates pairs them with server templates, pushUnsavedTemplates uploads
                // the rest and saves the list, and then notes are fetched. A throw in any step
                // skips the later ones.
                syncFromWebsite(userId);
                fetchTemplates(userId);
                pushUnsavedTemplates(userId);
                fetchNotes(userId);
               System.out.println("getDataWebsite");

           }
           else if (workType.equals("getDataFromApp")) {

               // Clears every link list before the upload, so each successful add appends to an
               // empty list instead of stacking on old links.
               noteList.clear();
               editor1.putString("websiteNotes", new Gson().toJson(noteList));
               editor1.commit();

               templateList.clear();
               editor1.putString("websiteTemplates", new Gson().toJson(templateList));
               editor1.commit();

               shiftOneList.clear();
               editor1.putString("websiteShiftOne", new Gson().toJson(shiftOneList));
               editor1.commit();

               shiftTwoList.clear();

               editor1.putString("websiteShiftTwo", new Gson().toJson(shiftOneList));
               editor1.commit();

               // Templates go first, then shifts and notes. Overtime comes after both shift
               // uploads because updateOvertimeRemote needs their links by date.
               uploadLocalTemplates(userId);

               uploadLocalShiftsOne(userId);

               uploadLocalShiftsTwo(userId);

               uploadLocalOvertime(userId);

               uploadLocalNotes(userId);

                System.out.println("getDataFromApp");
           }
           else if (workType.equals("checkUpdateErrors")) {


               // Reloads the stored errors so that retryErrors sees them. Without the key, the
               // field stays empty and nothing is retried.
               if ((prefs1.contains("errorList"))) {
                   Gson gson = new Gson();
                   String json1 = prefs1.getString("errorList", "");
                   Type type = (new TypeToken<ArrayList<Data>>() {
                   }).getType();
                   errorList = (ArrayList) gson.fromJson(json1, type);
               }

                // At most one stored entry is replayed per run; later entries wait for the next
                // checkUpdateErrors job.
                retryErrors(errorList);

                System.out.println("checkUpdateErrors");
           }

            // Reached after any branch, including when no branch matched. Push failures have
            // already been stored by the methods themselves.
            return Result.success();
        } catch (Throwable e) {
            System.out.println("Fehler Worker:" + e);
            return Result.failure();
        }
    }
}
