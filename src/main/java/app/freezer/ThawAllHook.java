/*
 * Replaces a method so that it returns true without running while disable_thawall is on. On is
 * also the value assumed when the option is absent.
 */
package app.freezer;

import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.InvocationTargetException;

public class ThawAllHook extends XC_MethodReplacement {
    public final FreezeEventHandler owner;

    public ThawAllHook(FreezeEventHandler owner){
        this.owner = owner;
    }

    @Override
    public Object replaceHookedMethod(MethodHookParam param) {
        if(!owner.config.getOrDefault("disable_thawall",true)){
            try {
                return XposedBridge.invokeOriginalMethod(param.method,param.thisObject,param.args);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // Also reached when the original call throws, so a failed original still reports true.
        return true;
    }
}
