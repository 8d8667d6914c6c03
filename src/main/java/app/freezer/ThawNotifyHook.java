/*
 * After a thaw method runs, sends each thawed uid from the first argument to the generator's main
 * handler as a message with code 5 under key uid. Thaws whose reason text contains
 * MilletFreezeImpl send nothing.
 */
package app.freezer;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.github.f19f.milletts.impls.EventGenerator;

import de.robv.android.xposed.XC_MethodHook;

public class ThawNotifyHook extends XC_MethodHook {

    public final EventGenerator generator;

    public ThawNotifyHook(EventGenerator generator){
        this.generator = generator;
    }

    @Override
    public void afterHookedMethod(MethodHookParam param) throws Throwable {
        super.afterHookedMethod(param);

        String reason = (String)param.args[1];

        if(!reason.contains("MilletFreezeImpl")){

            int[] uids = (int[])param.args[0];

            for(int uid : uids){
                // A new Message is built for each uid, because a sent Message is handed to the
                // handler's queue and cannot be reused.
                Message message = new Message();
                message.what = 5;
                Bundle bundle = new Bundle();
                bundle.putInt("uid", uid);
                message.setData(bundle);
                this.generator.mainHandler.sendMessage(message);
                Log.d("TombstoneEventHandler", "uid:"+uid+" thawed reason:"+ reason);
            }
        }
    }
}
