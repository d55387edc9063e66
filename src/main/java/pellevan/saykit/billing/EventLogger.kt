package pellevan.saykit.billing

import android.util.Log

/** The SDK's analytics: each event, with its fields, goes to the Android log. */
class EventLogger {
    fun trackEvent(
        name: String,
        value: Int? = null,
        count: Int? = null,
        data: String? = null,
        details: String? = null,
    ) {
        Log.i("EventLogger", "$name value=$value count=$count data=$data details=$details")
    }
}

/** Keeps the crash keys and logs recorded exceptions. */
class CrashReporter {
    val customKeys = HashMap<String, String>()

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    fun recordException(throwable: Throwable) {
        Log.e("CrashReporter", "keys=$customKeys", throwable)
    }
}
