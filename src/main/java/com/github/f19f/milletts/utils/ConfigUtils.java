/*
 * Keeps app-side configuration in static fields and moves it between SharedPreferences and the
 * hooked process by broadcast. Set context, then call initialize before anything else: it loads
 * the policy map, resolves SystemProperties by reflection, creates frozenUids and registers
 * FrozenReceiver for the reply actions. savePolicy and saveConfig write world-readable preference
 * files and then broadcast RELOAD. requestFrozenUids broadcasts UIDS, and FrozenReceiver fills
 * frozenUids or the status fields when a reply arrives.
 */
package com.github.f19f.milletts.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ConfigUtils {
    /**
     * The plain actions are the ones EventGenerator's receiver handles. The RES_ actions are the
     * replies FrozenReceiver listens for.
     */
    public static final String RELOAD = "BRD_RELOAD_CFG";
    public static final String RESTART = "BRD_RESTART";
    public static final String UIDS = "BRD_FROZEN_UID";
    public static final String RES_UIDS = "BRD_UID_RES";
    public static final String STATUS = "BRD_STATUS";
    public static final String RES_STATUS = "BRD_STATUS_RES";
    /** Held only by apps signed as this one (and the system); the hooks take broadcasts only from them. */
    public static final String PERMISSION = "com.github.f19f.milletts.permission.BROADCAST";
    public static Context context;

    public static Map<String, Integer> policyMap;
    /**
     * The list is also the lock for its own reads and writes. It is null until initialize runs, so
     * getFrozenUids throws before then.
     */
    public static List<Integer> frozenUids;
    public static Method getPropertyMethod;
    public static Method getBooleanMethod;
    public static Class systemPropertiesClass;
    public static String productName;
    public static String miuiVersion;
    public static String powerkeeperVersion;
    public static boolean greezerEnabled = false;
    public static boolean cgroupV1 = false;
    public static boolean milletKernel = false;
    public static boolean cgroupRight = false;
    /**
     * Set when a RES_STATUS reply arrives. The save and load paths use it to choose which failure
     * toast to show.
     */
    public static boolean statusReceived = false;
    /**
     * Cleared by requestFrozenUids and set once a RES_UIDS reply carrying a uid array has been
     * copied in.
     */
    public static boolean frozenUidsReady;

    public static void savePolicy(Map<String, Integer> map) {
        policyMap = map;
        SharedPreferences preferences;
        try {
            // getSharedPreferences throws SecurityException for MODE_WORLD_READABLE where the
            // platform rejects that mode. The catch shows a toast and returns without writing or
            // broadcasting, yet policyMap already holds the new map.
            preferences = context.getSharedPreferences("policy", Context.MODE_WORLD_READABLE);
        }
        catch (SecurityException e) {
            if (statusReceived) {
                Toast.makeText(context, "LSPosed api异常，请重新优化模块", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(context, "模块未激活，配置文件不会保存!!!",Toast.LENGTH_SHORT).show();
            }
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : policyMap.keySet()) {
            editor.putInt(key, policyMap.get(key));
        }
        // An empty map is only logged and still goes through, so the commit leaves the stored
        // policy empty.
        if (map.size() == 0) {
            Log.d("MiTombstoneUI", "clear policy");
        }
        // The map is the whole policy: commit clears the old keys before it writes these.
        editor.clear();
        editor.commit();
        // The receiver registered by ContextHook turns this broadcast into message 3 on its main
        // handler.
        context.sendBroadcast(new Intent(ConfigUtils.RELOAD));
    }

    public static Map<String, Boolean> loadConfig() {
        Map<String, Boolean> map;
        try {
            SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_WORLD_READABLE);
            map = (Map<String, Boolean>)preferences.getAll();
        }
        catch (SecurityException e) {
            if (statusReceived) {
                Toast.makeText(context, "LSPosed api异常，请重新优化模块", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(context, "模块未激活，配置文件不会保存!!!",Toast.LENGTH_SHORT).show();
            }
            // On failure an empty map is returned rather than null, so callers can still compare
            // or iterate it.
            map = new HashMap<>();
        }
        return map;
    }

    public static void saveConfig(Map<String, Boolean> map) {
        // When nothing changed, this skips both the write and the RELOAD broadcast. For example,
        // saving {a=true} over a stored {a=true} returns at once.
        if (map.equals(loadConfig())) {
            return;
        }
        SharedPreferences preferences;
        try {
            preferences = context.getSharedPreferences("config", Context.MODE_WORLD_READABLE);
        }
        catch (SecurityException e) {
            if (statusReceived) {
                Toast.makeText(context, "LSPosed api异常，请重新优化模块", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(context, "模块未激活，配置文件不会保存!!!",Toast.LENGTH_SHORT).show();
            }
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        // Unlike savePolicy, there is no clear here, so keys absent from map keep their stored
        // values.
        for (String key : map.keySet()) {
            editor.putBoolean(key, map.get(key));
        }
        editor.commit();
        context.sendBroadcast(new Intent(RELOAD));
    }

    /**
     * Returns a copy taken under the list's lock, so callers can iterate it while FrozenReceiver
     * replaces the shared contents.
     */
    public static List<Integer> getFrozenUids() {
        ArrayList<Integer> uids = new ArrayList<>();
        synchronized (frozenUids) {
            for (int i : frozenUids) {
                uids.add(i);
            }
        }
        return uids;
    }

    public static String getSystemProperty(String key, String defaultValue) {
        if (systemPropertiesClass != null) {
            try {
                // Invokes SystemProperties.get reflectively. Access and target exceptions are
                // printed and the default is returned.
                return (String)getPropertyMethod.invoke(null, key, defaultValue);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException targetException) {
                targetException.printStackTrace();
            }
        }
        return defaultValue;
    }

    public static void initialize() {
        try {
            SharedPreferences preferences = context.getSharedPreferences("policy", Context.MODE_WORLD_READABLE);
            // Any failure here, including the world-readable SecurityException, falls back to an
            // empty policy map.
            policyMap = (Map<String, Integer>) preferences.getAll();
            Log.d("CONFIG", policyMap.toString());
        }
        catch (Exception e) {
            policyMap = new HashMap<>();
            e.printStackTrace();
        }
        // The list must exist before FrozenReceiver is registered below, because its RES_UIDS
        // handling synchronizes on it.
        frozenUids = new ArrayList<>();
        try {
            systemPropertiesClass = Class.forName("android.os.SystemProperties");
            getPropertyMethod = systemPropertiesClass.getDeclaredMethod("get", String.class, String.class);
            getBooleanMethod = systemPropertiesClass.getDeclaredMethod("getBoolean", String.class, boolean.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(RES_UIDS);
        filter.addAction(RES_STATUS);
        // The receiver is registered on context, so replies are handled on that context's main
        // thread.
        context.registerReceiver(new FrozenReceiver(), filter);
    }

    /**
     * Sends the caller's own uid, which EventGenerator's receiver forwards as message 8. Watch
     * frozenUidsReady to learn when the reply has been stored.
     */
    public static void requestFrozenUids() {
        frozenUidsReady = false;
        Intent intent = new Intent(UIDS);
        intent.putExtra("uid", Process.myUid());
        context.sendBroadcast(intent);
    }

    public static class FrozenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<Integer> uids;
            switch (Objects.requireNonNull(intent.getAction())) {
                case RES_UIDS: {
                    int[] intArray = intent.getIntArrayExtra("uids");
                    // A reply without a uid array is ignored, and frozenUidsReady stays false.
                    if (intArray == null) {
                        return;
                    }
                    // The conversion happens outside the lock, so the synchronized section covers
                    // only the clear and copy. Readers therefore see either the old list or the
                    // new one, never a half-filled list.
                    uids = new ArrayList<>(intArray.length);
                    for (int i : intArray) {
                        uids.add(i);
                    }
                    synchronized (frozenUids) {
                        frozenUids.clear();
                        for (int i : uids) {
                            frozenUids.add(i);
                        }
                    }
                    // Set only after the copy into frozenUids has finished.
                    frozenUidsReady = true;
                    break;
                }
                case RES_STATUS:
                    // Missing string extras become null and missing flags become false.
                    // statusReceived is set only after every field is filled.
                    productName = intent.getStringExtra("product");
                    powerkeeperVersion = intent.getStringExtra("powerkeeper_version");
                    miuiVersion = intent.getStringExtra("miui_version");
                    greezerEnabled = intent.getBooleanExtra("greezerenable", false);
                    cgroupV1 = intent.getBooleanExtra("cgroupv1", false);
                    milletKernel = intent.getBooleanExtra("millet_kernel", false);
                    cgroupRight = intent.getBooleanExtra("cgroupright", false);
                    statusReceived = true;
                    break;
            }
        }
    }
}
