/*
 * Before a hooked method runs, reads a previous uid and a current uid from its first argument
 * through the two reflected fields. It posts them to the generator's main handler as a message
 * with code 1, under keys uid_last and uid_now. The generator's uidLast and uidNow fields hold the
 * pair last posted.
 */
package app.freezer;

import android.os.Bundle;
import android.os.Message;

import com.github.f19f.milletts.impls.EventGenerator;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.reflect.Field;

public class UidChangeHook extends XC_MethodHook {
    public final EventGenerator generator;
    public final Field lastUidField;
    public final Field currentUidField;

    public UidChangeHook(EventGenerator generator, Field lastUidField, Field currentUidf){
        this.generator = generator;
        this.lastUidField = lastUidField;
        this.currentUidField = currentUidf;
    }

    @Override
    public void beforeHookedMethod(MethodHookParam param) throws Throwable {
        super.beforeHookedMethod(param);

        try {
            // A null argument posts nothing, and the hooked method still runs because this hook
            // acts only before it.
            if(param.args[0] == null)
                return;

            // uidLast and uidNow hold the last pair sent; equality with both fields
            // suppresses a duplicate message.
            if(this.generator.uidLast == this.lastUidField.getInt(param.args[0])
                    && this.generator.uidNow == this.currentUidField.getInt(param.args[0]))
                return;

            // The pair is stored before sending, so a repeat of the same pair returns early; for
            // example, a change from 10050 to 10070 reported twice posts only one message.
            this.generator.uidLast = this.lastUidField.getInt(param.args[0]);
            this.generator.uidNow = this.currentUidField.getInt(param.args[0]);

            Message message = new Message();
            message.what = 1;
            Bundle bundle = new Bundle();
            bundle.putInt("uid_last", this.generator.uidLast);
            bundle.putInt("uid_now", this.generator.uidNow);
            message.setData(bundle);
            this.generator.mainHandler.sendMessage(message);

        } catch (Exception e) {
            // Reflection errors are printed and swallowed, so a bad argument never stops the
            // hooked method.
            e.printStackTrace();
        }
    }
}
