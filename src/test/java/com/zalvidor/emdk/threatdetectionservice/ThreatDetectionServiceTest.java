/*
 * Checks ThreatDetectionService end to end under Robolectric. Each test starts the service on
 * emptied folders with two users, drives it through the binder and through broadcasts, then checks
 * four things: the settings files, the messages in ThreatResults.xml, the broadcasts the service
 * sent and the shared password map. Actions are passed as Bundles built by actions(), where each
 * comma list is one countermeasure with its numeric code first. Watcher and timer threads write
 * their results asynchronously, so those tests poll with awaitResult.
 */
package com.zalvidor.emdk.threatdetectionservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.zalvidor.emdk.multiuser.MultiUserManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ThreatDetectionServiceTest
{
    /**
     * Prefix of the broadcast sent for each detected threat, as in THREAT + "ROOTED_DEVICE".
     */
    private static final String THREAT = "com.zalvidor.emdk.threatdetectionservice.THREAT_";
    /**
     * The service broadcasts this once at start, which is why it heads every full broadcasts()
     * list the tests expect.
     */
    private static final String ROOT_DETECTION_START = "com.zalvidor.emdk.rootdetection.ROOT_DETECTION_START";
    /**
     * Tests look for this broadcast to see whether a data wipe was requested.
     */
    private static final String MASTER_CLEAR = "android.intent.action.MASTER_CLEAR";
    private static final String ROOT_STATUS = "com.zalvidor.emdk.rootdetection.ROOT_STATUS";
    private static final String WIFI_DETECTED = "com.android.server.WIFI_THREAT_DETECTED";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * MultiUserManager changes this map in place, so tests read password resets straight from it.
     * The LinkedHashMap keeps the toString order fixed at insertion order.
     */
    private final Map<String, String> passwords = new LinkedHashMap<String, String>();
    private MultiUserManager multiUser;
    private IThreatDetectionService threatDetection;
    /**
     * Actions of the broadcasts the test itself sent, which broadcasts() leaves out.
     */
    private final Set<String> received = new HashSet<String>();

    @Before
    public void startOnNewDevice()
    {
        passwords.put("alice", "alice-password");
        passwords.put("bob", "bob-password");
        multiUser = new MultiUserManager(passwords, "alice");
        // Wiping before start makes the service see a new device, so it writes its default
        // settings.
        DeviceHost.wipeFolders();
        threatDetection = DeviceHost.start(multiUser);
    }

    @After
    public void stop()
    {
        DeviceHost.stop();
        // The folders are fixed shared paths, so wiping them after stop keeps files from reaching
        // the next test.
        DeviceHost.wipeFolders();
    }

    /**
     * Builds the Bundle that the set methods take: keys "1", "2", … follow the argument order, and
     * each value is one argument split on commas. With no arguments, the Bundle is empty.
     */
    private static Bundle actions(String... lists)
    {
        Bundle bundle = new Bundle();
        for (int i = 0; i < lists.length; i++)
        {
            // The -1 limit keeps trailing empty fields: "1008,,,com.example.app" gives four
            // entries with the package last, while "1003" gives one entry.
            bundle.putStringArrayList(Integer.toString(i + 1), new ArrayList<String>(Arrays.asList(lists[i].split(",", -1))));
        }
        return bundle;
    }

    private static String read(String path) throws Exception
    {
        File file = new File(path);
        // A missing file reads as "", so saved() returns "" and results() an empty list before the
        // service has written anything.
        return file.exists() ? Files.readString(file.toPath()) : "";
    }

    /* The messages of ThreatResults.xml, each as "Tag: text" */
    private static List<String> results() throws Exception
    {
        List<String> lines = new ArrayList<String>();
        // Each message is <Tag> [field] text</Tag>. The back-reference \1 makes the closing tag
        // match the opening one, the bracketed field is dropped, and the lazy .*? stops at the
        // first closing tag. So <DataWipe> [x] Performed…</DataWipe> becomes "DataWipe:
        // Performed…".
        Matcher matcher = Pattern.compile("<(\\w+)> \\[[^\\]]+\\] (.*?)</\\1>").matcher(read(DeviceHost.RESULTS + "ThreatResults.xml"));
        while (matcher.find())
        {
            lines.add(matcher.group(1) + ": " + matcher.group(2));
        }
        return lines;
    }

    private static String saved(String threat) throws Exception
    {
        // Each settings file is named after its threat, such as "RootedDevice".
        return read(DeviceHost.SETTINGS + threat);
    }

    /* The broadcasts that the service sent */
    private List<String> broadcasts()
    {
        List<String> sent = new ArrayList<String>();
        // Robolectric records every broadcast sent through the application, the test's own
        // included, which is why the filter is needed.
        for (Intent intent : shadowOf(application).getBroadcastIntents())
        {
            if (!received.contains(intent.getAction()))
            {
                sent.add(intent.getAction());
            }
        }
        return sent;
    }

    private void send(Intent intent)
    {
        received.add(intent.getAction());
        application.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the service's receivers before send
        // returns, so results can be checked right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* Waits for a message that a watcher or timer thread writes */
    private static void awaitResult(String message) throws Exception
    {
        // Polls up to 100 times at 100 ms intervals, about ten seconds in all. The final assert
        // then fails with the messages seen so far.
        for (int i = 0; i < 100 && !results().contains(message); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(message + " in " + results(), results().contains(message));
    }

    private void restart()
    {
        DeviceHost.stop();
        // Clearing the recorded broadcasts makes the new instance's list begin again with
        // ROOT_DETECTION_START.
        shadowOf(application).clearBroadcastIntents();
        // Uses multiUser as it stands at this point, so a test can replace it before calling
        // restart.
        threatDetection = DeviceHost.start(multiUser);
    }

    @Test
    public void startSavesDefaultsAndRegistersForThreats() throws Exception
    {
        // A default setting stores enable as the string "false", not as a JSON boolean, and the
        // WiFi setting stores only a 0 timeout.
        assertEquals("{\"RootedDevice\":{\"enable\":\"false\"}}", saved("RootedDevice"));
        assertEquals("{\"WifiDisconnectTimeout\":{\"timeout\":0}}", saved("WifiDisconnectTimeout"));
        // There are six settings files, one for each threat that has a set method.
        assertEquals(6, new File(DeviceHost.SETTINGS).list().length);
        assertEquals(Arrays.asList(ROOT_DETECTION_START), broadcasts());
        // Right after start, the service must already have receivers for all six of these actions.
        for (String action : new String[] { ROOT_STATUS, WIFI_DETECTED, "com.android.server.WIFI_THREAT_CLEAR",
                "com.zalvidor.emdk.multiuser.MultiUserManager.MAX_FAILED_LOGIN_ATTEMPTS",
                "com.zalvidor.emdk.mdmadmin.GOT_MDM_CONSOLE", "com.android.internal.policy.impl.EAS_COMMAND_INTENT" })
        {
            assertTrue(action, shadowOf(application).hasReceiverForIntent(new Intent(action)));
        }
    }

    @Test
    public void setMaxPasswordLimitSavesIt() throws Exception
    {
        // Each action is saved as its name followed by three parameters, with unused ones stored
        // as "". Setting a threat also turns enable into a JSON boolean.
        assertTrue(threatDetection.setThreatMaxPasswordLimit(true, actions("1005,new-password")));
        assertEquals("{\"MaxPasswordLimit\":{\"enable\":true,\"KEY_0\":[\"Reset All Users Password\",\"new-password\",\"\",\"\"]}}",
                saved("MaxPasswordLimit"));
        assertEquals("ThreatMatrix: Successfully saved configuration for Max Password Expiry Threat", results().get(0));
    }

    @Test
    public void setMdmClientRemovalSavesIt() throws Exception
    {
        // The lists become KEY_0 and KEY_1 in Bundle key order: 1004 is saved as SD Card Format
        // and 1002 as Data Wipe.
        assertTrue(threatDetection.setThreatMdmClientRemoval(true, actions("1004", "1002")));
        assertEquals("{\"MDMClientRemoval\":{\"enable\":true,\"KEY_0\":[\"SD Card Format\",\"\",\"\",\"\"],"
                + "\"KEY_1\":[\"Data Wipe\",\"\",\"\",\"\"]}}", saved("MDMClientRemoval"));
        assertEquals("ThreatMatrix: Successfully saved configuration for MDM Client Removal Threat", results().get(0));
    }

    @Test
    public void setMdmConsoleCommandSavesIt() throws Exception
    {
        assertTrue(threatDetection.setThreatMdmConsoleCommand(true, actions("1001,com.example.alert,Alert,Console threat")));
        assertEquals("{\"MDMConsoleCommand\":{\"enable\":true,\"KEY_0\":[\"Unsolicited Notify\",\"com.example.alert\",\"Alert\","
                + "\"Console threat\"]}}", saved("MDMConsoleCommand"));
        assertEquals("ThreatMatrix: Successfully saved configuration for MDM Console Command Threat", results().get(0));
    }

    @Test
    public void setEasCommandSavesIt() throws Exception
    {
        // A threat that is switched off is still saved, with enable as the boolean false.
        assertTrue(threatDetection.setThreatEasCommmand(false, actions("1006,bob,new-password", "1007")));
        assertEquals("{\"EasCommand\":{\"enable\":false,\"KEY_0\":[\"Reset User Password\",\"bob\",\"new-password\",\"\"],"
                + "\"KEY_1\":[\"Brick Device\",\"\",\"\",\"\"]}}", saved("EasCommand"));
        assertEquals("ThreatMatrix: Successfully saved configuration for EAS Command Threat", results().get(0));
    }

    @Test
    public void setRootedDeviceSavesIt() throws Exception
    {
        // For 1008, the package is the third parameter, after two empty ones.
        assertTrue(threatDetection.setThreatRootedDevice(true, actions("1003", "1008,,,com.example.app")));
        assertEquals("{\"RootedDevice\":{\"enable\":true,\"KEY_0\":[\"Secure Storage Wipe\",\"\",\"\",\"\"],"
                + "\"KEY_1\":[\"Selected Application Wipe\",\"\",\"\",\"com.example.app\"]}}", saved("RootedDevice"));
        assertEquals("ThreatMatrix: Successfully saved configuration for Rooted Device Threat", results().get(0));
    }

    @Test
    public void setWifiDisconnectedTimeoutSavesMilliseconds() throws Exception
    {
        // The timeout argument is in minutes: 5 is saved as 5 * 60 * 1000 = 300000 ms.
        assertTrue(threatDetection.setThreatWifiDisconnetedTimeout(true, actions("1002"), 5));
        assertEquals("{\"WifiDisconnectTimeout\":{\"timeout\":300000,\"KEY_0\":[\"Data Wipe\",\"\",\"\",\"\"]}}",
                saved("WifiDisconnectTimeout"));
        assertEquals("ThreatMatrix: Successfully saved configuration for WIFI Disconnected Timeout Threat", results().get(0));
    }

    @Test
    public void nullBundleIsAnErrorAndSavesNothing() throws Exception
    {
        // Each set method returns false on a null Bundle, logs an error and leaves the saved
        // defaults as they were.
        assertFalse(threatDetection.setThreatMaxPasswordLimit(true, null));
        assertFalse(threatDetection.setThreatMdmClientRemoval(true, null));
        assertFalse(threatDetection.setThreatMdmConsoleCommand(true, null));
        assertFalse(threatDetection.setThreatEasCommmand(true, null));
        assertFalse(threatDetection.setThreatRootedDevice(true, null));
        assertFalse(threatDetection.setThreatWifiDisconnetedTimeout(true, null, 5));
        assertEquals(Arrays.asList("ThreatMatrix: Error saving configuration for Max Password Expiry Threat",
                "ThreatMatrix: Error saving configuration for MDM Client Removal Threat",
                "ThreatMatrix: Error saving configuration for MDM Console Command Threat",
                "ThreatMatrix: Error saving configuration for EAS Command Threat",
                "ThreatMatrix: Error saving configuration for Rooted Device Threat",
                "ThreatMatrix: Error saving configuration for WIFI Disconnected Timeout Threat"), results());
        assertEquals("{\"RootedDevice\":{\"enable\":\"false\"}}", saved("RootedDevice"));
        assertEquals("{\"WifiDisconnectTimeout\":{\"timeout\":0}}", saved("WifiDisconnectTimeout"));
    }

    @Test
    public void clearThreatLogsDeletesBothLogs() throws Exception
    {
        threatDetection.dumpThreatConfiguration();
        // The dump comes first so that threatconfig.dump exists. Afterwards, the results log holds
        // only the clear message, which shows that the old log was removed as well.
        assertTrue(threatDetection.clearThreatLogs());
        assertFalse(new File(DeviceHost.RESULTS + "threatconfig.dump").exists());
        assertEquals(Arrays.asList("ThreatMatrix: Log files ThreatResults.xml and threatconfig.dump are cleared"), results());
    }

    @Test
    public void dumpWritesEverySavedSetting() throws Exception
    {
        threatDetection.setThreatRootedDevice(true, actions("1002"));
        assertTrue(threatDetection.dumpThreatConfiguration());
        // Files are dumped in character order of their names, so the "MDM…" files come before
        // MaxPasswordLimit. Each entry is followed by a blank line, and the new RootedDevice
        // setting appears in place of its default.
        assertEquals("{\"EasCommand\":{\"enable\":\"false\"}}\n\n{\"MDMClientRemoval\":{\"enable\":\"false\"}}\n\n"
                + "{\"MDMConsoleCommand\":{\"enable\":\"false\"}}\n\n{\"MaxPasswordLimit\":{\"enable\":\"false\"}}\n\n"
                + "{\"RootedDevice\":{\"enable\":true,\"KEY_0\":[\"Data Wipe\",\"\",\"\",\"\"]}}\n\n"
                + "{\"WifiDisconnectTimeout\":{\"timeout\":0}}\n\n", read(DeviceHost.RESULTS + "threatconfig.dump"));
        assertFalse(Files.getPosixFilePermissions(new File(DeviceHost.RESULTS + "threatconfig.dump").toPath())
                .contains(PosixFilePermission.OTHERS_WRITE));
        // Index 1, because the save message from the set call comes first.
        assertEquals("ThreatMatrix: Configuration is dumped to threatconfig.dump", results().get(1));
    }

    @Test
    public void dumpNamesMissingSetting() throws Exception
    {
        // With one settings file removed, the dump returns false and names that threat, but it
        // still writes the others.
        new File(DeviceHost.SETTINGS + "EasCommand").delete();
        assertFalse(threatDetection.dumpThreatConfiguration());
        assertEquals(Arrays.asList("ThreatMatrix: Error dumping threatconfig.dump, Configuration missing for threats:  EasCommand"),
                results());
        assertTrue(read(DeviceHost.RESULTS + "threatconfig.dump").startsWith("{\"MDMClientRemoval\""));
    }

    @Test
    public void savedSettingsComeBackAtNextStart() throws Exception
    {
        // The unknown entries "x" and 9999 are mixed with valid ones. After the restart, the valid
        // ones still run: 1005 resets every password and 1002 sends MASTER_CLEAR.
        threatDetection.setThreatRootedDevice(true, actions("x", "9999", "1005,new-password", "1002"));
        // An empty Bundle switches the password threat on with no actions, so its broadcast below
        // changes nothing further.
        threatDetection.setThreatMaxPasswordLimit(true, new Bundle());
        restart();
        send(new Intent(ROOT_STATUS).putExtra("RootStatus", true));
        send(new Intent("com.zalvidor.emdk.multiuser.MultiUserManager.MAX_FAILED_LOGIN_ATTEMPTS"));
        assertEquals(Arrays.asList(ROOT_DETECTION_START, THREAT + "ROOTED_DEVICE", MASTER_CLEAR,
                THREAT + "MAX_PASSWORD_RETRY"), broadcasts());
        // Both passwords come from the rooted threat's 1005 action, which was read back from its
        // file after the restart.
        assertEquals("{alice=new-password, bob=new-password}", passwords.toString());
        // No log line may reveal the password.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
        {
            assertFalse(item.msg, item.msg.contains("new-password"));
        }
    }

    @Test
    public void maxFailedLoginsResetsAllPasswords() throws Exception
    {
        threatDetection.setThreatMaxPasswordLimit(true, actions("1005,new-password"));
        send(new Intent("com.zalvidor.emdk.multiuser.MultiUserManager.MAX_FAILED_LOGIN_ATTEMPTS"));
        assertEquals(THREAT + "MAX_PASSWORD_RETRY", broadcasts().get(1));
        // subList(1, 3) skips the save message at index 0.
        assertEquals(Arrays.asList("MaxPasswordRetry: Maximum password entry", "PasswordReset: Reset the Password for all users"),
                results().subList(1, 3));
        assertEquals("{alice=new-password, bob=new-password}", passwords.toString());
    }

    @Test
    public void wifiTimerRunsOutAndWipesData() throws Exception
    {
        // Writing the file directly sets a 1000 ms timeout, which is finer than the whole minutes
        // of the set method; restart then loads it.
        Files.writeString(new File(DeviceHost.SETTINGS + "WifiDisconnectTimeout").toPath(),
                "{\"WifiDisconnectTimeout\":{\"timeout\":1000,\"KEY_0\":[\"Data Wipe\",\"\",\"\",\"\"]}}");
        restart();
        send(new Intent(WIFI_DETECTED));
        // The second detection arrives while the first timer is still running, and it is logged as
        // a duplicate.
        send(new Intent(WIFI_DETECTED));
        assertEquals("WifiDisconnect: Disconnected Threat is already active, ignore duplicate threat", results().get(0));
        awaitResult("DataWipe: Performed Data wipe (Factory Reset) of the device");
        // 1000 ms is shown as 0 whole minutes.
        assertEquals("WifiDisconnect: Maximum period with no Wifi server connect (0 minutes)", results().get(1));
        assertEquals(Arrays.asList(THREAT + "MAX_WIFI_DISCONNECT", MASTER_CLEAR), broadcasts().subList(1, 3));
    }

    @Test
    public void wifiTimerIsRefusedWithZeroAndCancelledByClearOrSwitchingOff() throws Exception
    {
        // A 0 minute timeout is refused and does not overwrite the saved setting.
        assertFalse(threatDetection.setThreatWifiDisconnetedTimeout(true, actions("1002"), 0));
        assertEquals("ThreatMatrix: Error cannot enable WifiThreat with 0 timeout", results().get(0));
        assertEquals("{\"WifiDisconnectTimeout\":{\"timeout\":0}}", saved("WifiDisconnectTimeout"));

        Files.writeString(new File(DeviceHost.SETTINGS + "WifiDisconnectTimeout").toPath(),
                "{\"WifiDisconnectTimeout\":{\"timeout\":500,\"KEY_0\":[\"Data Wipe\",\"\",\"\",\"\"]}}");
        restart();
        send(new Intent(WIFI_DETECTED));
        // The clear cancels the first detection's timer. The second detection's timer is then
        // cancelled by saving the threat switched off.
        send(new Intent("com.android.server.WIFI_THREAT_CLEAR"));
        send(new Intent(WIFI_DETECTED));
        threatDetection.setThreatWifiDisconnetedTimeout(false, actions("1002"), 5);
        // Waiting three times the 500 ms timeout gives any live timer time to fire, and none may
        // have logged a message or sent MASTER_CLEAR.
        Thread.sleep(1500);
        assertEquals(Arrays.asList("ThreatMatrix: Error cannot enable WifiThreat with 0 timeout",
                "ThreatMatrix: Successfully saved configuration for WIFI Disconnected Timeout Threat"), results());
        assertFalse(broadcasts().contains(MASTER_CLEAR));
    }

    @Test
    public void rootedDeviceWipesSecureStorageKeys() throws Exception
    {
        // This is the same private folder that SecureStorageManager.startService opens, so the
        // keys created here are the ones 1003 wipes.
        File keys = application.getDir("securestorage", Context.MODE_PRIVATE);
        new File(keys, "vpn.key").createNewFile();
        new File(keys, "wifi.key").createNewFile();
        threatDetection.setThreatRootedDevice(true, actions("1003"));
        // A status of false is not a threat: only the true status adds ROOTED_DEVICE.
        send(new Intent(ROOT_STATUS).putExtra("RootStatus", false));
        send(new Intent(ROOT_STATUS).putExtra("RootStatus", true));
        assertEquals(Arrays.asList(ROOT_DETECTION_START, THREAT + "ROOTED_DEVICE"), broadcasts());
        assertEquals(Arrays.asList("DeviceRooted: Device is Rooted", "keyWipeAll:  Successfully Wiped all Secure Store keys"),
                results().subList(1, 3));
        assertEquals(0, keys.list().length);
    }

    @Test
    public void mdmConsoleCommandStartsAlertActivity() throws Exception
    {
        threatDetection.setThreatMdmConsoleCommand(true, actions("1001,com.example.alert,AlertActivity,Device is compromised"));
        // The msg extra is logged as the threat's message.
        send(new Intent("com.zalvidor.emdk.mdmadmin.GOT_MDM_CONSOLE").putExtra("msg", "Lock requested by console"));
        assertEquals(THREAT + "MDM_CONSOLE", broadcasts().get(1));
        assertEquals(Arrays.asList("MdmConsoleCommand: Lock requested by console",
                "sendUnsolicitedAlert: Unsolicited Alert has been dispatched for package:com.example.alert.AlertActivity"),
                results().subList(1, 3));
        // The 1001 parameters are package, activity class and text. The started intent names that
        // component and carries the text as AlertMessage.
        Intent alert = shadowOf(application).getNextStartedActivity();
        assertEquals("com.example.alert/.AlertActivity", alert.getComponent().flattenToShortString());
        assertEquals("Device is compromised", alert.getStringExtra("AlertMessage"));
    }

    @Test
    public void easCommandLogsOutTheUser() throws Exception
    {
        threatDetection.setThreatEasCommmand(true, actions("1007"));
        send(new Intent("com.android.internal.policy.impl.EAS_COMMAND_INTENT").putExtra("msg", "Remote wipe"));
        assertEquals(THREAT + "EAS_COMMAND", broadcasts().get(1));
        assertEquals(Arrays.asList("EasCommand: Remote wipe", "BrickDevice: Device is locked successfully"), results().subList(1, 3));
        // 1007 logs out the active user, leaving "" to mean that no user is active.
        assertEquals("", multiUser.getActiveUser());
    }

    @Test
    public void deviceWithoutUsersIsLockedByKeyguard() throws Exception
    {
        // With an empty map there are no users, so the lock is expected to succeed through a
        // secure keyguard.
        multiUser = new MultiUserManager(new HashMap<String, String>(), "");
        restart();
        shadowOf((KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        threatDetection.setThreatEasCommmand(true, actions("1007"));
        send(new Intent("com.android.internal.policy.impl.EAS_COMMAND_INTENT").putExtra("msg", "Lock"));
        // Index 2 follows the save message and the EAS message.
        assertEquals("BrickDevice: Device is locked successfully", results().get(2));
    }

    @Test
    public void removedAppsInPrivAppAreThreats() throws Exception
    {
        // External storage only counts as formatted if this file is gone and the folder is left
        // empty.
        File sdcardFile = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        sdcardFile.getParentFile().mkdirs();
        sdcardFile.createNewFile();
        new File(DeviceHost.PRIV_APP + "MDMAdministrator.apk").createNewFile();
        new File(DeviceHost.PRIV_APP + "ThreatDetectionService.apk").createNewFile();
        threatDetection.setThreatMdmClientRemoval(true, actions("1004"));

        new File(DeviceHost.PRIV_APP + "MDMAdministrator.apk").delete();
        awaitResult("sdcardWipe: Successfully Formatted SD card ");
        // Index 1 follows the save message.
        assertEquals("MdmClientRemoval: MDMAdministrator.apk was Deleted", results().get(1));
        assertEquals(THREAT + "MDMADMIN_APK", broadcasts().get(1));
        assertEquals(0, Environment.getExternalStorageDirectory().list().length);

        // Removing the service's own apk ends in a data wipe.
        new File(DeviceHost.PRIV_APP + "ThreatDetectionService.apk").delete();
        awaitResult("ThreatDetectionServiceRemoval: ThreatDetectionService.apk is missing, Performing Data wipe (Factory Reset) of the device");
        assertEquals(MASTER_CLEAR, broadcasts().get(2));
    }

    @Test
    public void switchedOffThreatsDoNothing() throws Exception
    {
        threatDetection.setThreatRootedDevice(false, actions("1002"));
        threatDetection.setThreatMdmClientRemoval(false, actions("1002"));
        send(new Intent(ROOT_STATUS).putExtra("RootStatus", true));
        new File(DeviceHost.PRIV_APP + "MDMAdministrator.apk").createNewFile();
        new File(DeviceHost.PRIV_APP + "ThreatDetectionService.apk").createNewFile();
        new File(DeviceHost.PRIV_APP + "MDMAdministrator.apk").delete();
        new File(DeviceHost.PRIV_APP + "ThreatDetectionService.apk").delete();
        // Removing the service's own apk still wipes the device with every threat switched off, so
        // it is awaited as the last event before the counts are checked.
        awaitResult("ThreatDetectionServiceRemoval: ThreatDetectionService.apk is missing, Performing Data wipe (Factory Reset) of the device");
        // The three results are two save messages and the removal message: the root status and the
        // removal of MDMAdministrator.apk logged nothing.
        assertEquals(3, results().size());
        assertEquals(Arrays.asList(ROOT_DETECTION_START, MASTER_CLEAR), broadcasts());
    }

    @Test
    public void countermeasuresRunSdFormatThenDataWipeThenTheRest() throws Exception
    {
        // The actions are given as reset, wipe, alert and format. They run with the format first,
        // then the wipe, then the rest in the order given.
        threatDetection.setThreatRootedDevice(true, actions("1006,bob,new-password", "1002", "1001,com.example.alert,Alert,Rooted", "1004"));
        send(new Intent(ROOT_STATUS).putExtra("RootStatus", true));
        List<String> tags = new ArrayList<String>();
        for (String line : results().subList(2, 6))
        {
            tags.add(line.substring(0, line.indexOf(':')));
        }
        assertEquals(Arrays.asList("sdcardWipe", "DataWipe", "PasswordReset", "sendUnsolicitedAlert"), tags);
        // 1006 resets only the named user.
        assertEquals("PasswordReset: Password has been reset for user: bob", results().get(4));
        assertEquals("new-password", passwords.get("bob"));
        assertEquals("alice-password", passwords.get("alice"));
    }

    @Test
    public void countermeasureErrorsAreLogged() throws Exception
    {
        PackageManager packageManager = application.getPackageManager();
        for (String name : new String[] { "com.example.user", "com.example.system" })
        {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = name;
            packageInfo.applicationInfo = new ApplicationInfo();
            packageInfo.applicationInfo.packageName = name;
            packageInfo.applicationInfo.flags = name.endsWith("system") ? ApplicationInfo.FLAG_SYSTEM : 0;
            shadowOf(packageManager).installPackage(packageInfo);
        }
        // Unmounted storage makes the 1004 format fail with an error, which is still logged first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // An unknown user, a user app, a system app, a missing package and an SD format are
        // combined, and each is expected to log its own outcome.
        threatDetection.setThreatRootedDevice(true, actions("1006,mallory,new-password", "1008,,,com.example.user",
                "1008,,,com.example.system", "1008,,,com.example.unknown", "1004"));
        send(new Intent(ROOT_STATUS).putExtra("RootStatus", true));
        assertEquals(Arrays.asList("sdcardWipe: Error SD card is not mounted",
                "PasswordReset: Not able to reset the Password for user: mallory",
                "ApplicationUninstall: Successfully uninstalled the package",
                "ApplicationUninstall: This is a system package and hence cannot be uninstalled",
                "ApplicationUninstall: Error: Package not found:com.example.unknown"), results().subList(2, 7));
        // An uninstall only completes when the pending callbacks run, and only the user app ends
        // up deleted.
        shadowOf(packageManager).doPendingUninstallCallbacks();
        assertEquals("[com.example.user]", shadowOf(packageManager).getDeletedPackages().toString());
        assertEquals("com.example.system", packageManager.getPackageInfo("com.example.system", 0).packageName);
        // The failed reset for an unknown user leaves both passwords unchanged.
        assertEquals("{alice=alice-password, bob=bob-password}", passwords.toString());
    }

    @Test
    public void callerWithoutPermissionIsRefused() throws Exception
    {
        // The permission is denied after start, so the service was created with it and only the
        // calls themselves are refused.
        shadowOf(application).denyPermissions(DeviceHost.PERMISSION);
        List<Callable<Boolean>> calls = Arrays.asList(
                () -> threatDetection.setThreatMaxPasswordLimit(true, actions()),
                () -> threatDetection.setThreatMdmClientRemoval(true, actions()),
                () -> threatDetection.setThreatMdmConsoleCommand(true, actions()),
                () -> threatDetection.setThreatEasCommmand(true, actions()),
                () -> threatDetection.setThreatRootedDevice(true, actions()),
                () -> threatDetection.setThreatWifiDisconnetedTimeout(true, actions(), 5),
                () -> threatDetection.clearThreatLogs(),
                () -> threatDetection.dumpThreatConfiguration());
        for (Callable<Boolean> call : calls)
        {
            try
            {
                call.call();
                // fail throws an AssertionError, which the SecurityException catch does not take,
                // so a call that goes through fails the test.
                fail("a call without the permission went through");
            }
            catch (SecurityException expected)
            {
            }
        }
        // A refused call logs nothing and changes no setting.
        assertEquals(0, results().size());
        assertEquals("{\"RootedDevice\":{\"enable\":\"false\"}}", saved("RootedDevice"));
    }

    @Test
    public void threatFromSenderWithoutPermissionIsIgnored() throws Exception
    {
        threatDetection.setThreatRootedDevice(true, actions("1002"));
        shadowOf(application).denyPermissions(DeviceHost.PERMISSION);
        send(new Intent(ROOT_STATUS).putExtra("RootStatus", true));
        // With the permission denied, the ROOT_STATUS broadcast is ignored: no ROOTED_DEVICE and
        // no MASTER_CLEAR follow.
        assertEquals(Arrays.asList(ROOT_DETECTION_START), broadcasts());
    }
}
