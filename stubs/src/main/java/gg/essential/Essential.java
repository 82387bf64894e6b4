// Stand-in for the Essential mod (not served by any registry): only the chain the voice mod reads by
// reflection, Essential -> connection manager -> SPS manager -> local session (non-null while this
// client hosts a shared world). The game stand-in's "essential-host on|off" command sets it.
package gg.essential;

import java.util.UUID;

public final class Essential {
    private static final Essential INSTANCE = new Essential();

    private final ConnectionManager connectionManager = new ConnectionManager();

    public static Essential getInstance() {
        return INSTANCE;
    }

    public ConnectionManager getConnectionManager() {
        return this.connectionManager;
    }

    public static final class ConnectionManager {
        private final SpsManager spsManager = new SpsManager();

        public SpsManager getSpsManager() {
            return this.spsManager;
        }
    }

    public static final class SpsManager {
        private volatile UUID localSession;

        public UUID getLocalSession() {
            return this.localSession;
        }

        public void setLocalSession(final UUID session) {
            this.localSession = session;
        }
    }
}
