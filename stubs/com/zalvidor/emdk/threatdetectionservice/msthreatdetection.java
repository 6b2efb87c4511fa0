/*
 * Stand-in for the device's security module, which is part of the device and served nowhere.
 * Its authentication always refuses here (null), so the service is never module-authenticated.
 */
package com.zalvidor.emdk.threatdetectionservice;

public class msthreatdetection
{
    public static Object symbolSecurityAuthenticate()
    {
        return null;
    }
}
