/*
 * Polls the server on a self-rearming one-shot alarm and turns changes in island state into a few
 * notifications a day. onAppOpen records the open time and arms the first alarm. Each firing
 * reaches checkNow, which runs the checks and then re-arms through schedule. Everything the checks
 * use lives in one SharedPreferences file: the session token, the last cube count, the seen
 * support reply, the last open, the last reminder and a per-day count. Server checks only happen
 * after setSession has stored a token.
 */
package im.avia.nabard

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * نوتیف‌های دوره‌ای نبرد بادبادک‌ها: هر ~۱۵ دقیقه وضعیت جزیره از سرور گرفته می‌شود.
 *
 * ضد اسپم:
 *  • فقط ساعت ۸ صبح تا ۱۱ شب.
 *  • حداکثر ۳ نوتیف در روز.
 *  • پاسخ پشتیبانی: فقط جدید.
 *  • یادآوری بازگشت: بعد از ۲ روز باز نشدن برنامه، حداکثر یک بار در ۲۴ ساعت.
 */
object NbNotify {
    private const val PREFS = "nb_notify"
    private const val CH = "nb_events"
    /**
     * 15 * 60 * 1000 = 900000 ms; setAndAllowWhileIdle may deliver later than this while the
     * device is idle.
     */
    private const val INTERVAL_MS = 15L * 60 * 1000   // هر ~۱۵ دقیقه
    /**
     * One budget shared by the support reply, the cube alerts and the return reminder.
     */
    private const val DAILY_CAP = 3
    /**
     * The same request code and intent are used each time, so the cancel in schedule finds the
     * alarm set earlier.
     */
    private const val REQ = 4417

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun alarmPi(c: Context): PendingIntent {
        return PendingIntent.getBroadcast(
            c, REQ, Intent(c, NbAlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** آلارم بعدی را ~۱۵ دقیقه بعد تنظیم می‌کند. */
    fun schedule(c: Context) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = alarmPi(c)
        // Clearing the old alarm first keeps only one pending. The alarm is one-shot, so checkNow
        // must call schedule again to continue the chain.
        am.cancel(pi)
        am.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL_MS, pi
        )
    }

    /** باز کردن برنامه: ثبت زمان باز شدن برای یادآوری بازگشت + تنظیم آلارم. */
    fun onAppOpen(c: Context) {
        prefs(c).edit().putLong("last_open", System.currentTimeMillis()).apply()
        schedule(c)
    }

    /** ذخیرهٔ توکن سرور برای call خودکار API. */
    fun setSession(c: Context, tok: String) {
        prefs(c).edit().putString("session", tok).apply()
    }

    /** چک دوره‌ای؛ خطاها نادیده گرفته می‌شوند و آلارم بعدی تنظیم می‌شود. */
    fun checkNow(c: Context) {
        // Any network or JSON failure is swallowed so the next alarm is still set; without this
        // the periodic chain would stop.
        try { checkInner(c) } catch (_: Exception) {}
        schedule(c) // آلارم بعدی
    }

    private fun checkInner(c: Context) {
        val p = prefs(c)
        val now = System.currentTimeMillis()

        // فقط بین ساعت ۸ تا ۲۳.
        val cal = java.util.Calendar.getInstance()
        val hour = cal.get(java.util.Calendar.HOUR_OF_DAY)
        // Checks run only from 08:00 through 22:59. Outside that window nothing is fetched or
        // sent, including the reminder.
        if (hour >= 23 || hour < 8) return
        // A new key per calendar day, so sentToday starts at 0 each day.
        val dayKey = "day_" + cal.get(java.util.Calendar.YEAR) * 1000 + cal.get(java.util.Calendar.DAY_OF_YEAR)
        var sentToday = p.getInt(dayKey, 0)
        val tok = p.getString("session", "") ?: ""

        // Without a token the server check is skipped, but the return reminder below still runs.
        if (tok.isNotEmpty() && sentToday < DAILY_CAP) {
            // وضعیت جزیره از سرور → تشخیص مکعب‌های جدید
            val url = URL(p.getString("server", "https://nabard.example") + "/nb/v1/island-peek")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 9000; readTimeout = 9000
                setRequestProperty("Authorization", "Bearer $tok")
            }
            try {
                // Any other status leaves prev_cubes and the seen reply untouched.
                if (conn.responseCode == 200) {
                    val body = conn.inputStream.bufferedReader().readText()
                    val j = JSONObject(body)
                    val cubes = j.optInt("cubes", 0)
                    // -1 means there is no earlier reading. The cube alerts below need prev >= 0,
                    // so the first successful check only stores a baseline.
                    val prev = p.getInt("prev_cubes", -1)

                    // ۱) پاسخ پشتیبانی جدید
                    val adminReplyAt = j.optLong("admin_reply_at", 0L)
                    // The branches are exclusive, so one check sends at most one server-driven
                    // notification, and a new support reply takes precedence.
                    if (adminReplyAt > p.getLong("seen_admin_reply", 0L)) {
                        notify(c, "پشتیبانی نبرد بادبادک‌ها", "به تیکتت جواب دادیم ✅ ببین چی نوشتیم",
                            R.drawable.notif_commander)
                        sentToday++
                        p.edit().putLong("seen_admin_reply", adminReplyAt).apply()
                    }
                    // ۲) رسیدن به ۹ مکعب: شهر در آستانهٔ سقوط
                    else if (cubes == 9 && prev in 0..8) {
                        notify(c, "⚠️ شهر دارد سقوط می‌کند!", "۹ مکعب روی جزیره‌ات انباشته شده؛ اگر پاکشان نکنی شهر سقوط می‌کند!", R.drawable.notif_sullivan)
                        sentToday++
                    }
                    // ۳) رسیدن به ۱۰ مکعب یا بیشتر
                    else if (cubes >= 10 && prev in 0..9) {
                        notify(c, "فرمانده شهر داره سقوط میکنه!", "سالیوان به‌زودی اموال شهر رو غارت میکنه!!", R.drawable.notif_sullivan)
                        sentToday++
                    }
                    // ۴) مکعب جدید اضافه شده
                    else if (prev >= 0 && cubes > prev) {
                        notify(c, "نبرد بادبادک‌ها 🪁", "سالیوان مکعب جدید توی شهر کار گذاشته فرمانده، عجله کن!", R.drawable.notif_sullivan)
                        sentToday++
                    }
                    // Stored on every 200 response, even when the support reply branch fired, so
                    // the next check compares against this count.
                    p.edit().putInt("prev_cubes", cubes).apply()
                }
            } catch (_: Exception) {
                // An unreachable server or a bad body skips only the server check; the reminder
                // and the day's count below still run.
            } finally {
                conn.disconnect()
            }
        }

        // 5) یادآوری بازگشت: بعد از ۲ روز باز نشدن برنامه.
        val lastOpen = p.getLong("last_open", now)
        // 48 hours = 172800000 ms since the last open.
        if (now - lastOpen >= 48L * 60 * 60 * 1000) {
            // The 0 default lets the first reminder go out; after that it repeats at most once per
            // 24 hours while the app stays unopened.
            val lastRem = p.getLong("last_return_remind", 0L)
            // هر ۲۴ ساعت حداکثر یک یادآوری، در محدودهٔ سقف روزانه
            if (now - lastRem >= 24L * 60 * 60 * 1000 && sentToday < DAILY_CAP) {
                notify(c, "نبرد بادبادک‌ها 🪁", "فرمانده شهر بهت نیاز داره، سالیوان حمله کرده!", R.drawable.notif_commander)
                sentToday++
                p.edit().putLong("last_return_remind", now).apply()
            }
        }

        // Saving the count after all branches makes the cap hold across every check of the same
        // day.
        p.edit().putInt(dayKey, sentToday).apply()
    }

    private fun notify(c: Context, title: String, body: String, imgRes: Int) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists with this id has no effect, so calling this on
        // every notification is fine.
        nm.createNotificationChannel(NotificationChannel(CH, "رویدادهای نبرد", NotificationManager.IMPORTANCE_HIGH))
        val open = PendingIntent.getActivity(
            c, 4418, c.packageManager.getLaunchIntentForPackage(c.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val b = NotificationCompat.Builder(c, CH)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(open)
            .setAutoCancel(true)
        // A failed decode leaves bmp null, and the notification falls back to plain expandable
        // text.
        val bmp = try { BitmapFactory.decodeResource(c.resources, imgRes) } catch (_: Exception) { null }
        if (bmp != null) {
            b.setLargeIcon(bmp)
            b.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bmp).setSummaryText(body))
        } else {
            b.setStyle(NotificationCompat.BigTextStyle().bigText(body))
        }
        // The id is the current millisecond modulo 100000, so separate notifications normally get
        // different ids and stack instead of replacing each other.
        nm.notify((System.currentTimeMillis() % 100000).toInt(), b.build())
    }
}
