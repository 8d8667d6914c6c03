/*
 * Keeps a shared registry of per-uid package facts and running processes. getInstance creates one
 * AppInfo per uid on first request. It asks the package manager whether the package has an
 * input-method service and whether it is a system app, then caches the result in appInfoCache.
 * refreshProcesses rebuilds activeUids from the running-process list, records pid-to-uid pairs and
 * attaches a process entry to each uid's AppInfo, then drops entries whose pid was not listed this
 * round. Both static methods create the three static collections when none exist, so either may be
 * called first.
 */
package app.freezer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppInfo {
    /**
     * Keyed by pid; every read or write synchronizes on the map itself.
     */
    public Map<Integer,ProcessEntry> processEntries;
    /**
     * Pid-to-uid pairs for every process listed by any refresh so far; the second pass of
     * refreshProcesses uses it to find the owner of a pid that is no longer running.
     */
    public static Map<Integer, Integer> pidToUid;
    public static Map<Integer, AppInfo> appInfoCache;
    /**
     * Uids that had at least one listed process in the latest refresh; cleared and refilled while
     * its own lock is held.
     */
    public static Set<Integer> activeUids;

    public Boolean hasInputMethodService;
    public Boolean exempted;
    public Boolean isSystemApp;
    public Boolean sleeping;
    public Boolean restricted;
    public Boolean suspended;
    public Boolean whitelisted;
    public int uid;
    public String packageName;

    public static AppInfo getInstance(int uid, Context context){

        boolean isIms = false;
        // packages whose flags cannot be read are treated as system apps
        boolean isSys = true;

        // The three collections are created only when all of them are still null.
        if(pidToUid==null && appInfoCache==null && activeUids==null){
            pidToUid = new HashMap<>();
            appInfoCache = new HashMap<>();
            activeUids = new HashSet<>();
        }

        // Package lookups happen once per uid, so later changes to the package are not re-read for
        // a cached uid.
        if(!appInfoCache.containsKey(uid)){

            String name = context.getPackageManager().getNameForUid(uid);

            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(name, PackageManager.GET_SERVICES);
                ServiceInfo[] si = pi.services;

                if(si!=null && si.length>0) {
                    for (int j = 0; j < si.length; j++) {
                        String permission = si[j].permission;
                        // Any one service that requires BIND_INPUT_METHOD marks the app as an
                        // input method, and the loop stops at the first match.
                        if (permission != null && permission.equals("android.permission.BIND_INPUT_METHOD")) {
                            isIms = true;
                            break;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }

            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(name, PackageManager.GET_META_DATA);
                // A preinstalled app that has since been updated carries FLAG_UPDATED_SYSTEM_APP
                // instead of FLAG_SYSTEM, so either flag counts as system.
                isSys = ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ||
                        ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The object is cached even when both lookups failed, so a failed lookup is not
            // retried for that uid.
            appInfoCache.put(uid,new AppInfo(uid,name,isIms,isSys));
        }

        return appInfoCache.get(uid);
    }

    public static void refreshProcesses(Context context){

        if(pidToUid==null && appInfoCache==null && activeUids==null){
            pidToUid = new HashMap<>();
            appInfoCache = new HashMap<>();
            activeUids = new HashSet<>();
        }

        Set<Integer> activePids = new HashSet<>();

        try{

            // Holding the lock on activeUids while the set is cleared and refilled keeps both
            // steps together for any code that locks the same set.
            synchronized (activeUids){
                activeUids.clear();

                ActivityManager am =
                        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                List<ActivityManager.RunningAppProcessInfo> proList =
                        am.getRunningAppProcesses();

                for (ActivityManager.RunningAppProcessInfo processInfo : proList) {

                    if(processInfo.processName == null)
                        continue;

                    // Skips uids up to Process.SYSTEM_UID, so only app uids are tracked.
                    if(processInfo.uid <= Process.SYSTEM_UID)
                        continue;

                    // The pair is recorded before getInstance, so the second pass can always map
                    // this pid back to a uid.
                    pidToUid.put(processInfo.pid,processInfo.uid);

                    AppInfo appInfo = AppInfo.getInstance(processInfo.uid,context);

                    appInfo.putProcessEntry(processInfo.pid,processInfo.processName);

                    activePids.add(processInfo.pid);
                    activeUids.add(processInfo.uid);
                }
            }

            // Runs outside the lock: each known pid missing from this round's list has its entry
            // removed from the AppInfo of its recorded uid, which getInstance returns from the
            // cache.
            Set<Integer> keys = pidToUid.keySet();
            for(Integer pid : keys){
                if(!activePids.contains(pid)){
                    int uid = pidToUid.get(pid);
                    AppInfo appInfo = AppInfo.getInstance(uid,context);
                    appInfo.removeProcessEntry(pid);
                }
            }
        }
        catch (Exception e){
            // Any exception ends the refresh quietly, keeping whatever was updated up to that
            // point.
            return;
        }
    }

    // each new instance registers itself in the cache
    public AppInfo(int uid,
                    String packageName,
                    boolean isImsApp,
                    boolean isSysApp){

        this.hasInputMethodService = isImsApp;
        this.isSystemApp = isSysApp;
        // Only the two package facts come from the caller; every status flag starts false.
        this.exempted = false;
        this.restricted = false;
        this.suspended = false;
        this.whitelisted = false;
        this.sleeping = false;

        this.processEntries = new HashMap<>();
        this.uid = uid;
        this.packageName = packageName;
        appInfoCache.put(uid, this);
    }

    private void putProcessEntry(int pid,String processName){
        synchronized (this.processEntries){
            // If the pid is already present, its existing entry and first process name are kept.
            if(!this.processEntries.containsKey(pid)){
                this.processEntries.put(pid,new ProcessEntry(pid,processName));
            }
        }
    }

    private void removeProcessEntry(int pid){
        synchronized (this.processEntries){
            this.processEntries.remove(pid);
        }
    }

    public List<String> getProcessNames(){
        // The names are copied into a new list while the lock is held, so the caller can iterate
        // the result without locking.
        List<String> list = new ArrayList<>();
        synchronized (this.processEntries){
            Collection<ProcessEntry> processes = this.processEntries.values();
            for(ProcessEntry pe : processes){
                list.add(pe.processName);
            }
        }

        return list;
    }

    public void setSleeping(boolean val){
        synchronized (this.sleeping){
            this.sleeping = val;
        }
    }

    public void setExempted(boolean val){
        synchronized (this.exempted){
            this.exempted = val;
        }
    }

    /**
     * The pid is used only as the map key; an entry keeps just the process name.
     */
    public class ProcessEntry{
        public String processName;

        public ProcessEntry(int pid, String processName){
            this.processName = processName;
        }
    }
}
