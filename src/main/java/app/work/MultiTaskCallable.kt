/*
 * Runs one of three tasks on an untyped target, chosen by an integer code. One task returns the
 * next alarm id and stores its successor. Another reads a JSON settings file under a lock. The
 * third delegates to a wrapped task. The target is cast to the type each task needs, so a
 * mismatched code and target fails with a cast exception.
 */
package app.work

import alarm.AlarmScheduler
import settings.CachedJsonFile
import settings.SettingsSnapshot
import prefs.KeyValuePair
import androidx.work.impl.WorkDatabase
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.concurrent.Callable
import org.json.JSONException
import org.json.JSONObject

/**
 * Runs one of several tasks on [target], chosen by [taskType].
 */
class MultiTaskCallable(private val target: Any, private val taskType: Int) : Callable<Any?> {
    override fun call(): Any? {
        // Codes 0 and 1 select their own tasks, and any other value, including negatives, runs the
        // alarm-id task.
        return when (taskType) {
            0 -> select1Task_call()
            1 -> restoreSessionJson_call()
            else -> alarmsNextAlarmId_call()
        }
    }

    private fun alarmsNextAlarmId_call(): Any {
        val alarmScheduler = target as AlarmScheduler
        val db = alarmScheduler.database as WorkDatabase
        val value = db.l().h("next_alarm_manager_id")
        // A missing stored value counts as 0.
        val nextId = value?.toInt() ?: 0

        // Wraps around to 0 once the id space is exhausted
        val newNextId = if (nextId == Integer.MAX_VALUE) 0 else nextId + 1

        // With a stored 41, the stored value becomes 42 and the call returns 41.
        val pair = KeyValuePair("next_alarm_manager_id", newNextId.toLong())
        db.l().j(pair)
        return nextId
    }

    private fun restoreSessionJson_call(): Any? {
        val session = target as CachedJsonFile
        var fileInputStream: FileInputStream? = null
        // Locking on the session object serializes this read with any other code that synchronizes
        // on the same object.
        return synchronized(session) {
            try {
                fileInputStream = session.context.openFileInput(session.fileName)
                val size = fileInputStream!!.available()
                val buffer = ByteArray(size)
                fileInputStream!!.read(buffer, 0, size)
                val jsonString = String(buffer, Charsets.UTF_8)
                val settingsSnapshot = SettingsSnapshot.fromJson(JSONObject(jsonString))
                settingsSnapshot
            } catch (e: FileNotFoundException) {
                null
            } catch (e: JSONException) {
                null
            } finally {
                // The stream is closed whether parsing succeeds or fails.
                fileInputStream?.close()
            }
        }
    }

    private fun select1Task_call(): Any? {
        return (target as IWrappedTask).execute()
    }
}
