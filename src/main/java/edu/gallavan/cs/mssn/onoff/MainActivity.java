/*
 * Runs scheduled network-traffic experiments on a rooted Android device and records what happens
 * in a per-launch text log. Pressing Start fetches a JSON schedule for this device over HTTP and
 * queues its entries in trafficJsons; with no entries, it does one run built from preferences
 * instead. Each entry goes through generateTraffic, then waitingBeforeTraffic (a delay), then
 * launchTrafficTask, then waitinginTraffic, which sleeps for the run's length and calls
 * resumeTraffic to start the next entry. Traffic comes from AsyncTask workers: an HTTP download, a
 * multipart upload, ping, and iperf3 UDP, the last two run through su. Alongside them,
 * getThroughput samples TrafficStats and can run tcpdump. The task and Process fields are shared,
 * so Stop and the cancel methods can reach whatever is running, and a bound location service adds
 * position fixes to the same log.
 */
package edu.gallavan.cs.mssn.onoff;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Pool sizes follow the core count. For example, 4 cores give a core size of 5 and a maximum
     * of 9 threads.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
     * that carry it.
     */
    private static final int MULTIPLE_PERMISSION_REQUEST = 19;
    private static final int TIMER_CHECK_REACHABILITY =  1*1000;

    /**
     * Size unit for createFile, which multiplies the length by 1024 for KB, 1024² for MB and 1024³
     * for GB.
     */
    public enum FileUnit {KB, MB, GB}
    ProgressDialog mProgressDialog;
    Boolean isDownloadTaskRunning = false;
    Boolean isPingRunning = false;
    Boolean isSpeechToTextRunning = false;
    Boolean isFileUploading = false;
    Boolean isUdpRunning = false;
    Boolean isLiveStreamingRunning = false;
    Boolean isUdpUplinkRunning = false;
    Boolean isCustomizeServiceRunning = false;
    /**
     * Set in onServiceConnected from the binder; null until the location service connects.
     */
    private LocationService locationService;
    private MyLocationListener listener;
    /**
     * Minimum time between location updates. It is read from preferences in startLocationService,
     * before binding, because onServiceConnected needs it.
     */
    private int iLocationMinInterval;
    private ServiceConnection serviceConnection;
    private Button startButton, stopButton;
    /**
     * Holds the result of bindService, so stopLocationService unbinds only when the bind was
     * reported as successful.
     */
    private boolean serviceisBound = false;
    /**
     * Created once per activity creation with a local-time yyyyMMddHHmmss stamp in its name;
     * writeToTaskLog appends every log line to it.
     */
    File fileTaskLog;
    /**
     * Queue bounded at 100000 entries. CallerRunsPolicy runs a rejected task on the thread that
     * submitted it instead of throwing.
     */
    public ThreadPoolExecutor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(100000), new ThreadPoolExecutor.CallerRunsPolicy());
    /**
     * FIFO of schedule entries: jsonParser appends, resumeTraffic takes from index 0, and
     * buttonStopOnClick clears it.
     */
    List<JSONObject> trafficJsons;
    /**
     * Set on each Start press; it names the tcpdump capture file and the .dlf files moved by
     * collectNsg.
     */
    String taskStartTime;
    /**
     * Handles kept so cancelThroughputMonitor and cancelAllTraffics can cancel running workers; a
     * field is set to null once its task is cancelled there.
     */
    getThroughput taskGetThroughput;
    DownloadTask taskDownload;
    FileUpload taskUpload;
    PingTraffic2 taskPingTraffic;
    UDPUploadTask taskUDPUpload;
    UDPDownloadTask taskUDPDownload;
    waitingBeforeTraffic taskWaitingBeforeTraffic;
    /**
     * Starts as true and is passed through unchanged to getThroughput; tcpdump runs only when this
     * and the per-run enableTCPDUMP are both true.
     */
    Boolean start_TCPDUMP = true;
    /**
     * Set by generateTraffic from the "option_nsg" preference. waitingBeforeTraffic reads it to
     * launch an external package before traffic, and Stop reads it to force-stop that package.
     */
    Boolean control_NSG = false;
    /**
     * Handles for su child processes. cancelAllTraffics destroys processPing and killTCPDUMP
     * destroys processTCPDUMP; the iperf3 processes are ended by "pkill iperf3".
     */
    Process processTCPDUMP, processUDPdownlink, processPing, processUDPuplink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        startButton = findViewById(R.id.button);
        stopButton = findViewById(R.id.button2);
        Log.v("MAXIMUM_POOL_SIZE", Integer.toString(MAXIMUM_POOL_SIZE));
        // The permission dialog is asynchronous, so the code below runs at once; location and the
        // automatic Start happen later, in onRequestPermissionsResult.
        askForPermissions();

        // Create log file
        File path = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
        if (!path.exists()) {
            path.mkdirs();
        }
        // Local-time stamp with second resolution. Two launches in the same second give the same
        // name, and createNewFile then leaves the existing file as it is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String currentDateandTime = sdf.format(new Date());
        fileTaskLog = new File(path, getString(R.string.app_name) + "_" + currentDateandTime + ".txt");
        try {
            fileTaskLog.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Empty command list
        trafficJsons = new ArrayList<JSONObject>();

        // Copy tcpdump binary to /data/local/tmp/tcpdump
        copyTcpdumpBinary();

        // Set onClickListener for buttonStart
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Start button is wired here; Start is also clicked from code once all
                // permissions are granted.
                buttonStartOnClick(v);
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    /**
     * Stops location updates and unbinds, then asks su to kill any iperf3 left running by the UDP
     * tasks. The kill is started but not waited for.
     */
    protected void onDestroy() {
        Log.i(getString(R.string.app_name), "MainActivity onDestroy().");
        super.onDestroy();
        stopLocationService();
        String strCommand = "pkill iperf3";
        executeCommandViaSuAsyncProcess(strCommand);
    }

    /**
     * All permissions are requested in one batch, so a single result callback decides whether the
     * app starts.
     */
    private void askForPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.CHANGE_WIFI_STATE,
                        Manifest.permission.READ_PHONE_STATE},
                MULTIPLE_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case MULTIPLE_PERMISSION_REQUEST: {
                // One denied permission is enough to stop the automatic start; the user is only
                // told to grant permissions and restart.
                if (!hasAllPermissionsGranted(grantResults)) {
                    TextView myTextView = findViewById(R.id.textviewMain);
                    addMessage(myTextView, "\nPermission Denied.\nPlease go to settings to grant permission for this App and restart.\n");
                } else {
                    TextView myTextView = findViewById(R.id.textviewMain);
                    // The main TextView is made scrollable before any messages are appended to it.
                    myTextView.setMovementMethod(new ScrollingMovementMethod());
                    addMessage(myTextView, "App Permission Granted.\n");

                    // Location logging starts before traffic, and performClick runs
                    // buttonStartOnClick, so a run begins as soon as permission is granted.
                    startLocationService();
                    startButton.performClick();
                }
            }
        }
    }

    /**
     * Returns true when no entry equals PERMISSION_DENIED, which includes an empty array.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends msg and scrolls so the last line shows; called on the UI thread from lifecycle
     * methods and AsyncTask callbacks.
     */
    private void addMessage(TextView mTextView, String msg) {
        mTextView.append(msg);
        // find the amount we need to scroll.  This works by
        // asking the TextView's internal layout for the position
        // of the final line and then subtracting the TextView's height
        if (mTextView.getLayout() == null) return;
        // Example: if the text is 900 px tall and the view 600 px high, the view scrolls to y =
        // 300; a negative or zero result scrolls back to the top.
        final int scrollAmount = mTextView.getLayout().getLineTop(mTextView.getLineCount())
                - mTextView.getHeight();
        // if there is no need to scroll, scrollAmount will be <=0
        if (scrollAmount > 0)
            mTextView.scrollTo(0, scrollAmount);
        else
            mTextView.scrollTo(0, 0);
    }

    /**
     * Sends a broadcast whose action is the tag string plus ".MainService.InsertCustomMsg", with
     * the text in the "CustomMsg" extra; MyLocationListener uses it to pass location updates on.
     */
    void request_to_insert_custom_msg(String strMessage) {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.tag)+".MainService.InsertCustomMsg");
        intent.putExtra("CustomMsg", strMessage);
        getApplicationContext().sendBroadcast(intent);
    }

    void startLocationService() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string; Integer.valueOf throws NumberFormatException if it
        // is not a whole number.
        iLocationMinInterval =  Integer.valueOf(sharedPref.getString("option_location_min_interval", getString(R.string.default_option_location_min_interval)));
        this.serviceConnection = new ServiceConnection() {
            @SuppressLint("MissingPermission")
            public void onServiceConnected(ComponentName className, IBinder iBinder) {
                // A new listener is created on each connection; stopLocationService removes it by
                // reference, so the field must still hold this instance.
                listener = new MyLocationListener();
                locationService = ((LocationService.LocalBinder) iBinder).getService();
                // The same listener is registered for both "network" and "gps" with a minimum
                // distance of 0, so only the time interval limits updates; fixes from both
                // providers reach onLocationChanged.
                locationService.locationManager.requestLocationUpdates("network", iLocationMinInterval, 0.0f,listener);
                locationService.locationManager.requestLocationUpdates("gps", iLocationMinInterval, 0.0f, listener);
            }

            public void onServiceDisconnected(ComponentName componentName) {}
        };
        // BIND_AUTO_CREATE creates the service if it is not running. The result is kept so a bind
        // that failed is not unbound later.
        serviceisBound = bindService(new Intent(this, LocationService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
        TextView myTextView = findViewById(R.id.textviewMain);
        addMessage(myTextView, "Bind background location Service.\n");
    }

    void stopLocationService() {
        // Updates are removed before unbinding, while locationService and its manager can still be
        // reached.
        if (this.locationService != null && this.locationService.locationManager != null) {
            this.locationService.locationManager.removeUpdates(this.listener);
        }
        // If startLocationService never ran, serviceConnection is null and nothing is unbound.
        if (this.serviceConnection != null) {
            if (serviceisBound) {
                unbindService(this.serviceConnection);
                serviceisBound = false;
                TextView myTextView = findViewById(R.id.textviewMain);
                addMessage(myTextView, "Unbind background location service.\n");
            }
        }
    }

    /**
     * Opens the file in append mode, writes, and closes on every call. It is called from the UI
     * thread and from background tasks alike; a failure is logged and the line is dropped.
     */
    public void writeToTaskLog(String data) {
        try {
            FileOutputStream fOut = new FileOutputStream(fileTaskLog, true);
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(fOut);
            myOutWriter.append(data);

            // Closing the writer flushes the text into fOut, so the data reaches the file before
            // the stream is closed.
            myOutWriter.close();

            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Splits each .dlf file in src into 25 MB parts with su, deletes an original once its parts
     * add up to its size, then moves every .dlf part into dst under a name that starts with
     * taskStartTime.
     */
    public void collectNsg(File src, File dst) {
        // Returns without changes when src is missing or is not a folder, or when dst is null.
        if (src == null || !src.exists() || !src.isDirectory()) {
            Log.e("Onoff: collectNsg", "Source directory is invalid.");
            return;
        }
        
        if (dst == null) {
            Log.e("Onoff: collectNsg", "Destination directory is null.");
            return;
        }

        // Get files from external nsg directory.
        File[] files = src.listFiles();
        // listFiles returns null when the folder cannot be read.
        if (files == null) {
            Log.e("Onoff: collectNsg", "Failed to list files in source directory.");
            return;
        }

        // Find all .dlf files in the directory
        List<File> dlfFiles = new ArrayList<>();
        // Only regular files whose names end in ".dlf" are split; any other file is left alone.
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(".dlf")) {
                dlfFiles.add(f);
            }
        }

        // Split each .dlf file into smaller chunks
        for (File dlfFile : dlfFiles) {
            // split adds letter suffixes to this prefix. For example, "/x/a.dlf" gives
            // "/x/a.dlf_aa", "/x/a.dlf_ab", and so on.
            String prefix = dlfFile.getAbsolutePath() + "_";
            // shellQuote keeps spaces or quotes in a path from breaking the su command line.
            String splitCmd = "split -b 25M " + shellQuote(dlfFile.getAbsolutePath()) + " " + shellQuote(prefix);
            Log.i("Onoff: collectNsg", "Splitting file: " + splitCmd);
            // executeCommandViaSu waits for split to exit, so every part is complete before the
            // size check below.
            executeCommandViaSu(splitCmd);
        }

        // Delete original .dlf files once their chunks hold all of their bytes
        for (File dlfFile : dlfFiles) {
            // Adds up the sizes of the parts carrying this file's name. Example: a 60 MB original
            // with parts of 25, 25 and 10 MB sums to 60 MB and is deleted. If split made no parts,
            // the sum is 0 and the original is kept.
            long splitBytes = 0;
            for (File chunk : src.listFiles()) {
                if (chunk.getName().startsWith(dlfFile.getName() + "_")) {
                    splitBytes += chunk.length();
                }
            }
            // An empty original is never deleted, because its length must be above 0.
            if (dlfFile.exists() && dlfFile.length() > 0 && splitBytes == dlfFile.length()) {
                boolean deleted = dlfFile.delete();
                if (!deleted) {
                    Log.w("Onoff: collectNsg", "Failed to delete original file: " + dlfFile.getAbsolutePath());
                }
            }
        }

        // Get all files again (including newly created splits)
        files = src.listFiles();

        // Move .dlf files to the destination directory
        for (File f : files) {
            if (!f.isFile()) {
                continue;
            }

            String fileName = f.getName();
            String fileExtension = "";
            // The extension runs from the last dot. For "a.dlf_aa" it is ".dlf_aa", which starts
            // with ".dlf". A name with no dot, or whose only dot is first or last, gets an empty
            // extension and is skipped.
            int i = fileName.lastIndexOf('.');
            if (i > 0 && i < fileName.length() - 1) {
                fileExtension = fileName.substring(i);
            }
            if (fileExtension.startsWith(".dlf")) {
                // Example: part "a.dlf_ab" becomes taskStartTime + ".dlf_ab". If that name already
                // exists in dst, taskStartTime + "_" + "a.dlf_ab" is used.
                String newFileName = taskStartTime + fileExtension;
                if (new File(dst, newFileName).exists()) {
                    newFileName = taskStartTime + "_" + fileName;
                }
                // MoveFile copies the bytes into dst and then deletes the source; a failure is
                // logged and the loop moves on to the next file.
                MoveFile moveFile = new MoveFile(f, dst, newFileName);
                if (!moveFile.execute()) {
                    Log.e("Onoff: collectNsg", "Failed to move file: " + f.getAbsolutePath());
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Settings opens SettingsActivity. The restart and about items consume the click
            // without doing anything.
            case R.id.settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.restart:
                return true;
            case R.id.about:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void runBandwidth(int runtime, String strDownLoadFileUrl, int download_times) {
        // The handle is stored before execute so cancelAllTraffics can cancel it.
        // executeOnExecutor with the AsyncTask pool runs it alongside the other workers instead of
        // queuing it behind them.
        taskDownload = new DownloadTask(this, runtime, strDownLoadFileUrl, download_times);
        taskDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void runPing(int runtime, String[] targetArray, int iPingInterval) {
        // Stored in taskPingTraffic so cancelAllTraffics can cancel it and destroy its ping
        // process.
        taskPingTraffic = new PingTraffic2(this, runtime, targetArray, iPingInterval);
        taskPingTraffic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void runFileUpload(int runtime, String file_upload_size) {
        // Stored in taskUpload so cancelAllTraffics can cancel it; its own timer also cancels it
        // when runtime is positive.
        taskUpload = new FileUpload(this, runtime, file_upload_size);
        taskUpload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void runUDPUpload() {
        // The iperf3 binary is checked or installed on the calling thread, before the worker that
        // runs it is started.
        copyIperfBinary();
        taskUDPUpload = new UDPUploadTask(this);
        taskUDPUpload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void runUDPDownload() {
        copyIperfBinary();
        taskUDPDownload = new UDPDownloadTask(this);
        taskUDPDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void rungetThroughput(Boolean enableTCPDUMP, Boolean start_TCPDUMP, int throughput_interval) {
        // Cancels any earlier monitor first, so only one sampler writes throughput lines and
        // controls tcpdump.
        cancelThroughputMonitor();
        taskGetThroughput = new getThroughput(this, enableTCPDUMP, start_TCPDUMP, throughput_interval);
        taskGetThroughput.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the fixed external package if it is installed; if it is not, nothing happens. Only the
     * throughput monitor started next to it records anything.
     */
    public void fccSpeedTest() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.samknows.fcc");
        if (launchIntent != null) {
            startActivity(launchIntent);
        }
    }

    /**
     * Starts every selected traffic kind at once with the same parameters; a name that is not
     * recognised is logged and skipped.
     */
    private void runCustomized(String[] selected, int runtime, String[] targetArray, int iPingInterval, String strDownLoadFileUrl, int download_times, String file_upload_size) throws InterruptedException, ExecutionException, TimeoutException {
        for (String x: selected) {
            Log.i(getString(R.string.app_name), "Generate customize traffic: "+x);
            switch (x) {
                case "Ping":
                    runPing(runtime, targetArray, iPingInterval);
                    break;
                case "File Download":
                    runBandwidth(runtime, strDownLoadFileUrl, download_times);
                    break;
                case "File Upload":
                    runFileUpload(runtime, file_upload_size);
                    break;
                case "UDP Upload":
                    runUDPUpload();
                    break;
                case "UDP Download":
                    runUDPDownload();
                    break;
                case "External test":
                    fccSpeedTest();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Formats the current UTC offset, including daylight saving. Example: +19800000 ms gives "GMT
     * +05:30\n", and -12600000 ms gives hours 3 and minutes |-210 % 60| = 30, so "GMT -03:30\n".
     */
    public String getCurrentTimezoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());
        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        offset = "GMT " + (offsetInMillis >= 0 ? "+" : "-") + offset + "\n";
        return offset;
    }

    /**
     * Parsing is skipped when "option_isfetchjson" is "No", and a null strJson adds nothing.
     */
    public void jsonParser(String strJson) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String Isfetch = sharedPref.getString("option_isfetchjson", getString(R.string.default_option_fetch));
        if (!Isfetch.equals("No")) {
            if (strJson != null) {
                int size = 0;
                try {
                    JSONObject wholeJsonObj = new JSONObject(strJson);
                    Iterator<String> iteratorTask = wholeJsonObj.keys();
                    // Each key is only counted: entries are fetched by the keys "1", "2", … up to
                    // the number of keys, in that order. Example: {"1":{…},"2":{…}} queues 1 then
                    // 2. With keys "1","2","5", the third lookup for "3" throws, so only the first
                    // two stay queued.
                    while (iteratorTask.hasNext()) {
                        size++;
                        iteratorTask.next();
                        // New entries are appended after any left in the queue from an earlier
                        // run.
                        trafficJsons.add(wholeJsonObj.getJSONObject(""+size));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the lines of device_id.txt at the root of external storage; if the file is missing
     * or unreadable, the list is empty and the exception is printed.
     */
    public ArrayList<String> readFileData()
    {
        File sdcard = Environment.getExternalStorageDirectory();
        ArrayList<String> lists = new ArrayList<String>();
        File file = new File(sdcard,"device_id.txt");
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader in = new BufferedReader(fileReader);
            String line = "";
            while((line = in.readLine()) != null)
            {
                lists.add(line);
            }
            in.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return lists;
    }

    /**
     * True when Wi-Fi or mobile data reports connected. The single | evaluates both calls.
     */
    public boolean checkConnection() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiConnection = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileConnection = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (!(wifiConnection.isConnected() | mobileConnection.isConnected()))
        {
            return false;
        } else {
            return true;
        }
    }

    /**
     * "cellular" turns Wi-Fi off and any other value turns it on. setWifiEnabled only requests the
     * change, which finishes in the background.
     */
    void updateNetworkSetting(String strNetwork) {
        if (strNetwork.equals("cellular")) {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(false);
        } else {
                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifi.setWifiEnabled(true);

        }
    }

    /**
     * Builds one run's settings from preferences, lets a non-null schedule entry override them,
     * writes the settings to the log and screen, and starts waitingBeforeTraffic. A malformed
     * entry is skipped by calling resumeTraffic.
     */
    void generateTraffic(JSONObject traffic) {
        String strApplication, dlFSStr, ulFSStr;
        String networkType = "";
        Log.i(getString(R.string.app_name), "generateTraffic!");
        writeToTaskLog("generateTraffic!\n");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the exact value "No" chooses cellular; any other value, or a missing one, means
        // Wi-Fi.
        if (sharedPref.getString("option_wifi", "Yes").equals("No")) {
            networkType = "cellular";
        } else {
            networkType = "wifi";
        }
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getNetworkOperatorName();
        // When no selection is saved, the default set holds only "Ping".
        Set<String> selections = sharedPref.getStringSet("option_customize_preference", Collections.singleton("Ping"));
        String[] selected = selections.toArray(new String[0]);
        String customizedTraffic = Arrays.toString(selected);
        String strPingTarget = sharedPref.getString("option_ping_target", getString(R.string.default_option_ping_target));
        String[] targetArray = new String[]{strPingTarget};
        String customizedPingTarget = Arrays.toString(targetArray);
        int iPingInterval = Integer.valueOf(sharedPref.getString("option_ping_interval", getString(R.string.default_option_ping_interval)));

        // Milliseconds between samples; getThroughput passes it straight to Thread.sleep.
        int throughput_interval = Integer.valueOf(sharedPref.getString("option_throughput_interval", getString(R.string.default_option_throughput_interval)));

        String strDownLoadFileUrl = sharedPref.getString("option_download_file_url", getString(R.string.default_option_download_file_url));
        String file_upload_size = sharedPref.getString("option_file_upload_size", getString(R.string.default_option_file_upload_size));
        
        // NSG
        strApplication = sharedPref.getString("option_application", getString(R.string.default_option_application));
        String start_nsg = sharedPref.getString("option_nsg", getString(R.string.default_option_nsg));
        
        // NSG control is on only for the exact lowercase value "yes".
        if(start_nsg.equals("yes")) {
            this.control_NSG = true;
        }
        else {
            this.control_NSG = false;
        }

        // PCAP
        String strPcap = sharedPref.getString("option_pcap", getString(R.string.default_option_pcap));
        // -1 means "no limit": workers compare runtime and download_times with > 0, so -1 removes
        // the time and count bounds. iWaittime -1 is later replaced by 1.
        int download_times = -1;
        int runtime = -1;
        Boolean enableTCPDUMP = false;
        
        // Packet capture is on only for the exact value "yes".
        if(strPcap.equals("yes")) {
            enableTCPDUMP = true;
        }

        writeToTaskLog("enableTCPDUMP: "+enableTCPDUMP+"\n");
        int iWaittime = -1;
        String dlSource = "mssn2";
        // The download size label is guessed from text in the URL. Example: ".../file_100M"
        // matches none of the listed sizes and gives "100". A URL with none of them gives "200".
        if (strDownLoadFileUrl.contains("1M")) {
            dlFSStr = "1";
        } else if (strDownLoadFileUrl.contains("5M")) {
            dlFSStr = "5";
        } else if (strDownLoadFileUrl.contains("50M")) {
            dlFSStr = "50";
        } else if (strDownLoadFileUrl.contains("500M")) {
            dlFSStr = "500";
        } else if (strDownLoadFileUrl.contains("100M")) {
            dlFSStr = "100";
        } else {
            dlFSStr = "200";
        }
        // The keyword values "google_cloud", "google_cloud_1" and "google_cloud_2" from
        // preferences are swapped for fixed URLs, and dlSource records where the file is hosted.
        if (strDownLoadFileUrl.equals("google_cloud")) {
            strDownLoadFileUrl = "https://storage.googleapis.com/mperf_download/file_2G";
            dlSource = "google cloud";
        }
        if (strDownLoadFileUrl.equals("google_cloud_1")) {
            strDownLoadFileUrl = "https://storage.googleapis.com/mperf_download/file_2G_1";
            dlSource = "google cloud";
        }
        if (strDownLoadFileUrl.equals("google_cloud_2")) {
            strDownLoadFileUrl = "https://storage.googleapis.com/mperf_download/file_2G_2";
            dlSource = "google cloud";
        }
        // For these two, a keyword found anywhere in the value replaces the whole URL.
        if (strDownLoadFileUrl.contains("azure_cloud")) {
            strDownLoadFileUrl = "https://mperf.file.core.windows.net/mperf/file_2G?sv=2020-08-04&ss=bfqt&srt=sco&sp=rwdlacuptfx&se=2021-10-28T11:30:00Z&st=2021-09-28T03:30:00Z&spr=https,http&sig=YOUR_SAS_SIGNATURE";
            dlSource = "azure";
        }
        if (strDownLoadFileUrl.contains("aws_cloud")) {
            strDownLoadFileUrl = "https://mperf.s3.us-east-2.amazonaws.com/file_2G";
            dlSource = "aws";
        }
        // These host matches change only the dlSource label; the URL stays as it is.
        if (strDownLoadFileUrl.contains("files.example")) {
            dlSource = "mssn";
        }
        if (strDownLoadFileUrl.contains("files3.example")) {
            dlSource = "mssn3";
        }

        // A schedule entry overrides the values above. The keys wifi, traffic, dlFileSize,
        // ulFileSize, pcap, runtime and waitingTime are required; pingTarget, dlTimes and dlSource
        // are optional.
        if (traffic!=null) {
            Boolean wifiFlag = false;
            try {
                // parseBoolean is true only for "true" in any case; any other text selects
                // cellular.
                wifiFlag = Boolean.parseBoolean(traffic.getString("wifi").toLowerCase());
                if (wifiFlag) {
                    networkType = "wifi";
                } else {
                    networkType = "cellular";
                }
                String trafficString = traffic.getString("traffic");
                // Example: "[\"Ping\",\"File Upload\"]" becomes {"Ping","File Upload"} and runs as
                // "Multi tasks". Spaces after commas are kept, and names must match the switch
                // cases exactly.
                String[] trafficArray = string2StringArray(trafficString);
                if (trafficArray.length>1) {
                    strApplication = "Multi tasks";
                    selected = trafficArray;
                } else {
                    // A single name is used as strApplication and must match a case in
                    // launchTrafficTask's switch.
                    strApplication = trafficArray[0];
                }
                customizedTraffic = Arrays.toString(trafficArray);
                dlFSStr = traffic.getString("dlFileSize");
                ulFSStr = traffic.getString("ulFileSize");
                if (traffic.has("pingTarget")) {
                    targetArray = string2StringArray(traffic.getString("pingTarget"));
                    customizedPingTarget = Arrays.toString(targetArray);
                }
                // Any size containing "500" becomes "500". For example, "500M" becomes "500",
                // which is then used in the "file_<size>M" URL.
                if (dlFSStr.contains("500")) {
                    dlFSStr = "500";
                }
                if (traffic.has("dlTimes")) {
                    download_times = Integer.parseInt(traffic.getString("dlTimes"));
                } else {
                    download_times = -1;
                }
                if (traffic.has("dlSource")) {
                    dlSource = traffic.getString("dlSource");
                } else {
                    dlSource = "mssn2";
                }
                
                // dlSource picks the URL. "mssn2" and any unknown source build "file_<size>M" from
                // dlFSStr; an unknown source also drops the download count limit.
                if (dlSource.equals("mssn2")) {
                    strDownLoadFileUrl = "http://files2.example/http_upload_app2go/downloads/file_"+dlFSStr+"M";
                } else if (dlSource.equals("google cloud")) {
                    // Only the sizes listed here change the URL for this source; any other size
                    // keeps the URL chosen from preferences above.
                    if (dlFSStr.equals("1")) {
                        strDownLoadFileUrl = "https://docs.google.com/uc?export=download&id=1OgcHiacJvb3x8kmzWENB5YxQ8gcUAULn";
                    }
                    if (dlFSStr.equals("5")) {
                        strDownLoadFileUrl = "https://docs.google.com/uc?export=download&id=1PiZ9R6pZuq2bZBPmAcq1JkAM3PT6mkr3";
                    }
                    if (dlFSStr.equals("50")) {
                        strDownLoadFileUrl = "https://docs.google.com/uc?export=download&id=1pyrImO66hZp0QTjicMRJokbGDs4vobVo";
                    }
                    if (dlFSStr.equals("100")) {
                        strDownLoadFileUrl = "https://drive.google.com/uc?export=download&id=16nDAFHR9vrGR5cEqalVOP0huE1rPqC2U";
                    }
                    if (dlFSStr.equals("2000")) {
                        strDownLoadFileUrl = "https://storage.googleapis.com/mperf_download/file_2G";
                    }
                } else if (dlSource.equals("mssn")) {
                    strDownLoadFileUrl = "https://files.example/http_download_mperf/file_500M";
                } else if (dlSource.equals("mssn3")) {
                    strDownLoadFileUrl = "http://files3.example/http_upload_app2go/downloads/file_500M";
                } else if (dlSource.equals("dropbox")) {
                    strDownLoadFileUrl = "https://www.dropbox.com/pri/get/file_500M?_download_id=YOUR_DOWNLOAD_ID&_notify_domain=www.dropbox.com&_subject_uid=YOUR_USER_ID&dl=1&w=YOUR_ACCESS_TOKEN";
                } else {
                    download_times = -1;
                    strDownLoadFileUrl = "http://files2.example/http_upload_app2go/downloads/file_"+dlFSStr+"M";
                }
                
                file_upload_size = ulFSStr;
                // Boolean.valueOf gives true only for "true", so a lowercase check is enough.
                enableTCPDUMP =  Boolean.valueOf(traffic.getString("pcap").toLowerCase());
                // Minutes become whole seconds, rounded down. Example: "1.5" gives 90, and "0.01"
                // gives 0, which the workers treat as having no time limit.
                runtime = (int)(Float.valueOf(traffic.getString("runtime"))*60);
                iWaittime = (int)(Float.valueOf(traffic.getString("waitingTime"))*60);
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                Log.i(getString(R.string.app_name), "Json format is not correct, skip to next traffic");
                resumeTraffic();
                return;
            }
        }

        // The network switch happens now; traffic starts only after waitingBeforeTraffic has
        // slept.
        updateNetworkSetting(networkType);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The block's timestamp is in GMT, while the log file name uses local time.
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String currentDateandTime = sdf.format(new Date());
        // Counts runs started since the activity was created, default runs included; Stop does not
        // reset it.
        taskIndex++;
        String strConfig = "taskIndex:"+Integer.toString(taskIndex)+"\n";
        strConfig += currentDateandTime + "\n";
        strConfig += "networkInterface:" + networkType + "\n";
        strConfig += "carrier:" + carrierName + "\n";
        strConfig += "Application:" + strApplication+"\n";
        strConfig += "Customize:" + customizedTraffic+"\n";
        strConfig += "DownloadFileSize:"+ dlFSStr+"\n";
        strConfig += "DownloadFileSource:"+dlSource+"\n";
        strConfig += "DownloadFileTimes:"+ download_times+"\n";
        strConfig += "file_upload_size:" + file_upload_size +"\n";
        strConfig += "PingInterval:" + iPingInterval +"\n";
        strConfig += "ThroughputInterval:" + throughput_interval +"\n";
        strConfig += "PingTarget:" + customizedPingTarget +"\n";
        strConfig += "runTime:"+ runtime+ "\n";
        strConfig += "enableTCPDUMP:"+enableTCPDUMP+ "\n";
        strConfig += "waitTime:" + iWaittime + "\n";

        writeToTaskLog(strConfig);
        Log.i(getString(R.string.app_name), "before myTextView");
         TextView myTextView = findViewById(R.id.textviewMain);
         addMessage(myTextView, strConfig);
        // -1 is left only when there is no schedule entry. It becomes 1, and waitingBeforeTraffic
        // adds 1 more, so the wait is 2 seconds.
        if (iWaittime == -1) {
            iWaittime = 1;
        }
        addMessage(myTextView, "Wait seconds before generate traffic: " + iWaittime + "\n");
        Log.i(getString(R.string.app_name), "before waitingBeforeTraffic");
        // Every setting is passed to the task as its own value, so preference changes during the
        // wait do not affect this run.
        taskWaitingBeforeTraffic = new waitingBeforeTraffic(this, iWaittime, strApplication, runtime, targetArray, iPingInterval, enableTCPDUMP, start_TCPDUMP, throughput_interval, strDownLoadFileUrl, download_times, file_upload_size,selected);
        taskWaitingBeforeTraffic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on the UI thread from waitingBeforeTraffic. It starts the traffic for strApplication,
     * then a new throughput monitor, then the timer that moves the queue on.
     */
    void launchTrafficTask(String strApplication, int runtime, String[] targetArray, int iPingInterval, Boolean enableTCPDUMP, Boolean start_TCPDUMP, int throughput_interval, String strDownLoadFileUrl, int download_times, String file_upload_size, String[] selected) throws InterruptedException, TimeoutException, ExecutionException {
        Log.i(getString(R.string.app_name), "launch traffic:" + strApplication);
        switch (strApplication) {
            case "Ping":
                runPing(runtime, targetArray, iPingInterval);
                rungetThroughput(enableTCPDUMP, start_TCPDUMP, throughput_interval);
                break;
            case "File Download":
                runBandwidth(runtime, strDownLoadFileUrl, download_times);
                rungetThroughput(enableTCPDUMP, start_TCPDUMP, throughput_interval);
                break;
            case "File Upload":
                runFileUpload(runtime, file_upload_size);
                rungetThroughput(enableTCPDUMP, start_TCPDUMP, throughput_interval);
                break;
            case "UDP Upload":
                runUDPUpload();
                rungetThroughput(enableTCPDUMP, start_TCPDUMP, throughput_interval);
                break;
            case "UDP Download":
                runUDPDownload();
                rungetThroughput(enableTCPDUMP, start_TCPDUMP, throughput_interval);
                break;
            case "External test":
                fccSpeedTest();
                rungetThroughput(enableTCPDUMP, start_TCPDUMP, throughput_interval);
                break;
            case "Multi tasks":
                runCustomized(selected, runtime, targetArray, iPingInterval, strDownLoadFileUrl, download_times, file_upload_size);
                rungetThroughput(enableTCPDUMP, start_TCPDUMP, throughput_interval);
                break;
            // An unknown application starts no traffic, but the timer below still runs, so the
            // queue moves on after runtime + 3 seconds.
            default:
                break;
        }
        // Not stored in a field, so cancelAllTraffics does not cancel it. After Stop it still
        // calls resumeTraffic, which then finds the queue cleared.
        waitinginTraffic taskWaitingInTraffic = new waitinginTraffic(this, runtime);
        taskWaitingInTraffic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Run counter written into each settings block; generateTraffic increments it before
     * formatting.
     */
    int taskIndex = 0;
    /**
     * Takes the next schedule entry and runs it, or reports that the schedule is done. It is
     * called after the fetch, after each run's timer, and when a malformed entry is skipped.
     */
    void resumeTraffic() {
        writeToTaskLog("resumeTraffic\n");
        TextView myTextView = findViewById(R.id.textviewMain);
        addMessage(myTextView, "resumeTraffic\n");
        if (trafficJsons.isEmpty()) {
            addMessage(myTextView, "All scheduled traffic is generated.\n");
        } else {
            JSONObject traffic = trafficJsons.get(0);
            // The entry is removed before generateTraffic runs, so an entry that fails to parse is
            // not tried again.
            trafficJsons.remove(0);
            addMessage(myTextView, "Going to generate traffic following online scheduler......\n");
            generateTraffic(traffic);
        }
    }

    /**
     * Removes every "[", "]" and double quote, then splits on commas. Example: "[\"a\",\"b\"]"
     * gives {"a","b"}, and "x" gives {"x"}.
     */
    public String[] string2StringArray(String ts) {
        return ts.replace("[", "").replace("]", "").replace("\"", "").split(",");
    }

    public void buttonStartOnClick(View view) {
        writeToTaskLog("buttonStartOnClick\n");
        Log.i(getString(R.string.app_name), "Start onClick()");

        // Get current date and time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss_SSS");
        // Local time down to the millisecond. It names this run's pcap file and the moved .dlf
        // files.
        taskStartTime = sdf.format(new Date());
        Log.i(getString(R.string.app_name), "Task Starts at" + taskStartTime);

        //Prepare to generate traffic without waiting
        cancelAllTraffics();
        startButton.setEnabled(false);
        stopButton.setEnabled(true);
        JsonTask jsonTask = new JsonTask();
        // The fetch runs in the background; its onPostExecute decides between the queued schedule
        // and a single run from preferences.
        jsonTask.execute();
    }

    /**
     * cancel(true) interrupts the sampler's sleep, and its loop then stops tcpdump. Download and
     * upload call this from their own threads when they finish.
     */
    void cancelThroughputMonitor() {
        writeToTaskLog("cancelThroughputMonitor\n");
        if (taskGetThroughput != null) {
            if (!taskGetThroughput.isCancelled()) {
                // The field is set to null only after a successful cancel here; a monitor that was
                // already cancelled keeps its reference.
                taskGetThroughput.cancel(true);
                taskGetThroughput = null;
                Log.i(getString(R.string.app_name), "Finish monitoring traffic throughput");
            }
        }
    }

    /**
     * Cancels the pending wait, the throughput monitor, ping (and its process), download and
     * upload. The UDP iperf3 tasks are not touched here; Stop and onDestroy end them with pkill.
     */
    void cancelAllTraffics() {
        writeToTaskLog("cancelAllTraffics\n");
        cancelThroughputMonitor();
        if (taskWaitingBeforeTraffic != null) {
            // A wait that is cancelled before it finishes never reaches onPostExecute, so its
            // traffic never starts.
            taskWaitingBeforeTraffic.cancel(true);
            taskWaitingBeforeTraffic = null;
        }
        if (taskPingTraffic != null) {
            if (!taskPingTraffic.isCancelled()) {
                taskPingTraffic.cancel(true);
                taskPingTraffic = null;
                // Cancelling the AsyncTask does not end the external ping, so the Process is
                // destroyed as well.
                if (processPing != null) {
                    processPing.destroy();
                }
            }
        }
        if (taskDownload != null) {
            if (!taskDownload.isCancelled()) {
                taskDownload.cancel(true);
                taskDownload = null;
            }
        }
        if (taskUpload != null) {
            if (!taskUpload.isCancelled()) {
                taskUpload.cancel(true);
                taskUpload = null;
            }
        }
    }

    /**
     * Clears the queue first, so a waitinginTraffic that is still pending finds nothing left to
     * run. It also turns Wi-Fi back on, since a cellular run may have turned it off.
     */
    public void buttonStopOnClick(View view) {
        writeToTaskLog("buttonStopOnClick\n");
        Log.i(getString(R.string.app_name), "Stop onClick()");
        trafficJsons.clear();
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        cancelAllTraffics();
        // If NSG enable == True then
        if(this.control_NSG) {
            // Stop NSG (QuickTest)
            executeCommandViaSu("am force-stop com.qtrun.QuickTest");
        }
        startButton.setEnabled(true);
        stopButton.setEnabled(false);
        // Ending iperf3 closes its output, which ends the UDP tasks' read loops and lets them
        // finish.
        String strCommand = "pkill iperf3";
        executeCommandViaSuAsyncProcess(strCommand);
    }

    /**
     * Creates targetFile with fileLength units of zero bytes, writing in chunks. Returns false on
     * an IOException.
     */
    public boolean createFile(String targetFile, long fileLength, FileUnit unit) {

        long KBSIZE = 1024;
        long MBSIZE1 = 1024 * 1024;
        long MBSIZE10 = 10 * 1024 * 1024;

        switch (unit) {
            case KB:
                fileLength *= KBSIZE;
                break;
            case MB:
                fileLength *= (KBSIZE * KBSIZE);
                break;
            case GB:
                fileLength *= (KBSIZE * KBSIZE * KBSIZE);
                break;
            default:
                break;
        }

        FileChannel fc = null;
        FileOutputStream fos = null;
        File file = new File(targetFile);

        try {
            file.createNewFile();

            // Chunk size grows with the file: up to 1 KB is written in one go, over 1 KB uses 1 KB
            // chunks, over 1 MB uses 1 MB, and over 10 MB uses 10 MB.
            long byteWrite = fileLength;
            if (fileLength > KBSIZE) {
                byteWrite = KBSIZE;
            }
            if (fileLength > MBSIZE1) {
                byteWrite = MBSIZE1;
            }
            if (fileLength > MBSIZE10) {
                byteWrite = MBSIZE10;
            }
            // Calculate how many times here the write need to loop
            long repeat = fileLength / byteWrite;
            long remain = fileLength % byteWrite;
            fos = new FileOutputStream(file);
            fc = fos.getChannel();
            for (int i = 0; i < repeat; i++) {
                // ByteBuffer.allocate returns a buffer filled with zeros, so the file content is
                // all zero bytes.
                ByteBuffer bb = ByteBuffer.allocate((int) byteWrite);
                fc.write(bb);
            }
            if (remain != 0) {
                ByteBuffer bb = ByteBuffer.allocate((int) remain);
                fc.write(bb);
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;

        } finally {
            // Closing the stream also closes its channel.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Uploads testfile as a multipart form. It first reads a csrftoken cookie from one request,
     * then POSTs the token as both a cookie and a form field. Returns false if there is no token,
     * on an IOException, or if the task is cancelled.
     */
    private boolean postFile(File testfile, FileUpload task) {
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 1024; //size here
        String strCSRF = null;
        try {
            URL url = new URL("http://control.example/dumbupload");
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
            // getHeaderFields sends this first request and returns the response headers.
            List<String> listCookies = httpUrlConnection.getHeaderFields().get("Set-Cookie");
            if (listCookies != null) {
                for (String strCookie:listCookies) {
                    if (strCookie.contains("csrftoken")) {
                        // Example: "csrftoken=abc; Path=/" splits on ";" and then "=", giving
                        // "abc".
                        String[] strTmpArray = strCookie.split(";");
                        String[] tmpCookie = strTmpArray[0].split("=");
                        strCSRF = tmpCookie[1];
                        break;
                    }
                }
            }
            if (strCSRF == null) {
                return false;
            }
            httpUrlConnection.disconnect();
            // A new connection is opened because the first one has already sent its request and
            // cannot be made into a POST.
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setDoOutput(true);

            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Cookie", "csrftoken=" + strCSRF);
            httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());
            // Each part starts with "--" plus the boundary. The token field comes first, then the
            // file part.
            request.writeBytes(twoHyphens + boundary + lineEnd);
            request.writeBytes("Content-Disposition: form-data; name=\"csrfmiddlewaretoken\"" + lineEnd);
            request.writeBytes(lineEnd);
            request.write(strCSRF.getBytes());
            request.writeBytes(lineEnd);

            // This for post the file.
            request.writeBytes(twoHyphens + boundary + lineEnd);
            Log.i(getString(R.string.app_name), "http connected" );
            request.writeBytes("Content-Disposition: form-data; name=\"Uploadfile\"; filename=\""
                    + testfile.getName() + "\"" + lineEnd);

            request.writeBytes("Content-Type: application/octet-stream" + lineEnd);

            request.writeBytes(lineEnd);
            FileInputStream fileInputStream = new FileInputStream(testfile);
            // For a local file, available() reports the bytes left, and each chunk holds at most
            // 1024 of them.
            bytesAvailable = fileInputStream.available();

            bufferSize = Math.min(bytesAvailable, maxBufferSize);

            buffer = new byte[bufferSize];

            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            // At the end of the file available() is 0, so bufferSize is 0 and read(buffer, 0, 0)
            // returns 0, which ends the loop.
            while (bytesRead > 0) {
                // Cancellation is checked every chunk, so the runtime timer can stop a large
                // upload partway through.
                if (task.isCancelled()) {
                    request.close();
                    fileInputStream.close();
                    httpUrlConnection.disconnect();
                    return false;
                }
                request.write(buffer, 0, bufferSize);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);

                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            fileInputStream.close();

            request.writeBytes(lineEnd);
            // The final boundary line closes the multipart body.
            request.writeBytes(twoHyphens + boundary + lineEnd);
            // Close the streams
            request.flush();
            request.close();
            // Reading the status code makes the request finish; the code itself is not used.
            httpUrlConnection.getResponseCode();
            httpUrlConnection.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Uploads the A.txt file that FileUpload.doInBackground created. postFile's result is not
     * checked, so the caller's loop simply posts again.
     */
    private void getFileandPost(FileUpload task) {
        String file_upload_size = task.file_upload_size;
        File testfile = new File(Environment.getExternalStorageDirectory(), "A.txt");
        Log.i(getString(R.string.app_name), "Start to upload " + file_upload_size + "M test file: " + testfile.getAbsolutePath());
        task.doProgress("Upload " + file_upload_size + "M test file: " + testfile.getAbsolutePath());
        postFile(testfile, task);
    }

    /**
     * Starts "su -c command" and returns without waiting, or returns null if the process cannot be
     * started. Callers that keep the Process read its output or destroy it later.
     */
    private Process executeCommandViaSuAsyncProcess(String command) {
        try {
            Process localProcess = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            writeToTaskLog("executeCommandViaSuAsyncProcess success!\n");
            return localProcess;
        } catch ( IOException e) {
            writeToTaskLog("executeCommandViaSuAsyncProcess fail!\n");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs "su -c command", waits for it to exit, and returns its standard output, or "" if it
     * fails. Standard error is not read, so the "ls" checks find the name only when the file
     * exists.
     */
    private static String executeCommandViaSu(String command) {
        String out = "";
        try {
            final Process su = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            su.waitFor();
            InputStream in = su.getInputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out += new String(buffer, 0, read);
            }
            su.destroy();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return out;

    }

    /**
     * Wraps value in single quotes for the shell and turns each embedded quote into '\''. Example:
     * it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Sleeps while the current run lasts, then starts the next schedule entry on the UI thread.
     */
    private class waitinginTraffic extends AsyncTask<Void, Void, Void> {
        private Context context;
        int runtime;
        public waitinginTraffic(Context context, int runtime) {
            this.context = context;
            this.runtime = runtime;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Example: runtime 90 gives 93 seconds. runtime -1 (no limit) gives 2 seconds, so
                // the next entry can start while unbounded traffic is still running.
                Thread.sleep((this.runtime+3)*1000);
            } catch (InterruptedException ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            resumeTraffic();
        }
    }

    /**
     * Holds one run's settings during the wait before traffic. It is cancelled by
     * cancelAllTraffics, and a cancelled task gets onCancelled instead of onPostExecute.
     */
    private class waitingBeforeTraffic extends AsyncTask<Void, Void, Void> {
        private Context context;
        int runtime;
        String strApplication;
        String[] targetArray;
        int iPingInterval;
        Boolean enableTCPDUMP;
        Boolean start_TCPDUMP;
        int throughput_interval;
        String strDownLoadFileUrl;
        int download_times;
        String file_upload_size;
        String[] selected;
        int iWaittime;
        public waitingBeforeTraffic(Context context, int iWaittime, String strApplication, int runtime, String[] targetArray, int iPingInterval, Boolean enableTCPDUMP, Boolean start_TCPDUMP, int throughput_interval, String strDownLoadFileUrl, int download_times, String file_upload_size, String[] selected) {
            this.context = context;
            this.strApplication = strApplication;
            this.runtime = runtime;
            this.targetArray = targetArray;
            this.iPingInterval = iPingInterval;
            this.enableTCPDUMP = enableTCPDUMP;
            this.start_TCPDUMP = start_TCPDUMP;
            this.throughput_interval = throughput_interval;
            this.strDownLoadFileUrl = strDownLoadFileUrl;
            this.download_times = download_times;
            this.file_upload_size = file_upload_size;
            this.selected = selected;
            this.iWaittime = iWaittime;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.i(getString(R.string.app_name), "waitingBeforeTraffic doInBackground");
            try {
                // Sleeps one second more than iWaittime. Example: 60 gives 61 seconds.
                Thread.sleep((this.iWaittime+1)*1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.i(getString(R.string.app_name),"waitingBeforeTraffic onPostExecute");
            super.onPostExecute(aVoid);
            try {
                // When NSG control is on, the fixed external package is launched just before the
                // traffic starts.
                if(control_NSG) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.qtrun.QuickTest");
                    if (launchIntent != null) {
                        startActivity(launchIntent);//null pointer check in case package name was not found
                    }
                }
                // Runs on the UI thread, which launchTrafficTask needs for the UI updates and
                // AsyncTask starts it triggers.
                launchTrafficTask(strApplication, runtime, targetArray, iPingInterval, enableTCPDUMP, start_TCPDUMP, throughput_interval, strDownLoadFileUrl, download_times, file_upload_size, selected);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches this device's schedule over HTTP in the background. onPostExecute queues the
     * schedule, or falls back to a single run from preferences.
     */
    private class JsonTask extends AsyncTask<Void, Void, String> {

        protected String doInBackground(Void... args) {
            // Returns null with no network, with no device id (get(0) on an empty list throws and
            // is caught), or on any HTTP or read error.
            if (checkConnection()) {
                try {
                    String device_id = readFileData().get(0);
                    Log.i("device_id", device_id);
                    // The device id is the first line of device_id.txt, added to the end of the
                    // path.
                    String jsonUrl = "http://control.example/remote_control/mperfjson/" + device_id;
                    Log.i("jsonurl", jsonUrl);
                    URL url = new URL(jsonUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    InputStream stream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    StringBuffer buffer = new StringBuffer();
                    String line = "";
                    // Lines are joined again with "\n"; JSON parsing does not depend on line
                    // breaks.
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line + "\n");
                    }
                    reader.close();
                    connection.disconnect();
                    return buffer.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i(getString(R.string.app_name), "fetch Json: " + result);
            // A null result adds nothing, so an empty queue leads to one run from preferences,
            // generateTraffic(null).
            jsonParser(result);
            if (!trafficJsons.isEmpty()) {
                resumeTraffic();
            } else {
                generateTraffic(null);
            }
        }

    }

    /**
     * Uploads the same zero-filled file again and again until runtime passes or the task is
     * cancelled; a CountDownTimer cancels it from the UI thread when runtime runs out.
     */
    private class FileUpload extends AsyncTask<Void, String, Void> {

        Activity thisActivity;
        int runtime;
        String file_upload_size;
        FileUpload instance;
        long start;
        CountDownTimer cdt;

        FileUpload(Activity activity, int runtime, String file_upload_size) {
            thisActivity = activity;
            this.runtime = runtime;
            this.file_upload_size = file_upload_size;
            instance = this;
            // Built in the constructor on the UI thread. It logs the remaining time every 5
            // seconds, and onFinish cancels the task with an interrupt.
            this.cdt = new CountDownTimer(this.runtime*1000, 5000) {
                public void onTick(long millisUntilFinished) {
                    Log.i(getString(R.string.app_name), "Uplink Traffic Time Remained: " + millisUntilFinished / 1000.0);
                }
                public void onFinish() {
                    instance.cancel(true);
                }
            };
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(thisActivity, "Uploading is cancelled: ", Toast.LENGTH_LONG).show();
            // Stops the timer so it does not fire after the task has been cancelled some other
            // way.
            this.cdt.cancel();
        }

        @Override
        protected Void doInBackground(Void... params) {
            //Create temp file
            int fileSize = Integer.parseInt(this.file_upload_size);
            createFile(new File(Environment.getExternalStorageDirectory(), "A.txt").getAbsolutePath(), fileSize, FileUnit.MB);
            start = Calendar.getInstance().getTimeInMillis();
            while (!isCancelled()) {
                getFileandPost(this);
                long now = Calendar.getInstance().getTimeInMillis();
                // With runtime <= 0 there is no time limit, and posting goes on until the task is
                // cancelled.
                if ((now - start > this.runtime*1000) && (this.runtime>0)) {
                    break;
                }
            }
            // The throughput monitor is stopped when uploading ends, so the sampling covers this
            // traffic.
            cancelThroughputMonitor();
            return null;
        }

        void doProgress(String msg) {
            publishProgress(msg);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The timer is started only for a positive runtime; otherwise only a cancel ends the
            // upload.
            if (runtime>0) {
                cdt.start();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Downloads the file again and again, overwriting one local file, until runtime passes, the
     * download count is reached, the task is cancelled, or the server returns a status other than
     * 200.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, String> {

        private Context context;
        private PowerManager.WakeLock mWakeLock;
        int runtime;
        String strDownLoadFileUrl;
        int download_times;
        /**
         * The next elapsed second at which progress is logged; it moves forward 5 seconds after
         * each log line.
         */
        int runtime_already = 5;

        public DownloadTask(Context context, int runtime, String strDownLoadFileUrl, int download_times) {
            this.context = context;
            this.runtime = runtime;
            this.strDownLoadFileUrl = strDownLoadFileUrl;
            this.download_times = download_times;
        }

        static final String pass = "pass";

        @Override
        protected String doInBackground(Void... params) {

            Log.i(getString(R.string.app_name), "Generate Download traffic");
            // Taken once, so runtime covers all download rounds together, not each round.
            long start = Calendar.getInstance().getTimeInMillis();
            String filePath = getString(R.string.path_download_temp);
            int download_time = 0;
            while (!isCancelled()) {
                Log.i(getString(R.string.app_name), "Another round of file downloading");
                Log.i("download_times", Integer.toString(download_times));
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(this.strDownLoadFileUrl);
                    Log.i("downloadurl", this.strDownLoadFileUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.i("httpresponse", "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                        // A status other than 200 ends the whole task, even if runtime has not
                        // passed.
                        return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                    } else {
                        Log.i(pass, pass);
                    }

                    // this will be useful to display download percentage might be -1: server did not report the length
                    int fileLength = connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();
                    output = new FileOutputStream(new File(filePath));

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // allow canceling with back button
                        if (isCancelled()) {
                            input.close();
                            break;
                        }
                        // Calculate the runtime
                        long now = Calendar.getInstance().getTimeInMillis();
                        // Example: after 5.2 seconds it logs "Past runtime = 5" and moves the next
                        // log mark to 10 seconds.
                        if (now - start > (this.runtime_already) * 1000) {
                            Log.i("mperf dl", "Past runtime = " + (now - start) / 1000);
                            this.runtime_already += 5;
                        }
                        // The time limit is also checked inside the read loop, so a long file is
                        // cut off when runtime passes.
                        if ((this.runtime > 0) && ((now - start) > this.runtime * 1000)) {
                            input.close();
                            break;
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                            publishProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }

                    // One round of downloading is finished
                    long now = Calendar.getInstance().getTimeInMillis();
                    download_time += 1;
                    Log.i("download_time",Integer.toString(download_time));
                    // After each round, the task stops if runtime has passed or, with a positive
                    // download_times, once that many rounds are done. Example: download_times 3
                    // with runtime -1 gives three complete downloads.
                    if ((this.runtime > 0) && ((now - start) > this.runtime * 1000)) {
                        input.close();
                        break;
                    } else if ((this.download_times > 0) && (download_time >= this.download_times)) {
                        input.close();
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("mperf dl", "exception");
                    long now = Calendar.getInstance().getTimeInMillis();
                    // After an error the next round retries, unless runtime has passed. With
                    // runtime <= 0 it keeps retrying until the task is cancelled.
                    if ((this.runtime > 0) && ((now - start) > this.runtime * 1000)) {
                        break;
                    }
                } finally {
                    // Streams and the connection are closed every round, whatever ended that
                    // round.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }
                    if (connection != null)
                        connection.disconnect();
                }

            }
            // The throughput monitor is stopped when downloading ends.
            cancelThroughputMonitor();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running during the transfer. It is released in
            // onPostExecute or onCancelled, and AsyncTask calls exactly one of the two.
            this.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            this.mWakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            this.mWakeLock.release();
            TextView myTextView = findViewById(R.id.textviewMain);
            addMessage(myTextView, "Complete generating download traffic.\n");
        }

        @Override
        protected void onCancelled(String result) {
            this.mWakeLock.release();
        }

    }

    /**
     * Samples device-wide receive and transmit rates every throughput_interval ms and logs them in
     * GMT. When both tcpdump flags are set, it also starts tcpdump before sampling and stops it
     * after cancellation.
     */
    private class getThroughput extends AsyncTask<Void, String, Void> {
        private Context context;
        private Boolean enableTCPDUMP, start_TCPDUMP;
        int throughput_interval;
        getThroughput(Context context, Boolean enableTCPDUMP, Boolean start_TCPDUMP, int throughput_interval) {
            this.context = context;
            this.enableTCPDUMP = enableTCPDUMP;
            this.start_TCPDUMP = start_TCPDUMP;
            this.throughput_interval = throughput_interval;
        }

        protected Void doInBackground(Void... voids) {
            NetSpeed netspeed = new NetSpeed();
            // The baseline is taken before the loop, so the first sample measures traffic since
            // the monitor started.
            netspeed.lastTimeStamp = System.currentTimeMillis();
            netspeed.lastTotalRxBytes = netspeed.getTotalRxBytes();
            netspeed.lastTotalTxBytes = netspeed.getTotalTxBytes();

            if (enableTCPDUMP) {
                if (start_TCPDUMP) {
                    // Start TCPDUMP
                    startTCPDUMP();
                }
            }

            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
            while (!isCancelled()) {
                try {
                    // cancel(true) interrupts this sleep. One more sample is still written before
                    // the loop condition sees the cancel.
                    Thread.sleep(this.throughput_interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                netspeed.getNetSpeed();
                String downSpeed = String.valueOf(netspeed.downspeed) + " kB/s";
                String upSpeed = String.valueOf(netspeed.upspeed) + " kB/s";
                String currentDateandTime = sdf.format(new Date());
                writeToTaskLog(currentDateandTime + "\t" + "[Downlink]" + "\t" + downSpeed + "\n");
                writeToTaskLog(currentDateandTime + "\t" + "[Uplink]" + "\t" + upSpeed + "\n");
            }

            // tcpdump is stopped only once the loop has ended, which happens only after
            // cancellation.
            if (enableTCPDUMP) {
                if (start_TCPDUMP) {
                    // Stop TCPDUMP
                    killTCPDUMP();
                }
            }

            return null;
        }
    }

    /**
     * Runs the system ping through su at the first target, with a deadline set by runtime, and
     * copies its output into the log until the process ends or is destroyed.
     */
    private class PingTraffic2 extends AsyncTask<Void, Integer, String> {

        private Context context;
        int runtime;
        String[] targetArray;
        int iPingInterval;

        public PingTraffic2(Context context, int runtime, String[] targetArray, int iPingInterval) {
            this.context = context;
            this.runtime = runtime;
            this.targetArray = targetArray;
            this.iPingInterval = iPingInterval;
        }

        @Override
        protected String doInBackground(Void... voids) {
            Log.i(getString(R.string.app_name), "Generate ping traffic");

            String strCommand = "ls /system/bin/ping";
            // ls prints the path to standard output only when ping exists; the result is only
            // logged.
            if(executeCommandViaSu(strCommand).contains("ping")){
                Log.v(getString(R.string.app_name),"ping exists");
                writeToTaskLog("ping exists\n");
            }
            else{
                Log.v(getString(R.string.app_name),"ping not exists");
                writeToTaskLog("ping not exists\n");
            }

            String strPingTarget = this.targetArray[0];
            Log.v("onoff", "start ping");

            // Example: runtime 90 gives "/system/bin/ping -c 1000000 -w 90 'host'". With runtime
            // <= 0 there is no -w, and ping runs until it is destroyed or reaches its count.
            String pingcmd = "/system/bin/ping -c 1000000 " + (this.runtime > 0 ? "-w " + this.runtime + " " : "") + shellQuote(strPingTarget);
            Log.v(getString(R.string.app_name), pingcmd);
            writeToTaskLog(pingcmd+"\n");
            // Stored in the shared field so cancelAllTraffics can destroy it; a null return makes
            // the read below throw into the catch.
            processPing = executeCommandViaSuAsyncProcess(pingcmd);
            writeToTaskLog("ping after executeCommandViaSuAsyncProcess\n");

            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(processPing.getInputStream()));
                int read;
                char[] buffer = new char[4096];
                // Blocks until ping exits or is destroyed; each chunk read is logged with a
                // newline added.
                while ((read = reader.read(buffer)) > 0)
                {
                    writeToTaskLog(new String(buffer, 0, read) + '\n');
                }
                reader.close();
            } catch( Exception e)
            {
                writeToTaskLog("ping fail!\n");
                e.printStackTrace();
            }
            writeToTaskLog("ping ends\n");

            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }

    /**
     * Measures reachability with InetAddress.isReachable instead of the system ping. Every
     * iPingInterval ms it probes each target with a 1000 ms timeout and logs the latency, or
     * 1000000 if the target is unreachable, or 2000000 on an IOException.
     */
    private class PingTraffic extends AsyncTask<Void, String, Void> {

        private Context context;
        int runtime;
        String[] targetArray;
        int iPingInterval;

        public PingTraffic(Context context, int runtime, String[] targetArray, int iPingInterval) {
            this.context = context;
            this.runtime = runtime;
            this.targetArray = targetArray;
            this.iPingInterval = iPingInterval;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.i(getString(R.string.app_name), "Generate Ping traffic");
            Calendar c = Calendar.getInstance();
            long startPing = c.getTimeInMillis();
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));

            long high_latency = 0;
            while (!isCancelled()) {
                long begin = 0;
                try {
                    Thread.sleep(iPingInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    Calendar cc = Calendar.getInstance();
                    for (String strPingTarget: targetArray) {
                        Calendar c1 = Calendar.getInstance();
                        begin = c1.getTimeInMillis();
                        long latency = 0;
                        if (InetAddress.getByName(strPingTarget).isReachable(1000)) {
                            c1 = Calendar.getInstance();
                            long end = c1.getTimeInMillis();
                            latency = end - begin;
                            // Counts probes slower than 200 ms.
                            if (latency > 200) {
                                high_latency += 1;
                            }
                            publishProgress("Background traffic: " + strPingTarget + " is reachable: "+ latency);
                        } else {
                            publishProgress("Background traffic: " + strPingTarget + " is not reachable");
                            latency = 1000000;
                            publishProgress("latency: " + strPingTarget + latency);
                        }
                        String currentDateandTime = sdf.format(new Date());
                        writeToTaskLog(currentDateandTime+"\t"+"[latency]"+"\t"+strPingTarget + "\t" + latency + "\n");
                        Log.i("ping", "Ping duration: " + (begin - startPing) + "ms");
                        // Stops once a probe begins more than runtime seconds after the start.
                        // Example: runtime 60 returns after the first probe that starts after 60
                        // seconds.
                        if ((runtime > 0) && (runtime*1000 < begin - startPing)) {
                            return null;
                        }
                    }
                    if ((runtime > 0) && (runtime * 1000 < begin - startPing)) {
                        return null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    String currentDateandTime = sdf.format(new Date());
                    publishProgress("Exception while pinging...");
                    writeToTaskLog(currentDateandTime+"\t"+"[latency]"+"\t2000000\n");
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            TextView myTextView = findViewById(R.id.textviewMain);
            addMessage(myTextView, values[0] + '\n');
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            publishProgress("Compete generating ping traffic");
        }
    }

    /**
     * Runs iperf3 as a UDP client sending to the configured server through su, and logs its output
     * until the process ends, usually when Stop or onDestroy runs pkill.
     */
    private class UDPUploadTask extends AsyncTask<Void, Integer, String> {

        private Context context;
        private PowerManager.WakeLock mWakeLock;
        int runtime;
        String strDownLoadFileUrl;
        int download_times;
        int runtime_already = 5;

        public UDPUploadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... voids) {
            Log.i(getString(R.string.app_name), "Generate UDP Upload traffic");

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
            String udp_server = sharedPref.getString("option_udp_server", getString(R.string.default_udp_server));
            String udp_uplink_port = sharedPref.getString("option_udp_uplink_port", getString(R.string.default_udp_uplink_port));
            // Bandwidth is in megabits: the default "100" becomes "100M" on the command line.
            String udp_uplink_bandwidth = sharedPref.getString("option_udp_uplink_bandwidth", "100");
            Log.v("onoff","start iperf3 in udp");
            String strCommand = "chmod a+x /data/data/edu.gallavan.cs.mssn.onoff/files/iperf3";
            executeCommandViaSu(strCommand);

            checkIperfBinary();

            // -t 86400 keeps iperf3 sending for a day unless it is killed, and -l 1200B sets the
            // datagram size.
            String uplinkCmd = "/data/data/edu.gallavan.cs.mssn.onoff/files/iperf3 -c " + shellQuote(udp_server) + " -p " + shellQuote(udp_uplink_port) +" -u -b "+ shellQuote(udp_uplink_bandwidth + "M") +" -t 86400 -l 1200B";
            Log.v(getString(R.string.app_name), uplinkCmd);
            writeToTaskLog(uplinkCmd+"\n");
            // The process is started asynchronously and kept in processUDPuplink, and its output
            // is read below.
            processUDPuplink = executeCommandViaSuAsyncProcess(uplinkCmd);
            try {
                InputStream stdout = processUDPuplink.getInputStream();
                byte[] buffer = new byte[1024];
                while (true) {
                       int read = stdout.read(buffer);
                       if (read <= 0) {
                             break;
                       }
                       String out = new String(buffer, 0, read);
                       writeToTaskLog(out+"\n");
                }
            } catch (Exception e) {
                 e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
            this.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // The wake lock is released in onPostExecute once iperf3's output has ended.
            this.mWakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            this.mWakeLock.release();
            TextView myTextView = findViewById(R.id.textviewMain);
            addMessage(myTextView, "Complete generating download traffic.\n");
        }

    }

    /**
     * Like UDPUploadTask, but -R makes the server send to the device. The bandwidth preference key
     * is different and its unit is kilobits.
     */
    private class UDPDownloadTask extends AsyncTask<Void, Integer, String> {

        private Context context;
        private PowerManager.WakeLock mWakeLock;
        int runtime;
        String strDownLoadFileUrl;
        int download_times;
        int runtime_already = 5;

        public UDPDownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Void... voids) {
            Log.i(getString(R.string.app_name), "Generate UDP Download traffic");

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
            String udp_server = sharedPref.getString("option_udp_server", getString(R.string.default_udp_server));
            String udp_downlink_port = sharedPref.getString("option_udp_downlink_port", getString(R.string.default_udp_downlink_port));
            String udp_downlink_bandwidth = sharedPref.getString("option_udp_bandwidth", "100");
            Log.v("onoff","start iperf3 in udp");
            String strCommand = "chmod a+x /data/data/edu.gallavan.cs.mssn.onoff/files/iperf3";
            executeCommandViaSu(strCommand);

            checkIperfBinary();

            // Example: the default "100" becomes "100K", so the server sends 100 kbit/s of
            // 1200-byte datagrams.
            String downlinkCmd = "/data/data/edu.gallavan.cs.mssn.onoff/files/iperf3 -c " + shellQuote(udp_server) + " -p " + shellQuote(udp_downlink_port) +" -u -b "+ shellQuote(udp_downlink_bandwidth + "K") +" -t 86400 -l 1200B -R";
            Log.v(getString(R.string.app_name), downlinkCmd);
            writeToTaskLog(downlinkCmd+"\n");
            processUDPdownlink = executeCommandViaSuAsyncProcess(downlinkCmd);

            try
            {
                InputStream stdout = processUDPdownlink.getInputStream();
                byte[] buffer = new byte[1024];
                while (true) {
                       int read = stdout.read(buffer);
                       if (read <= 0) {
                             break;
                       }
                       String out = new String(buffer, 0, read);
                       writeToTaskLog(out+"\n");
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
            this.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            this.mWakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            this.mWakeLock.release();
            TextView myTextView = findViewById(R.id.textviewMain);
            addMessage(myTextView, "Complete generating download traffic.\n");
        }

    }

    /**
     * Turns differences between device-wide TrafficStats counters into kB/s. The last* fields must
     * be set before the first getNetSpeed call, which getThroughput does.
     */
    private class NetSpeed {
        private long lastTotalRxBytes = 0;
        private long lastTotalTxBytes = 0;
        private long lastTimeStamp = 0;
        private long nowTimeStamp = 0;
        private long nowTotalTxBytes = 0;
        private long nowTotalRxBytes = 0;
        private long downspeed = 0;
        private long upspeed = 0;

        public int getNetSpeed() {
            this.nowTotalRxBytes = getTotalRxBytes();
            this.nowTimeStamp = System.currentTimeMillis();
            this.nowTotalTxBytes = getTotalTxBytes();
            // Example: 2048 KB more received over 2000 ms gives 2048 * 1000 / 2000 = 1024 kB/s,
            // with integer division rounding down.
            this.downspeed = (this.nowTotalRxBytes - this.lastTotalRxBytes) * 1000 / (this.nowTimeStamp - this.lastTimeStamp);//毫秒转换
            this.upspeed = (this.nowTotalTxBytes - this.lastTotalTxBytes) * 1000 / (this.nowTimeStamp - this.lastTimeStamp);//毫秒转换
            // The current reading becomes the baseline, so each sample covers only the interval
            // since the one before.
            this.lastTimeStamp = this.nowTimeStamp;
            this.lastTotalRxBytes = this.nowTotalRxBytes;
            this.lastTotalTxBytes = this.nowTotalTxBytes;
            return 1;
        }

        /**
         * The counters are in bytes since boot; dividing by 1024 gives KB.
         */
        public long getTotalRxBytes() {
            //转为KB
            return TrafficStats.getTotalRxBytes() / 1024;
        }

        public long getTotalTxBytes() {
            return TrafficStats.getTotalTxBytes() / 1024;
        }
    }

    /**
     * Only logs whether the iperf3 binary is at the fixed path; it changes nothing.
     */
    private void checkIperfBinary() {
        String strCommand = "ls /data/data/edu.gallavan.cs.mssn.onoff/files/iperf3";
        if(executeCommandViaSu(strCommand).contains("iperf3")){
            Log.v("app2go","/data/data/edu.gallavan.cs.mssn.onoff/files/iperf3 exists");
            writeToTaskLog("/data/data/edu.gallavan.cs.mssn.onoff/files/iperf3 exists\n");
        }
        else{
            Log.v("app2go","/data/data/edu.gallavan.cs.mssn.onoff/files/iperf3 not exists");
            writeToTaskLog("/data/data/edu.gallavan.cs.mssn.onoff/files/iperf3 not exists\n");
        }
    }

    /**
     * Makes sure iperf3 is at the fixed path and executable. If it is missing, the binary is
     * extracted from the raw resource, copied and chmodded through su, and a folder and
     * placeholder file are created under another package's data folder.
     */
    private void copyIperfBinary() {
        String strCommand = "chmod a+x /data/data/edu.gallavan.cs.mssn.onoff/files/iperf3";
        executeCommandViaSu(strCommand);
        writeToTaskLog("chmod a+x /data/data/edu.gallavan.cs.mssn.onoff/files/iperf3\n");

        strCommand = "ls /data/data/edu.gallavan.cs.mssn.onoff/files/iperf3";
        if(executeCommandViaSu(strCommand).contains("iperf3")){
            Log.v("app2go","/data/data/edu.gallavan.cs.mssn.onoff/files/iperf3 exists");
            writeToTaskLog("/data/data/edu.gallavan.cs.mssn.onoff/files/iperf3 exists\n");
        }
        else{
            Log.v("app2go","/data/data/edu.gallavan.cs.mssn.onoff/files/iperf3 not exists");
            writeToTaskLog("/data/data/edu.gallavan.cs.mssn.onoff/files/iperf3 not exists\n");
            try {
                InputStream inputStream = getResources().openRawResource(R.raw.iperf3);
                // openFileOutput writes into this app's files folder, and the su cp below copies
                // from there.
                FileOutputStream fileOutputStream = openFileOutput("iperf3", Context.MODE_PRIVATE);
                byte[] buff = new byte[1024];
                int read = 0;
                while ((read = inputStream.read(buff)) > 0) {
                    fileOutputStream.write(buff, 0, read);
                }
                inputStream.close();
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            strCommand = "cp " + new File(getFilesDir(), "iperf3").getAbsolutePath() + " /data/data/edu.gallavan.cs.mssn.onoff/files/iperf3";
            executeCommandViaSu(strCommand);
            writeToTaskLog(strCommand + "\n");

            executeCommandViaSu("chmod a+x /data/data/edu.gallavan.cs.mssn.onoff/files/iperf3");
            writeToTaskLog("chmod a+x /data/data/edu.gallavan.cs.mssn.onoff/files/iperf3\n");

            executeCommandViaSu("mkdir -p /data/data/com.nextdoordeveloper.miperf.miperf/files");
            writeToTaskLog("mkdir -p /data/data/com.nextdoordeveloper.miperf.miperf/files\n");

            executeCommandViaSu("touch /data/data/com.nextdoordeveloper.miperf.miperf/files/iperf3.XXXXXX");
            writeToTaskLog("touch /data/data/com.nextdoordeveloper.miperf.miperf/files/iperf3.XXXXXX\n");
        }
    }

    /**
     * Starts one tcpdump capture for this run, writing taskStartTime.pcap in the app's log folder.
     */
    private void startTCPDUMP() {
        writeToTaskLog("startTCPDUMP!\n");

        File path = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
        File filePcap = new File(path, this.taskStartTime+".pcap");
        String strCommand = "killall tcpdump";

        // Any running tcpdump is killed first, so only one capture writes at a time.
        executeCommandViaSu(strCommand);
        // -i any captures on all interfaces, -s 96 keeps 96 bytes of each packet, and -C 15 starts
        // a new file after about 15 million bytes.
        strCommand = "/data/local/tmp/tcpdump -i any -s 96 -C 15 -w "+ filePcap.getAbsolutePath();
        Log.i("tcp command", strCommand);
        writeToTaskLog(strCommand+"\n");
        processTCPDUMP = executeCommandViaSuAsyncProcess(strCommand);
        Log.i(getString(R.string.app_name), "launch TCPDUMP to" + filePcap.getAbsolutePath());
    }

    /**
     * Destroys the su process handle started by startTCPDUMP; startTCPDUMP also runs "killall
     * tcpdump" before the next capture.
     */
    private void killTCPDUMP() {
        writeToTaskLog("killTCPDUMP!\n");
        if (processTCPDUMP != null) {
            processTCPDUMP.destroy();
        }
    }

    /**
     * Puts an executable tcpdump at the fixed path. The raw resource is extracted into the files
     * folder only if it is not there yet.
     */
    private void copyTcpdumpBinary() {
        String tcpdumpExists = executeCommandViaSu("ls /data/local/tmp/tcpdump");
        if(tcpdumpExists.contains("tcpdump")){
            Log.v(getString(R.string.app_name),"tcpdump exists");
            writeToTaskLog("/data/local/tmp/tcpdump exists\n");
        }
        else {
            File file = new File(getFilesDir(), "tcpdump");
            if (!file.exists()) {
                try (InputStream in = getResources().openRawResource(R.raw.tcpdump);
                     FileOutputStream out = openFileOutput("tcpdump", Context.MODE_PRIVATE)) {
                    byte[] buff = new byte[1024];
                    int read;
                    while ((read = in.read(buff)) > 0) {
                        out.write(buff, 0, read);
                    }
                } catch (IOException e) {
                    Log.e("Team", "Failed to copy tcpdump", e);
                }
            }
            String tcpdumpPath = getFilesDir().getAbsolutePath() + "/tcpdump";
            // With &&, chmod runs only if the copy succeeded.
            executeCommandViaSu("cp " + tcpdumpPath + " /data/local/tmp/tcpdump && chmod a+x /data/local/tmp/tcpdump");
        }
    }

    /**
     * Moves a file by copying its bytes into outputDir under newFileName and then deleting the
     * source.
     */
    private class MoveFile {
        private File inputFile;
        private File outputDir;
        private String newFileName;

        public MoveFile(File inputFile, File outputDir, String newFileName) {
            this.inputFile = inputFile;
            this.outputDir = outputDir;
            this.newFileName = newFileName;
        }

        public boolean execute() {
            InputStream in = null;
            OutputStream out = null;

            try {

                //create output directory if it doesn't exist
                if (!outputDir.exists() || !outputDir.isDirectory())
                {
                    outputDir.mkdirs();
                }

                // The source must be both readable and writable, because it is deleted once it has
                // been copied.
                if (!outputDir.canWrite() || !inputFile.canRead() || !inputFile.canWrite()) {
                    Log.e("Onoff: MoveFile", "The Read/Write permission is not granted.");
                    return false;
                }

                if (!inputFile.exists() || !inputFile.isFile()) {
                    Log.e("Onoff: MoveFile", "inputFile doesn't exists or is not file.");
                    return false;
                }

                in = new FileInputStream(inputFile);
                out = new FileOutputStream(new File(outputDir, newFileName));

                byte[] buffer = new byte[1024];
                int read;
                // Copies 1 KB at a time until read returns -1 at the end of the file.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                in = null;

                // write the output file
                out.flush();
                out.close();
                out = null;

                // delete the original file
                inputFile.delete();
            } catch (Exception e) {
                Log.e("Team: MoveFile", e.getMessage());
                return false;
            }
            return true;
        }
    }

    private class MyLocationListener implements LocationListener {
        /**
         * Only fixes that locationService.isBetterLocation judges better than the last kept one
         * are logged. Each logs a GMT time, "[gpsLoc]" and longitude, latitude, speed and
         * accuracy, and is also sent as a broadcast.
         */
        public void onLocationChanged(Location loc) {
            if(locationService.isBetterLocation(loc, locationService.previousBestLocation)) {
                // The kept fix is stored on the service, so later fixes are compared against it.
                locationService.previousBestLocation = loc;
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
                String currentDateandTime = sdf.format(new Date());
                Log.v(getString(R.string.app_name), "[gpsLoc]");
                writeToTaskLog(currentDateandTime+'\t'+"[gpsLoc]"+'\t'+String.valueOf(loc.getLongitude())+","+String.valueOf(loc.getLatitude())+","+String.valueOf(loc.getSpeed())+","+String.valueOf(loc.getAccuracy()) + "\n");
                String str = "Location updated: "+String.valueOf(loc.getLongitude())+", "+String.valueOf(loc.getLatitude())+", "+String.valueOf(loc.getSpeed());
                request_to_insert_custom_msg(str);
            }
        }

        /**
         * Runs for either registered provider, "network" as well as "gps", though the text says
         * GPS.
         */
        public void onProviderDisabled(String provider) {
            Toast.makeText(getApplicationContext(), "Gps Disabled", Toast.LENGTH_SHORT).show();
        }

        public void onProviderEnabled(String provider) {
            Toast.makeText(getApplicationContext(), "Gps Enabled", Toast.LENGTH_SHORT).show();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }
}
