/*
 * Holds one process-wide push manager in a static slot that subclasses fill through setInstance
 * and callers read through getInstance, which returns null until a subclass has set it.
 */
package eyou.net.push;

public abstract class BasePushManager {
    protected static BasePushManager mBasePushManager = null;

    public static synchronized BasePushManager getInstance() {
        return mBasePushManager;
    }

    public static synchronized BasePushManager setInstance(BasePushManager mBasePushManager) {
        BasePushManager.mBasePushManager = mBasePushManager;
        return mBasePushManager;
    }

    public abstract void registerMiPush();

    public abstract void registerHWPush();
}
