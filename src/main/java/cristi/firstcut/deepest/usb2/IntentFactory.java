/*
 * Builds an explicit Intent for a component class, copying the extras of another Intent when one
 * is given; a null extras Intent yields a plain explicit Intent.
 */
package cristi.firstcut.deepest.usb2;

import android.content.Context;
import android.content.Intent;

public class IntentFactory {
    public static Intent newIntent(Context context, Class<?> cls, Intent extras){
        Intent intent = new Intent(context, cls);
        if(extras != null){
            intent.putExtras(extras);
        }
        return intent;
    }
}
