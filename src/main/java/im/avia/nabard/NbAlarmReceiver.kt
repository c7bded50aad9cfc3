/*
 * Runs NbNotify.checkNow on a background thread whenever the alarm fires, keeping the broadcast
 * alive until the check finishes.
 */
package im.avia.nabard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** با رسیدن آلارم، چک NbNotify را در یک thread جدا اجرا می‌کند. */
class NbAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // goAsync lets the work outlive onReceive's return.
        val pending = goAsync()
        Thread {
            try {
                NbNotify.checkNow(c)
            } finally {
                pending.finish()
            }
        }.start()
    }
}
