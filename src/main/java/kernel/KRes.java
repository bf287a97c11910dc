package kernel;

/**
 * One cache slot; ro_hHandle equals the slot index while loaded.
 */
public final class KRes {

    /**
     * -1 when resource is not loaded.
     * All resources are stored in the hashmap.
     */
    public short ro_hHandle = -1;
    /** Reference to the resource object (instance of Image, byte[], etc.) */
    public Object ro_ref;
    /** Reference count, 0 when a resource's unloaded */
    public short ro_count;
}
