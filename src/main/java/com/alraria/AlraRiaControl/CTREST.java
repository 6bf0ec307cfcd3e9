/*
 * Talks to a media server's REST API over HTTP and copies the JSON replies into static fields of
 * NowPlaying, the state shared with the rest of the app. Every server call goes through
 * getRESTData, which builds the address from NowPlaying.serverIP and serverPort and returns the
 * reply body or null. The other methods either parse that body and assign fields, or return the
 * parsed JSON. poll runs loadZones, loadSources and loadNowPlaying in that order, because each
 * later step reads IDs the earlier one stored. getDemoServer, with getRemoteData and findToken,
 * picks a demo server from a pool and stores its connection details.
 */
package com.alraria.AlraRiaControl;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Results are written to static NowPlaying fields or returned to the caller, so separate instances
 * of this class read and update the same shared state.
 */
public class CTREST {


    // Demo server info
    private static final String demoPassword = "DEMO_PASSWORD_PLACEHOLDER";
    /**
     * Prefix for every getRemoteData target. Targets are appended with no separator, so they are
     * written without a leading slash, as in "pool/CasaDemoPool".
     */
    private static final String demoBaseURL = "http://demo-relay.example/api/remote/servers/";
    /**
     * Milliseconds, used for both the connect timeout and the read timeout of demo requests; it is
     * twice URL_TIMEOUT.
     */
    private static final int demoURL_TIMEOUT = 10000;       // 10 seconds


    /**
     * Shared by getRESTData and getRemoteData. Each call stores the connection it opens here and
     * disconnects it in its finally block before returning.
     */
    private HttpURLConnection RESTConnection;

    /**
     * Inserted between host:port and each command. Because it ends in a slash, commands are passed
     * without one, so the command "zones" becomes the path /api/v1/zones.
     */
    private static final String baseURL = "/api/v1/";
    /**
     * Milliseconds, applied separately to connecting and to each blocking read. A slow reply
     * spread over several reads can therefore take longer than this in total.
     */
    private static final int URL_TIMEOUT = 5000;       // 5 seconds

    private int timeForSourcesUpdate = 0;

    /**
     * Sends one request to the configured server and returns the whole reply body as a string, or
     * null on any failure; every other server call in this class is built on it. typeOfREST
     * selects the method, with "" meaning GET, and data is the JSON body for the methods that send
     * one. Callers treat null as the only failure signal, and loadZonesStatusInfo sets
     * NowPlaying.connected from it.
     */
    public String getRESTData(String command, String typeOfREST, String data) {
        String response = null;

        try {
            // Connection and read timeouts are set; keepalive is disabled and the connection is closed in the finally block
            int timeout = URL_TIMEOUT;
            // This is a JVM-wide system property, so it affects every HttpURLConnection the app
            // opens afterwards, not only this one.
            System.setProperty("http.keepAlive", "false");

            // Server address and port are read from NowPlaying on every call, so a change to them
            // takes effect on the next request. For the command "zones/3/status" the path becomes
            // /api/v1/zones/3/status.
            URL url = new URL("http://" + NowPlaying.serverIP + ":" + NowPlaying.serverPort + baseURL + command);
            RESTConnection = (HttpURLConnection) url.openConnection();
            RESTConnection.setConnectTimeout(timeout);
            RESTConnection.setReadTimeout(timeout);

            // An empty type leaves HttpURLConnection at its default method, GET, with no body and
            // no content type.
            if (!typeOfREST.equals("")) {
                // Not a 'GET' action so we need to configure the connection appropriately
                RESTConnection.setRequestMethod(typeOfREST);
                RESTConnection.setRequestProperty("Content-Type", "application/json");
                RESTConnection.setDoOutput(true);

                // Every non-GET method except DELETE writes the body, so data must not be null for
                // POST or PUT; the body is sent as UTF-8.
                if (!typeOfREST.equals("DELETE")) {
                    // Opening the output stream connects and starts the request, which is why the
                    // method and headers must already be set above.
                    DataOutputStream outputStream = new DataOutputStream(RESTConnection.getOutputStream());
                    outputStream.write(data.getBytes("UTF-8"));
                    outputStream.flush();
                    outputStream.close();
                }
                else {
                    // DELETE sends no body, so the connection is opened explicitly. The response
                    // is then read the same way as for the other methods.
                    RESTConnection.connect();
                }
            }

            // HttpURLConnection throws an IOException here for status codes of 400 and above.
            // Those replies reach the catch blocks, and the method returns null instead of the
            // error body.
            InputStream is = RESTConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is re-terminated with "\n", so a non-empty reply always ends in a
                // newline, and an empty body yields "" rather than null.
                sb.append(line + "\n");
            }
            is.close();
            response = sb.toString();
        } catch (MalformedURLException e1) {
            NowPlaying.dbg("CTRESTService", "Finished with error = " + e1.toString());
        } catch (SocketTimeoutException eto){
            NowPlaying.dbg("CTRESTService", "Finished with error = " + eto.toString());
        } catch (IOException e1) {
            NowPlaying.dbg("CTRESTService", "Finished with error = " + e1.toString());
        } catch (Exception e) {
            NowPlaying.dbg("CTRESTService", "Finished with error = " + e.toString());
        } finally {
            // Close the connection
            if (RESTConnection != null) {
                // Runs on success and on every failure, so no connection stays open between polls.
                RESTConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * Fetches the status of zone id and writes each field into NowPlaying. Returns true only when
     * the fingerprint built from the tracked fields differs from the one stored on the previous
     * call. Whether the request returned a body also decides NowPlaying.connected.
     */
    boolean loadZonesStatusInfo(int id){
        // Returns TRUE if a change occurred

        boolean bRtn = false;
        JSONObject jsonZoneStatusInfo = null;

        // Get Zone Status data from server
        String tempResponse = getRESTData("zones/" + id + "/status", "", "");
        // A null reply means the request failed. The status fields keep their previous values, and
        // connected becomes false below.
        if (tempResponse != null) {
            // Fingerprint of this reply. The tracked values are appended in a fixed order, so a
            // change in any one of them changes the string.
            String changeTest = "";
            // Parse the JSON
            try {
                JSONTokener jsonTokener = new JSONTokener(tempResponse);
                jsonZoneStatusInfo = (JSONObject) jsonTokener.nextValue();

                // These four fields and LicenseValid are stored but left out of changeTest, so a
                // change in them alone does not make the method return true.
                NowPlaying.initialized = jsonZoneStatusInfo.optBoolean("Initialized");
                NowPlaying.taskCompleted = jsonZoneStatusInfo.optBoolean("TaskCompleted");
                NowPlaying.taskName = jsonZoneStatusInfo.optString("TaskName");
                NowPlaying.taskProgress = jsonZoneStatusInfo.optInt("TaskProgress");

                NowPlaying.sessionID = jsonZoneStatusInfo.optString("SessionID");
                changeTest += NowPlaying.sessionID;

                NowPlaying.licenseValid = jsonZoneStatusInfo.optBoolean("LicenseValid");
                NowPlaying.isWOLActive = jsonZoneStatusInfo.optBoolean("IsWOLActive");
                changeTest += String.valueOf(NowPlaying.isWOLActive);
                NowPlaying.language = jsonZoneStatusInfo.optString("Language");
                changeTest += NowPlaying.language;
                NowPlaying.queueSongIndex = jsonZoneStatusInfo.optInt("QueueSongIndex");
                changeTest += String.valueOf(NowPlaying.queueSongIndex);
                NowPlaying.configChangedID = jsonZoneStatusInfo.optInt("ConfigChangedID");
                changeTest += String.valueOf(NowPlaying.configChangedID);
                NowPlaying.playlistsChangedID = jsonZoneStatusInfo.optInt("PlaylistsChangedID");
                changeTest += String.valueOf(NowPlaying.playlistsChangedID);
                NowPlaying.changeQueueID = jsonZoneStatusInfo.optInt("ChangeQueueID");
                changeTest += String.valueOf(NowPlaying.changeQueueID);
                NowPlaying.changeSlideShowID = jsonZoneStatusInfo.optInt("ChangeSlideShowID");
                changeTest += String.valueOf(NowPlaying.changeSlideShowID);
                NowPlaying.changeMetaDataID = jsonZoneStatusInfo.optInt("ChangeMetaDataID");
                changeTest += String.valueOf(NowPlaying.changeMetaDataID);
                // TrackProgress is stored but not appended to the fingerprint, so playback
                // position moving forward on its own leaves the result false. A new TrackDuration
                // does count as a change.
                NowPlaying.currProgress = jsonZoneStatusInfo.optInt("TrackProgress");
                NowPlaying.duration = jsonZoneStatusInfo.optInt("TrackDuration");
                changeTest += String.valueOf(NowPlaying.duration);
                NowPlaying.zoneID = jsonZoneStatusInfo.optInt("ZoneID");
                changeTest += String.valueOf(NowPlaying.zoneID);
                NowPlaying.zoneName = jsonZoneStatusInfo.optString("Name");
                changeTest += NowPlaying.zoneName;
                NowPlaying.power = jsonZoneStatusInfo.optBoolean("Power");
                changeTest += NowPlaying.power;

                NowPlaying.volume = jsonZoneStatusInfo.optInt("Volume");
                changeTest += String.valueOf(NowPlaying.volume);
                NowPlaying.mute = jsonZoneStatusInfo.optBoolean("Mute");
                changeTest += String.valueOf(NowPlaying.mute);
                NowPlaying.dnd = jsonZoneStatusInfo.optBoolean("DND");
                changeTest += String.valueOf(NowPlaying.dnd);

                NowPlaying.shared = jsonZoneStatusInfo.optBoolean("Shared");
                changeTest += String.valueOf(NowPlaying.shared);
                NowPlaying.zoneSource = jsonZoneStatusInfo.optInt("SourceID");
                changeTest += String.valueOf(NowPlaying.zoneSource);

                NowPlaying.sleepEnabled = jsonZoneStatusInfo.optBoolean("SleepEnabled");
                changeTest += String.valueOf(NowPlaying.sleepEnabled);
                NowPlaying.wakeupEnabled = jsonZoneStatusInfo.optBoolean("WakeupEnabled");
                changeTest += String.valueOf(NowPlaying.wakeupEnabled);
                NowPlaying.status = jsonZoneStatusInfo.optInt("Status");
                changeTest += String.valueOf(NowPlaying.status);

                // Example: if only Volume goes from 20 to 21, the "20" inside the old string
                // becomes "21" and the strings differ. The new string is then saved, so the next
                // identical poll returns false.
                if (!NowPlaying.zoneStatusChangeTest.equals(changeTest)){
                    // Function is going to return TRUE
                    bRtn = true;
                    // Update Zone Status Change Test var
                    NowPlaying.zoneStatusChangeTest = changeTest;
                }

            } catch (JSONException e) {
                // Fields assigned before the one that failed keep their new values,
                // zoneStatusChangeTest is not updated, and the method returns false.
                NowPlaying.dbg("AlraRia", "JSON Exception" + e.getLocalizedMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set whenever a body arrived, even if it then failed to parse; only a failed request
            // marks the app as disconnected.
            NowPlaying.connected = true;
        }
        else {
            NowPlaying.connected = false;
        }

        return bRtn;
    }

    /**
     * Reads system info: controller features, REST version, MAC address, sleep setting, and the EQ
     * and volume ranges. Returns true only when the request succeeded and parsing finished without
     * an exception.
     */
    boolean loadSysInfo(){
        // Returns TRUE get system info succeeded
        boolean bRtn = false;

        JSONObject jsonSysInfo;

        // Get JSON data representing system info from server
        String tempResponse = getRESTData("system/info", "", "");
        if (tempResponse != null) {
            // Set as soon as a body arrives. The exception handlers below reset it to false if
            // parsing fails part way.
            bRtn = true;
            // Parse the JSON
            try {
                JSONTokener jsonTokener = new JSONTokener(tempResponse);
                jsonSysInfo = (JSONObject) jsonTokener.nextValue();

                // If the parser returned null, the data was invalid so return false.
                if (jsonSysInfo == null) {
                    return false;
                }

                NowPlaying.controllerFeatures = jsonSysInfo.optInt("ControllerFeatures");
                NowPlaying.RESTVersion = jsonSysInfo.optString("RESTServicesVersion");
                // Split on the period
                if (!NowPlaying.RESTVersion.equals("")) {
                    // The regex "[.]" matches a literal period, so "12.4" yields ["12","4"],
                    // giving major 12 and minor 4. A value with no period, or with a part that is
                    // not a number, throws. The catch then returns false, and the fields stored
                    // above keep their new values.
                    String[] subStrings = NowPlaying.RESTVersion.split("[.]");
                    NowPlaying.RESTMajorVersion = Integer.parseInt(subStrings[0]);
                    NowPlaying.RESTMinorVersion = Integer.parseInt(subStrings[1]);
                }
                NowPlaying.AlraRiaVersion = jsonSysInfo.optString("AlraRiaVersion");
                NowPlaying.macAddress = jsonSysInfo.optString("MACAddress");
                NowPlaying.isSystemSleepEnabled = jsonSysInfo.optBoolean("IsSystemSleepEnabled");

                // The EQ and volume ranges are overwritten only when the sub-object is present and
                // non-empty; otherwise the previous NowPlaying values stay.
                JSONObject EQSettings = jsonSysInfo.optJSONObject("EQSettings");
                if (EQSettings != null && EQSettings.length() != 0) {
                    NowPlaying.EQMinimum = EQSettings.optInt("Minimum");
                    NowPlaying.EQMaximum = EQSettings.optInt("Maximum");
                    NowPlaying.EQIncrement = EQSettings.optInt("Increment");
                }

                JSONObject volSettings = jsonSysInfo.optJSONObject("VolumeSettings");
                if (volSettings != null && volSettings.length() != 0){
                    NowPlaying.volumeMinimum = volSettings.optInt("Minimum");
                    NowPlaying.volumeMaximum = volSettings.optInt("Maximum");
                    NowPlaying.volumeIncrement = volSettings.optInt("Increment");
                }

            } catch (JSONException e) {
                bRtn = false;
            } catch (Exception e) {
                e.printStackTrace();
                bRtn = false;
            }
        }

        return bRtn;
    }

    /**
     * Fetches the current time zone, language, music-service language and country, and stores each
     * parsed object in NowPlaying.
     */
    boolean loadSettingsInfo(){
        boolean bRtn = false;

        // Set up vars that get data
        String tempTZ = "";
        String tempLanguage = "";
        String tempMusicServiceLanguage = "";
        String tempCountry = "";

        JSONObject jsonTZInfo;
        JSONObject jsonLangInfo;
        JSONObject jsonMusicServiceLangInfo;
        JSONObject jsonCountry;

        // Get JSON data representing Time Zone, Language and Country Info from server
        tempTZ = getRESTData("settings/timezones/current", "", "");
        tempLanguage = getRESTData("settings/languages/current", "", "");
        tempMusicServiceLanguage = getRESTData("settings/musicservices/languages/current", "", "");
        tempCountry = getRESTData("settings/countries/current", "", "");

        // Parse the JSON
        try {
            // Parsing follows the same order. The first reply that fails to parse as an object
            // ends it: objects parsed earlier are stored, and the later NowPlaying fields keep
            // their previous values.
            JSONTokener jsonTokener = new JSONTokener(tempTZ);
            jsonTZInfo = (JSONObject) jsonTokener.nextValue();
            NowPlaying.jsonTZ = jsonTZInfo;

            jsonTokener = new JSONTokener(tempLanguage);
            jsonLangInfo = (JSONObject) jsonTokener.nextValue();
            NowPlaying.jsonLanguage = jsonLangInfo;

            jsonTokener = new JSONTokener(tempMusicServiceLanguage);
            jsonMusicServiceLangInfo = (JSONObject) jsonTokener.nextValue();
            NowPlaying.jsonMusicServicesLanguage = jsonMusicServiceLangInfo;

            jsonTokener = new JSONTokener(tempCountry);
            jsonCountry = (JSONObject) jsonTokener.nextValue();
            NowPlaying.jsonCountry = jsonCountry;
        }
        catch (Exception e) {
            Log.e("MenuFragment", "Error loading region, TZ or language: " + e.toString());
        }

        return bRtn;
    }

    /**
     * Fetches now-playing data for every source in one request. Full song and queue details are
     * copied only for the zone's current source. For every visible source, display info and status
     * are collected into lists aligned with NowPlaying.sourceIDs. Returns true when a reply
     * arrived and was processed without an exception.
     */
    private boolean loadNowPlaying() {
        // Allow connection failures (throw no errors) while obtaining updates
        // Function returns TRUE if source now playing was obtained from the server
        boolean bRtn = false;

        // Get now playing data for all sources from server
        String tempResponse = getRESTData("sources/nowplaying", "", "");

        // Parse the JSON
        try {
            if (tempResponse != null) {
                bRtn = true;

                // A reply that is not a JSON array throws JSONException, which is handled below by
                // returning false.
                JSONArray sourcesNowPlaying = new JSONArray(tempResponse);

                // Built in step with sourceIDs: after a complete loop, each list holds one entry
                // per sourceIDs element, at the same index.
                ArrayList<JSONArray> tempDisplayInfos = new ArrayList<>();
                ArrayList<Integer> tempStatuses = new ArrayList<>();

                // sourceIDs comes from createArrayOfSourceItems, which leaves out hidden sources,
                // so this step depends on loadSources having run first. If sourceIDs is still
                // null, the exception path returns false.
                for (int i=0; i<NowPlaying.sourceIDs.size(); i++){
                    boolean foundID = false;
                    for (int j = 0; j < sourcesNowPlaying.length(); j++) {

                        // The detail block runs only for the sourceIDs entry equal to the zone's
                        // source, and only at the reply entry with that SourceID; the check below
                        // then breaks out of the scan. A hidden current source is not in
                        // sourceIDs, so its details are not refreshed here.
                        if (NowPlaying.sourceIDs.get(i) == NowPlaying.zoneSource) {
                            if (sourcesNowPlaying.getJSONObject(j).optInt("SourceID") == NowPlaying.zoneSource) {
                                JSONObject nowPlaying = sourcesNowPlaying.getJSONObject(j);
                                // These overwrite values that loadZonesStatusInfo may have stored
                                // under the same NowPlaying fields, so whichever loader ran last
                                // decides them.
                                NowPlaying.queueCount = nowPlaying.optInt("QueueCount");
                                NowPlaying.queueSongIndex = nowPlaying.optInt("QueueSongIndex");
                                NowPlaying.changeQueueID = nowPlaying.optInt("ChangeQueueID");
                                NowPlaying.changeSlideShowID = nowPlaying.optInt("ChangeSlideShowID");
                                NowPlaying.changeMetaDataID = nowPlaying.optInt("ChangeMetaDataID");
                                NowPlaying.status = nowPlaying.optInt("Status");
                                NowPlaying.controls = nowPlaying.optInt("Controls");
                                NowPlaying.repeatMode = nowPlaying.optInt("RepeatMode");
                                NowPlaying.shuffleMode = nowPlaying.optBoolean("ShuffleMode");
                                NowPlaying.currProgress = nowPlaying.optInt("CurrProgress");

                                NowPlaying.slideShowAvailable = nowPlaying.optBoolean("SlideShowAvailable");
                                NowPlaying.sourceLockedByZoneID = nowPlaying.optInt("SourceLockedByZoneID");
                                NowPlaying.serviceLogoURI = nowPlaying.optString("ServiceLogoURI");

                                // optJSONObject returns null when CurrSong is missing or is not an
                                // object, which selects the clearing branch below.
                                JSONObject currSong = nowPlaying.optJSONObject("CurrSong");
                                if (currSong != null) {
                                    // If CurrSong is not null, store its values using static vars
                                    NowPlaying.flags = currSong.optInt("Flags");
                                    NowPlaying.songID = currSong.optString("ID");
                                    NowPlaying.songTitle = currSong.optString("Title");
                                    NowPlaying.songType = currSong.optInt("Type");
                                    NowPlaying.artworkURI = currSong.optString("ArtworkURI");
                                    NowPlaying.albumName = currSong.optString("Album");
                                    NowPlaying.artists = currSong.optString("Artists");
                                    NowPlaying.duration = currSong.optInt("Duration");
                                    NowPlaying.genres = currSong.optString("Genres");
                                    NowPlaying.released = currSong.optString("Released");
                                    NowPlaying.track = currSong.optInt("Track");
                                    NowPlaying.bitRate = currSong.optInt("BitRate");
                                    NowPlaying.listenerCount = currSong.optInt("ListenerCount");
                                    NowPlaying.stationBand = currSong.optString("StationBand");
                                    NowPlaying.stationDescription = currSong.optString("StationDescription");
                                    NowPlaying.stationFrequency = currSong.optString("StationFrequency");
                                    NowPlaying.stationName = currSong.optString("StationName");
                                    NowPlaying.stationSlogan = currSong.optString("StationSlogan");
                                    NowPlaying.rating = currSong.optInt("Rating");

                                    // May be null when the song carries no DisplayInfo array, and
                                    // that null is stored as it is.
                                    NowPlaying.displayInfo = currSong.optJSONArray("DisplayInfo");
                                    JSONArray contextMenuItems = currSong.optJSONArray("ContextMenuItems");
                                    // A new map on each call keeps menu items from the previous
                                    // song from lingering. Items that share a Title keep only the
                                    // last Value.
                                    NowPlaying.contextMenuItems = new HashMap<String, String>();
                                    if (contextMenuItems != null) {
                                        int noOfItems = contextMenuItems.length();
                                        for (int k = 0; k < noOfItems; k++) {
                                            JSONObject currItem = contextMenuItems.getJSONObject(k);
                                            if (currItem != null) {
                                                NowPlaying.contextMenuItems.put(currItem.optString("Title"), currItem.optString("Value"));
                                            }
                                        }
                                    }
                                } else {
                                    // If CurrSong is null, clear the current song display
                                    if (NowPlaying.queueCount == 0) {
                                        NowPlaying.artworkURI = "";
                                        NowPlaying.controls = 0;            // Set controls to off...
                                        NowPlaying.flags = 1;
                                        NowPlaying.songTitle = NowPlaying.noMusic;
                                        NowPlaying.displayInfo = new JSONArray();
                                    }
                                    else {
                                        NowPlaying.flags = 1;
                                        NowPlaying.artworkURI = "";
                                        NowPlaying.displayInfo = new JSONArray();
                                    }
                                }
                                // When NextSong is absent only nextSongTitle is cleared; every
                                // other nextSong field keeps the value from the last song that had
                                // one.
                                JSONObject nextSong = nowPlaying.optJSONObject("NextSong");
                                if (nextSong != null) {
                                    // If NextSong is not null, store its values using static vars
                                    NowPlaying.nextSongFlags = nextSong.optInt("Flags");
                                    NowPlaying.nextSongID = nextSong.optString("ID");
                                    NowPlaying.nextSongTitle = nextSong.optString("Title");
                                    NowPlaying.nextSongType = nextSong.optInt("Type");
                                    NowPlaying.nextSongArtworkURI = nextSong.optString("ArtworkURI");
                                    NowPlaying.nextSongAlbumName = nextSong.optString("Album");
                                    NowPlaying.nextSongArtists = nextSong.optString("Artists");
                                    NowPlaying.nextSongDuration = nextSong.optInt("Duration");
                                    NowPlaying.nextSongGenres = nextSong.optString("Genres");
                                    NowPlaying.nextSongReleased = nextSong.optString("Released");
                                    NowPlaying.nextSongTrack = nextSong.optInt("Track");
                                    NowPlaying.nextSongBitRate = nextSong.optInt("BitRate");
                                    NowPlaying.nextSongListenerCount = nextSong.optInt("ListenerCount");
                                    NowPlaying.nextSongStationBand = nextSong.optString("StationBand");
                                    NowPlaying.nextSongStationDescription = nextSong.optString("StationDescription");
                                    NowPlaying.nextSongStationFrequency = nextSong.optString("StationFrequency");
                                    NowPlaying.nextSongStationName = nextSong.optString("StationName");
                                    NowPlaying.nextSongStationSlogan = nextSong.optString("StationSlogan");
                                    NowPlaying.nextSongRating = nextSong.optInt("Rating");
                                } else {
                                    // If NextSong is null, store empty string
                                    NowPlaying.nextSongTitle = "";
                                }
                            }
                        }
                        // This is the matching entry for sourceIDs[i]. It records the entry's
                        // display info (null when there is no CurrSong) and its Status, then stops
                        // scanning the reply for this source.
                        if (sourcesNowPlaying.optJSONObject(j).optInt("SourceID") == NowPlaying.sourceIDs.get(i)){
                            foundID = true;
                            JSONObject currSong = sourcesNowPlaying.optJSONObject(j).optJSONObject("CurrSong");
                            if (currSong != null){
                                tempDisplayInfos.add(currSong.optJSONArray("DisplayInfo"));
                            }
                            else{
                                tempDisplayInfos.add(null);
                            }
                            tempStatuses.add(sourcesNowPlaying.optJSONObject(j).optInt("Status"));
                            break;
                        }
                    }
                    // Example: sourceIDs [1,2,4] with a reply listing only sources 1 and 4 gives
                    // displayInfos [d1, null, d4] and statuses [s1, 0, s4].
                    if (!foundID) {
                        tempDisplayInfos.add(null);
                        tempStatuses.add(0);
                    }
                }

                // The list is filled completely before it is published, so readers never see it
                // half-built. Locking the list currently held means a reader synchronized on it
                // finishes before the reference is replaced. A null field cannot be locked, hence
                // the plain assignment.
                if (NowPlaying.displayInfos != null){
                    synchronized (NowPlaying.displayInfos){
                        NowPlaying.displayInfos = tempDisplayInfos;
                    }
                }
                else {
                    NowPlaying.displayInfos = tempDisplayInfos;
                }

                if (NowPlaying.sourceStatuses != null) {
                    synchronized (NowPlaying.sourceStatuses) {
                        NowPlaying.sourceStatuses = tempStatuses;
                    }
                }
                else {
                    NowPlaying.sourceStatuses = tempStatuses;
                }
            }
        } catch (JSONException e) {
            bRtn = false;
        } catch (Exception e) {
            e.printStackTrace();
            bRtn = false;
        }

        return bRtn;
    }

    /**
     * Fetches the pending server message and stores it when its ID differs from the last one seen;
     * returns true only in that case.
     */
    boolean getMessage(){
        // Returns TRUE if a new server message was obtained
        boolean bRtn = false;
        JSONObject jsonMessage = null;

        try {
            // Obtain the message
            String tempResponse = getRESTData("system/message", "", "");
            // Parse the JSON
            if (tempResponse == null) {
                return false;
            }
            JSONTokener jsonTokener = new JSONTokener(tempResponse);
            jsonMessage = (JSONObject) jsonTokener.nextValue();

            // If the parser returned null, the data was invalid so return false.
            if (jsonMessage == null) {
                return false;
            }

            // If a new message has been received, extract and store its info.
            if (jsonMessage != null && !jsonMessage.optString("ID").equals("")) {
                // Polling repeatedly while the same message is pending keeps returning false,
                // because its ID already matches messageID.
                if (!NowPlaying.messageID.equals(jsonMessage.optString("ID"))) {
                    bRtn = true;
                    NowPlaying.messageID = jsonMessage.optString("ID");
                    NowPlaying.messageTitle = jsonMessage.optString("Title");
                    NowPlaying.messageBody = jsonMessage.optString("Body");
                    NowPlaying.messageButtons = jsonMessage.optInt("Buttons");
                    NowPlaying.messageDuration = jsonMessage.optInt("Duration");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            bRtn = false;
        } catch (Exception e) {
            e.printStackTrace();
            bRtn = false;
        }

        return bRtn;
    }

    /**
     * The order is fixed: loadZones sets the controlled zone's source, loadSources uses that
     * source and rebuilds sourceIDs, and loadNowPlaying needs both.
     */
    boolean poll(){
        // Check for updates of Zones, Sources and Now Playing
        // It allows connection failures (throws no errors) while obtaining updates
        // Returns TRUE if any of the loaders reported a change

        boolean bRtnZones = loadZones();
        boolean bRtnSources = loadSources();
        boolean bRtnNowPlaying = loadNowPlaying();
        // Each loader's result is computed before the || is evaluated, so all three requests run
        // every time, even when the first one reports a change.
        boolean bRtn = bRtnZones || bRtnSources || bRtnNowPlaying;

        return bRtn;
    }

    /**
     * Fetches the source list and rebuilds the per-source lists only when it differs from the
     * stored NowPlaying.sourcesArray; returns true in that case.
     */
    private boolean loadSources(){
        // Update sources info
        boolean bRtn = false;

        try {
            String tempResponse = getRESTData("sources", "", "");
            if (tempResponse != null) {
                JSONArray tempSourcesArray = new JSONArray(tempResponse);
                // see if the data is new - if it is, update now playing data
                if (!tempSourcesArray.equals(NowPlaying.sourcesArray)) {
                    // The new array has to be stored before createArrayOfSourceItems runs, because
                    // that method reads NowPlaying.sourcesArray rather than taking a parameter.
                    bRtn = true;
                    // Store sourcesArray
                    NowPlaying.sourcesArray = tempSourcesArray;
                    // Process the data extracting individual info
                    createArrayOfSourceItems();
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return bRtn;
    }

    /**
     * Fetches the zone list, stores it in NowPlaying.zonesArray and passes it to
     * createArrayOfZoneItems. A failed request, or a reply that does not parse as an array, leaves
     * all zone state as it was.
     */
    public boolean loadZones(){
        // This is called by 'poll' above
        // Update zones info
        boolean bRtn = false;

        try {
            String tempResponse = getRESTData("zones", "", "");
            if (tempResponse == null) {
                bRtn = false;
            } else {
                // Store zonesArray
                NowPlaying.zonesArray = new JSONArray(tempResponse);
                // Process the data extracting individual info
                createArrayOfZoneItems(NowPlaying.zonesArray);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            bRtn = false;
        }
        catch (Exception e) {
            e.printStackTrace();
            bRtn = false;
        }

        return bRtn;
    }

    /**
     * Turns the zone array into parallel lists indexed like the array. It also refreshes the
     * detailed NowPlaying fields for the zone selected by NowPlaying.zoneID.
     */
    private void createArrayOfZoneItems(JSONArray zonesArray){

        NowPlaying.zonesArray = zonesArray;
        ArrayList<Integer> mZoneIDs = new ArrayList<>();
        ArrayList<Boolean> mZoneHiddens = new ArrayList<>();
        ArrayList<String> mZoneNames = new ArrayList<>();
        ArrayList<Boolean> mZonePowers = new ArrayList<>();
        ArrayList<String> mZoneSharedRoomIDs = new ArrayList<>();
        ArrayList<Integer> mZoneSources = new ArrayList<>();
        ArrayList<Integer> mZoneVolumes = new ArrayList<>();
        ArrayList<Integer> mZoneMaxVols = new ArrayList<>();
        ArrayList<JSONArray> mZoneWakeupEventSchedules = new ArrayList<>();
        ArrayList<JSONArray> mZoneGroupInfos = new ArrayList<>();

        for (int i=0; i<zonesArray.length(); i++){
            try {
                JSONObject thisZone = zonesArray.optJSONObject(i);
                if (thisZone != null) {
                    // Special case if this zone is the zone we are trying to control
                    if (NowPlaying.zoneID == thisZone.optInt("ZoneID")) {
                        if (NowPlaying.zoneJson == null || !NowPlaying.zoneJson.equals(thisZone)) {
                            NowPlaying.zoneJson = thisZone;

                            // Store each Zone info
                            NowPlaying.balance = thisZone.optInt("Balance");
                            NowPlaying.bass = thisZone.optInt("Bass");
                            NowPlaying.dnd = thisZone.optBoolean("DND");
                            NowPlaying.enableMuteOrPage = thisZone.optBoolean("EnableMuteOrPage");
                            NowPlaying.enabledSources = thisZone.optInt("EnabledSources");
                            // The value is multiplied by 100 and truncated by the int cast, so
                            // 0.355 gives 35.5, which is stored as 35.
                            NowPlaying.fixedVolume = (int) (100.00 * thisZone.getDouble("FixedVolume"));
                            NowPlaying.fixedVolumeEnabled = thisZone.optBoolean("FixedVolumeEnabled");
                            NowPlaying.zoneHidden = thisZone.optBoolean("Hidden");
                            NowPlaying.keypadLock = thisZone.optBoolean("KeypadLock");
                            NowPlaying.loudness = thisZone.optBoolean("Loudness");
                            NowPlaying.masterMode = thisZone.optBoolean("MasterMode");
                            NowPlaying.maxVolume = thisZone.optInt("MaxVolume");
                            NowPlaying.mute = thisZone.optBoolean("Mute");
                            NowPlaying.zoneName = thisZone.optString("Name");
                            NowPlaying.pageVolume = thisZone.optInt("PageVolume");
                            NowPlaying.partyMode = thisZone.optBoolean("PartyMode");
                            NowPlaying.power = thisZone.optBoolean("Power");
                            NowPlaying.powerOnVolume = thisZone.optInt("PowerOnVolume");
                            NowPlaying.resetPowerOnVolume = thisZone.optBoolean("ResetPowerOnVolume");
                            NowPlaying.shared = thisZone.optBoolean("Shared");
                            NowPlaying.sharedRoomID = thisZone.optString("SharedRoomID");
                            NowPlaying.sleepEnabled = thisZone.optBoolean("SleepEnabled");
                            NowPlaying.zoneSource = thisZone.optInt("SourceID");
                            NowPlaying.treble = thisZone.optInt("Treble");
                            NowPlaying.volume = thisZone.optInt("Volume");
                            NowPlaying.volumeControlType = thisZone.optInt("VolumeControlType");
                            NowPlaying.wakeupEnabled = thisZone.optBoolean("WakeupEnabled");
                            NowPlaying.wakeSched = thisZone.optJSONArray("WakeupEventSchedule");
                        }
                    }

                    // Add this zone's info to the current lists
                    mZoneIDs.add(thisZone.optInt("ZoneID", -1));
                    mZoneHiddens.add(thisZone.optBoolean("Hidden"));
                    mZoneNames.add(thisZone.optString("Name"));
                    mZonePowers.add(thisZone.optBoolean("Power"));
                    mZoneSharedRoomIDs.add(thisZone.optString("SharedRoomID"));
                    mZoneSources.add(thisZone.optInt("SourceID"));
                    mZoneVolumes.add(thisZone.optInt("Volume"));
                    mZoneMaxVols.add(thisZone.optInt("MaxVolume"));
                    mZoneWakeupEventSchedules.add(thisZone.optJSONArray("WakeupEventSchedule"));
                    mZoneGroupInfos.add(thisZone.optJSONArray("ZoneGroupInfo"));
                }
                else {
                    // Zone info not available
                    mZoneIDs.add(-1);
                    mZoneHiddens.add(true);
                    mZoneNames.add("");
                    mZonePowers.add(false);
                    mZoneSharedRoomIDs.add("");
                    mZoneSources.add(0);
                    mZoneVolumes.add(0);
                    mZoneMaxVols.add(0);
                    mZoneWakeupEventSchedules.add(null);
                    mZoneGroupInfos.add(null);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Uses the same publish-after-build pattern as loadNowPlaying, applied to each zone list
        // in turn.
        if (NowPlaying.zoneIDs != null) {
            synchronized (NowPlaying.zoneIDs) {
                NowPlaying.zoneIDs = mZoneIDs;
            }
        }
        else {
            NowPlaying.zoneIDs = mZoneIDs;
        }
        if (NowPlaying.zoneHiddens != null) {
            synchronized (NowPlaying.zoneHiddens) {
                NowPlaying.zoneHiddens = mZoneHiddens;
            }
        }
        else {
            NowPlaying.zoneHiddens = mZoneHiddens;
        }
        if (NowPlaying.zoneNames != null) {
            synchronized (NowPlaying.zoneNames) {
                NowPlaying.zoneNames = mZoneNames;
            }
        }
        else {
            NowPlaying.zoneNames = mZoneNames;
        }
        if (NowPlaying.zonePowers != null) {
            synchronized (NowPlaying.zonePowers) {
                NowPlaying.zonePowers = mZonePowers;
            }
        }
        else {
            NowPlaying.zonePowers = mZonePowers;
        }
        if (NowPlaying.zoneSharedRoomIDs != null) {
            synchronized (NowPlaying.zoneSharedRoomIDs) {
                NowPlaying.zoneSharedRoomIDs = mZoneSharedRoomIDs;
            }
        }
        else {
            NowPlaying.zoneSharedRoomIDs = mZoneSharedRoomIDs;
        }
        if (NowPlaying.zoneSources != null) {
            synchronized (NowPlaying.zoneSources) {
                NowPlaying.zoneSources = mZoneSources;
            }
        }
        else {
            NowPlaying.zoneSources = mZoneSources;
        }
        if (NowPlaying.zoneVolumes != null) {
            synchronized (NowPlaying.zoneVolumes) {
                NowPlaying.zoneVolumes = mZoneVolumes;
            }
        }
        else {
            NowPlaying.zoneVolumes = mZoneVolumes;
        }
        if (NowPlaying.zoneMaxVols != null) {
            synchronized (NowPlaying.zoneMaxVols) {
                NowPlaying.zoneMaxVols = mZoneMaxVols;
            }
        }
        else {
            NowPlaying.zoneMaxVols = mZoneMaxVols;
        }
        // Wake schedules and group info are instead cleared and refilled inside the lock. The same
        // list object stays in NowPlaying, so any code holding a reference to it sees the new
        // contents.
        if (NowPlaying.zoneWakeScheds != null) {
            synchronized (NowPlaying.zoneWakeScheds) {
                NowPlaying.zoneWakeScheds.clear();
                NowPlaying.zoneWakeScheds.addAll(mZoneWakeupEventSchedules);
            }
        }
        else {
            NowPlaying.zoneWakeScheds = mZoneWakeupEventSchedules;
        }
        if (NowPlaying.zoneGroupInfos != null){
            synchronized (NowPlaying.zoneGroupInfos) {
                NowPlaying.zoneGroupInfos.clear();
                NowPlaying.zoneGroupInfos.addAll(mZoneGroupInfos);
            }
        }
        else {
            NowPlaying.zoneGroupInfos = mZoneGroupInfos;
        }
    }

    /**
     * Builds the visible-source lists from NowPlaying.sourcesArray and refreshes the detailed
     * fields for the zone's current source. Only the names, types and IDs are published to
     * NowPlaying.
     */
    private void createArrayOfSourceItems(){

        // Initialisation
        ArrayList<String> mSourceNames = new ArrayList<String>();
        ArrayList<Integer> mSourceTypes = new ArrayList<Integer>();
        ArrayList<Integer> mSourceIDs = new ArrayList<Integer>();
        ArrayList<Integer> mSourceStatuses = new ArrayList<Integer>();
        ArrayList<Integer> mMediaTypesSupporteds = new ArrayList<Integer>();

        int numberOfSources = NowPlaying.sourcesArray.length();

        for (int i=0; i<numberOfSources; i++) {
            JSONObject source = NowPlaying.sourcesArray.optJSONObject(i);
            // Don't include hidden sources in the list
            if ((source != null) && (!source.optBoolean("Hidden"))) {
                // Special case if this source is the zone's current source
                if (NowPlaying.zoneSource == source.optInt("SourceID")) {
                    // Details are copied only when the current source's object differs from the
                    // stored one. A hidden current source never reaches this point, so its details
                    // are not refreshed.
                    if (NowPlaying.sourceJson == null || !NowPlaying.sourceJson.equals(source)) {
                        NowPlaying.sourceJson = source;
                        // Store each Source info
                        NowPlaying.sourceName = source.optString("Name");
                        NowPlaying.isShared = source.optBoolean("IsShared");
                        NowPlaying.mediaTypesSupported = source.optInt("MediaTypesSupported");
                        NowPlaying.sourceID = source.optInt("SourceID");
                        NowPlaying.sourceType = source.optInt("Type");
                        NowPlaying.hidden = source.optBoolean("Hidden");
                    }
                }

                mSourceNames.add(source.optString("Name"));
                mSourceTypes.add(source.optInt("Type"));
                mSourceIDs.add(source.optInt("SourceID"));
                mSourceStatuses.add(source.optInt(""));
                mMediaTypesSupporteds.add(source.optInt("MediaTypesSupported"));
            }
        }

        // Published with the same lock-and-replace pattern as the zone lists.
        if (NowPlaying.sourceNames != null) {
            synchronized (NowPlaying.sourceNames) {
                NowPlaying.sourceNames = mSourceNames;
            }
        }
        else {
            NowPlaying.sourceNames = mSourceNames;
        }
        if (NowPlaying.sourceTypes != null) {
            synchronized (NowPlaying.sourceTypes) {
                NowPlaying.sourceTypes = mSourceTypes;
            }
        }
        else {
            NowPlaying.sourceTypes = mSourceTypes;
        }
        if (NowPlaying.sourceIDs != null) {
            synchronized (NowPlaying.sourceIDs) {
                NowPlaying.sourceIDs = mSourceIDs;
            }
        }
        else {
            NowPlaying.sourceIDs = mSourceIDs;
        }
    }

    /**
     * Linear search of the visible-source names. Returns the ID at the same index in sourceIDs, or
     * -1 when the list is null or nothing matches. When names repeat, the first match wins, and
     * comparison is exact and case-sensitive.
     */
    int translateSourceNameToID(String name) {
        // returns the source id for a source name
        int id = -1;

        if (NowPlaying.sourceNames != null) {
            String testName;
            int numberOfSources = NowPlaying.sourceNames.size();
            for (int i=0; i<numberOfSources; i++){
                testName = NowPlaying.sourceNames.get(i);
                if (testName.equals(name)){
                    // Relies on sourceNames and sourceIDs being built together with equal length,
                    // as createArrayOfSourceItems does.
                    id = NowPlaying.sourceIDs.get(i);
                    break;
                }
            }
        }
        return id;
    }

    /**
     * Same lookup over the zone lists. Zones are not filtered by hidden state, so a hidden zone's
     * name still resolves to its ID.
     */
    int translateZoneNameToID(String name) {
        // returns the zone id for a zone name
        int id = -1;

        if (NowPlaying.zoneNames != null) {
            String testName;
            int numberOfZones = NowPlaying.zoneNames.size();
            for (int i=0; i<numberOfZones; i++){
                testName = NowPlaying.zoneNames.get(i);
                if (testName.equals(name)){
                    id = NowPlaying.zoneIDs.get(i);
                    break;
                }
            }
        }
        return id;
    }

    /**
     * Chooses one of four media endpoints depending on which of itemToGetID and query are empty.
     * Returns the reply parsed as an object, or null when the request fails or the reply is not an
     * object.
     */
    public JSONObject getMusicServicesInfo(String itemToGetID, String query, int limit, int offset) {
        // returns a JSON object from music services information based on input parameters
        String jsonMusicServicesInfo;
        // Both empty: everything for the controlled zone, with no paging parameters sent.
        if ((query.equals("")) && (itemToGetID.equals(""))) {
            // all media for the zone
            jsonMusicServicesInfo = getRESTData("media/zones/" + NowPlaying.zoneID + "?includeOtherPlaylists=true", "", "");
        }
        else if ((!query.equals("")) && (itemToGetID.equals(""))) {
            // query for whole service
            jsonMusicServicesInfo = getRESTData("media/zones/" + NowPlaying.zoneID + "/search/" + Uri.encode(query) + "?limit=" + limit + "&offset=" + offset, "", "");
        }
        else if (!query.equals("")) {
            // query for an option (artist, album, etc)
            jsonMusicServicesInfo = getRESTData("media/search/" + itemToGetID + "/" + Uri.encode(query) + "?limit=" + limit + "&offset=" + offset, "", "");
        }
        else {
            // normal query for an option (artist, album, etc)
            jsonMusicServicesInfo = getRESTData("media/" + itemToGetID + "?limit=" + limit + "&offset=" + offset, "", "");
        }

        JSONObject jsonMusicServices = null;
        try {
            if (jsonMusicServicesInfo != null) {
                JSONTokener jsonTokener = new JSONTokener(jsonMusicServicesInfo);
                jsonMusicServices = (JSONObject) jsonTokener.nextValue();
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return jsonMusicServices;
    }

    public JSONArray getQueueItems(int limit, int offset) {
        // gets a list of queue items based on the 'limit' and 'offset'
        // if the 'limit' == -1, gets them all.

        String jsonQueueInfo;
        // With limit -1 the limit parameter is left out entirely and only offset is sent.
        if (limit == -1) {
            jsonQueueInfo = getRESTData("zones/"+ NowPlaying.zoneID + "/queue?offset=" + offset, "", "");
        }
        else {
            jsonQueueInfo = getRESTData("zones/" + NowPlaying.zoneID + "/queue?limit=" + limit + "&offset=" + offset, "", "");
        }

        JSONArray queueItems = null;
        if (jsonQueueInfo != null) {
            try {
                JSONTokener jsonTokener = new JSONTokener(jsonQueueInfo);
                JSONObject queueInfo = (JSONObject) jsonTokener.nextValue();
                if (queueInfo == null) {
                    return null;
                }
                // Returns null when the reply has no MediaItems array, the same value a failed
                // request gives.
                queueItems = queueInfo.optJSONArray("MediaItems");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return queueItems;
    }

    /**
     * Issued as a GET with no body. Moving from 2 to 5 requests zones/<zoneID>/queue/move/2/to/5.
     * The result is the raw reply text, which ends in a newline when non-empty.
     */
    public String moveQueueItem(int fromPosition, int toPosition) {
        // moves a queue item.
        // returns the server's response, or null on failure

        String moveQueueItemResult = getRESTData("zones/"+ NowPlaying.zoneID + "/queue/move/" + String.valueOf(fromPosition) + "/to/" + String.valueOf(toPosition), "", "");
        return moveQueueItemResult;
    }

    /**
     * Fetches the controlled zone's wake-up schedule as a JSON array. Returns null when the
     * request fails or the reply is not an array, since the cast then throws.
     */
    public JSONArray getWakeSchedule() {
        // gets the wake up schedule for the zone.

        String jsonScheduleInfo = getRESTData("zones/" + NowPlaying.zoneID + "/schedule", "", "");
        JSONArray rtn;

        if (jsonScheduleInfo == null) {
            rtn = null;
        }
        else {
            try {
                JSONTokener jsonTokener = new JSONTokener(jsonScheduleInfo);
                rtn = (JSONArray) jsonTokener.nextValue();
            }
            catch (JSONException e) {
                e.printStackTrace();
                rtn = null;
            }
            catch (Exception e) {
                e.printStackTrace();
                rtn = null;
            }
        }
        return rtn;
    }

    /**
     * Booleans format as true or false, so (true, false) requests
     * playlists?appendableOnly=true&includeOtherPlaylists=false, and a null argument is formatted
     * as null. Returns the parsed array, or null on a failed request or a reply that is not an
     * array.
     */
    public JSONArray getCTPlaylists(Boolean getAppendableOnly, Boolean includeOtherPlaylists) {
        // returns an array of AlraRia playlists

        String playlistInfoJson = getRESTData(String.format("playlists?appendableOnly=%s&includeOtherPlaylists=%s", getAppendableOnly, includeOtherPlaylists), "", "");
        JSONArray rtn;

        if (playlistInfoJson == null) {
            rtn = null;
        }
        else {
            try {
                JSONTokener jsonTokener = new JSONTokener(playlistInfoJson);
                rtn = (JSONArray) jsonTokener.nextValue();
            }
            catch (JSONException e) {
                e.printStackTrace();
                rtn = null;
            }
            catch (Exception e) {
                e.printStackTrace();
                rtn = null;
            }
        }
        return rtn;
    }

    /**
     * Asks the server to create a zone group and returns the ZoneID from the reply, or -1 when the
     * request or parsing fails. name and record go into the path as they are, so ("Den", true)
     * requests zonegroups/create/Den/true. A reply without ZoneID gives 0, because optInt defaults
     * to zero.
     */
    public int createZoneGroup(String name, boolean record){

        int rtn = -1;

        String zoneStatus = getRESTData("zonegroups/create/" + name + "/" + record, "", "");

        try {
            JSONTokener jsonTokener = new JSONTokener(zoneStatus);
            JSONObject result = (JSONObject) jsonTokener.nextValue();

            rtn = result.optInt("ZoneID");
        } catch (Exception e) {
        }
        return rtn;
    }

    /**
     * Makes both requests every time. The bodies are discarded, and the method reports only
     * whether both arrived.
     */
    public boolean getWidgetUpdateInfo(int id) {

        // Returns TRUE if both requests succeeded

        // Get Now Playing data from server
        String tempResponse = getRESTData("zones/" + id + "/nowplaying", "", "");
        // Get Zone Info data from server
        String tempZoneInfo = getRESTData("zones/" + id, "", "");

        if ((tempResponse != null) && (tempZoneInfo != null)) {
            return true;
        }

        return false;
    }

    //...............................................
    // Connect to the AlraRia Remote Demo Server
    //...............................................

    // There are two methods used in this process here:
    // One to get the data from the server using the specified target,
    // And the other to find the correct token to include in the target.

    String getRemoteData(String target){

        // Fetches target from the demo relay with a plain GET and returns the body, or null on any
        // failure. Unlike getRESTData, it uses the fixed demo base, the 10 second timeout, and no
        // logging.
        String tempResponse = null;

        try {
            int timeout = demoURL_TIMEOUT;
            // Same JVM-wide setting as in getRESTData.
            System.setProperty("http.keepAlive", "false");

            // Use the URL & target passed into this method
            URL url = new URL(demoBaseURL + target);
            RESTConnection = (HttpURLConnection) url.openConnection();
            RESTConnection.setConnectTimeout(timeout);
            RESTConnection.setReadTimeout(timeout);

            // Error statuses throw here, as in getRESTData, and end up as a null result.
            InputStream is = RESTConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            tempResponse = sb.toString();
        }
        catch (MalformedURLException e1) {}
        catch (SocketTimeoutException ste){}
        catch (IOException e1) {}
        catch (Exception e) {}
        finally {
            // Also after a timeout or an error status, so the connection and its stream are
            // released.
            if (RESTConnection != null) {
                RESTConnection.disconnect();
            }
        }

        return tempResponse;
    }

    /**
     * Connects to a demo server in three steps. It fetches the pool, picks the entry with the
     * fewest activeClients, then requests connect/{id}/{clientID}/{token} and stores the returned
     * details in NowPlaying. Any failed request, empty pool, or reply of the wrong shape returns
     * false.
     */
    boolean getDemoServer() {
        // Returns TRUE if all communication steps & parsing were successful

        boolean bRtn = false;

        //...................................................................................
        // Send GET call to produce the JSON containing Demo Pool information
        //...................................................................................
        String tempPoolResponse = getRemoteData("pool/CasaDemoPool");

        // Parse the JSON (if it was returned)
        if (tempPoolResponse != null) {
            try {
                JSONTokener jsonTokener = new JSONTokener(tempPoolResponse);
                // The pool reply must be a JSON array. Anything else throws and is caught by the
                // outer handler, which leaves the result false.
                JSONArray jsonPoolArrayResult = (JSONArray) jsonTokener.nextValue();

                // Check that we have valid data or exit
                if ((jsonPoolArrayResult == null) || (jsonPoolArrayResult.length() < 1)) {
                    return bRtn;
                }

                // Pick the server with the fewest active clients
                JSONObject returnedDemoServerJson = null;
                JSONObject demoServerJson = null;
                int numberOfActiveClients = 0;
                int numberInPool = jsonPoolArrayResult.length();
                int numberActiveClientsThisServer = 0;
                // Ties go to the later entry because of <=, so activeClients [5, 2, 2] selects
                // index 2.
                for (int i = 0; i < numberInPool; i++) {
                    demoServerJson = jsonPoolArrayResult.optJSONObject(i);
                    if (demoServerJson != null) {
                        // Get the demo servers active client data
                        numberActiveClientsThisServer = demoServerJson.optInt("activeClients");

                        // Entry 0 seeds the running minimum; entries that are not objects are
                        // skipped.
                        if (i == 0) {
                            returnedDemoServerJson = demoServerJson;
                            numberOfActiveClients = numberActiveClientsThisServer;
                        } else {
                            if (numberActiveClientsThisServer <= numberOfActiveClients) {
                                returnedDemoServerJson = demoServerJson;
                                numberOfActiveClients = numberActiveClientsThisServer;
                            }
                        }
                    }
                }

                // Exit if no server was selected
                if (returnedDemoServerJson == null) {
                    return bRtn;
                }

                //...................................................................................
                // Create the token to use in making the demo server connection call
                //...................................................................................
                String demoToken = findToken(returnedDemoServerJson);
                if (demoToken == null) {
                    return bRtn;
                }

                //...................................................................................
                // We now know the correct demo server & the correct demo token.
                // Do this get call to get the required connection data...
                // connect/{ID}/{CLIENTID}/{TOKEN}
                //...................................................................................
                String tempResponse = getRemoteData("connect/" + returnedDemoServerJson.optString("id") + "/" + NowPlaying.clientID + "/" + demoToken);

                // Parse the JSON (if it was returned)
                if (tempResponse != null) {
                    try {
                        // The connect reply must be a single object; otherwise the inner catch
                        // leaves the result false.
                        jsonTokener = new JSONTokener(tempResponse);
                        // Result is of type JSONObject
                        JSONObject jsonDemoInfo = (JSONObject) jsonTokener.nextValue();

                        NowPlaying.demoId = jsonDemoInfo.optString("id");
                        NowPlaying.demoSeed = jsonDemoInfo.optString("seed");
                        NowPlaying.demoName = jsonDemoInfo.optString("name");
                        NowPlaying.demoIP = jsonDemoInfo.optString("ipAddress");
                        // If ip string is empty, use the hostName if available
                        if (NowPlaying.demoIP.equals("")) {
                            // hostName is written straight into NowPlaying.serverIP, which
                            // getRESTData reads for every later request. A non-empty ipAddress is
                            // kept only in demoIP.
                            NowPlaying.serverIP = jsonDemoInfo.optString("hostName");
                        }
                        NowPlaying.demoPortNumber = jsonDemoInfo.optInt("portNumber");
                        NowPlaying.demoImagePortNumber = jsonDemoInfo.optInt("imagePortNumber");
                        NowPlaying.demoSettingsPortNumber = jsonDemoInfo.optInt("settingsPortNumber");
                        NowPlaying.demoPoolName = jsonDemoInfo.optString("poolName");

                        // Reached only after every field above has been stored.
                        bRtn = true;
                    }
                    catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bRtn;
    }

    /**
     * Returns the token that getDemoServer places in the connect path: 64 uppercase hex characters
     * for the 32-byte digest.
     */
    private String findToken(JSONObject demoServerJson){

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Token is the SHA-256 of the server id, seed and demo password
        String pass = demoServerJson.optString("id") + demoServerJson.optString("seed") + demoPassword;
       // getBytes() uses the platform default charset, which is UTF-8 on Android, so non-ASCII
       // characters in id or seed are hashed as their UTF-8 bytes.
       return bin2hex(digest.digest(pass.getBytes()));
    }

    /**
     * Formats bytes as uppercase hex, two digits per byte.
     */
    private String bin2hex(byte[] data) {
        // BigInteger(1, data) reads the bytes as an unsigned number, and the width of 2×length
        // with the 0 flag restores leading zeros. For example, {0x00, 0x1F} gives the format
        // "%04X" and the result "001F", where plain %X would print "1F".
        return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data));
    }

}
