/*
 * Writes each message to Logcat under one fixed tag. For levels that pass the environment check,
 * it also queues a JSON report that a single background thread POSTs to a remote log endpoint. The
 * environment is fixed to "prod", so only error calls are sent. The convenience methods fill in
 * the level and tag and call log, and send builds the payload and swallows every failure.
 */
package app.frame

import android.os.Build
import android.util.Log
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

internal object RemoteLogger {
    /**
     * One daemon thread sends reports one at a time in submission order and does not keep the
     * process alive at exit.
     */
    val executor: ExecutorService =
      Executors.newSingleThreadExecutor { runnable ->
          Thread(runnable, "renlera-log").apply { isDaemon = true }
      }

    fun debug(tag: String, text: String) {
        log("debug", tag, text, null, null)
    }

    fun warn(tag: String, text: String) {
        log("warn", tag, text, null, null)
    }

    fun error(scope: String, message: String, throwable: Throwable? = null) {
        log("error", scope, message, throwable, null)
    }

    fun info(text: String) {
        log("info", "Mirror", text, null, null)
    }

    /**
     * A level outside the four known ones is not written to Logcat and, because it is not "error",
     * is never sent.
     */
    fun log(level: String, tag: String, text: String, throwable: Throwable?, details: Any?) {
        val environment = "prod"
        when (level) {
            "error" -> Log.e("Renlera", "$tag $text $throwable $details")
            "debug" -> Log.d("Renlera", "$tag $text $throwable $details")
            "warn" -> Log.w("Renlera", "$tag $text $throwable $details")
            "info" -> Log.i("Renlera", "$tag $text $throwable $details")
        }
        // Outside the dev environment only errors are reported remotely.
        if (environment != "dev" && level != "error") {
            return
        }
        // The network call runs on the executor, so callers, including the main thread, never wait
        // on it.
        executor.execute { send(throwable, details, tag, environment, level, text) }
    }

    private fun send(
      throwable: Throwable?,
      details: Any?,
      tag: String,
      environment: String,
      level: String,
      text: String,
    ) {
        try {
            val arguments = ArrayList<String>()
            // arguments holds the stack trace first, then details.toString(), and is empty when
            // both are null.
            if (throwable != null) {
                arguments.add(throwable.stackTraceToString())
            }
            if (details != null) {
                arguments.add(details.toString())
            }
            val extra = HashMap<String, Any>()
            extra["arguments"] = arguments
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            // The zone is set to UTC so the literal 'Z' suffix in the pattern is accurate.
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val timestamp = dateFormat.format(Date())
            val sdk = HashMap<String, Any>()
            sdk["name"] = "renlera/sdk-android"
            sdk["version"] = "4.1.0"
            val tags = HashMap<String, Any>()
            tags["category"] = tag
            tags["AndroidVersion"] = Build.VERSION.SDK_INT.toString()
            val payload = HashMap<String, Any>()
            payload["environment"] = environment
            payload["extra"] = extra
            payload["level"] = level
            payload["logger"] = tag
            payload["message"] = text
            payload["platform"] = "android"
            payload["release"] = "4.1.0"
            payload["sdk"] = sdk
            payload["tags"] = tags
            payload["timestamp"] = timestamp
            val body = JSONObject(payload).toString()
            val connection =
              URL("https://logs.sdk.example/rpc/1.3.0/l?source=sdk-android").openConnection()
                as HttpURLConnection
            // These timeouts cap how long one report can hold the single thread and delay the
            // reports queued behind it.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            try {
                connection.doOutput = true
                val stream = DataOutputStream(connection.outputStream)
                stream.write(body.toByteArray(Charsets.UTF_8))
                stream.flush()
                stream.close()
                // Reading the response code makes the request complete; its value is not used.
                connection.responseCode
            } finally {
                connection.disconnect()
            }
        } catch (ignored: Throwable) {
            // Remote logging is best-effort.
        }
    }
}
