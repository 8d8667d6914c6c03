package app.freezer;

import de.robv.android.xposed.XC_MethodHook;

/**
 * Stores the hooked object in PowerKeeperHooks.processObserver after each call; the owner
 * argument is unused.
 */
public class ContextCaptureHook extends XC_MethodHook {
    public ContextCaptureHook(FreezeEventHandler owner){

    }

    @Override
    public void afterHookedMethod(MethodHookParam param) throws Throwable {
        PowerKeeperHooks.processObserver = param.thisObject;
        super.afterHookedMethod(param);
    }

    @Override
    public void beforeHookedMethod(MethodHookParam param) throws Throwable {
        super.beforeHookedMethod(param);
    }
}
