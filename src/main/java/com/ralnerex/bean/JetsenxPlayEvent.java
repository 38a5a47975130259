/*
 * A playback event, as RalneRex.playRecord fills it.
 */
package com.ralnerex.bean;

public class JetsenxPlayEvent extends JetsenxEvent {
    public String seriesCode;
    public String movieCode;
    public String type;
    public long currentTime;
    public long duration;
    public String errormsg;
}
