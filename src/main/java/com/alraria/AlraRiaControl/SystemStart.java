/*
 * Lets the user pick the server the app talks to, then checks that server before returning to the
 * calling activity. onCreate either retries the saved address at once or calls changeServerIP to
 * show three choices: a demo server fetched over REST, a local search, or an address typed by
 * hand. The local search sends a multicast query first and falls back to mDNS discovery through
 * JmDNS only when no reply arrives. Both search paths, the typed address and the retry end in
 * StoreIPAddress, which saves the address and starts Connect. Connect either finishes the activity
 * or shows the choices again. Server state is shared through static NowPlaying fields, and onStop
 * cancels the tasks and frees the network resources.
 */
package com.alraria.AlraRiaControl;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SystemStart extends AppCompatActivity {
    /**
     * Created fresh by each startJMDNSSearch run, which closes any earlier instance first; the
     * Handler uses it to resolve names, and onStop closes it.
     */
    private JmDNS jmdns = null;
    private WifiManager wifi = null;
    private ServiceInfo info = null;
    private ServiceListener listener = null;
    private InetAddress intf = null;
    private Button demo;
    private Button localServer;
    private Button advancedOptions;
    /**
     * Kept as fields so the button handlers and onStop can cancel the task that is running.
     */
    AsyncTask<Void, Void, List<String>> multicastSearchTask;
    AsyncTask<Void, Void, Boolean> demoInfoTask;
    AsyncTask<Void, String, Boolean> jmdnsSearchTask;
    /**
     * Shared by the demo lookup and the server search; findServer dismisses any open one before
     * showing its own, and onStop dismisses it too.
     */
    ProgressDialog findCTDialog;
    private RelativeLayout advancedInput;
    private EditText ipInput;
    /**
     * Preferences file that storeDemoInfo and StoreIPAddress both write to.
     */
    final String PREFS_NAME = "CTPrefsFile";
    /**
     * mDNS service type that the listener watches and that the Handler asks JmDNS to resolve.
     */
    private final static String EVENT_TYPE = "_alraria_ws._tcp.local.";
    /**
     * Static and rebuilt by each findServer call on the UI thread, so serviceAdded, running on a
     * JmDNS thread, can hand names back to the UI thread through it.
     */
    private static Handler mUpdateHandler;
    /**
     * Non-null while a multicast lock is held; findServer acquires it only when it is null, and
     * onStop releases it and clears it.
     */
    private WifiManager.MulticastLock lock;
    /**
     * The latest connection attempt; each choice button cancels it first, so an old attempt cannot
     * finish the activity or redraw the choices afterwards.
     */
    AsyncTask<Void, Void, Boolean> connect;
    boolean useWifi = true;
    /**
     * The three lists run in parallel: index i in each describes the same server reply. They are
     * filled only when several multicast replies arrive.
     */
    ArrayList<String> possibleServerNames = new ArrayList<>();
    ArrayList<String> possibleServerMacs = new ArrayList<>();
    ArrayList<String> possibleIPs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        // Wi-Fi is switched on only when there is no active network or it is not Ethernet, and
        // only if the user allows it.
        if ((activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_ETHERNET)  && NowPlaying.wifiAutoOn) {
            // This is the only place onCreate assigns wifi; findServer looks the manager up again
            // on its own.
            wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(true); // starts up Wi-Fi
        }
        setContentView(R.layout.app_start);
        if (NowPlaying.serverIP.equals("") || NowPlaying.serverIP.equals("255.255.255.255")) {
            changeServerIP();
        } else {
            // The status dialog offers a change-address button while Connect retries the saved
            // address in parallel, so it is not queued behind other AsyncTasks.
            showDialog(getString(R.string.connecting) + " " + NowPlaying.serverIP, View.VISIBLE, getString(R.string.ChangeAddr));
            connect = new Connect();
            AsyncTaskCompat.executeParallel(connect);
        }
    }

    /**
     * Makes the three choice buttons visible and wires them up. It runs from onCreate and again
     * after every failed Connect, so the listeners are simply set again each time.
     */
    void changeServerIP() {
        demo = (Button)findViewById(R.id.demo);
        demo.setVisibility(View.VISIBLE);
        demo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View buttonStart) {
                // A Connect task that is still running would otherwise finish the activity or
                // reset this screen while the demo lookup is in progress.
                if (connect != null && !connect.isCancelled()) {
                    connect.cancel(true);
                }
                ConnectivityManager cm = (ConnectivityManager)SystemStart.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Without a connected or connecting network the REST lookup cannot work, so only a
                // centered toast is shown.
                if ((cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnectedOrConnecting())) {
                    Toast toast = Toast.makeText(SystemStart.this.getApplicationContext(), R.string.wifi_na, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    findCTDialog = ProgressDialog.show(SystemStart.this, getString(R.string.locating_demo), "", true);
                    findCTDialog.setCancelable(true);
                    // A random numeric client ID is created only when none exists yet;
                    // storeDemoInfo saves it whether or not the demo lookup succeeds.
                    if (NowPlaying.clientID == null || NowPlaying.clientID.equals("")) {
                        Random randno = new Random();
                        int clientId = Math.abs(randno.nextInt());
                        NowPlaying.clientID = String.valueOf(clientId);
                    }
                    demoInfoTask = new getDemoInfo();
                    AsyncTaskCompat.executeParallel(demoInfoTask);
                }
            }
        });

        localServer = (Button)findViewById(R.id.server);
        localServer.setVisibility(View.VISIBLE);
        localServer.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View buttonStart) {
                if (connect != null && !connect.isCancelled()) {
                    connect.cancel(true);
                }
                findServer();
            }
        });

        advancedOptions = (Button)findViewById(R.id.advanced);
        advancedOptions.setVisibility(View.VISIBLE);
        advancedOptions.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View buttonStart) {
                if (connect != null && !connect.isCancelled()) {
                    connect.cancel(true);
                }
                // Hides the three choices and shows the address field. advancedInput is assigned
                // further down in this method, but before any click can arrive.
                demo.setVisibility(View.GONE);
                localServer.setVisibility(View.GONE);
                advancedOptions.setVisibility(View.GONE);
                advancedInput.setVisibility(View.VISIBLE);
            }
        });

        advancedInput = (RelativeLayout)findViewById(R.id.advanced_input);
        advancedInput.setVisibility(View.GONE);
        ipInput = (EditText)findViewById(R.id.new_ip_address);
        ipInput.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean found = false;
                // Only an Enter key-down is consumed. Every other key returns false so the
                // EditText still handles it. Surrounding spaces are trimmed, so "  x " is stored
                // as "x".
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        StoreIPAddress(ipInput.getText().toString().trim());
                        found = true;
                    }
                }
                return found;
            }
        });
    }

    /**
     * Shows the status dialog under the tag "dialog". If one is already added, only its message
     * text changes through the static StatusDialogFragment.message, and the button settings passed
     * in are ignored.
     */
    void showDialog(String dialog, int buttonVisibility, String buttonText) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        DialogFragment prev = (DialogFragment)getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev == null || !prev.isAdded()) {
            DialogFragment newFragment = StatusDialogFragment.newInstance(dialog, buttonVisibility, buttonText);
            try {
                // show can throw here; the exception is logged instead of stopping the activity.
                newFragment.show(ft, "dialog");
            } catch (Exception ex) {
                Log.e("SystemStart", ex.getMessage());
            }
        } else {
            StatusDialogFragment.message.setText(dialog);
        }
    }

    /**
     * Always saves the demo flag and the client ID. In demo mode it also saves every demo field,
     * writes the sentinel as the server IP, and points NowPlaying's server address and port at the
     * demo server. Otherwise the demo IP gets the sentinel.
     */
    private void storeDemoInfo(boolean demo) {
        NowPlaying.demo = demo;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("Demo", demo);
        editor.putString("Client ID", NowPlaying.clientID);
        if (demo) {
            editor.putString("CT Server IP", "255.255.255.255");
            editor.putString("Demo ID", NowPlaying.demoId);
            editor.putString("Demo Seed", NowPlaying.demoSeed);
            editor.putString("Demo Name", NowPlaying.demoName);
            editor.putString("Demo Host Name", NowPlaying.demoHostName);
            editor.putString("Demo IP", NowPlaying.demoIP);
            editor.putInt("Demo Port Number", NowPlaying.demoPortNumber);
            editor.putInt("Demo Image Port Number", NowPlaying.demoImagePortNumber);
            editor.putInt("Demo Settings Port Number", NowPlaying.demoSettingsPortNumber);
            editor.putString("Demo Pool Name", NowPlaying.demoPoolName);
            NowPlaying.serverIP = NowPlaying.demoIP;
            NowPlaying.serverPort = String.valueOf(NowPlaying.demoPortNumber);
        } else {
            editor.putString("Demo IP", "255.255.255.255");
        }
        // apply writes to disk asynchronously; the NowPlaying fields above are already updated
        // when this returns.
        editor.apply();
    }

    /**
     * Prepares the network, shows the search dialog, builds the Handler, holds the multicast lock,
     * and then starts the multicast query, which may in turn start the mDNS search.
     */
    void findServer() {
        ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if ((cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnectedOrConnecting())) {
            wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The else branch covers the emulator, auto-on being disabled, or Wi-Fi already being
            // on. Within it, only the case where auto-on is off and Wi-Fi is off warns the user.
            if (!NowPlaying.emulator && NowPlaying.wifiAutoOn && !wifi.isWifiEnabled()) {
                wifi.setWifiEnabled(true);
            } else {
                if (!NowPlaying.wifiAutoOn && (!wifi.isWifiEnabled())) {
                    Snackbar errorMessage = Snackbar.make(findViewById(R.id.myCoordinatorLayout), R.string.wifi_off, Snackbar.LENGTH_LONG)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            });
                    // onDismissed runs on any dismissal, including a timeout or the OK action, and
                    // each one sends the user to the home screen.
                    errorMessage.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startActivity(startMain);
                        }
                    });
                    errorMessage.show();
                }
            }
            long eventTime = SystemClock.elapsedRealtime();
            long stopTime = eventTime + 10000; // stop trying to enable wifi after 10 seconds
            // Polls every 100 ms on the calling thread, which is the UI thread when a click
            // triggers it. It stops once Wi-Fi is on or after 10000 ms, so there are at most about
            // 100 checks.
            while (!NowPlaying.emulator && NowPlaying.wifiAutoOn && !wifi.isWifiEnabled() && eventTime < stopTime) {
                try {
                    Thread.sleep(100); // sleep for 100 mSecs waiting for wifi
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                eventTime = SystemClock.elapsedRealtime();
            }
        }
        if (findCTDialog != null && findCTDialog.isShowing()) {
            findCTDialog.dismiss();
        }
        findCTDialog = ProgressDialog.show(this, getString(R.string.locating_server), "", true);
        findCTDialog.setCancelable(true);
        // Each name that serviceAdded reports is stored as the server name and then passed to
        // requestServiceInfo; the resolved address comes back through serviceResolved.
        mUpdateHandler = new Handler() { // distribute message from mDNSTasks
            @Override
            public void handleMessage(Message msg) {
                NowPlaying.serverName = msg.getData().getString("serverName"); //save server name found
                jmdns.requestServiceInfo(EVENT_TYPE, msg.getData().getString("serverName"));
            }
        };

        wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock is reference counted, and the null check means repeated searches acquire it
        // only once, so the single release in onStop balances it.
        if (wifi != null && lock == null) {
            // Android filters multicast packets without this lock. The multicast query and the
            // mDNS search both need it; one is held until onStop releases it.
            lock = wifi.createMulticastLock(getClass().getName());
            lock.setReferenceCounted(true);
            lock.acquire();
        }
        multicastSearchTask = new startMulticastSearch();
        AsyncTaskCompat.executeParallel(multicastSearchTask);
    }

    /**
     * Passes -1 as the resource because getView inflates its own row. Rows read names and MACs
     * from the activity's lists by position.
     */
    private class ServerArrayAdapter extends ArrayAdapter<String> {
        public ServerArrayAdapter(Context context, ArrayList<String> serverNames) {
            super(context, -1, serverNames);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // create a new view of my layout and inflate it in the row
            View rowView;
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, and convertView is not reused. The room list
            // layout is reused here with its power control hidden.
            rowView = inflater.inflate(R.layout.item_select_room_list, parent, false);
            TextView serverName;
            TextView serverMac;
            rowView.findViewById(R.id.room_power).setVisibility(View.GONE);
            serverName = (TextView) rowView.findViewById(R.id.room_name_in_room_list);
            serverName.setText(SystemStart.this.possibleServerNames.get(position));
            serverMac = (TextView) rowView.findViewById(R.id.source_name_in_room_list);
            serverMac.setText(SystemStart.this.possibleServerMacs.get(position));

            return rowView;
        }
    }

    /**
     * Joins the group, sends the query, and collects every datagram until 2 seconds pass with
     * none. It returns the replies, which may be an empty list, or null after an I/O error.
     */
    private class startMulticastSearch extends AsyncTask<Void, Void, List<String>> {
        @Override
        protected List<String> doInBackground(Void... params) {
            String msg = "AlraRia\n";
            InetAddress casa;
            MulticastSocket s = null;
            DatagramPacket hi;
            List<String> CTConfig = new ArrayList<String>();
            try {
                casa = InetAddress.getByName("229.55.140.23");
                s = new MulticastSocket(19681);
                s.joinGroup(casa);
                // The byte count comes from msg.length(), which equals the byte length only
                // because the query is plain ASCII.
                hi = new DatagramPacket(msg.getBytes(), msg.length(), casa, 19681);
                s.send(hi);
                // The timeout applies to each receive. For example, two replies at 0.5 s followed
                // by silence end the search at about 2.5 s with two entries.
                s.setSoTimeout(2000);
                int i = 0;
                while (!isCancelled()) {
                    try {
                        byte[] buf = new byte[256]; // increase as needed
                        DatagramPacket recv = new DatagramPacket(buf, buf.length);
                        s.receive(recv);
                        // The 256-byte buffer is zero-filled, and trim removes that trailing
                        // padding. Any reply longer than the buffer is cut at 256 bytes.
                        String temp = new String(buf).trim();
                        // The socket is a member of the group it sends to, so it also receives its
                        // own query, which is dropped here.
                        if (!temp.equals(msg.trim())) {
                            CTConfig.add(temp);
                            i++;
                        }
                    } catch (SocketTimeoutException e) {
                        // A timeout is the normal end of the search: the group is left and the
                        // list returned, and finally still closes the socket.
                        s.leaveGroup(casa);
                        return (CTConfig);
                    }
                }
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            } catch (SocketException e2) {
                e2.printStackTrace();
            } catch (IOException e3) {
                e3.printStackTrace();
            } finally {
                if (s != null) {
                    s.close();
                }
            }
            return (null);
        }

        @Override
        protected void onPostExecute(List<String> CTConfig) {
            // Replies are newline-separated key=value lines matched by prefix: "HostName=den"
            // starts with "HostN" and splits into "HostName" and "den". Only the text between the
            // first and second '=' is kept.
            if ((CTConfig != null) && (CTConfig.size() > 0)) {
                if (findCTDialog != null && findCTDialog.isShowing()) {
                    findCTDialog.dismiss();
                }
                // With one reply, the lines are handled in order. StoreIPAddress saves
                // NowPlaying.serverName as it is at that moment, so a name line after the address
                // line is not saved. A reply with no IPAdd line only closes the dialog.
                if (CTConfig.size() == 1) {
                    String[] ss = (CTConfig.get(0).split("\n"));
                    for (String info : ss) {
                        if (info.startsWith("HostN")) {
                            String[] hostArray = info.split("=");
                            if (hostArray.length > 1) {
                                NowPlaying.serverName = hostArray[1];
                            }
                        }
                        if (info.startsWith("IPAdd")) {
                            String[] hostArray = info.split("=");
                            if (hostArray.length > 1) {
                                StoreIPAddress(hostArray[1]);
                            }
                        }
                    }
                } else {  // more than one server found.  put up list
                    // With several replies, the choices are hidden and a list is shown. Each index
                    // gets "" placeholders first, so the three lists stay aligned even when a
                    // reply lacks a key.
                    advancedInput.setVisibility(View.GONE);
                    advancedOptions.setVisibility(View.GONE);
                    localServer.setVisibility(View.GONE);
                    demo.setVisibility(View.GONE);
                    ListView serversList = (ListView) findViewById(R.id.listOfServers);
                    serversList.setVisibility(View.VISIBLE);
                    possibleServerNames.clear();
                    possibleIPs.clear();
                    possibleServerMacs.clear();
                    for (int i = 0; i < CTConfig.size(); i++) {
                        possibleServerNames.add("");
                        possibleIPs.add("");
                        possibleServerMacs.add("");
                        String[] ss = (CTConfig.get(i).split("\n"));
                        for (String info : ss) {
                            if (info.startsWith("HostN")) {
                                String[] hostArray = info.split("=");
                                if (hostArray.length > 1) {
                                    possibleServerNames.set(i, hostArray[1]);
                                }
                            }
                            if (info.startsWith("IPAdd")) {
                                String[] ipArray = info.split("=");
                                if (ipArray.length > 1) {
                                    possibleIPs.set(i, ipArray[1]);
                                }
                            }
                            if (info.startsWith("MacA")) {
                                String[] hostArray = info.split("=");
                                if (hostArray.length > 1) {
                                    possibleServerMacs.set(i, "MAC Address:  " + hostArray[1]);
                                }
                            }
                        }
                    }
                    ServerArrayAdapter adapter = new ServerArrayAdapter(getApplicationContext(), possibleServerNames);
                    serversList.setAdapter(adapter);
                    // A tap uses the same index in the name and IP lists; an empty address from a
                    // reply without IPAdd is passed on unchanged.
                    serversList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                            NowPlaying.serverName = possibleServerNames.get(position);
                            StoreIPAddress(possibleIPs.get(position));
                        }
                    });
                }
            } else {
                // A null or empty result falls back to mDNS, and the search dialog stays open
                // while it runs.
                jmdnsSearchTask = new startJMDNSSearch();
                AsyncTaskCompat.executeParallel(jmdnsSearchTask);
            }
        }
    }

    /**
     * Rebuilds JmDNS and registers the listener, then returns true right away; discovery then
     * continues on JmDNS threads until onStop closes the instance. Any exception is only logged.
     */
    private class startJMDNSSearch extends AsyncTask<Void, String, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Log.d("SystemStart", "Starting jmdns");
                if (jmdns != null) {
                    jmdns.close();
                    jmdns = null;
                }

                jmdns = JmDNS.create(); //run multicast listener on a network address, not loopback
                jmdns.addServiceListener(EVENT_TYPE, listener = new ServiceListener() {
                    // store the IP address of the resolved server
                    @Override
                    public void serviceResolved(final ServiceEvent event) {
                        Log.d("SystemStart", "serviceResolved:" + event.getInfo().getHostAddress().toString());
                        // StoreIPAddress touches views and dialogs, so it is posted to the UI
                        // thread. Each resolved service starts its own Connect.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                StoreIPAddress(event.getInfo().getHostAddress());
                            }
                        });
                    }

                    // log servers that go away
                    @Override
                    public void serviceRemoved(ServiceEvent event) {
                        System.out.println("REMOVE: " + event.getName());
                    }

                    // send message when server found on Network
                    @Override
                    public void serviceAdded(ServiceEvent event) {
                        Bundle b = new Bundle(); // pass message to main ui
                        b.putString("serverName", event.getName());
                        Message m = new Message();
                        m.setData(b);
                        // mUpdateHandler is set by findServer, which is the only path that leads
                        // to this search.
                        mUpdateHandler.sendMessage(m);
                        Log.d("SystemStart", "serviceAdded:" + event.getName().toString());
                    }
                });

            } catch (Exception ex) {
                Log.e("AlraRia JmDNS", ex.getMessage());
            }
            return (true);
        }
    }

    /**
     * Fetches the demo server through CTREST in the background. On success it saves the demo
     * settings and finishes with NEW_IP; on failure it shows a toast and leaves the choices on
     * screen.
     */
    private class getDemoInfo extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... args) {
            CTREST restMessage;
            Boolean result;

            restMessage = new CTREST();
            result = restMessage.getDemoServer();
            return result;
        }

        @Override
        protected void onPostExecute(Boolean demoConnected) {
            super.onPostExecute(demoConnected);

            // findCTDialog was shown just before this task started, so it is dismissed directly.
            findCTDialog.dismiss();
            if (!demoConnected) {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.demo_failed, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                storeDemoInfo(true);
                // NEW_IP tells the caller the server changed, here to the demo server.
                setResult(NowPlaying.NEW_IP);
                finish();
            }
        }
    }

    void StoreIPAddress(String serverIP) {
        // The port is reset to the standard port only when the address changes. NEW_IP tells the
        // caller the server changed. A different address is always saved, and a connection attempt
        // is always started, even for the same address.
        if (!NowPlaying.serverIP.equals(serverIP)) {
            NowPlaying.serverIP = serverIP;
            NowPlaying.serverPort = NowPlaying.standardRESTPort;
            setResult(NowPlaying.NEW_IP);
        }
        // Every call clears the demo flag, resets the last zone to 0 and saves the current server
        // name, so callers must set NowPlaying.serverName before calling.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("Demo", false);
        editor.putInt("Last Zone", 0);
        editor.putString("CT Server IP", serverIP);
        editor.putString("CT Server Name", NowPlaying.serverName);
        editor.apply();
        showDialog(getString(R.string.connecting) + " " + NowPlaying.serverIP, View.VISIBLE, getString(R.string.ChangeAddr));
        // The field is replaced without cancelling any earlier Connect, so the buttons and onStop
        // can only cancel the newest attempt.
        connect = new Connect();
        AsyncTaskCompat.executeParallel(connect);
    }

    /**
     * Tries loadSysInfo up to six times with no pause between tries. The timer is checked before
     * it is decremented, so the values 5, 4, 3, 2, 1 and 0 each allow one attempt. Cancellation is
     * checked before every try.
     */
    private class Connect extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... args) {
            CTREST restMessage;
            Boolean result = false;
            int timer = 5;

            while (!isCancelled() && !result && timer >= 0) {
                timer -= 1;
                restMessage = new CTREST();
                result = restMessage.loadSysInfo();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A successful attempt ends the activity with RESULT_OK, which replaces any NEW_IP
            // result set earlier.
            if (result) {
                setResult(RESULT_OK);
                finish();
            } else {
                // On failure, the status dialog is removed, a toast is shown, and changeServerIP
                // brings the choices back so the user can pick another path.
                DialogFragment prev = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
                if (isCancelled() || prev == null || !prev.isAdded()) {
                } else {
                    try {
                        prev.dismiss();//dismiss old message
                    } catch (Exception ex) {
                        Log.e("SystemStart", "Dialog Fragment could not be dismissed");
                    }
                }
                Toast toast = Toast.makeText(getApplicationContext(), R.string.cannot_connect, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                changeServerIP();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving with Back always reports RESULT_CANCELED, which overwrites any NEW_IP result set
        // earlier.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (findCTDialog != null && findCTDialog.isShowing()) {
                findCTDialog.dismiss();
            }
            if (jmdnsSearchTask != null && !jmdnsSearchTask.isCancelled()) {
                jmdnsSearchTask.cancel(true);
            }
            if (multicastSearchTask != null && !multicastSearchTask.isCancelled()) {
                multicastSearchTask.cancel(true);
            }
            if (connect != null && !(connect.isCancelled())) {
                connect.cancel(true);
            }
            if (jmdns != null) {
                jmdns.unregisterAllServices();
                jmdns.close();
                jmdns = null;
            }
            if (lock != null) {
                lock.release();
                lock = null;
            }
        } catch (Exception ex) {
            Log.e("SystemStart", "Failed closing activity:" + ex.getMessage());
        }
    }
}
