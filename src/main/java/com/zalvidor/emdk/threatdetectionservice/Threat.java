/*
 * Holds one threat's setting: its id, whether it is switched on, its list of actions and a
 * wifiTimout in milliseconds that defaults to 0.
 */
package com.zalvidor.emdk.threatdetectionservice;

import java.util.List;

public class Threat
{
    public int threatId;
    public boolean enabled = false;
    public List<ThreatAction> actionList = null;
    public int wifiTimout = 0; // milliseconds

    public Threat(int threatId)
    {
        this.threatId = threatId;
    }
}
