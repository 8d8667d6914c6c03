/*
 * Replaces a message-handling method. When the message code is 0x10 and the frozen_charge option
 * is on, it calls setChangeFrozenStrategy(false, 1, false) on PowerKeeperHooks.frozenAppController
 * and skips the original. Every other message runs the original method.
 */
package app.freezer;

import android.os.Message;

import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

public class ChargeStrategyHook extends XC_MethodReplacement {

    public final FreezeEventHandler owner;

    public ChargeStrategyHook(FreezeEventHandler owner){
        this.owner = owner;
    }

    @Override
    public Object replaceHookedMethod(MethodHookParam param) throws Throwable {
        if(((Message)param.args[0]).what == 0x10
                && owner.config.getOrDefault("frozen_charge",false)){

            XposedHelpers.callMethod(PowerKeeperHooks.frozenAppController,
                    "setChangeFrozenStrategy",false,1,false);

            return null;
        }

        return XposedBridge.invokeOriginalMethod(param.method,param.thisObject,param.args);
    }
}
