/*
 * Plain record of one countermeasure: an action type code and up to three string parameters.
 */
package com.zalvidor.emdk.threatdetectionservice;

public class ThreatAction
{
    public int actionType;
    public String paramStr1;
    public String paramStr2;
    public String paramStr3;
}
