/*
 * Acts as the device for ThreatDetectionService under Robolectric: it sets up the folders the
 * service reads and writes, mounted external storage, the "multiuser" system service and the
 * control permission. start creates the service and returns its binder as IThreatDetectionService.
 * It keeps the controller in a static field so that stop destroys that same instance. Tests call
 * wipeFolders before start and again after stop, so that no file carries over from one run to the
 * next.
 */
package com.zalvidor.emdk.threatdetectionservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.zalvidor.emdk.multiuser.MultiUserManager;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

/* Plays the device's part for ThreatDetectionService under Robolectric, as Android does on the device */
class DeviceHost
{
    /**
     * These are absolute java.io.File paths, so on the JVM they are read and written on the
     * machine running the tests.
     */
    static final String SETTINGS = "/data/data/com.zalvidor.emdk.threatdetectionservice/files/";
    static final String RESULTS = "/enterprise/device/settings/mdm/autoimport/";
    static final String PRIV_APP = "/system/priv-app/";
    /**
     * Both wipeFolders and start walk this array, so a further folder the service uses must be
     * added here to be created and emptied.
     */
    static final String[] FOLDERS = { SETTINGS, RESULTS, PRIV_APP };
    static final String PERMISSION = "com.zalvidor.emdk.threatdetectionservice.permission.BIND_THREAT_DETECTION_SERVICE_CONTROL";

    static ServiceController<ThreatDetectionService> controller;

    /* Empties the device's folders, as on a new device */
    static void wipeFolders()
    {
        for (String folder : FOLDERS)
        {
            File[] files = new File(folder).listFiles();
            // files is null when the folder does not exist yet, as on the first run before start
            // has created it.
            for (int i = 0; files != null && i < files.length; i++)
            {
                files[i].delete();
            }
        }
    }

    static IThreatDetectionService start(MultiUserManager multiUser)
    {
        for (String folder : FOLDERS)
        {
            new File(folder).mkdirs();
        }
        // External storage starts out mounted, so isSdcardMounted is true unless a test changes
        // the state afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application application = RuntimeEnvironment.getApplication();
        ShadowContextImpl baseContext = Shadow.extract(application.getBaseContext());
        // Lookups of "multiuser" on the application context return this instance, so the test and
        // the service share the same user data.
        baseContext.setSystemService("multiuser", multiUser);
        // The permission is granted before create so the service's checks pass, and tests can deny
        // it again afterwards to check refusals.
        shadowOf(application).grantPermissions(PERMISSION);

        // create runs only onCreate; binding is done by calling onBind directly with an intent
        // that names the service, and asInterface wraps the returned binder.
        controller = Robolectric.buildService(ThreatDetectionService.class).create();
        return IThreatDetectionService.Stub.asInterface(controller.get().onBind(new Intent(application, ThreatDetectionService.class)));
    }

    /* Stops the service as Android does */
    static void stop()
    {
        // Requires an earlier start, since controller is only set there.
        controller.destroy();
    }
}
