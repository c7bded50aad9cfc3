/*
 * Tests the notification checks end to end under Robolectric, each test opening the launcher
 * activity at local noon against a fresh NbServerStub. check() sets the stub island, fires the
 * single armed alarm through fireArmedAlarm and returns the texts that firing posted, so each step
 * needs exactly one alarm to be scheduled. State is shared through the "nb_notify" preferences
 * (server, last_open, prev_cubes) and through the token given to NbNotify.setSession; the stub
 * only answers 200 for "tok".
 */
package im.avia.nabard

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NbNotifyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("nb_notify", 0)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val server = NbServerStub()
    /**
     * Registered under "tok", so only a session set to "tok" gets this island back; any other
     * token gets 401.
     */
    private val island = NbServerStub.Island().also { server.islands["tok"] = it }

    private fun atLocalHour(h: Int) {
        // Picks a whole-hour zone whose local hour equals h, in the range -12..+11. For example,
        // h=23 at 03 UTC gives (23-3+36)%24-12 = -4, so GMT-4 reads 23.
        val off = (h - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(off)))
    }

    /** Sets the island and fires the alarm; returns the texts posted by that check. */
    private fun check(cubes: Int, replyAt: Long = 0L): List<String> {
        island.cubes = cubes; island.adminReplyAt = replyAt
        Thread.sleep(2) // notification ids come from the clock's milliseconds
        return fireArmedAlarm(app).map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
    }

    /**
     * Runs before each test, so every test starts at noon with the open recorded and one alarm
     * armed.
     */
    @Before fun open() {
        atLocalHour(12)
        prefs.edit().putString("server", server.url).apply()
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After fun stop() = server.stop()

    @Test fun openingTheAppRecordsTheOpenAndArmsTheAlarm() {
        val now = System.currentTimeMillis()
        assertTrue(now - prefs.getLong("last_open", 0) < 60_000)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // The next check is armed 14 to 15 minutes after the open.
        assertTrue(alarm.triggerAtTime - now in 14 * 60_000L..15 * 60_000L)
    }

    @Test fun theReturnReminderComesOnceAfterTwoDaysAndOpensTheApp() {
        // 49 hours is just past two days since the last open.
        prefs.edit().putLong("last_open", System.currentTimeMillis() - 49 * 3_600_000L).apply()
        assertEquals(listOf("فرمانده شهر بهت نیاز داره، سالیوان حمله کرده!"), check(0))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("nb_events", n.channelId)
        assertTrue(n.extras.containsKey(Notification.EXTRA_PICTURE))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        assertEquals(1, alarms.scheduledAlarms.size)
        // The same state a second time posts nothing, so the reminder is one-off.
        assertEquals(listOf<String>(), check(0))
    }

    @Test fun nothingIsPostedAt23() {
        atLocalHour(23)
        prefs.edit().putLong("last_open", 0).apply()
        NbNotify.setSession(app, "tok")
        assertEquals(listOf<String>(), check(5))
        // At 23 the check stops before any request, yet still rearms.
        assertEquals(0, server.requests)
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test fun cubeAlertsFollowTheIslandUpToThreeADay() {
        NbNotify.setSession(app, "tok")
        // The first count at 8 only sets the stored baseline. The next three rises each post, and
        // the fourth posts nothing.
        assertEquals(listOf<String>(), check(8))
        assertTrue(check(9).single().contains("۹ مکعب"))
        assertTrue(check(12).single().contains("غارت"))
        assertTrue(check(13).single().contains("مکعب جدید"))
        assertEquals(listOf<String>(), check(14))
    }

    @Test fun aNewSupportReplyGoesFirstAndOnlyOnce() {
        NbNotify.setSession(app, "tok")
        check(3)
        assertEquals(listOf("به تیکتت جواب دادیم ✅ ببین چی نوشتیم"), check(4, 1000L))
        // An unchanged reply time is not new again.
        assertEquals(listOf<String>(), check(4, 1000L))
    }

    @Test fun anAnswerOtherThan200LeavesTheStoredCountAlone() {
        NbNotify.setSession(app, "tok")
        check(5)
        // The stub answers 401 for this token.
        NbNotify.setSession(app, "unknown")
        assertEquals(listOf<String>(), check(7))
        assertEquals(5, prefs.getInt("prev_cubes", -1))
    }

    @Test fun withTheServerGoneTheAlarmIsStillRearmed() {
        NbNotify.setSession(app, "tok")
        server.stop()
        check(5)
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test fun withoutASessionNoRequestIsMade() {
        check(5)
        assertEquals(0, server.requests)
    }
}
