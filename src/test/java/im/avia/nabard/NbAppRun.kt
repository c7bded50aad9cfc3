/*
 * The start: runs the app under Robolectric as its host, against the stand-in server in stubs/.
 * mvn -B test -Dtest=NbAppRun -Dsteps=2,3,9,10r
 * Each step sets the island's cube count (r: support has just answered), fires the armed alarm as
 * the OS would, and prints the local time, the island and each notification posted.
 */
package im.avia.nabard

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import java.util.Date
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult

/**
 * Fires the armed alarm as the OS would, waits until the receiver's goAsync work is done and
 * returns the notifications that this check posted.
 */
fun fireArmedAlarm(app: Application): List<Notification> {
    val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
    val before = nm.allNotifications.size
    val am = shadowOf(app.getSystemService(AlarmManager::class.java))
    am.fireAlarm(am.scheduledAlarms.single())
    shadowOf(Looper.getMainLooper()).idle()
    val receiver = shadowOf(app).registeredReceivers.single { it.broadcastReceiver is NbAlarmReceiver }.broadcastReceiver
    Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult).future.get(30, TimeUnit.SECONDS)
    return nm.allNotifications.sortedBy { it.`when` }.drop(before)
}

@RunWith(RobolectricTestRunner::class)
class NbAppRun {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = NbServerStub()
        val island = NbServerStub.Island().also { server.islands["player-1"] = it }
        app.getSharedPreferences("nb_notify", 0).edit().putString("server", server.url).apply()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        NbNotify.setSession(app, "player-1")
        for (step in System.getProperty("steps", "2,3,9,10r").split(",")) {
            island.cubes = step.trimEnd('r').toInt()
            if (step.endsWith("r")) island.adminReplyAt = System.currentTimeMillis()
            val posted = fireArmedAlarm(app)
            println("${Date()}  island: ${island.cubes} cubes, support answered at ${island.adminReplyAt}")
            posted.ifEmpty { println("  no notification"); emptyList() }.forEach {
                println("  " + it.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + it.extras.getCharSequence(Notification.EXTRA_TEXT))
            }
        }
        server.stop()
    }
}
