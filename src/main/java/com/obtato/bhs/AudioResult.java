package com.obtato.bhs;

/**
 * Status of a live stream, as read from its server's status page (7.html).
 */
public class AudioResult {
    /**
     * One instance shared by every empty() caller, with all counts zero and an empty stream name.
     */
    private static final AudioResult EMPTY = new AudioResult();

    public int online;
    public int currentListeners;
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamName = "";

    static AudioResult empty() {
        return EMPTY;
    }

    String getStreamName() {
        return streamName;
    }
}
