/*
 * Wraps the FreezeBinder singleton through reflection so callers can freeze and thaw whole uids,
 * and passes each step on to the registered FreezeListener observers. The constructor resolves the
 * instance and methods once. A failed lookup is only logged, and the fields after it stay null.
 * freeze sends onPreFreeze, calls freezeUids and reports the result through onFreezeChange. thaw
 * sends onThaw and then calls thawUid.
 */
package app.freezer;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FreezeBinderProxy implements Freezer {

    /**
     * The FreezeBinder instance, used as the receiver of every reflected call, including the
     * direct calls made by FreezeEventHandler.
     */
    public Object binder;
    public Method getFrozenUidsMethod;
    public Method freezeUidsMethod;
    public Method thawUidMethod;
    /**
     * Called in insertion order; the same list receives the pre-freeze, freeze-result and thaw
     * events.
     */
    public List<FreezeListener> observers = new ArrayList<>();

    public FreezeBinderProxy(XC_LoadPackage.LoadPackageParam lpparam) {
        try {
            Class fbClass = lpparam.classLoader.loadClass("com.miui.powerkeeper.millet.FreezeBinder");
            Method getInstanceMethod = fbClass.getMethod("getInstance");
            freezeUidsMethod = fbClass.getMethod("freezeUids", new Class[] { int[].class, long.class, String.class, boolean.class });
            thawUidMethod = fbClass.getMethod("thawUid", new Class[] { int.class, String.class });
            binder = getInstanceMethod.invoke(null);
            // Looked up after getInstance is invoked, so it stays null if that call throws.
            getFrozenUidsMethod = fbClass.getMethod("getFrozenUids", new Class[] { int.class });
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns true only when the freezer's result list contains the uid. decon picks the timeout:
     * -1 when true, 0 otherwise. Example: freeze(10123, true) calls freezeUids([10123], -1,
     * "MilletFreezeImpl", true), and onPreFreeze has already reached every listener even if this
     * call then fails.
     */
    @Override
    public boolean freeze(int i, boolean decon) {
        // Uids up to 1000 are refused before any listener hears about them.
        if (i <= 1000) {
            return false;
        }
        List<Integer> successUids;
        int[] freeze_arr = { i };
        long timeout = 0L;
        if (decon) {
            timeout = -1L;
        }
        for (FreezeListener fl: observers) {
            fl.onPreFreeze(i);
        }
        try {
            successUids = (List<Integer>) freezeUidsMethod.invoke(binder, freeze_arr, timeout, "MilletFreezeImpl", true);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            notifyObservers(i, false);
            return false;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            notifyObservers(i, false);
            return false;
        }
        // Success means the freezer's returned list contains the uid; listeners then get
        // onFreezeChange with true, or false on failure (a failed call included).
        if (successUids.contains(i)) {
            notifyObservers(i, true);
            return true;
        } else {
            notifyObservers(i, false);
            return false;
        }
    }

    /**
     * Passes this proxy along so a listener can freeze or thaw again, as WakelockController does.
     * Such calls re-enter these notifications.
     */
    public void notifyObservers(int uid, boolean stat) {
        for (FreezeListener fl: observers) {
            fl.onFreezeChange(uid, stat, this);
        }
    }

    public void notifyThaw(int uid) {
        for (FreezeListener fl: observers) {
            fl.onThaw(uid);
        }
    }

    /**
     * Listeners are notified before the thaw call. A reflection failure returns false, as do uids
     * up to 1000.
     */
    public boolean thaw(int uid) {
        if (uid <= 1000) {
            return false;
        }
        try {
            notifyThaw(uid);
            // onThaw has already run, so listener state shows the uid as thawed even when this
            // returns false.
            return (boolean) thawUidMethod.invoke(binder, uid, "MilletFreezeImpl");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }
}
