/*
 * Decides which uids to freeze or thaw in response to numbered messages: periodic refreshes,
 * foreground switches, screen state, config reloads, network events, outside thaw notices and
 * status queries. Each decision goes through evaluateUid, which turns the package's policy into a
 * wanted state and then calls setFrozen or thawUid. Those go through the FreezeBinderProxy and
 * keep frozenUids and the AppInfo exempted and whitelisted flags in step. frozenUids is replaced
 * from the freezer's own list on every refresh. Policies and feature switches come from two
 * preference files read by loadConfig.
 */
package app.freezer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.UserHandle;
import android.util.Log;

import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FreezeEventHandler implements HookDispatcher {
    public boolean initialized;
    /**
     * Reflected check invoked on PowerKeeperHooks.processObserver with a uid; true means the uid
     * may keep running. It must be assigned before any evaluation, because isAllowedUid invokes it
     * without a null check.
     */
    public Method freezeCheckMethod;
    public boolean screenOn;
    public Handler handler;
    /**
     * uidNow is the current uid from message 1, and isAllowedUid always permits it. uidLast is the
     * uid it replaced, which quickFreeze evaluates again.
     */
    public int uidNow, uidLast;
    public XC_LoadPackage.LoadPackageParam lpparam;
    /**
     * Local mirror of the uids believed frozen. It is guarded by its own monitor and rewritten
     * from the freezer on each message 0.
     */
    public final Set<Integer> frozenUids = new HashSet<>();
    /**
     * Maps a package name to its policy number, filled from the policy preferences. Packages
     * without an entry get POLICY_TOP_PRIORITY.
     */
    public final Map<String, Integer> uidPolicy = new HashMap<>();
    /**
     * Replaced as a whole on each load. Every read supplies its own default, so an empty map means
     * all defaults.
     */
    public Map<String, Boolean> config = new HashMap<>();
    /**
     * Optional static check that takes a package name and a uid. When it is null, no app counts as
     * downloading.
     */
    public Method downloadCheckMethod;
    /**
     * How many more message-0 refreshes may run while the screen is off and stop_screenoff is on.
     * Each screen-off message resets it to 10.
     */
    public int screenOffBudget;

    public FreezeEventHandler() {
        super();
        // Posted and delayed work (quick freeze, suspension reset, delayed re-evaluation) runs on
        // this private looper thread instead of the thread calling handleMessage.
        HandlerThread handlerThread = new HandlerThread("FastThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        initialized = false;
    }

    /**
     * Freezes through the proxy, passing the second argument on as decon. On success the uid is
     * added to frozenUids and the app is marked exempted. Whatever that result, legacy mode then
     * makes a second freezeUids call with timeout -2 and sets whitelisted, while non-legacy mode
     * clears whitelisted. Example: policy 4 calls setFrozen(uid, false, true), which freezes with
     * timeout 0 and then issues the -2 call.
     */
    public final void setFrozen(int changed_uid, boolean update_whitelist_obj, boolean use_legacy_mode) {
        AppInfo app = AppInfo.getInstance(changed_uid, PowerKeeperHooks.appContext);
        if (((FreezeBinderProxy)PowerKeeperHooks.freezeManager).freeze(changed_uid, update_whitelist_obj)) {
            synchronized (frozenUids) {
                frozenUids.add(changed_uid);
            }
            app.setExempted(true);
        }

        if (use_legacy_mode) {
            FreezeBinderProxy freezer = (FreezeBinderProxy)PowerKeeperHooks.freezeManager;
            try {
                // This direct call skips the proxy's listeners, and its result list is ignored.
                freezer.freezeUidsMethod.invoke(freezer.binder, new int[]{changed_uid}, -2, "MilletFreezeImpl", true);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            synchronized (app.whitelisted) {
                app.whitelisted = true;
            }
        } else {
            synchronized (app.whitelisted) {
                app.whitelisted = false;
            }
        }
    }

    /**
     * The proxy notifies listeners before thawing. The uid then leaves frozenUids and exempted is
     * cleared, whether or not the thaw call succeeded.
     */
    public final void thawUid(int changed_uid) {
        ((FreezeBinderProxy)PowerKeeperHooks.freezeManager).thaw(changed_uid);
        synchronized (frozenUids) {
            frozenUids.remove(changed_uid);
        }
        AppInfo.getInstance(changed_uid, PowerKeeperHooks.appContext).setExempted(false);
    }

    public int getPolicy(String key) {
        synchronized (uidPolicy) {
            return uidPolicy.getOrDefault(key, POLICY_TOP_PRIORITY);
        }
    }

    /**
     * True for the current uid or when the reflected process check allows the uid. A reflection
     * failure also returns true, so errors keep the app running instead of freezing it.
     */
    public boolean isAllowedUid(int uid) {
        if (uidNow == uid)
            return true;
        try {
            return (boolean) (freezeCheckMethod.invoke(PowerKeeperHooks.processObserver, uid));
        } catch (IllegalAccessException e) {
            Log.d("TombstoneEventHandler", "IllegalAccessException");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.d("TombstoneEventHandler", "InvocationTargetException");
            e.printStackTrace();
        }
        return true;
    }

    public final boolean isFrozenUid(int uid) {
        boolean result;
        synchronized (frozenUids) {
            result = frozenUids.contains(uid);
        }
        return result;
    }

    /**
     * A reflection failure counts as not downloading, which leaves the app eligible for freezing.
     */
    public boolean checkDownload(String pkgName, int uid) {
        try {
            if(downloadCheckMethod == null)
                return false;
            return (boolean) (downloadCheckMethod.invoke(null,pkgName, uid));
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.d("TombstoneEventHandler", "Exception");
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Reloads both preference files. Policy entries are merged into uidPolicy without removing old
     * keys, while config is replaced. It then enables or disables the adj_boost handler (on by
     * default), writes the alarm allow-list setting and broadcasts three framework switches. An
     * unreadable policy file leaves uidPolicy as it was; an unreadable config file gives an empty
     * config.
     */
    public void loadConfig() {
        XSharedPreferences pref = new XSharedPreferences("com.github.f19f.milletts","policy");
        pref.reload();
        if(pref.getFile().canRead()) {
            Map<String,?> allEntries = pref.getAll();
            synchronized (uidPolicy) {
                for (String key : allEntries.keySet()) {
                    // Values are cast to Integer, so a stored value of any other type throws
                    // ClassCastException here.
                    uidPolicy.put(key, (Integer) allEntries.get(key));
                }
            }
        }
        Log.d("TombstoneEventHandler", "loadConfig");
        XSharedPreferences config_pref = new XSharedPreferences("com.github.f19f.milletts","config");
        if(config_pref.getFile().canRead()) {
            config = (Map<String, Boolean>) config_pref.getAll();
        } else {
            config = new HashMap<>();
        }

        // The handler is looked up by name, and nothing happens if it is not registered.
        if(config.getOrDefault("adj_boost",true)) {
            ActionHandler adj = PowerKeeperHooks.handlersByName.get("adj_boost");
            if(adj != null) {
                adj.onEnable();
            }
        } else {
            ActionHandler adj = PowerKeeperHooks.handlersByName.get("adj_boost");
            if(adj != null) {
                adj.onDisable();
            }
        }

        try {
            if (PowerKeeperHooks.appContext != null) {
                // With clean_alarm off (the default), the list gets two packages. With it on, the
                // list is first set to one package and then overwritten with an empty string, so
                // only the empty value remains.
                if (!config.getOrDefault("clean_alarm", false)) {
                    XposedHelpers.callStaticMethod(lpparam.classLoader.loadClass("android.provider.Settings$System"), "putStringForUser", PowerKeeperHooks.appContext.getContentResolver(), "cloud_aurogon_alarm_allow_list", "com.tencent.mobileqq,com.tencent.mm", -2);
                } else {
                    XposedHelpers.callStaticMethod(lpparam.classLoader.loadClass("android.provider.Settings$System"), "putStringForUser", PowerKeeperHooks.appContext.getContentResolver(), "cloud_aurogon_alarm_allow_list", "com.tencent.mobileqq", -2);
                    XposedHelpers.callStaticMethod(lpparam.classLoader.loadClass("android.provider.Settings$System"), "putStringForUser", PowerKeeperHooks.appContext.getContentResolver(), "cloud_aurogon_alarm_allow_list", "", -2);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if(PowerKeeperHooks.appContext != null){
            Intent in_config = new Intent("BRD_SET_FRAMEWORK_CONFIG");
            // The defaults are filled in here, so the receiver always gets a value for each of the
            // three switches.
            in_config.putExtra("disable_kill",this.config.getOrDefault("disable_kill", true));
            in_config.putExtra("thaw_when_call_ins",this.config.getOrDefault("thaw_when_call_ins", true));
            in_config.putExtra("disable_frozen_brd",this.config.getOrDefault("disable_frozen_brd", false));
            PowerKeeperHooks.appContext.sendBroadcast(in_config);
        }
    }


    /**
     * Thaws every cached app that is both exempted and whitelisted, the state setFrozen leaves
     * after a successful legacy-mode freeze. Each one is marked suspended for 5 seconds, and
     * during that time evaluateUid returns early for it, so it is not frozen again at once.
     */
    public void thawOnNetworkChange() {
        synchronized (AppInfo.appInfoCache) {
            for (AppInfo app: AppInfo.appInfoCache.values()) {
                if(app.exempted && app.whitelisted) {
                    thawUid(app.uid);
                    synchronized (app.suspended) {
                        app.suspended = true;
                    }
                    Log.d("TombstoneEventHandler", "network change thaw " + app.packageName);
                    // Runs on the handler thread after 5000 ms and clears the flag on the same
                    // AppInfo object the lambda captured.
                    handler.postDelayed(() -> {
                        synchronized (app.suspended) {
                            app.suspended = false;
                        }
                    }, 5000);
                }
            }
        }
    }

    /**
     * Dispatches on msg.what and reads each case's arguments from the message's data bundle. Every
     * message, known or not, returns true.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                // refresh the frozen uid set and re-evaluate the active uids
                if (!config.getOrDefault("enabled", true)) {
                    if (frozenUids.size() == 0)
                        break;

                    List<Integer> fullFrozen = new ArrayList<>();
                    for (Integer fUid:frozenUids) {
                        fullFrozen.add(fUid);
                    }
                    for (Integer fUid : fullFrozen) {
                        thawUid(fUid);
                    }
                    break;
                }
                // Example: after a screen-off message the budget is 10. The first ten message-0
                // refreshes run and later ones are skipped until a screen-on message makes the
                // check false again.
                if (!screenOn && config.getOrDefault("stop_screenoff", false)) {
                    if (screenOffBudget <= 0)
                        break;
                    screenOffBudget--;
                }
                AppInfo.refreshProcesses(PowerKeeperHooks.appContext);
                FreezeBinderProxy freezer = (FreezeBinderProxy) PowerKeeperHooks.freezeManager;
                int[] uids = null;
                try {
                    // If this call fails, uids stays null and the tracked set is kept as it is.
                    uids = (int[]) freezer.getFrozenUidsMethod.invoke(freezer.binder, 1);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
                synchronized (frozenUids) {
                    if (uids != null) {
                        // The freezer's list replaces the local set entirely, which drops uids
                        // that were thawed outside this class.
                        frozenUids.clear();
                        for (int uid : uids) {
                            frozenUids.add(uid);
                        }
                    }
                }
                // Each active uid is evaluated again while the activeUids lock is held, so any
                // freeze or thaw it triggers runs inside that lock.
                synchronized (AppInfo.activeUids) {
                    for (int uid : AppInfo.activeUids) {
                        evaluateUid(uid);
                    }
                }
                break;
            }
            case 1:
                // A foreground switch thaws the new uid at once, and isAllowedUid then always
                // permits it. If speed_mode and enabled are both on (both default true), the uid
                // that left the foreground is evaluated on the handler thread.
                int uid_last = msg.getData().getInt("uid_last");
                int uid_now = msg.getData().getInt("uid_now");

                this.uidLast = uid_last;
                this.uidNow = uid_now;

                // ThawTarget.
                thawUid(uid_now);

                if (config.getOrDefault("speed_mode",true) && config.getOrDefault("enabled",true)) {
                    handler.post(this::quickFreeze);
                }

                break;
            case 2:
                screenOn = msg.getData().getBoolean("on");
                // Only a screen-off resets the budget, because message 0 checks the budget only
                // while the screen is off.
                if(!screenOn) {
                    screenOffBudget = 10;
                }
                break;
            case 3:
                loadConfig();
                break;
            case 4:
                // thaw a single uid on network activity, only for policies 4 and 5
                int net_uid = msg.getData().getInt("uid");
                String net_pkg = AppInfo.getInstance(net_uid, PowerKeeperHooks.appContext).packageName;
                // A package with no entry gets POLICY_TOP_PRIORITY and is therefore skipped here.
                if (getPolicy(net_pkg) != POLICY_DEF && getPolicy(net_pkg) != POLICY_NO_FREEZE)
                    break;
                thawUid(net_uid);
                Log.d("TombstoneEventHandler", "thaw " + net_pkg + ", reason: network thaw");
                break;
            case 5:
                // Records a thaw done without thawUid: listeners are told and the local state is
                // updated without calling the freezer, and the uid is evaluated again after 1000
                // ms. A uid of 0, which is also what getInt returns for a missing key, is ignored.
                int thaw_uid = msg.getData().getInt("uid");
                if(thaw_uid == 0)
                    break;
                AppInfo ainfo = AppInfo.getInstance(thaw_uid, PowerKeeperHooks.appContext);
                ainfo.setExempted(false);
                ((FreezeBinderProxy)PowerKeeperHooks.freezeManager).notifyThaw(thaw_uid);
                synchronized (frozenUids) {
                    frozenUids.remove(thaw_uid);
                }
                handler.postDelayed(() -> evaluateUid(thaw_uid), 1000);
                break;
            case 6:
                initialized = true;
                AppInfo.refreshProcesses(PowerKeeperHooks.appContext);
                loadConfig();
                break;
            case 7:
                thawOnNetworkChange();
                break;
            case 8:
                int in_uid = msg.getData().getInt("uid");
                Intent in_resp = new Intent("BRD_UID_RES");
                // The set is copied under its lock and sent to the user that owns the requesting
                // uid.
                synchronized (frozenUids) {
                    int[] frozen_uids = new int[frozenUids.size()];
                    int idx = 0;
                    for (Integer fuid:frozenUids) {
                        frozen_uids[idx] = fuid;
                        idx += 1;
                    }
                    in_resp.putExtra("uids", frozen_uids);
                }
                PowerKeeperHooks.appContext.sendBroadcastAsUser(in_resp, UserHandle.getUserHandleForUid(in_uid));
                break;
            case 9:
                int st_uid = msg.getData().getInt("uid");
                try {
                    // Collects status from system properties and file checks and sends it to the
                    // requester's user. A ClassNotFoundException or NameNotFoundException is
                    // logged and no reply is sent.
                    String product = (String) XposedHelpers.callStaticMethod(
                            lpparam.classLoader.loadClass("android.os.SystemProperties"),
                            "get", "ro.product.vendor.model", "");
                    String p_version = PowerKeeperHooks.appContext.getPackageManager().getPackageInfo(PowerKeeperHooks.appContext.getPackageName(), 0).versionName;
                    String miui_version = (String) XposedHelpers.callStaticMethod(
                            lpparam.classLoader.loadClass("android.os.SystemProperties"),
                            "get", "ro.miui.ui.version.name", "");
                    boolean gz_enable = (boolean) XposedHelpers.callStaticMethod(
                            lpparam.classLoader.loadClass("android.os.SystemProperties"),
                            "getBoolean", "persist.sys.gz.enable", false);
                    boolean gz_1 = (boolean) XposedHelpers.callStaticMethod(
                            lpparam.classLoader.loadClass("android.os.SystemProperties"),
                            "getBoolean", "persist.sys.millet.cgroup1", false);
                    boolean millet = new File("/proc/millet/millet_stat").exists();
                    if (miui_version.contains("12")) {
                        // (possibly) miui12
                        gz_1 = true;
                    }
                    boolean cgroupright = false;
                    // Which path counts as the right cgroup depends on gz_1: the frozen
                    // freezer-cgroup path when it is set, the per-uid cgroup path otherwise.
                    if (gz_1) {
                        cgroupright = new File("/sys/fs/cgroup/freezer/perf/frozen/cgroup.procs").exists();
                    } else {
                        cgroupright = new File("/sys/fs/cgroup/uid_1000").exists();
                    }
                    Intent st_resp = new Intent("BRD_STATUS_RES");
                    st_resp.putExtra("product", product);
                    st_resp.putExtra("powerkeeper_version", p_version);
                    st_resp.putExtra("miui_version", miui_version);
                    st_resp.putExtra("greezerenable", gz_enable);
                    st_resp.putExtra("cgroupv1", gz_1);
                    st_resp.putExtra("millet_kernel", millet);
                    st_resp.putExtra("cgroupright", cgroupright);
                    PowerKeeperHooks.appContext.sendBroadcastAsUser(st_resp, UserHandle.getUserHandleForUid(st_uid));
                } catch (ClassNotFoundException e) {
                    Log.d("TombstoneEventHandler", "status classnotfound");
                    e.printStackTrace();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Policy numbers as stored in the policy preferences; getPolicy falls back to
     * POLICY_TOP_PRIORITY.
     */
    final static int POLICY_TOP_PRIORITY = 0;
    final static int POLICY_DOWNLOAD = 1;
    final static int POLICY_PERSONAL_ASSIST = 2;
    final static int POLICY_NOTIFICATION = 3;
    final static int POLICY_DEF = 4;
    final static int POLICY_NO_FREEZE = 5;

    /**
     * Posted by message 1, so the uid that just left the foreground is judged after uidNow has
     * already moved to the new uid.
     */
    private void quickFreeze() {
        evaluateUid(uidLast);
    }

    /**
     * Apps with no package name, suspended apps, uids up to 1000 and apps with an input method
     * service are left as they are. The policy sets in (freeze), freeze_forever (freeze with decon
     * true) and use_legacy_mode. POLICY_PERSONAL_ASSIST and unknown policies leave in false, so a
     * frozen uid under those policies gets thawed.
     */
    public void evaluateUid(int uid) {
        AppInfo app = AppInfo.getInstance(uid, PowerKeeperHooks.appContext);
        String packageName = app.packageName;
        boolean use_legacy_mode = false;
        int policy;
        if (packageName == null)
            return;
        if (app.suspended)
            return;
        if (uid <= 1000)
            return;
        if (app.hasInputMethodService)
            return;
        boolean in = false;
        boolean freeze_forever = false;

        policy = getPolicy(packageName);

        switch (policy) {
            case POLICY_TOP_PRIORITY:
                // A system app under this policy returns before any action, so it is neither
                // frozen nor thawed here.
                if (app.isSystemApp)
                    return;
                if (!config.getOrDefault("def_freeze", true)) {
                    // When def_freeze is off, freezing needs both the control-state permit and the
                    // MilletPolicy's isAllowFreeze.
                    boolean cover_permit = (boolean) XposedHelpers.callMethod(XposedHelpers.callMethod(PowerKeeperHooks.frozenAppController, "getAppControlStateLocked", uid), "isAllowFrozenNow");
                    in = cover_permit ? (boolean) XposedHelpers.callMethod(PowerKeeperHooks.milletPolicy, "isAllowFreeze", uid) : false;
                } else {
                    // With def_freeze on, the app is frozen unless it is allowed to run or is
                    // downloading.
                    if (!isAllowedUid(uid)) {
                        if (!checkDownload(packageName, uid)) {
                            in = true;
                        } else {
                            Log.d("TombstoneEventHandler", "skip notification Download " + packageName);
                        }
                    }
                }
                break;
            case POLICY_DOWNLOAD:
                if (!isAllowedUid(uid)) {
                    if (!checkDownload(packageName, uid)) {
                        in = true;
                    } else {
                        Log.d("TombstoneEventHandler", "skip notification Download " + packageName);
                    }
                }
                break;
            case POLICY_PERSONAL_ASSIST:
                break;
            case POLICY_NOTIFICATION:
                // Unlike the other freezing policies, this one has no download check and freezes
                // through freeze_forever.
                if (!isAllowedUid(uid)) {
                    in = true;
                    freeze_forever = true;
                }
                break;
            case POLICY_DEF:
                if (!isAllowedUid(uid)) {
                    if (!checkDownload(packageName, uid)) {
                        in = true;
                    } else {
                        Log.d("TombstoneEventHandler", "skip notification Download " + packageName);
                    }
                }
                use_legacy_mode = true;
                break;
            case POLICY_NO_FREEZE:
                // Freezes exactly when the uid is not allowed, as policy 3 does, but in legacy
                // mode.
                boolean allowed = isAllowedUid(uid);
                freeze_forever = !allowed;
                in = !allowed;
                use_legacy_mode = true;
                break;
            default:
                break;
        }

        // Example: policy 3, not allowed and not frozen. setFrozen(uid, true, false) succeeds, so
        // isFrozenUid is true and the branch below makes no second freeze. If it failed, that
        // branch retries with decon false.
        if (freeze_forever && !isFrozenUid(uid)) {
            setFrozen(uid, true, use_legacy_mode);
        }
        // freeze when wanted and not yet frozen, otherwise make sure the uid is thawed
        if (in) {
            if (!isFrozenUid(uid)) {
                setFrozen(uid, false, use_legacy_mode);
            }
        } else if (isFrozenUid(uid)) {
            thawUid(uid);
        }
    }
}
