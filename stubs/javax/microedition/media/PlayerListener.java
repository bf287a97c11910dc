/*
 * Compile-time stand-in, not part of the MIDlet: MicroEmulator 2.0.4's media API is MMAPI 1.0
 * and lacks PlayerListener.STOPPED_AT_TIME (MMAPI 1.1, JSR-135). Only the members that
 * core.RBSound uses are declared; the String constants are inlined by javac, so at run time the
 * host's own javax.microedition.media classes serve. The build keeps this file out of the jar.
 */
package javax.microedition.media;

public interface PlayerListener {
    String STOPPED = "stopped";
    String STOPPED_AT_TIME = "stoppedAtTime";
    String ERROR = "error";
    String END_OF_MEDIA = "endOfMedia";

    void playerUpdate(Player player, String event, Object eventData);
}
