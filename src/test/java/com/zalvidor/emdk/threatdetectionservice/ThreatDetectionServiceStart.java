/*
 * Runs the service once as a demo. It sets up two users with the first one logged in, starts the
 * service on empty folders, asks for a configuration dump, stops the service and prints
 * threatconfig.dump and ThreatResults.xml. It asserts nothing, so it fails only when a step
 * throws, for instance when Files.readString finds either file missing.
 */
package com.zalvidor.emdk.threatdetectionservice;

import com.zalvidor.emdk.multiuser.MultiUserManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* Starts the service on a new device with two users, dumps its configuration and prints what it wrote */
@RunWith(RobolectricTestRunner.class)
public class ThreatDetectionServiceStart
{
    @Test
    public void start() throws Exception
    {
        // A LinkedHashMap keeps the users in insertion order, so the user listing follows the
        // order of these puts.
        Map<String, String> users = new LinkedHashMap<String, String>();
        users.put("alice", "alice-password");
        users.put("bob", "bob-password");
        DeviceHost.wipeFolders();
        IThreatDetectionService threatDetection = DeviceHost.start(new MultiUserManager(users, "alice"));
        threatDetection.dumpThreatConfiguration();
        DeviceHost.stop();

        System.out.println("==== " + DeviceHost.RESULTS + "threatconfig.dump");
        System.out.println(Files.readString(Paths.get(DeviceHost.RESULTS, "threatconfig.dump")));
        System.out.println("==== " + DeviceHost.RESULTS + "ThreatResults.xml");
        System.out.println(Files.readString(Paths.get(DeviceHost.RESULTS, "ThreatResults.xml")));
    }
}
