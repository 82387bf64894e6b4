package dev.mivovia.skyvoice.client.compat;

import java.lang.reflect.Method;

/// Reads whether Essential is currently hosting a shared world.
///
/// This walks Essential's connection manager and SPS manager reflectively, so
/// Essential is not needed at compile time. If Essential is absent or its
/// internal naming changes, the lookup fails cleanly and reports no hosting.
public final class EssentialWorldCompat {
    private static volatile boolean lookupAttempted;
    private static Method getInstance;
    private static Method getConnectionManager;
    private static Method getSpsManager;
    private static Method getLocalSession;

    private EssentialWorldCompat() {}

    /**
     * Returns true only when the whole chain resolves and the SPS manager has a non-null local
     * session. Any failure during a call counts as not hosting.
     */
    public static boolean isHostingSharedWorld() {
        initialize();
        // getInstance is null whenever setup failed at any step, so this one check covers all four
        // methods.
        if (getInstance == null) return false;
        try {
            Object essential = getInstance.invoke(null);
            Object connectionManager = getConnectionManager.invoke(essential);
            Object spsManager = getSpsManager.invoke(connectionManager);
            return getLocalSession.invoke(spsManager) != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Runs the lookup at most once per process. The volatile flag lets later calls return without
     * doing the work again.
     */
    private static synchronized void initialize() {
        if (lookupAttempted) return;
        // Set before the lookup, so a failed lookup is never retried. Essential stays treated as
        // absent for the rest of the session.
        lookupAttempted = true;
        try {
            Class<?> essentialClass = Class.forName("gg.essential.Essential");
            getInstance = essentialClass.getMethod("getInstance");
            getConnectionManager = essentialClass.getMethod("getConnectionManager");
            // The next classes come from the declared return types, so no further Essential class
            // names have to be hard-coded.
            Class<?> connectionManagerClass = getConnectionManager.getReturnType();
            getSpsManager = connectionManagerClass.getMethod("getSpsManager");
            getLocalSession = getSpsManager.getReturnType().getMethod("getLocalSession");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // All four are cleared so a partial success cannot leave some methods set while
            // getInstance is null.
            getInstance = null;
            getConnectionManager = null;
            getSpsManager = null;
            getLocalSession = null;
        }
    }
}
