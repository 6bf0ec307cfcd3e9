/*
 * Sends one HTTP request to the media server for each Intent it receives and discards the reply.
 * The Message extra is the path under /api/v1/, Type is the HTTP method (GET when absent or
 * empty), and Data is a JSON body for PUT and POST. The server address is read from
 * NowPlaying.serverIP and NowPlaying.serverPort each time a request is handled. As an
 * IntentService it handles intents one after another on a worker thread, so a single static field
 * can hold the current connection.
 */
package com.alraria.AlraRiaControl;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class SendRESTMessageService extends IntentService {
    /**
     * Applied to both connecting and reading, so a silent server ends a request after about five
     * seconds at each stage.
     */
    private static final int URL_TIMEOUT = 5000; //millisecond
    private static final String baseURL = "/api/v1/";

    private static HttpURLConnection RESTConnection = null;

    public SendRESTMessageService(){
        super("SendRESTMessageService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An Intent without a Message extra, or with an empty one, sends nothing.
        if (intent == null) return;
        String message = intent.getStringExtra("Message");
        if (message == null || message.equals(""))
            return;
        String typeOfREST = intent.getStringExtra("Type");
        if (typeOfREST == null || typeOfREST.equals(""))
            typeOfREST = "GET";
        String dataOutput = intent.getStringExtra("Data");
        if (dataOutput == null)
            dataOutput = "";
        NowPlaying.dbg("SendRESTMessageService", "SendRESTMessageService message"+message);
        try {
            String returnString = null;

            // Sets a process-wide property, turning off HTTP connection reuse for the whole app
            // and not just this request.
            System.setProperty("http.keepAlive", "false");

            // The message is appended without encoding, so callers must already have escaped any
            // path or query parts.
            URL url = new URL("http://" + NowPlaying.serverIP + ":" + NowPlaying.serverPort + baseURL + message);
            RESTConnection = (HttpURLConnection) url.openConnection();
            RESTConnection.setConnectTimeout(URL_TIMEOUT);
            RESTConnection.setReadTimeout(URL_TIMEOUT);
            RESTConnection.setRequestMethod(typeOfREST);

            // Only PUT and POST send a body; Data is written as UTF-8 with a JSON content type
            // even when it is empty.
            if (typeOfREST.equals("PUT") || typeOfREST.equals("POST")) {
                RESTConnection.setRequestProperty("Content-Type", "application/json");
                RESTConnection.setDoOutput(true);

                DataOutputStream os = new DataOutputStream(RESTConnection.getOutputStream());
                os.write(dataOutput.getBytes("UTF-8"));
                os.flush();
                os.close();
            }

            // A POST reply body is not read; getResponseCode below still waits for the status
            // line.
            if (typeOfREST.equals("GET") || typeOfREST.equals("PUT")) {
                InputStream responseStream = RESTConnection.getInputStream();
                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"), 8);
                StringBuilder stringBuilder = new StringBuilder();

                String line = null;
                while ((line = responseStreamReader.readLine()) != null)
                    stringBuilder.append(line + "\n");

                responseStream.close();
                returnString = stringBuilder.toString();
            }
            int responseCode = RESTConnection.getResponseCode();

        } catch (MalformedURLException e1) {
            NowPlaying.dbg("CTRESTService", "Finished with bad URL error = " + e1.toString());
        } catch (SocketTimeoutException eto) {
            NowPlaying.dbg("CTRESTService", "Finished with TimeOut error = " + eto.toString());
        } catch (IOException e1) {
            NowPlaying.dbg("CTRESTService", "Finished with IO error = " + e1.toString());
        } catch (Exception e) {
            NowPlaying.dbg("CTRESTService", "Finished with error = " + e.toString());
        } finally {
            // Also after an error status or a timeout, so the connection and its stream are
            // released.
            if (RESTConnection != null) {
                RESTConnection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NowPlaying.dbg("SendRESTMessageService", "SendRESTMessageService onDestroy");
    }
}
