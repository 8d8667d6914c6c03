package miui.process;

import com.android.server.am.ProcessManagerService;

/** Stand-in for MIUI's ProcessManager client (host class): hands calls on to system_server. */
public class ProcessManager {
    public static void adjBoost(String processName, int targetAdj, long timeout, int userId) {
        ProcessManagerService.getService().adjBoost(processName, targetAdj, timeout, userId);
    }
}
