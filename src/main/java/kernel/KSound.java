package kernel;

/** Handle some basic function with sound. */
public final class KSound {

    public static boolean s_enabled;

    /** Disable sound   */
    public static void Disable() {
        // Only switches the flag; no playback is started or stopped here.
        if( s_enabled ) {
            s_enabled = false;
        }
    }

    /** Enable sound   */
    public static void Enable() {
        if( !s_enabled ) {
            s_enabled = true;
        }
    }
}
