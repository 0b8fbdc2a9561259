package push.sdk.internal.core;

import push.sdk.internal.core.network.SdkLogger;

/**
 * Keeps the start time of the current app session; 0 while no session runs.
 */
public class SessionManager {

    public static SessionManager instance;
    public long sessionStart;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public void start() {
        if (sessionStart == 0) {
            sessionStart = System.currentTimeMillis();
            SdkLogger.log("SessionManager", "session started");
        }
    }

    public void stop() {
        if (sessionStart != 0) {
            SdkLogger.log("SessionManager", "session ended after " + (System.currentTimeMillis() - sessionStart) + " ms");
            sessionStart = 0;
        }
    }
}
