/*
 * Runs a long-lived Android service that watches for six kinds of device threats and fires the
 * countermeasures configured for each one. Bound clients configure a threat through the binder
 * stub. Each call checks the caller's permission, updates an in-memory Threat object and rewrites
 * that threat's JSON file. onCreate reloads those files into the same objects. Broadcasts, a
 * watcher on the privileged-app folder and a one-shot Wi-Fi timer feed processThreatIntent or the
 * watcher. When the matching threat is enabled, these send a threat intent and run
 * prepareCounterMeasures. Configuration changes, detected threats and countermeasure outcomes are
 * appended as timestamped elements to ThreatResults.xml.
 */
package com.zalvidor.emdk.threatdetectionservice;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.zalvidor.emdk.multiuser.MultiUserManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * The warnings are suppressed because action data moves through raw ArrayList and Hashtable values
 * and through unchecked casts of Bundle entries to ArrayList<String>.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ThreatDetectionService extends Service
{

    // Set to true in onCreate only when the authenticate call returns a non-null result. Because
    // it is static, the flag belongs to the class rather than to one service instance.
    private static boolean bModuleAuthenticated = false;
    // Looked up in onCreate with getSystemService("multiuser"). The password-reset and brick
    // countermeasures test it for null before using it and write an error entry when it is
    // missing.
    private static MultiUserManager mMultiUserManager;
    // Created when the class loads and started with the application context in onCreate. The SD
    // card format and secure-key wipe countermeasures go through it.
    private static SecureStorageManager mSecureStorageManager = new SecureStorageManager();
    // The FileObserver started in mdmSystemAppDirWatcherStart watches this directory. Its events
    // report names relative to this path, so the watcher matches APK names by substring.
    private final String sysAppDirectoryPath = "/system/priv-app/";
    // Chosen in onCreate from the device model. It must be set before xmlResultFile is built and
    // before any binder call, because clearThreatLogs and dumpThreatConfiguration concatenate file
    // names onto it.
    private String threatResultXmlPath = null;
    private String device = null;
    // Broadcast once from onCreate through startRootDetectionService. The root status comes back
    // later as INTENT_ACTION_ROOTED.
    private final String ROOT_INTENT = "com.zalvidor.emdk.rootdetection.ROOT_DETECTION_START";
    // Root status broadcast. processThreatIntent treats it as a threat only when its boolean extra
    // "RootStatus" is true.
    private final String INTENT_ACTION_ROOTED = "com.zalvidor.emdk.rootdetection.ROOT_STATUS"; // Root
                                                                                                        // status
                                                                                                        // update

    private final String INTENT_ACTION_MAX_LOGIN = "com.zalvidor.emdk.multiuser.MultiUserManager.MAX_FAILED_LOGIN_ATTEMPTS";

    // Starts the Wi-Fi countdown in processThreatIntent when the Wi-Fi threat is enabled and no
    // timer is pending.
    private final String INTENT_ACTION_WIFI_DISCONNECT = "com.android.server.WIFI_THREAT_DETECTED";

    // Cancels and clears a pending Wi-Fi countdown, so a reconnect before the timeout fires no
    // countermeasures.
    private final String INTENT_ACTION_WIFI_CONNECTED = "com.android.server.WIFI_THREAT_CLEAR";
    private final String INTENT_ACTION_GEO = "NA";

    // Console-command broadcast. Its string extra "msg" becomes the text of the MdmConsoleCommand
    // result entry.
    private final String INTENT_ACTION_MDM_CONSOLE = "com.zalvidor.emdk.mdmadmin.GOT_MDM_CONSOLE";

    // EAS command broadcast. Like the console command, its "msg" extra is written to the result
    // XML as the threat text.
    private final String INTENT_ACTION_EAS_COMMAND = "com.android.internal.policy.impl.EAS_COMMAND_INTENT";

    // A non-null value means a Wi-Fi disconnect countdown is pending. It is static and volatile
    // because binder threads, the main thread (receiver) and the Timer's own thread all read or
    // replace it.
    private static volatile Timer mTimer = null;
    FileObserver mFileObserver = null;
    // Kept in a field so onDestroy can stop watching. Holding the reference also keeps the
    // observer alive, which a FileObserver needs in order to keep delivering events.
    FileObserver mFolderObserver = null;
    // Kept so onDestroy can unregister the same receiver instance that registerReceiver installed.
    BroadcastReceiver mThreatReceiver = null;
    private int WIFI_DISCONNECT_TIMEOUT = 3000;

    private final boolean DEBUG = true;
    // When true, executeCounterMeasure only logs what it would do and
    // sendThreatDetectionServiceRemovedBroadcast skips the wipe broadcast. Result entries are
    // still written in both cases.
    private boolean DISABLE_ACTION = false;

    /********************************************/
    File xmlResultFile = null;
    // There is one Threat object per threat, created in LoadThreatMatrixObjects. The binder
    // setters replace their enabled flag and action list, and the intent handlers, timer and
    // folder watcher read them to decide whether to act.
    private Threat mWiFiThreatObject = null;
    private Threat mMaxPasswdExpiryThreatObject = null;
    private Threat mRootThreatObject = null;
    private Threat mMDMClientRemovalThreatObject = null;
    private Threat mEASCommandThreatObject = null;
    private Threat mMDMConsoleThreatObject = null;
    // Created on the first application-uninstall countermeasure and reused afterwards. Because it
    // is static, it is shared across service instances.
    private static PackageDeleteObserver mPackageDeleteObserver;
    // Directory holding one JSON file per threat, each named exactly after the threat constant,
    // e.g. filePath + "RootedDevice".
    String filePath = "/data/data/com.zalvidor.emdk.threatdetectionservice/files/";
    // Sets the order in which LoadThreatMatrixObjects reads or creates the six threat files. The
    // entries must match the *_THREAT constants below, because the same strings are looked up in
    // the resulting table.
    String threatArray[] = { "MaxPasswordLimit", "MDMClientRemoval", "MDMConsoleCommand", "EasCommand",
            "RootedDevice", "WifiDisconnectTimeout" };

    /* Threat detection */
    private final String MAX_PASSWORD_LIMIT_THREAT = "MaxPasswordLimit";
    // Each threat name serves three purposes: the config file name under filePath, the single
    // top-level key inside that file's JSON, and the key in the table built by
    // LoadThreatMatrixObjects.
    private final String MDM_CLIENT_REMOVAL_THREAT = "MDMClientRemoval";
    private final String MDM_CONSOLE_COMMAND_THREAT = "MDMConsoleCommand";
    private final String EAS_COMMAND_THREAT = "EasCommand";
    private final String ROOTED_DEVICE_THREAT = "RootedDevice";
    private final String WIFI_DISSCONNECT_THREAT = "WifiDisconnectTimeout";

    // These labels are what the JSON files store as the first element of each KEY_n array.
    // updateJsonString maps action codes 1001–1008 to these labels, and parseJsonString maps them
    // back.
    private final String ACTION_UNSOLICITED_NOTIFY = "Unsolicited Notify";
    private final String ACTION_FACTORY_RESET = "Data Wipe";
    private final String ACTION_SECURE_STORAGE = "Secure Storage Wipe";
    private final String ACTION_SD_WIPE = "SD Card Format";
    private final String ACTION_PASSWORD_RESET_ALL = "Reset All Users Password";
    private final String ACTION_PASSWORD_RESET_USER = "Reset User Password";
    private final String ACTION_BRICK_DEVICE = "Brick Device";
    private final String ACTION_SELECT_APP_WIPE = "Selected Application Wipe";

    /********************************************/
    private final IThreatDetectionService.Stub mBinder = new IThreatDetectionService.Stub()
    {
        // All five plain setters follow one sequence: check the caller's permission, log the
        // bundle, rebuild the Threat's action list and enabled flag in memory, rewrite the JSON
        // file, then append a result entry. The bundle holds keys "1", "2", … each mapped to an
        // ArrayList<String> of [code, param1, param2, param3].
        @Override
        public boolean setThreatMaxPasswordLimit(boolean bTurnOn, Bundle actionBundle)
        {
            boolean result = false;
            // Throws before any state is touched if the binder caller lacks the control
            // permission, so an unauthorized call changes nothing and writes no result entry.
            enforcePermission();
            Log.i("ThreatDetectionService", "setThreatMaxPasswordLimit :" + bTurnOn);

            if (actionBundle != null)
            {
                printThreatActionBundle(actionBundle);
                // The in-memory object is updated first, so processThreatIntent sees the new
                // actions immediately, even if the file write below fails.
                fillThreatObject(mMaxPasswdExpiryThreatObject, bTurnOn, actionBundle);
                mMaxPasswdExpiryThreatObject.enabled = bTurnOn;
                // The timeout argument is ignored for non-Wi-Fi threats, so 0 is passed.
                // updateJsonString catches its own exceptions, so result only shows that a bundle
                // was supplied, not that the file was written.
                updateJsonString(MAX_PASSWORD_LIMIT_THREAT, bTurnOn, actionBundle, 0);

                result = true;

                generateThreatResultXML("ThreatMatrix", "Successfully saved configuration for Max Password Expiry Threat");
            }
            else
            {
                // A null bundle leaves both the in-memory object and the file unchanged; only an
                // error entry is appended.
                generateThreatResultXML("ThreatMatrix", "Error saving configuration for Max Password Expiry Threat");
            }
            return result;
        }

        // Same sequence as the password setter. This threat's enabled flag is what the
        // privileged-app folder watcher checks before reacting to a move or delete of the MDM
        // administrator APK.
        @Override
        public boolean setThreatMdmClientRemoval(boolean bTurnOn, Bundle actionBundle)
        {
            boolean result = false;
            enforcePermission();
            Log.i("ThreatDetectionService", "setThreatMdmClientRemoval :" + bTurnOn);

            if (actionBundle != null)
            {
                printThreatActionBundle(actionBundle);
                // Replaces the whole action list rather than merging, so actions left out of this
                // bundle are dropped.
                fillThreatObject(mMDMClientRemovalThreatObject, bTurnOn, actionBundle);
                mMDMClientRemovalThreatObject.enabled = bTurnOn;
                updateJsonString(MDM_CLIENT_REMOVAL_THREAT, bTurnOn, actionBundle, 0);
                result = true;

                generateThreatResultXML("ThreatMatrix", "Successfully saved configuration for MDM Client Removal Threat");
            }
            else
            {
                generateThreatResultXML("ThreatMatrix", "Error saving configuration for MDM Client Removal Threat");
            }
            return result;
        }

        // Same sequence for the console-command threat, which processThreatIntent acts on when
        // INTENT_ACTION_MDM_CONSOLE arrives.
        @Override
        public boolean setThreatMdmConsoleCommand(boolean bTurnOn, Bundle actionBundle)
        {
            boolean result = false;
            enforcePermission();
            Log.i("ThreatDetectionService", "setThreatMdmConsoleCommand :" + bTurnOn);

            if (actionBundle != null)
            {
                printThreatActionBundle(actionBundle);
                // From here on, a console-command broadcast runs exactly the actions in this
                // bundle.
                fillThreatObject(mMDMConsoleThreatObject, bTurnOn, actionBundle);
                mMDMConsoleThreatObject.enabled = bTurnOn;
                updateJsonString(MDM_CONSOLE_COMMAND_THREAT, bTurnOn, actionBundle, 0);
                result = true;

                generateThreatResultXML("ThreatMatrix", "Successfully saved configuration for MDM Console Command Threat");
            }
            else
            {
                generateThreatResultXML("ThreatMatrix", "Error saving configuration for MDM Console Command Threat");
            }
            return result;
        }

        // Same sequence for the EAS command threat, read by the INTENT_ACTION_EAS_COMMAND branch
        // of processThreatIntent.
        @Override
        public boolean setThreatEasCommmand(boolean bTurnOn, Bundle actionBundle)
        {
            boolean result = false;
            enforcePermission();
            Log.i("ThreatDetectionService", "setThreatEasCommmand :" + bTurnOn);

            if (actionBundle != null)
            {
                printThreatActionBundle(actionBundle);
                fillThreatObject(mEASCommandThreatObject, bTurnOn, actionBundle);
                mEASCommandThreatObject.enabled = bTurnOn;
                updateJsonString(EAS_COMMAND_THREAT, bTurnOn, actionBundle, 0);
                result = true;

                generateThreatResultXML("ThreatMatrix", "Successfully saved configuration for EAS Command Threat");
            }
            else
            {
                generateThreatResultXML("ThreatMatrix", "Error saving configuration for EAS Command Threat");
            }
            return result;
        }

        // Same sequence for the rooted-device threat. It fires only when the root status broadcast
        // carries RootStatus true and this flag is set.
        @Override
        public boolean setThreatRootedDevice(boolean bTurnOn, Bundle actionBundle)
        {
            boolean result = false;
            enforcePermission();
            Log.i("ThreatDetectionService", "setThreatRootedDevice :" + bTurnOn);

            if (actionBundle != null)
            {
                printThreatActionBundle(actionBundle);
                fillThreatObject(mRootThreatObject, bTurnOn, actionBundle);
                mRootThreatObject.enabled = bTurnOn;
                updateJsonString(ROOTED_DEVICE_THREAT, bTurnOn, actionBundle, 0);
                result = true;

                generateThreatResultXML("ThreatMatrix", "Successfully saved configuration for Rooted Device Threat");
            }
            else
            {
                generateThreatResultXML("ThreatMatrix", "Error saving configuration for Rooted Device Threat");
            }
            return result;
        }

        // Like the other setters, but timeout is given in minutes and the enabled state is also
        // encoded in the stored timeout. When the threat is disabled, any pending countdown is
        // cancelled.
        @Override
        public boolean setThreatWifiDisconnetedTimeout(boolean bTurnOn, Bundle actionBundle, int timeout)
        {
            boolean result = false;
            enforcePermission();
            Log.i("ThreatDetectionService", "setThreatWifiDisconnetedTimeout :" + bTurnOn);
            Log.i("ThreatDetectionService", "setThreatWifiDisconnetedTimeout :" + timeout);

            // Enabling with 0 minutes is refused before the bundle is even checked, since a zero
            // delay would fire as soon as Wi-Fi drops. A negative timeout or a null bundle falls
            // through to the error branch.
            if ((true == bTurnOn) && (timeout == 0))
            {
                generateThreatResultXML("ThreatMatrix", "Error cannot enable WifiThreat with 0 timeout");
            }
            else if ((actionBundle != null) && (timeout >= 0))
            {
                printThreatActionBundle(actionBundle);
                fillThreatObject(mWiFiThreatObject, bTurnOn, actionBundle);
                mWiFiThreatObject.enabled = bTurnOn;

                if (bTurnOn == false)
                {
                    // Disabling always stores 0. LoadThreatMatrixObjects treats a stored timeout
                    // of 0 as disabled, so a restart keeps the threat off.
                    timeout = 0; // Set timeout to 0 as Wifi Threat is disabled, dont write any timeout value to file
                }

                /* Converting timeout to Milli Seconds */
                mWiFiThreatObject.wifiTimout = timeout * 60 * 1000;
                // Turning the threat off also drops a countdown already started by a disconnect
                // broadcast, so it cannot fire later.
                if (bTurnOn == false && mTimer != null)
                {
                    mTimer.cancel();
                    mTimer = null;
                }
                // The file stores milliseconds, which is what LoadThreatMatrixObjects puts
                // straight back into wifiTimout. For example, 5 minutes is stored as 300000, and
                // on reload it is read as 300000 and the threat is enabled because the value is
                // greater than 0.
                updateJsonString(WIFI_DISSCONNECT_THREAT, bTurnOn, actionBundle, timeout * 60 * 1000);
                result = true;

                generateThreatResultXML("ThreatMatrix", "Successfully saved configuration for WIFI Disconnected Timeout Threat");
            }
            else
            {
                generateThreatResultXML("ThreatMatrix", "Error saving configuration for WIFI Disconnected Timeout Threat");
            }
            return result;
        }

        // Deletes the result log and the configuration dump, then writes a confirmation entry.
        // generateThreatResultXML recreates ThreatResults.xml, so afterwards the log holds just
        // that one entry.
        @Override
        public boolean clearThreatLogs()
        {
            enforcePermission();
            boolean result;
            // Built from threatResultXmlPath, so this fails with a NullPointerException if called
            // before onCreate has set the path.
            File dumpfile = new File(threatResultXmlPath.concat("threatconfig.dump"));
            try
            {
                if (xmlResultFile.exists())
                {
                    // delete's boolean result is not checked, so a file that cannot be deleted
                    // still reports success.
                    xmlResultFile.delete();
                }
                if (dumpfile.exists())
                {
                    dumpfile.delete();
                }

                generateThreatResultXML("ThreatMatrix", "Log files ThreatResults.xml and threatconfig.dump are cleared");
                result = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e("IOException", "exception in createNewFile() method");
                generateThreatResultXML("ThreatMatrix", "Error clearing Log files ThreatResults.xml and threatconfig.dump");
                result = false;
            }
            return result;
        }

        // Concatenates the six per-threat JSON files into threatconfig.dump beside the result log.
        // It returns true only when every file existed; missing ones are skipped and named in the
        // result entry.
        @Override
        public boolean dumpThreatConfiguration()
        {
            enforcePermission();
            boolean result = false;
            File dumpfile = new File(threatResultXmlPath.concat("threatconfig.dump"));
            List<File> list = new ArrayList<File>();
            // This list fixes the order of sections in the dump, which differs from the load order
            // in threatArray.
            list.add(new File(filePath.concat(EAS_COMMAND_THREAT)));
            list.add(new File(filePath.concat(MDM_CLIENT_REMOVAL_THREAT)));
            list.add(new File(filePath.concat(MDM_CONSOLE_COMMAND_THREAT)));
            list.add(new File(filePath.concat(MAX_PASSWORD_LIMIT_THREAT)));
            list.add(new File(filePath.concat(ROOTED_DEVICE_THREAT)));
            list.add(new File(filePath.concat(WIFI_DISSCONNECT_THREAT)));
            try
            {
                // Opening without append truncates any earlier dump, so each call produces a fresh
                // file.
                FileOutputStream out = new FileOutputStream(dumpfile);
                String missingFiles = "";
                byte[] buf = new byte[1024];
                byte[] newline = new byte[] { 0x0A };
                for (File file : list)
                {
                    if (file.exists() == false)
                    {
                        // Builds a space-separated list of names. For example, if the Wi-Fi and
                        // EAS files are absent, missingFiles becomes " EasCommand
                        // WifiDisconnectTimeout".
                        missingFiles = missingFiles.concat(" ").concat(file.getName());
                        continue;
                    }
                    FileInputStream in = new FileInputStream(file);
                    int len;
                    // Copies in 1 KB chunks until read returns -1. A zero-length read still loops
                    // but writes nothing.
                    while ((len = in.read(buf)) >= 0)
                    {
                        out.write(buf, 0, len);
                        out.flush();
                    }
                    // Two line feeds after each file leave a blank line between the JSON sections
                    // of the dump.
                    out.write(newline, 0, newline.length);
                    out.write(newline, 0, newline.length);
                    out.flush();

                    in.close();
                }
                out.close();
                // Read and write are limited to the owner, while execute is granted to everyone
                // because ownerOnly is false.
                dumpfile.setReadable(true, true);
                dumpfile.setExecutable(true, false);
                dumpfile.setWritable(true, true);
                if (missingFiles.isEmpty())
                {
                    result = true;

                    generateThreatResultXML("ThreatMatrix", "Configuration is dumped to threatconfig.dump");
                }
                else
                {
                    generateThreatResultXML("ThreatMatrix",
                            "Error dumping threatconfig.dump, Configuration missing for threats: " + missingFiles);
                }
            }
            catch (Exception e)
            {
                // An I/O failure part way through returns false, writes no result entry, and may
                // leave a partial dump.
                result = false;
                e.printStackTrace();
            }

            return result;
        }

    };

    // Sets up the service in dependency order: the log path first, then the folder watcher, then
    // the threat objects from disk. Only after that are the broadcast receiver, the system helpers
    // and the root check started, so that incoming intents always find populated Threat objects.
    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.e("ThreatDetectionService", "onCreate.");
        // The log directory depends on the device model. findDeviceName returns either the one
        // model name it recognizes or a fallback name, so exactly one of two paths is chosen.
        if (findDeviceName().equalsIgnoreCase("Blaze"))
        {
            threatResultXmlPath = "/data/enterprise/mdm/";
        }
        else
        {
            threatResultXmlPath = "/enterprise/device/settings/mdm/autoimport/";
        }
        // Must follow the path choice above, because every later generateThreatResultXML call
        // writes through this File.
        xmlResultFile = new File(threatResultXmlPath.concat("ThreatResults.xml"));
        // Started before the threat objects exist. A priv-app event arriving in this short window
        // would read an uninitialized mMDMClientRemovalThreatObject.
        mdmSystemAppDirWatcherStart();
        LoadThreatMatrixObjects();
        // Registered after LoadThreatMatrixObjects, so processThreatIntent never sees a null
        // Threat field for the threats it handles.
        registerReceiver();
        mMultiUserManager = (MultiUserManager) getApplicationContext().getSystemService("multiuser");
        mSecureStorageManager.startService(getApplicationContext());
        // Sent after the receiver is registered, so a root status reply produced in response can
        // be received.
        startRootDetectionService();
        // Only records whether authentication returned a non-null result; the binder methods rely
        // on enforcePermission for access control.
        if (msthreatdetection.symbolSecurityAuthenticate() != null)
        {
            bModuleAuthenticated = true;
        }
    }
    // START_STICKY asks the system to recreate the service after it is killed. Recreation runs
    // onCreate again, which reloads the configuration from the JSON files.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i("ThreatDetectionService", "threatdetectionservice .. onStartCommand()");
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }
    // Tears down what onCreate started: the folder watcher, the receiver, and any pending Wi-Fi
    // countdown. The countdown is cancelled so it cannot fire after the service has gone.
    @Override
    public void onDestroy()
    {
        mFolderObserver.stopWatching();
        unregisterReceiver(mThreatReceiver);
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }
    // Every client gets the same stub. Access is checked per call inside each binder method, not
    // at bind time.
    @Override
    public IBinder onBind(Intent intent)
    {
        Log.i("ThreatDetectionService", "Service Authenticated");
        return mBinder;
    }
    // Rebuilds all six Threat objects from the JSON files under filePath, first creating a
    // disabled default file for any threat that has none. Each file is parsed into a list of the
    // form [enable-or-timeout string, params…]. That list is then copied into the matching
    // Threat's enabled flag, wifiTimout and actionList.
    private void LoadThreatMatrixObjects()
    {
        /*******************************************************************************/
        /* 1) Read config file and get enable flag & all threat actions/countermeasures */
        /* 2) Fill below Threat object with threat & corresponding countermeasure info */
        /*******************************************************************************/
        mWiFiThreatObject = new Threat(106);
        mMaxPasswdExpiryThreatObject = new Threat(101);
        mRootThreatObject = new Threat(105);
        mMDMClientRemovalThreatObject = new Threat(102);
        mEASCommandThreatObject = new Threat(103);
        mMDMConsoleThreatObject = new Threat(104);
        // Maps each threat name to its parsed list: element 0 is the enable string (or the timeout
        // in ms for Wi-Fi), and each later element is a four-string list [code, p1, p2, p3].
        Hashtable<String, ArrayList> threatHashTable = new Hashtable<String, ArrayList>();

        for (int h = 0; h < threatArray.length; h++)
        {
            Hashtable<String, ArrayList> hashtable;
            // Reads the whole file as text, one line at a time, adding a newline after each. A
            // read error leaves text partly filled, and parseJsonString then sees incomplete JSON.
            if (checkifFileExists(threatArray[h]))
            {
                File file = new File(filePath + threatArray[h]);
                StringBuilder text = new StringBuilder();

                try
                {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line;

                    while ((line = br.readLine()) != null)
                    {
                        text.append(line);
                        text.append('\n');
                    }
                    br.close();
                }
                catch (IOException e)
                {
                    Log.e("ThreatDetectionService", "Error in reading the file from " + filePath);
                    e.printStackTrace();
                }
                String tempJsonString = text.toString();
                Log.i("ThreatDetectionService", threatArray[h] + " JSON STRING length : " + tempJsonString.length());

                hashtable = parseJsonString(tempJsonString, threatArray[h]);

            }
            else
            {

                // Create default entry for threatArray[h]

                JSONObject threatObj = new JSONObject();
                // Default content differs by threat. Wi-Fi gets
                // {"WifiDisconnectTimeout":{"timeout":0}}, and the others get, for example,
                // {"RootedDevice":{"enable":"false"}}. Both load as disabled with no actions.
                try
                {
                    JSONObject actionObj = new JSONObject();

                    if (threatArray[h].equals(WIFI_DISSCONNECT_THREAT))
                    {
                        actionObj.put("timeout", 0);
                        threatObj.put(threatArray[h], actionObj);
                        Log.i("ThreatDetectionService", threatObj.toString());
                    }
                    else
                    {
                        actionObj.put("enable", "false");
                        threatObj.put(threatArray[h], actionObj);
                        Log.i("ThreatDetectionService", threatObj.toString());
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                String threat_json_string = threatObj.toString();
                Log.i("ThreatDetectionService", "threat_json_string : " + threat_json_string);

                try
                {
                    File threatFile = new File(filePath + threatArray[h]);
                    Log.i("ThreatDetectionService", "FILE PATH : " + filePath + threatArray[h]);
                    try
                    {
                        // Opening and closing through openFileOutput creates, or truncates to
                        // empty, the file in the app's private files directory before the
                        // append-mode writer below adds the JSON.
                        openFileOutput(threatArray[h], Context.MODE_PRIVATE).close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    // Append mode relies on the truncation above. Without it, a leftover file
                    // would end up with two JSON objects concatenated.
                    BufferedWriter writer = new BufferedWriter(new FileWriter(threatFile, true));
                    writer.write(threat_json_string, 0, threat_json_string.length());
                    writer.close();

                }
                catch (IOException e)
                {
                    System.out.println(e.getMessage());
                }

                // The freshly written default is read back and parsed through the same path as an
                // existing file, so both cases produce the same table shape.
                File file = new File(filePath + threatArray[h]);
                StringBuilder text = new StringBuilder();

                try
                {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line;

                    while ((line = br.readLine()) != null)
                    {
                        text.append(line);
                        text.append('\n');
                    }
                    br.close();
                }
                catch (IOException e)
                {
                    Log.e("ThreatDetectionService", "Error in reading the file from " + filePath);
                    e.printStackTrace();
                }
                String tempJsonString = text.toString();
                Log.i("ThreatDetectionService", threatArray[h] + " JSON STRING : " + tempJsonString);

                hashtable = parseJsonString(tempJsonString, threatArray[h]);
            }

            // A parse that produced nothing, or returned null for a null string, adds no entry for
            // that threat; the size-0 case is only logged.
            if (hashtable != null)
            {
                if (hashtable.size() != 0)
                {
                    threatHashTable.put(threatArray[h], hashtable.get(threatArray[h]));
                }
                else
                {
                    Log.i("ThreatDetectionService", "HASHTABLE SIZE = 0");
                }
            }
        }

        Log.i("ThreatDetectionService", "*************************************************************************************");
        // The per-threat blocks below all use the same layout. Index 0 is converted to the enable
        // flag, and indexes 1 and up become ThreatAction objects with actionType from params[0]
        // and paramStr1..3 from params[1..3].
        if (threatHashTable != null)
        {
            if (threatHashTable.size() != 0)
            {
                Log.i("ThreatDetectionService", "THREAT HASH TABLE IS NOT NULL" + threatHashTable.size());
                ArrayList paramsList;
                ArrayList actionArrayList;
                ThreatAction mthreatAction;
                /***** Start WifiDisconnectTimeout *****/

                // Construct threat object mWifiThreatObject
                int wifiDisconnectTimeoutInt = 0;
                List<ThreatAction> threatActionList1 = new ArrayList<ThreatAction>();
                // Index 0 is the stored timeout string in milliseconds, e.g. "300000", parsed
                // straight into an int with no unit conversion.
                actionArrayList = threatHashTable.get(WIFI_DISSCONNECT_THREAT);
                Log.i("ThreatDetectionService", "WifiDisconnectTimeout.actionArrayList.size(): " + actionArrayList.size());
                wifiDisconnectTimeoutInt = Integer.parseInt((String) actionArrayList.get(0));
                // The loop starts at 1 because index 0 holds the timeout. The inner size check is
                // always true once the loop has been entered.
                for (int i = 1; i < actionArrayList.size(); i++)
                {
                    if (actionArrayList.size() > 1)
                    {
                        paramsList = (ArrayList) actionArrayList.get(i);

                        if ((paramsList != null) && (paramsList.size() != 0))
                        {
                            Log.i("ThreatDetectionService", "WifiDisconnectTimeout.paramsList.size(): " + paramsList.size());
                            mthreatAction = new ThreatAction();
                            // parseJsonString places the numeric code string first. For example,
                            // params ["1001","com.example.app","AlertActivity","text"] give
                            // actionType 1001 and those three parameters.
                            mthreatAction.actionType = Integer.parseInt((String) paramsList.get(0));
                            mthreatAction.paramStr1 = (String) paramsList.get(1);
                            mthreatAction.paramStr2 = (String) paramsList.get(2);
                            mthreatAction.paramStr3 = (String) paramsList.get(3);
                            Log.i("ThreatDetectionService",
                                    "WifiDisconnectTimeout.actionType :" + mthreatAction.actionType);
                            Log.i("ThreatDetectionService",
                                    "WifiDisconnectTimeout.paramStr1 is empty : " + TextUtils.isEmpty(mthreatAction.paramStr1));
                            Log.i("ThreatDetectionService",
                                    "WifiDisconnectTimeout.paramStr2 is empty :" + TextUtils.isEmpty(mthreatAction.paramStr2));
                            Log.i("ThreatDetectionService",
                                    "WifiDisconnectTimeout.paramStr3: " + mthreatAction.paramStr3);
                            threatActionList1.add(mthreatAction);
                        }
                    }
                }
                mWiFiThreatObject.actionList = threatActionList1;
                mWiFiThreatObject.wifiTimout = wifiDisconnectTimeoutInt;
                Log.i("ThreatDetectionService", "wifiDisconnectTimeoutInt : " + wifiDisconnectTimeoutInt);
                // The enabled state is not stored for Wi-Fi; it is derived from the timeout, so 0
                // means off and any positive value means on.
                if (wifiDisconnectTimeoutInt > 0)
                {
                    mWiFiThreatObject.enabled = true;
                }
                else
                {
                    mWiFiThreatObject.enabled = false;
                }
                /***** End WifiDisconnectTimeout *****/

                /**************************************/

                /***** Start MaxPasswordLimit *****/
                List<ThreatAction> threatActionList2 = new ArrayList<ThreatAction>();
                boolean maxPasswordLimitEnable = false;
                actionArrayList = threatHashTable.get(MAX_PASSWORD_LIMIT_THREAT);
                Log.i("ThreatDetectionService", "MaxPasswordLimit.actionArrayList.size(): " + actionArrayList.size());
                // Boolean.parseBoolean returns true only for "true" in any letter case. The string
                // "false" written by the default file, or any other text, gives false.
                maxPasswordLimitEnable = Boolean.parseBoolean((String) actionArrayList.get(0));
                for (int i = 1; i < actionArrayList.size(); i++)
                {
                    if (actionArrayList.size() > 1)
                    {
                        paramsList = (ArrayList) actionArrayList.get(i);

                        if ((paramsList != null) && (paramsList.size() != 0))
                        {
                            Log.i("ThreatDetectionService", "MaxPasswordLimit.paramsList.size(): " + paramsList.size());
                            mthreatAction = new ThreatAction();
                            mthreatAction.actionType = Integer.parseInt((String) paramsList.get(0));
                            mthreatAction.paramStr1 = (String) paramsList.get(1);
                            mthreatAction.paramStr2 = (String) paramsList.get(2);
                            mthreatAction.paramStr3 = (String) paramsList.get(3);
                            threatActionList2.add(mthreatAction);
                        }
                    }
                }

                // The enabled flag and the rebuilt action list replace whatever the Threat object
                // held before.
                mMaxPasswdExpiryThreatObject.enabled = maxPasswordLimitEnable;
                mMaxPasswdExpiryThreatObject.actionList = threatActionList2;
                /***** End MaxPasswordLimit *****/

                /***************************************/

                /***** Start RootedDevice *****/
                List<ThreatAction> threatActionList3 = new ArrayList<ThreatAction>();
                boolean rootedDeviceEnable = false;
                actionArrayList = threatHashTable.get(ROOTED_DEVICE_THREAT);
                Log.i("ThreatDetectionService", "RootedDevice.actionArrayList.size(): " + actionArrayList.size());
                // Same layout as the password block. The enable flag read here gates the
                // root-status branch in processThreatIntent.
                rootedDeviceEnable = Boolean.parseBoolean((String) actionArrayList.get(0));
                for (int i = 1; i < actionArrayList.size(); i++)
                {
                    if (actionArrayList.size() > 1)
                    {
                        paramsList = (ArrayList) actionArrayList.get(i);

                        if ((paramsList != null) && (paramsList.size() != 0))
                        {
                            Log.i("ThreatDetectionService", "RootedDevice.paramsList.size(): " + paramsList.size());
                            mthreatAction = new ThreatAction();
                            mthreatAction.actionType = Integer.parseInt((String) paramsList.get(0));
                            mthreatAction.paramStr1 = (String) paramsList.get(1);
                            mthreatAction.paramStr2 = (String) paramsList.get(2);
                            mthreatAction.paramStr3 = (String) paramsList.get(3);
                            Log.i("ThreatDetectionService", "RootedDevice.actionType :" + mthreatAction.actionType);
                            Log.i("ThreatDetectionService", "RootedDevice.paramStr1 is empty : " + TextUtils.isEmpty(mthreatAction.paramStr1));
                            Log.i("ThreatDetectionService", "RootedDevice.paramStr2 is empty :" + TextUtils.isEmpty(mthreatAction.paramStr2));
                            Log.i("ThreatDetectionService", "RootedDevice.paramStr3: " + mthreatAction.paramStr3);
                            threatActionList3.add(mthreatAction);
                        }
                    }
                }

                mRootThreatObject.enabled = rootedDeviceEnable;
                mRootThreatObject.actionList = threatActionList3;
                /***** End RootedDevice *****/

                /***************************************/

                /***** Start MDMClientRemoval *****/

                List<ThreatAction> threatActionList4 = new ArrayList<ThreatAction>();
                boolean mdmClientRemovalEnable = false;
                actionArrayList = threatHashTable.get(MDM_CLIENT_REMOVAL_THREAT);
                Log.i("ThreatDetectionService", "MDMClientRemoval.actionArrayList.size(): " + actionArrayList.size());
                // Same layout. The flag read here decides whether the folder watcher runs
                // countermeasures when the administrator APK disappears.
                mdmClientRemovalEnable = Boolean.parseBoolean((String) actionArrayList.get(0));
                for (int i = 1; i < actionArrayList.size(); i++)
                {
                    if (actionArrayList.size() > 1)
                    {
                        paramsList = (ArrayList) actionArrayList.get(i);

                        if ((paramsList != null) && (paramsList.size() != 0))
                        {
                            Log.i("ThreatDetectionService", "MDMClientRemoval.ParamsList.size(): " + paramsList.size());
                            mthreatAction = new ThreatAction();
                            mthreatAction.actionType = Integer.parseInt((String) paramsList.get(0));
                            mthreatAction.paramStr1 = (String) paramsList.get(1);
                            mthreatAction.paramStr2 = (String) paramsList.get(2);
                            mthreatAction.paramStr3 = (String) paramsList.get(3);
                            threatActionList4.add(mthreatAction);
                        }
                    }
                }

                mMDMClientRemovalThreatObject.enabled = mdmClientRemovalEnable;
                mMDMClientRemovalThreatObject.actionList = threatActionList4;
                /***** End MDMClientRemoval *****/

                /***************************************/
                /***** Start EasCommand *****/
                List<ThreatAction> threatActionList5 = new ArrayList<ThreatAction>();
                boolean easCommandEnable = false;
                actionArrayList = threatHashTable.get(EAS_COMMAND_THREAT);
                Log.i("ThreatDetectionService", "EasCommand.actionArrayList.size(): " + actionArrayList.size());
                // Same layout for the EAS command threat.
                easCommandEnable = Boolean.parseBoolean((String) actionArrayList.get(0));
                for (int i = 1; i < actionArrayList.size(); i++)
                {
                    if (actionArrayList.size() > 1)
                    {
                        paramsList = (ArrayList) actionArrayList.get(i);

                        if ((paramsList != null) && (paramsList.size() != 0))
                        {
                            Log.i("ThreatDetectionService", "EasCommand.paramsList.size(): " + paramsList.size());
                            mthreatAction = new ThreatAction();
                            mthreatAction.actionType = Integer.parseInt((String) paramsList.get(0));
                            mthreatAction.paramStr1 = (String) paramsList.get(1);
                            mthreatAction.paramStr2 = (String) paramsList.get(2);
                            mthreatAction.paramStr3 = (String) paramsList.get(3);
                            threatActionList5.add(mthreatAction);
                        }
                    }
                }

                mEASCommandThreatObject.enabled = easCommandEnable;
                mEASCommandThreatObject.actionList = threatActionList5;
                /***** End EasCommand *****/

                /****************************************************/

                /***** Start MDMConsoleCommand *****/

                List<ThreatAction> threatActionList6 = new ArrayList<ThreatAction>();
                boolean mdmConsoleCommandEnable = false;
                actionArrayList = threatHashTable.get(MDM_CONSOLE_COMMAND_THREAT);
                Log.i("ThreatDetectionService", "MDMConsoleCommand.actionArrayList.size(): " + actionArrayList.size());
                // Same layout for the console-command threat.
                mdmConsoleCommandEnable = Boolean.parseBoolean((String) actionArrayList.get(0));
                for (int i = 1; i < actionArrayList.size(); i++)
                {
                    if (actionArrayList.size() > 1)
                    {
                        paramsList = (ArrayList) actionArrayList.get(i);

                        if ((paramsList != null) && (paramsList.size() != 0))
                        {
                            Log.i("ThreatDetectionService", "MDMConsoleCommand.paramsList.size(): " + paramsList.size());
                            mthreatAction = new ThreatAction();
                            mthreatAction.actionType = Integer.parseInt((String) paramsList.get(0));
                            mthreatAction.paramStr1 = (String) paramsList.get(1);
                            mthreatAction.paramStr2 = (String) paramsList.get(2);
                            mthreatAction.paramStr3 = (String) paramsList.get(3);
                            threatActionList6.add(mthreatAction);
                        }
                    }
                }
                mMDMConsoleThreatObject.enabled = mdmConsoleCommandEnable;
                mMDMConsoleThreatObject.actionList = threatActionList6;
                /***** End MDMConsoleCommand *****/
            }
        }
        else
        {
            Log.i("ThreatDetectionService", "THREAT HASH TABLE IS NULL");
        }
    }
    // Parses the file text {threatName:{enable|timeout, KEY_0:[label,p1,p2,p3], KEY_1:…}} into a
    // table with one entry, mapping threatString to a list. The list holds the enable or timeout
    // string first, then one four-string list per KEY_n, with the label replaced by its numeric
    // code.
    private Hashtable<String, ArrayList> parseJsonString(String jsonString, String threatString)
    {
        Log.i("ThreatDetectionService", "Inside parseJsonString()..." + threatString);
        Hashtable<String, ArrayList> actiontable = new Hashtable<String, ArrayList>();
        if (jsonString != null)
        {
            JSONObject threatsObject;
            try
            {
                threatsObject = new JSONObject(jsonString);
                if (threatsObject != null)
                {
                    // Runs once per top-level key, but every pass reads the same threatString
                    // entry and overwrites the same table slot. A normal file has a single key, so
                    // this is one pass.
                    for (int i1 = 0; i1 < threatsObject.length(); i1++)
                    {
                        // Throws JSONException when the file's top-level key does not equal
                        // threatString. That exception ends the parse with whatever the table
                        // holds so far.
                        JSONObject actionParams = threatsObject.getJSONObject(threatString);
                        Log.i("ThreatDetectionService", "actionParams.length() : " + actionParams.length());
                        ArrayList actionList = new ArrayList<Object>();
                        // Wi-Fi files normally hold "timeout". The "enable" fallback covers a file
                        // written without one. getString turns a stored number or boolean into its
                        // text form, e.g. 300000 becomes "300000".
                        if (threatString.equals(WIFI_DISSCONNECT_THREAT))
                        {

                            if (actionParams.has("timeout"))
                            {
                                String tempTimeout = actionParams.getString("timeout");
                                Log.i("ThreatDetectionService", "timeout : " + tempTimeout);
                                actionList.add(tempTimeout);
                            }
                            else
                            {
                                String tempEnable = actionParams.getString("enable");
                                Log.i("ThreatDetectionService", "tempEnable : " + tempEnable);
                                actionList.add(tempEnable);
                            }

                        }
                        else
                        {
                            String enable = actionParams.getString("enable");
                            Log.i("ThreatDetectionService", "ENABLE : " + enable);
                            actionList.add(enable);
                        }

                        // Every key except the single enable or timeout key is assumed to be an
                        // action. For example, with {"enable":true,"KEY_0":[…],"KEY_1":[…]},
                        // length is 3 and the loop reads KEY_0 and KEY_1.
                        for (int j = 0; j < actionParams.length() - 1; j++)
                        {
                            JSONArray jsonArray = actionParams.getJSONArray("KEY_" + j);
                            Log.i("ThreatDetectionService", "jsonArray.length() : " + jsonArray.length());

                            ArrayList paramsList = new ArrayList<Object>();
                            // Maps the stored label back to its action code; this is the reverse
                            // of the switch in updateJsonString. The result is kept as a string
                            // because LoadThreatMatrixObjects parses every element with
                            // Integer.parseInt.
                            String actionString = (String) jsonArray.get(0);
                            if (actionString.equals(ACTION_UNSOLICITED_NOTIFY))
                            {
                                paramsList.add(Integer.toString(1001));
                            }
                            else if (actionString.equals(ACTION_FACTORY_RESET))
                            {
                                paramsList.add(Integer.toString(1002));
                            }
                            else if (actionString.equals(ACTION_SECURE_STORAGE))
                            {
                                paramsList.add(Integer.toString(1003));
                            }
                            else if (actionString.equals(ACTION_SD_WIPE))
                            {
                                paramsList.add(Integer.toString(1004));
                            }
                            else if (actionString.equals(ACTION_PASSWORD_RESET_ALL))
                            {
                                paramsList.add(Integer.toString(1005));
                            }
                            else if (actionString.equals(ACTION_PASSWORD_RESET_USER))
                            {
                                paramsList.add(Integer.toString(1006));
                            }
                            else if (actionString.equals(ACTION_BRICK_DEVICE))
                            {
                                paramsList.add(Integer.toString(1007));
                            }
                            else if (actionString.equals(ACTION_SELECT_APP_WIPE))
                            {
                                paramsList.add(Integer.toString(1008));
                            }

                            // The three parameters are copied as stored. Codes that need fewer
                            // parameters keep the empty strings written by updateJsonString.
                            paramsList.add((String) jsonArray.get(1));
                            paramsList.add((String) jsonArray.get(2));
                            paramsList.add((String) jsonArray.get(3));
                            actionList.add(paramsList);
                        }
                        actiontable.put(threatString, actionList);
                    }
                    Log.i("ThreatDetectionService", "End of parseJsonString()..." + threatString);
                }
                else
                {
                    Log.i("ThreatDetectionService", "threatsObject == null");
                    actiontable = null;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
        else
        {
            actiontable = null;
        }
        return actiontable;
    }

    // Rewrites one threat's JSON file from the enable flag or timeout and the action bundle.
    // Synchronized so two binder calls cannot interleave their writes. The existing file content
    // read at the start is not merged into the new object, so the bundle fully defines the stored
    // actions.
    private synchronized void updateJsonString(String threatString, boolean enable, Bundle actionBundle, int timeout)
    {

        String jsonString;
        File file = new File(filePath + threatString);
        Log.i("ThreatDetectionService", "updateJsonString : " + filePath + threatString);
        StringBuilder text = new StringBuilder();

        try
        {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null)
            {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e)
        {
            Log.e("ThreatDetectionService", "Error in reading the file from " + filePath + threatString);
            e.printStackTrace();
        }
        jsonString = text.toString();

        try
        {
            JSONObject threatObject = new JSONObject();

            // Runs exactly once and builds the single top-level entry.
            for (int i1 = 0; i1 < 1; i1++)
            {
                JSONObject actionObject = new JSONObject();
                // Wi-Fi stores the timeout in milliseconds instead of an enable flag, which is the
                // value LoadThreatMatrixObjects later reads into wifiTimout.
                if (threatString.equals(WIFI_DISSCONNECT_THREAT))
                {
                    if (actionObject.has("enable"))
                    {
                        actionObject.remove("enable");
                    }
                    actionObject.put("timeout", timeout);
                }
                else
                {
                    actionObject.put("enable", enable);
                }

                if (actionBundle != null)
                {
                    Log.i("ThreatDetectionService", "actionBundle.size() : " + actionBundle.size());
                    // Bundle keys are "1" to "size", matching the key scheme in fillThreatObject.
                    // A key missing from that range yields null and is skipped.
                    for (int j = 0; j < actionBundle.size(); j++)
                    {
                        ArrayList<String> bundleList;
                        bundleList = (ArrayList<String>) actionBundle.get(Integer.toString(j + 1));

                        // Entries whose first element is not numeric are skipped, so they produce
                        // neither a file entry nor, in fillThreatObject, a ThreatAction.
                        if ((bundleList != null) && (isNumeric(bundleList.get(0))))
                        {

                            JSONArray objectArray = new JSONArray();
                            // Each code stores only the parameters it uses and blanks the rest.
                            // For example, 1006 keeps the user name and password, 1005 keeps just
                            // the password, and wipe, format and brick actions keep none.
                            switch (Integer.parseInt(bundleList.get(0)))
                            {
                            case 1001: // unsolicited notify
                                objectArray.put(ACTION_UNSOLICITED_NOTIFY);
                                objectArray.put(bundleList.get(1));
                                objectArray.put(bundleList.get(2));
                                objectArray.put(bundleList.get(3));

                                break;
                            case 1002: // factory reset
                                objectArray.put(ACTION_FACTORY_RESET);
                                objectArray.put("");
                                objectArray.put("");
                                objectArray.put("");
                                break;
                            case 1003: // secure storage wipe
                                objectArray.put(ACTION_SECURE_STORAGE);
                                objectArray.put("");
                                objectArray.put("");
                                objectArray.put("");
                                break;
                            case 1004: // SD card format
                                objectArray.put(ACTION_SD_WIPE);
                                objectArray.put("");
                                objectArray.put("");
                                objectArray.put("");
                                break;
                            case 1005: // reset all users password
                                objectArray.put(ACTION_PASSWORD_RESET_ALL);
                                objectArray.put(bundleList.get(1));
                                objectArray.put("");
                                objectArray.put("");
                                break;
                            case 1006: // reset user password
                                objectArray.put(ACTION_PASSWORD_RESET_USER);
                                objectArray.put(bundleList.get(1));
                                objectArray.put(bundleList.get(2));
                                objectArray.put("");
                                break;
                            case 1007: // brick device
                                objectArray.put(ACTION_BRICK_DEVICE);
                                objectArray.put("");
                                objectArray.put("");
                                objectArray.put("");
                                break;
                            case 1008: // selected application wipe
                                objectArray.put(ACTION_SELECT_APP_WIPE);
                                objectArray.put(bundleList.get(1));
                                objectArray.put(bundleList.get(2));
                                objectArray.put(bundleList.get(3));
                                break;
                            default:
                                Log.e("ThreatDetectionService", "Unknown Action Type");
                                break;
                            }
                            // An unknown code leaves objectArray empty, so it adds no KEY_n entry
                            // and the numbering stays continuous.
                            if (objectArray.length() != 0)
                            {
                                // Numbering counts the keys already present minus the enable or
                                // timeout key. The first action becomes KEY_0, the next KEY_1, and
                                // so on, which is the sequence parseJsonString reads back.
                                actionObject.put("KEY_" + (actionObject.length() - 1), objectArray);
                            }
                        }
                    }
                }
                threatObject.put(threatString, actionObject);
            }

            String final_jsonString = threatObject.toString();

            Log.i("ThreatDetectionService", "Final Json String before writing to : " + filePath + threatString);

            File jsonFile = new File(filePath + threatString);
            // Opening without append replaces the whole file. Any failure here is caught below and
            // only logged, so the in-memory Threat may differ from disk until the next successful
            // write.
            BufferedWriter writer = new BufferedWriter(new FileWriter(jsonFile, false));
            writer.write(final_jsonString, 0, final_jsonString.length());
            writer.close();
        }
        catch (JSONException e)
        {
            Log.i("ThreatDetectionService", "JSONException in updateThreatObjects : " + e.getMessage());
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Log.i("ThreatDetectionService", "EXCEPTION in updateThreatObjects : " + e.getMessage());
            e.printStackTrace();
        }
    }
    // Checks only that the file exists, not whether it can be read or parsed.
    private boolean checkifFileExists(String threatFile)
    {
        File threat_file = new File(filePath + threatFile);
        Log.i("ThreatDetectionService", "checkifFileExists() : " + threatFile);

        return threat_file.exists();

    }
    // Converts the bundle into ThreatAction objects. Each object takes the action code and only
    // the parameters that code uses, and the resulting list replaces threatObj.actionList
    // outright. The caller sets the enabled flag separately.
    private void fillThreatObject(Threat threatObj, boolean bTurnOn, Bundle actionBundle)
    {
        ArrayList bundleActionList;
        Log.i("ThreatDetectionService", " ** fillThreatObject() ** ");
        List<ThreatAction> threatActionList = new ArrayList<ThreatAction>();
        for (int i = 0; i < actionBundle.size(); i++)
        {
            // Bundle values must be ArrayList instances with the code as a string at index 0; any
            // other type fails the cast.
            bundleActionList = (ArrayList) actionBundle.get(Integer.toString(i + 1));
            if ((bundleActionList != null) && (isNumeric((String) bundleActionList.get(0))))
            {
                ThreatAction mthreatAction = new ThreatAction();
                mthreatAction.actionType = Integer.parseInt((String) bundleActionList.get(0));
                Log.i("ThreatDetectionService", "fillThreatObject.mthreatAction.actionType : "
                        + Integer.parseInt((String) bundleActionList.get(0)));
                // The parameter choices mirror updateJsonString, so the in-memory action matches
                // what a reload from the file would produce.
                switch (mthreatAction.actionType)
                {
                case 1001: // unsolicited notify
                    mthreatAction.paramStr1 = (String) bundleActionList.get(1);
                    mthreatAction.paramStr2 = (String) bundleActionList.get(2);
                    mthreatAction.paramStr3 = (String) bundleActionList.get(3);

                    Log.i("ThreatDetectionService", "fillThreatObject_ACTION_UNSOLICITED_NOTIFY");
                    break;
                case 1002: // factory reset
                    Log.i("ThreatDetectionService", "fillThreatObject_ACTION_FACTORY_RESET");
                    break;
                case 1003: // secure storage wipe
                    Log.i("ThreatDetectionService", "fillThreatObject_ACTION_SECURE_STORAGE");
                    break;
                case 1004: // SD card format
                    Log.i("ThreatDetectionService", "fillThreatObject_ACTION_SD_WIPE");
                    break;
                case 1005: // reset all users password
                    mthreatAction.paramStr1 = (String) bundleActionList.get(1);
                    Log.i("ThreatDetectionService", "fillThreatObject_ACTION_PASSWORD_RESET_ALL");
                    break;
                case 1006: // reset user password
                    mthreatAction.paramStr1 = (String) bundleActionList.get(1);
                    mthreatAction.paramStr2 = (String) bundleActionList.get(2);
                    Log.i("ThreatDetectionService", "fillThreatObject_ACTION_PASSWORD_RESET_USER");
                    break;
                case 1007: // brick device
                    Log.i("ThreatDetectionService", "fillThreatObject_ACTION_BRICK_DEVICE");
                    break;
                case 1008: // selected application wipe
                    mthreatAction.paramStr1 = (String) bundleActionList.get(1);
                    mthreatAction.paramStr2 = (String) bundleActionList.get(2);
                    mthreatAction.paramStr3 = (String) bundleActionList.get(3);
                    Log.i("ThreatDetectionService", "fillThreatObject_ACTION_SELECT_APP_WIPE");
                    break;
                default:
                    Log.e("ThreatDetectionService", "Unknown Action Type");
                }
                // Unknown codes are still added, with null parameters. executeCounterMeasure only
                // logs them through its default branch.
                threatActionList.add(mthreatAction);
            }
        }
        // Both branches assign the new list, so the previous list is always discarded.
        if (threatObj.actionList == null)
        {
            threatObj.actionList = threatActionList;
            Log.i("ThreatDetectionService", "threatObj.actionList is null ");
        }
        else
        {
            Log.i("ThreatDetectionService", "threatObj.actionList not equal to null ");
            threatObj.actionList = threatActionList;
        }

    }

    // Accepts anything Double.parseDouble accepts, including decimals such as "1.5" and exponent
    // forms.
    private boolean isNumeric(String str)
    {
        boolean flag = false;
        Log.i("ThreatDetectionService", "isNumeric(): ");

        try
        {
            Double.parseDouble(str);
            flag = true;
        }
        catch (NumberFormatException e)
        {
            flag = false;
            Log.i("ThreatDetectionService", "" + e.getMessage());
        }

        return flag;
    }

    // One receiver handles every threat broadcast and passes it to processThreatIntent on the main
    // thread.
    private void registerReceiver()
    {
        Log.e("ThreatDetectionService", "registerReceiver.");
        mThreatReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                processThreatIntent(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_ACTION_MAX_LOGIN);
        filter.addAction(INTENT_ACTION_WIFI_DISCONNECT);
        filter.addAction(INTENT_ACTION_ROOTED);
        filter.addAction(INTENT_ACTION_GEO);
        filter.addAction(INTENT_ACTION_MDM_CONSOLE);
        filter.addAction(INTENT_ACTION_EAS_COMMAND);
        filter.addAction(INTENT_ACTION_WIFI_CONNECTED);
        // Only senders holding the control permission can deliver these broadcasts to the
        // receiver.
        registerReceiver(mThreatReceiver, filter,
                "com.zalvidor.emdk.threatdetectionservice.permission.BIND_THREAT_DETECTION_SERVICE_CONTROL", null);
    }

    // Fire-and-forget: the reply comes back asynchronously as INTENT_ACTION_ROOTED.
    private void startRootDetectionService()
    {
        Intent startRootDetectionServiceIntent = new Intent();
        startRootDetectionServiceIntent.setAction(ROOT_INTENT);
        sendBroadcast(startRootDetectionServiceIntent);
    }

    // Schedules a single check wifiTimout milliseconds from now. A new Timer, and so a new
    // background thread, is created per countdown. processThreatIntent starts one only when mTimer
    // is null.
    private void startTimer()
    {
        
		 Log.e("ThreatDetectionService", " Wifi Timer started");
        mTimer = new Timer();
        // The delay is the stored millisecond value, e.g. 300000 for a 5-minute setting.
        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
            	  Log.e("ThreatDetectionService", "Wifi Timer running");
                // Cancelling from inside the task lets this run finish but ends the Timer's thread
                // afterwards, since no further tasks are scheduled.
                if (mTimer != null)
                {
                    mTimer.cancel();
                  
                }

                // A reconnect broadcast or disabling the threat sets mTimer to null, and this
                // check then stops countermeasures even if the task was already due.
                if ((mWiFiThreatObject.enabled == true) && (mTimer != null))
                {
                    mTimer = null;
                    Log.e("ThreatDetectionService", "Wifi Threat is enabled");
                     
                       // The Wi-Fi state is checked again at expiry, so a link that came back
                       // without a clear broadcast still suppresses the threat.
                       NetworkInfo.State wifi = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

                    if (wifi != NetworkInfo.State.CONNECTED) {
					 // Conditions for WiFi Threat are satisfied, prepare counter measures
	                    Log.e("ThreatDetectionService", "Wifi is disconnected");
	                    Intent threatDetectedIntent = new Intent();
	                    threatDetectedIntent.setAction("com.zalvidor.emdk.threatdetectionservice.THREAT_MAX_WIFI_DISCONNECT");
	                    sendBroadcast(threatDetectedIntent);
                        Log.e("ThreatDetectionService", "Wifi is disconnected");
                        // The stored milliseconds are divided back into whole minutes for the
                        // message, e.g. 300000 / 60000 = 5.
                        generateThreatResultXML("WifiDisconnect",
                                "Maximum period with no Wifi server connect (" + mWiFiThreatObject.wifiTimout / 60000
                                        + " minutes)");
                        /* Do all the counter measurements */
                        Log.e("ThreatDetectionService", "Wifi Threat Take countermeasures.......");
                        prepareCounterMeasures(mWiFiThreatObject);
                        Log.e("ThreatDetectionService", "Wifi Threat Take countermeasures.......DONE");
					} else {
							Log.e("ThreatDetectionService", "Wifi is connected");
					}
                }
                else
                {
                    Log.e("ThreatDetectionService", "Wifi Threat is disabled");
                }
            }
        }, mWiFiThreatObject.wifiTimout);
    }

    // Dispatches a received broadcast by its action string. For enabled threats it sends a
    // matching THREAT_* intent, logs the event and runs the configured countermeasures. Wi-Fi
    // events start or cancel the countdown instead of acting at once.
    private void processThreatIntent(Intent intent)
    {
        Log.i("ThreatDetectionService", "processThreatIntent");
        // One outgoing intent is reused; each branch that fires sets its own action on it.
        Intent threatIntent = new Intent();
        String action = intent.getAction();

        // A broadcast without an action cannot match any threat and is dropped.
        if (action == null)
        {
            Log.i("ThreatDetectionService", "received intent has no action attatched.. ignoring..");
            return;
        }

        /****************************************************************/
        if (action.equals(INTENT_ACTION_WIFI_DISCONNECT))
        {
        	Log.i("ThreatDetectionService", "received intent " + action);
            if (mWiFiThreatObject.enabled)
            {
                Log.e("ThreatDetectionService", action + ":Threat ENABLED");
                // A second disconnect while a countdown is pending does not restart it, so the
                // countdown still measures from the first disconnect.
                if (null == mTimer)
                {
                    startTimer();
                }
                else
                {
                    Log.e("ThreatDetectionService", action + ":Threat ENABLED, Ignore this time as timer is already running");
                    generateThreatResultXML("WifiDisconnect", "Disconnected Threat is already active, ignore duplicate threat");
                }
            }
            else
            {
                Log.e("ThreatDetectionService", action + ":Threat DISABLED");
            }
        }
        else if (action.equals(INTENT_ACTION_WIFI_CONNECTED)) {
        	 Log.i("ThreatDetectionService", "received intent" + action);
        	 // Clearing the timer here is what lets the countdown task skip its countermeasures.
        	 if (mTimer != null) // WiFi Threat is cleared and timer would be running,
 				// so cancel the timer
 		{
 			mTimer.cancel();
 			mTimer = null;
 		}
        }
        /****************************************************************/
        else if (action.equals(INTENT_ACTION_GEO))
        {
        }
        /****************************************************************/
        else if (action.equals(INTENT_ACTION_MAX_LOGIN))
        {
        	Log.i("ThreatDetectionService", "received intent " + action);
            // Fires on every max-login broadcast while the threat is enabled, with no debounce.
            if (mMaxPasswdExpiryThreatObject.enabled)
            {
                Log.e("ThreatDetectionService", action + ":Threat ENABLED");

                threatIntent.setAction("com.zalvidor.emdk.threatdetectionservice.THREAT_MAX_PASSWORD_RETRY");
                sendBroadcast(threatIntent);
                generateThreatResultXML("MaxPasswordRetry", "Maximum password entry");

                /* Do all the counter measurements */
                prepareCounterMeasures(mMaxPasswdExpiryThreatObject);
            }
            else
            {
                Log.e("ThreatDetectionService", action + ":Threat DISABLED");
            }
        }
        /****************************************************************/
        else if (action.equals(INTENT_ACTION_ROOTED))
        {
            Log.e("ThreatDetectionService", "received intent " + action);
            // With no extras, or RootStatus false or absent, an enabled root threat does nothing.
            Bundle extras = intent.getExtras();
            if (mRootThreatObject.enabled)
            {
                if (extras != null && extras.getBoolean("RootStatus"))
                {
                    Log.e("ThreatDetectionService", action + ":Threat ENABLED");

                    threatIntent.setAction("com.zalvidor.emdk.threatdetectionservice.THREAT_ROOTED_DEVICE");
                    sendBroadcast(threatIntent);
                    generateThreatResultXML("DeviceRooted", "Device is Rooted");

                    /* Do all the counter measurements */
                    prepareCounterMeasures(mRootThreatObject);
                }
                else
                {

                }
            }
            else
            {
                Log.e("ThreatDetectionService", action + ":Threat DISABLED");
            }
        }
        /****************************************************************/
        else if (action.equals(INTENT_ACTION_MDM_CONSOLE))
        {
            Log.e("ThreatDetectionService", "received intent " + action);
            if (mMDMConsoleThreatObject.enabled)
            {
                Log.e("ThreatDetectionService", action + ":Threat ENABLED");

                threatIntent.setAction("com.zalvidor.emdk.threatdetectionservice.THREAT_MDM_CONSOLE");
                sendBroadcast(threatIntent);
                // The text comes from the broadcast's "msg" extra and may be null.
                generateThreatResultXML("MdmConsoleCommand", intent.getStringExtra("msg"));

                /* Do all the counter measurements */
                prepareCounterMeasures(mMDMConsoleThreatObject);
            }
            else
            {
                Log.e("ThreatDetectionService", action + ":Threat DISABLED");
            }
        }
        /****************************************************************/
        else if (action.equals(INTENT_ACTION_EAS_COMMAND))
        {
            Log.e("ThreatDetectionService", "received intent " + action);
            if (mEASCommandThreatObject.enabled)
            {
                Log.e("ThreatDetectionService", action + ":Threat ENABLED");

                threatIntent.setAction("com.zalvidor.emdk.threatdetectionservice.THREAT_EAS_COMMAND");
                sendBroadcast(threatIntent);

                generateThreatResultXML("EasCommand", intent.getStringExtra("msg"));

                /* Do all the counter measurements */
                prepareCounterMeasures(mEASCommandThreatObject);
            }
            else
            {
                Log.e("ThreatDetectionService", action + ":Threat DISABLED");
            }
        }
        /****************************************************************/
    }
    // Runs a threat's actions in three passes: every SD format action first, then every factory
    // reset, then all other actions in list order. Duplicates run once per occurrence. An empty or
    // null list does nothing.
    private void prepareCounterMeasures(Threat threat)
    {
        /*
         * Iterate through action array and call counter measures in order:
         * SD card format first, then factory reset, then everything else
         */

        List<ThreatAction> actionList = threat.actionList;
        if (actionList != null && actionList.size() > 0)
        { /****** we have actions *****/
            for (ThreatAction action : actionList)
            {
                // Formatting runs before the reset request, because the factory-reset broadcast
                // may take the device down before later passes get a chance to run.
                if (action.actionType == 1004) // SD card format, highest priority
                {
                    Log.i("ThreatDetectionService", "Found Format SD request");
                    executeCounterMeasure(action);
                }
            }

            for (ThreatAction action : actionList)
            {
                if (action.actionType == 1002) // factory reset
                {
                    Log.i("ThreatDetectionService", "Found Factory reset request");
                    executeCounterMeasure(action);
                }
            }

            // The remaining actions run in list order.
            for (ThreatAction action : actionList)
            {
                if (action.actionType != 1002 && action.actionType != 1004)
                {
                    Log.e("ThreatDetectionService", "ACTION_MDM_CONSOLE actionList actionType " + action.actionType);
                    Log.e("ThreatDetectionService", "ACTION_MDM_CONSOLE actionList paramStr1 is empty " + TextUtils.isEmpty(action.paramStr1));
                    Log.e("ThreatDetectionService", "ACTION_MDM_CONSOLE actionList paramStr2 is empty " + TextUtils.isEmpty(action.paramStr2));
                    Log.e("ThreatDetectionService", "ACTION_MDM_CONSOLE actionList paramStr3 " + action.paramStr3);
                    executeCounterMeasure(action);
                }
            }
        }
    }
    // Carries out one action by code. When DISABLE_ACTION is set, the code is only logged. Results
    // come from the individual do* helpers, which write their own entries.
    private void executeCounterMeasure(ThreatAction action)
    {
        if (true == DISABLE_ACTION)
        {
            Log.e("ThreatDetectionService", "executeCounterMeasure: Simulate ONLY for type: " + action.actionType);
        }
        switch (action.actionType)
        {
        case 1001: // unsolicited notify
            if (!DISABLE_ACTION)
            {
                // SEND UNSOLICITED ALERT TO SPECIFIC APP WITH MESSAGE
                sendUnsolicitedAlert(action.paramStr1, action.paramStr2, action.paramStr3);
            }
            Log.i("ThreatDetectionService", "This counter measure ACTION_UNSOLICITED_NOTIFY......");
            break;
        case 1002: // factory reset
            if (!DISABLE_ACTION)
            {
                doFactoryReset();
            }
            Log.i("ThreatDetectionService", "This counter measure ACTION_FACTORY_RESET......");
            break;
        case 1003: // secure storage wipe
            if (!DISABLE_ACTION)
            {
                dokeyWipeAll();
            }
            Log.i("ThreatDetectionService", "This counter measure ACTION_SECURE_STORAGE......");
            break;
        case 1004: // SD card format
            if (!DISABLE_ACTION)
            {
                sdcardWipe();
            }
            Log.i("ThreatDetectionService", "This counter measure ACTION_SD_WIPE......");
            break;
        case 1005: // reset all users password
            if (!DISABLE_ACTION)
            {
                // SET ALL USER PASSWORD TO NEW PASSWORD
                doPasswordResetForAllUsers(action.paramStr1);
            }
            Log.i("ThreatDetectionService", "This counter measure ACTION_PASSWORD_RESET_ALL......");
            break;
        case 1006: // reset user password
            if (!DISABLE_ACTION)
            {
                // SET SPECIFIC USER PASSWORD TO NEW PASSWORD
                doPasswordResetforUser(action.paramStr1, action.paramStr2);
            }
            Log.i("ThreatDetectionService", "This counter measure ACTION_PASSWORD_RESET_USER......");
            break;
        case 1007: // brick device
            if (!DISABLE_ACTION)
            {
                doBrickDevice();
            }
            Log.i("ThreatDetectionService", "This counter measure ACTION_BRICK_DEVICE......");
            break;
        case 1008: // selected application wipe
            if (!DISABLE_ACTION)
            {
                // For code 1008 the package name to remove is the third parameter; the first two
                // are not used here.
                doApplicationUninstall(action.paramStr3);
            }
            Log.i("ThreatDetectionService", "This counter measure ACTION_SELECT_APP_WIPE......");
            break;
        default:
            Log.e("ThreatDetectionService", "This counter measure is not yet available");
        }
    }
    // Starts the activity named by pkgName + "." + className and passes the text as the
    // "AlertMessage" extra. For example, "com.example.app" and "AlertActivity" resolve to
    // com.example.app/com.example.app.AlertActivity.
    private void sendUnsolicitedAlert(String pkgName, String className, String message)
    {
        try
        {
            Intent intent = new Intent();

            intent.setComponent(new ComponentName(pkgName, pkgName + "." + className));
            intent.putExtra("AlertMessage", message);
            // FLAG_ACTIVITY_NEW_TASK is needed because a Service context has no task to launch the
            // activity into.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
            generateThreatResultXML("sendUnsolicitedAlert", "Unsolicited Alert has been dispatched for package:" + pkgName + "."
                    + className);
        }
        catch (ActivityNotFoundException ex)
        {
            // A missing activity is reported separately from other start failures, such as a
            // SecurityException.
            Log.e("ThreatDetectionService", "Error: Unsolicited Alert, recepient activity not found:" + pkgName + "." + className);
            generateThreatResultXML("sendUnsolicitedAlert", "Error: Unsolicited Alert recepient activity not found:" + pkgName + "."
                    + className);
        }
        catch (Exception e)
        {
            Log.e("ThreatDetectionService", "Error: Unsolicited Alert, exception handled for :" + pkgName + "." + className);
            e.printStackTrace();

            generateThreatResultXML("sendUnsolicitedAlert", "Error: Not able to start Unsolicited Alert recepient activity:"
                    + pkgName + "." + className);
        }
    }
    // Formats the SD card only when it is mounted. Each outcome, including not mounted, gets its
    // own result entry.
    private void sdcardWipe()
    {
        Log.i("ThreatDetectionService", "Wiping the sdcard : ");
        if (mSecureStorageManager != null)
        {
            if (mSecureStorageManager.isSdcardMounted())
            {
                Log.e("ThreatDetectionService", "SDCARD is mounted !!!!!");
                if (mSecureStorageManager.formatSdcard())
                {
                    generateThreatResultXML("sdcardWipe", "Successfully Formatted SD card ");
                }
                else
                {
                    generateThreatResultXML("sdcardWipe", "Error while Formatting SD card");
                }
            }
            else
            {
                Log.e("ThreatDetectionService", "SDCARD is not mounted !!!!!");

                generateThreatResultXML("sdcardWipe", "Error SD card is not mounted");
            }
        }
        else
        {
            generateThreatResultXML("sdcardWipe", "Not able to format SD card as SecureStoreManager is not initialized ");
        }
    }

    // Wipes every secure-storage key through the manager and logs success or failure from its
    // boolean result.
    private void dokeyWipeAll()
    {
        Log.i("ThreatDetectionService", "Wiping the secure storage keys : ");
        boolean result = false;
        if (mSecureStorageManager != null)
        {
            result = mSecureStorageManager.wipeAllKeys();
            if (true == result)
            {
                generateThreatResultXML("keyWipeAll", " Successfully Wiped all Secure Store keys");
            }
            else
            {
                generateThreatResultXML("keyWipeAll", " Error Wiping Secure Store keys");
            }
        }
        else
        {
            generateThreatResultXML("keyWipeAll", "Not able to wipe the keys as SecureStoreManager is not initialized ");
        }
    }

    // Requests a full data wipe by broadcast. The entry is written right after sending, without
    // confirmation that the wipe started.
    private void doFactoryReset()
    {
        Log.i("ThreatDetectionService", "Doing Factory reset : ");
        Intent intent = new Intent("android.intent.action.MASTER_CLEAR");
        sendBroadcast(intent);

        generateThreatResultXML("DataWipe", "Performed Data wipe (Factory Reset) of the device");
    }

    // Uninstalls a package for all users unless it is a system or updated system app. An unknown
    // package is reported as not found.
    private void doApplicationUninstall(String packageName)
    {
        Log.i("ThreatDetectionService", "Clearing user data for package : " + packageName);
        if (mPackageDeleteObserver == null)
        {
            mPackageDeleteObserver = new PackageDeleteObserver();
        }

        PackageInfo packageInfo = null;
        try
        {
            // Used only to test that the package exists and to read its application flags;
            // GET_ACTIVITIES is not otherwise used.
            packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("ThreatDetectionService", "Exception" + e);
        }

        // Either flag marks a preinstalled app, so an updated system app is refused just like an
        // unmodified one.
        if (packageInfo == null)
        {
            generateThreatResultXML("ApplicationUninstall", "Error: Package not found:" + packageName);
        }
        else if ((packageInfo.applicationInfo.flags & (android.content.pm.ApplicationInfo.FLAG_SYSTEM
                | android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0)
        {
            generateThreatResultXML("ApplicationUninstall", "This is a system package and hence cannot be uninstalled");
        }
        else
        {
            // deletePackage returns before the removal finishes, and the observer's packageDeleted
            // is empty. The success entry therefore records only that the request was issued.
            getPackageManager().deletePackage(packageName, mPackageDeleteObserver, PackageManager.DELETE_ALL_USERS);
            generateThreatResultXML("ApplicationUninstall", "Successfully uninstalled the package");
        }
    }

    // Sets a new password for one named user through the multi-user manager and logs success,
    // failure, or an unavailable manager.
    private void doPasswordResetforUser(String profileName, String password)
    {
        if (mMultiUserManager != null)
        {
            if (true == mMultiUserManager.setEncryptedPassword(profileName, password))
            {
                generateThreatResultXML("PasswordReset", "Password has been reset for user: " + profileName);
            }
            else
            {
                generateThreatResultXML("PasswordReset", "Not able to reset the Password for user: " + profileName);
            }
        }
        else
        {
            Log.e("ThreatDetectionService", "Not able to password reset as MultiUserManager is not initializied");
            generateThreatResultXML("PasswordReset", "Not able to reset the Password for user: " + profileName);
        }

    }

    // Applies the same password to every user returned by getUsers. Per-user results are ignored,
    // and an empty user list writes no entry at all.
    private void doPasswordResetForAllUsers(String password)
    {
        if (mMultiUserManager != null)
        {
            List<String> arrayUserName = mMultiUserManager.getUsers();
            if (!arrayUserName.isEmpty())
            {
                for (int i = 0; i < arrayUserName.size(); i++)
                {
                    String userName = arrayUserName.get(i);
                    mMultiUserManager.setEncryptedPassword(userName, password);
                }
                generateThreatResultXML("PasswordReset", "Reset the Password for all users");
            }
        }
        else
        {
            Log.e("ThreatDetectionService", "Not able to password reset as MultiUserManager is not initialized");
            generateThreatResultXML("PasswordReset", "Not able to reset the Password for all users");
        }
    }
    // Locks the device. With multi-user enabled it logs out the active user. Otherwise it issues a
    // keyguard lock, which works only if a secure keyguard (PIN, pattern or password) is set. With
    // no multi-user manager, nothing happens and no entry is written.
    private void doBrickDevice()
    {
        boolean bCanIssueLock = false;

        Log.e("ThreatDetectionService", "doBrickDevice ");
        boolean bResult = false;
        if (mMultiUserManager != null)
        {
            if (mMultiUserManager.isMultiUserEnabled())
            {
                // An empty active-user name means nobody is logged in, which already counts as
                // locked.
                if (mMultiUserManager.getActiveUser().isEmpty())
                {
                    Log.i("ThreatDetectionService", "Device is already Locked: Multiuser is enabled, No user is logged in");
                }
                else
                {
                    bResult = mMultiUserManager.logout();
                    if (true == bResult)
                    {
                        Log.i("ThreatDetectionService", "Device is Locked successfully: Multiuser is enabled, No user is logged in");
                    }
                    else
                    {
                        Log.e("ThreatDetectionService", "Could not Lock Device: Error logging out user");
                    }
                }
                // Written for the multi-user path whether or not logout succeeded.
                generateThreatResultXML("BrickDevice", "Device is locked successfully");
            }
            else
            {
                KeyguardManager keyguardMgr = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                bCanIssueLock = keyguardMgr.isKeyguardSecure();
                // When already locked, or when locking is impossible, only logcat records the
                // outcome; no result entry is written.
                if (keyguardMgr.isKeyguardLocked())
                {
                    if (bCanIssueLock)
                    {
                        Log.i("ThreatDetectionService", "Device is already Locked: Secure Keyguard is Enabled");
                    }
                    else
                    {
                        Log.e("ThreatDetectionService",
                                "Could not Lock Device: Please enable Secure Keyguards like PIN, Pattern, Password");
                    }
                }
                else
                {
                    if (bCanIssueLock)
                    {
                        mMultiUserManager.lockNow();
                        generateThreatResultXML("BrickDevice", "Device is locked successfully");
                        try
                        {
                            // Waits two seconds after locking before resumeDevice is called; an
                            // interrupted sleep just continues early.
                            Thread.sleep(2000);
                        }
                        catch (Exception ex)
                        {

                        }
                        mMultiUserManager.resumeDevice();
                        Log.i("ThreatDetectionService",
                                "Device is Locked Successfully: Secure Keyguard is Enabled");
                    }
                    else
                    {
                        Log.e("ThreatDetectionService",
                                "Could not Lock Device: Please enable Secure Keyguards like PIN, Pattern, Password");
                    }
                }
            }
        }
    }
    // Watches the privileged-app directory for APKs being moved out or deleted. Losing the
    // administrator APK runs the client-removal threat if it is enabled. Losing this service's own
    // APK always triggers the removal handler, which does not check any Threat flag.
    private void mdmSystemAppDirWatcherStart()
    {
        mFolderObserver = new FileObserver(sysAppDirectoryPath)
        {
            @Override
            public void onEvent(int event, String path)
            {
                String msg;
                // A null path carries no file name to match, so the event is skipped.
                if (path == null)
                {
                    Log.e("ThreatDetectionService", "Received Null file path from observer");
                }
                else
                {
                    // The event is compared by equality, so an event whose mask carries extra flag
                    // bits matches neither case and is ignored.
                    switch (event)
                    {

                    // Substring matching means any name containing the APK name, such as a folder
                    // or a file with a longer name, also matches.
                    case android.os.FileObserver.MOVED_FROM:
                        // File Moved
                        if ((path.indexOf("MDMAdministrator.apk") >= 0) && mMDMClientRemovalThreatObject.enabled)
                        {
                            msg = "MDMAdministrator.apk was Moved";
                            Log.e("ThreatDetectionService", msg);

                            /***** GENERATE THREAT CALLBACK *****/
                            sendMdmClientRemovedBroadcast("com.zalvidor.emdk.threatdetectionservice.THREAT_MDMADMIN_APK", msg);
                            prepareCounterMeasures(mMDMClientRemovalThreatObject);
                        }
                        else if (path.indexOf("ThreatDetectionService.apk") >= 0)
                        {
                            // Checked only when the first condition fails, so this branch runs
                            // even while the client-removal threat is disabled.
                            sendThreatDetectionServiceRemovedBroadcast();
                        }
                        break;
                    case android.os.FileObserver.DELETE:
                        // File Deleted
                        if ((path.indexOf("MDMAdministrator.apk") >= 0) && mMDMClientRemovalThreatObject.enabled)
                        {
                            msg = "MDMAdministrator.apk was Deleted";
                            Log.e("ThreatDetectionService", msg);

                            /***** GENERATE THREAT CALLBACK *****/
                            sendMdmClientRemovedBroadcast("com.zalvidor.emdk.threatdetectionservice.THREAT_MDMADMIN_APK", msg);
                            prepareCounterMeasures(mMDMClientRemovalThreatObject);
                        }
                        else if (path.indexOf("ThreatDetectionService.apk") >= 0)
                        {
                            sendThreatDetectionServiceRemovedBroadcast();
                        }
                        break;
                    default:
                        break;

                    }
                }
            }
        };
        mFolderObserver.startWatching();
    }
    // Sends the given threat action and records the reason under MdmClientRemoval. Countermeasures
    // are run by the caller afterwards.
    private void sendMdmClientRemovedBroadcast(String action, String reason)
    {
        Log.e("ThreatDetectionService", "sendMdmClientRemovedBroadcast ");
        Intent threatIntent = new Intent();
        threatIntent.setAction(action);
        sendBroadcast(threatIntent);

        generateThreatResultXML("MdmClientRemoval", reason);
        Log.e("ThreatDetectionService", "sendMdmClientRemovedBroadcast END sent intent " + action);
    }
    // Broadcasts a factory reset unless DISABLE_ACTION is set. The result entry always claims the
    // wipe, even in the disabled case.
    private void sendThreatDetectionServiceRemovedBroadcast()
    {
        if (DISABLE_ACTION == false)
        {
            Log.e("ThreatDetectionService", "ThreatDetectionService.apk was Deleted");
            Intent intent = new Intent("android.intent.action.MASTER_CLEAR");
            sendBroadcast(intent);
        }
        else
        {
            Log.e("ThreatDetectionService", "ThreatDetectionService.apk was Deleted, DataWipe is Disabled");
        }

        generateThreatResultXML("ThreatDetectionServiceRemoval",
                "ThreatDetectionService.apk is missing, Performing Data wipe (Factory Reset) of the device");
    }

    // Appends one element named after operation, holding " [timestamp] " followed by the text, to
    // ThreatResults.xml. Synchronized so concurrent callers do not interleave writes. Each call
    // adds a separate fragment, and the method always returns true.
    private synchronized boolean generateThreatResultXML(String operation, String operationResult)
    {
        // Timestamp.toString gives the form yyyy-mm-dd hh:mm:ss.fffffffff, which is wrapped in
        // brackets before the message.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        String time = " [" + timestamp.toString() + "] ";
        String message = time + operationResult;

        // Try creating xml file
        try
        {
            // An existing file is left as is; entries accumulate until clearThreatLogs deletes it.
            if (!xmlResultFile.exists())
            {
                xmlResultFile.createNewFile();
            }
            else
            {
                // if file exists, then do nothing
            }
            // Permissions are changed through a shell command on every call; a failure to start it
            // is only logged.
            try
            {
                // Change file permissions
                Runtime.getRuntime().exec("chmod 777 " + xmlResultFile);
            }
            catch (java.io.IOException e)
            {
                Log.e("ThreatDetectionService", "Unable to change the " + xmlResultFile + " file permission");
            }
        }
        catch (IOException e)
        {
            Log.e("IOException", "exception in createNewFile() method");
        }
        // start write to xml file

        FileOutputStream xmlFileOutputStream = null;
        try
        {
            // Opened in append mode so earlier entries are kept. If opening fails, the stream
            // stays null, and the serializer block below fails into its catch without writing
            // anything.
            xmlFileOutputStream = new FileOutputStream(xmlResultFile, true);
        }
        catch (FileNotFoundException fe)
        {
            Log.e("FileNotFoundException", "can't create FileOutputStream");
        }
        XmlSerializer xmlSerializer = Xml.newSerializer();
        try
        {
            xmlSerializer.setOutput(xmlFileOutputStream, "UTF-8");
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            // The operation string becomes the element name, so it must be a valid XML name, e.g.
            // "ThreatMatrix" or "DeviceRooted".
            xmlSerializer.startTag(null, operation);
            xmlSerializer.text(message);
            xmlSerializer.endTag(null, operation);

            xmlSerializer.flush();
            xmlFileOutputStream.flush();
            xmlFileOutputStream.close();
        }
        catch (Exception e)
        {
            Log.e("ThreatDetectionService", "error occurred while creating xml file");
        }
        return true;
    }
    // Passed to deletePackage as the required callback; packageDeleted has an empty body, so the
    // return code is not examined.
    class PackageDeleteObserver extends IPackageDeleteObserver.Stub
    {
        public void packageDeleted(String packageName, int returnCode)
        {
        }
    }
    // Logs the bundle's keys "1" to "size" with each value's count and emptiness only, so
    // parameters such as passwords never reach the log.
    private void printThreatActionBundle(Bundle b)
    {
        ArrayList<String> ActionData;
        int size = b.size();
        Log.i("ThreatDetectionService", "***********PRINT BUNDLE**********");
        Log.i("ThreatDetectionService", "sizeof bundle:" + size);
        for (int i = 1; i <= size; ++i)
        {
            ActionData = b.getStringArrayList(Integer.toString(i));
            if (ActionData != null)
            {
                Log.i("ThreatDetectionService", "Bundle key =" + i + " ActionData size=" + ActionData.size());

                for (int k = 0; k < ActionData.size(); k++)
                {
                    String value = ActionData.get(k);
                    Log.i("ThreatDetectionService", "Value[" + k + "] is empty=" + TextUtils.isEmpty(value));
                }
            }
            else
            {
                Log.i("ThreatDetectionService", "got null string array in bundle");
            }
        }
        Log.i("ThreatDetectionService", "*********************************");
    }

    
    // Reads the model property through getprop and keeps the first output line. Only an exact
    // match, after trimming, to the one recognized model name is returned; any other model, or a
    // failed read that leaves the string empty, yields the fallback name.
    private String findDeviceName()
    {
        String deviceType = "";
        try
        {
            Process p = Runtime.getRuntime().exec("/system/bin/getprop ro.product.model");
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

            deviceType = stdInput.readLine();
            Log.i("ThreatDetectionService", "Got getprop response:" + deviceType);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.i("ThreatDetectionService", "Got Error response:" + deviceType);
        }

        if (deviceType.trim().equals("Blaze"))
        {
            Log.i("ThreatDetectionService", "Got Blaze device");
        }
        else
        {
            deviceType = "Nimbus";
            Log.i("ThreatDetectionService", "Got device response " + deviceType);
        }
        return deviceType;
    }
   
    // enforceCallingPermission checks the process on the other side of the current binder call and
    // throws SecurityException if it lacks the control permission, which aborts the calling binder
    // method.
    private void enforcePermission()
    {
        Log.i("ThreatDetectionService", "enforcePermission()");
        enforceCallingPermission(
                "com.zalvidor.emdk.threatdetectionservice.permission.BIND_THREAT_DETECTION_SERVICE_CONTROL",
                "ThreatDetectionService permission");
    }
}
