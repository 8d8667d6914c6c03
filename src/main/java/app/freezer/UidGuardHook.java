package app.freezer;

import android.os.Bundle;
import android.os.Message;

import com.github.f19f.milletts.impls.EventGenerator;

import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;

/**
 * Wraps a uid-taking method. For uids above 1000 it first posts a message with code 4 under key
 * uid to the generator's main handler. It then always runs the original and returns its result.
 */
public class UidGuardHook extends XC_MethodReplacement {

    public final EventGenerator generator;

    public UidGuardHook(EventGenerator generator){
        this.generator = generator;
    }

    @Override
    public Object replaceHookedMethod(MethodHookParam param) throws Throwable {

        int uid = (int) param.args[0];
        // For example, uid 1000 posts nothing and uid 10123 posts one message; the original runs
        // in both cases.
        if (uid > 1000) {
            Message message = new Message();
            message.what = 4;
            Bundle bundle = new Bundle();
            bundle.putInt("uid", uid);
            message.setData(bundle);
            this.generator.mainHandler.sendMessage(message);
        }

        return XposedBridge.invokeOriginalMethod(param.method,param.thisObject,param.args);
    }
}
