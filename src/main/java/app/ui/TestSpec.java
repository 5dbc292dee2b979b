package app.ui;

/**
 * One active test as ECU.getSupportedActiveTests reads it from a record of the native list. The
 * ints are in the record's order; the value range and the initial value are the values the slider
 * offers, and the two durations are counted down in seconds by TestPollTask.
 */
public final class TestSpec {
    public String name;        // shown in the active-test spinner
    public String description; // command prefix put before getSendForTestID's text
    public int testId;         // the id passed to getSendForTestID and getValueForTestID
    public int mode;           // lowest value
    public int value;          // highest value
    public int warningCount;   // initial value
    public int firstDuration;  // first duration, seconds; the stop command follows it
    public int secondDuration; // second duration, seconds
}
