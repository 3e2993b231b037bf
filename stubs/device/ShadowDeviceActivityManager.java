/*
 * Stand-in for the device's ActivityManager.getProcessMemoryInfo, which Robolectric leaves without
 * an answer: for each pid, the Pss in kB that this machine's /proc/<pid>/smaps_rollup gives, 0 where
 * the process is gone. Everything else stays Robolectric's ShadowActivityManager.
 */
package device;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(ActivityManager.class)
public class ShadowDeviceActivityManager extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] memoryInfos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            memoryInfos[i] = new Debug.MemoryInfo();
            memoryInfos[i].otherPss = pssKb(pids[i]);
        }
        return memoryInfos;
    }

    private static int pssKb(int pid) {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/" + pid + "/smaps_rollup"))) {
                String[] fields = line.trim().split("\\s+");
                if (fields[0].equals("Pss:")) {
                    return Integer.parseInt(fields[1]);
                }
            }
        } catch (IOException gone) {
        }
        return 0;
    }
}
