package com.zalvidor.emdk.threatdetectionservice;

import android.os.Bundle;

interface IThreatDetectionService
{
    boolean setThreatMaxPasswordLimit(boolean bTurnOn, in Bundle actionBundle);
    boolean setThreatMdmClientRemoval(boolean bTurnOn, in Bundle actionBundle);
    boolean setThreatMdmConsoleCommand(boolean bTurnOn, in Bundle actionBundle);
    boolean setThreatEasCommmand(boolean bTurnOn, in Bundle actionBundle);
    boolean setThreatRootedDevice(boolean bTurnOn, in Bundle actionBundle);
    boolean setThreatWifiDisconnetedTimeout(boolean bTurnOn, in Bundle actionBundle, int timeout);
    boolean clearThreatLogs();
    boolean dumpThreatConfiguration();
}
