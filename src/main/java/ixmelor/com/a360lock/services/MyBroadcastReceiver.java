/*
 * Restarts the padlock auto-connect service after boot or after that service broadcasts its
 * restart action while being destroyed.
 */
package ixmelor.com.a360lock.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class MyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case Intent.ACTION_BOOT_COMPLETED:
            case "ixmelor.com.a360lock.services.PadlockAutoConnectService.RESTART":
                Intent intentAutoConn = new Intent(context, PadlockAutoConnectService.class);
                // From Android 8.0 a background start must be a foreground start, which the
                // started service satisfies by calling startForeground in onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intentAutoConn);
                } else {
                    context.startService(intentAutoConn);
                }
                break;
        }
    }
}
