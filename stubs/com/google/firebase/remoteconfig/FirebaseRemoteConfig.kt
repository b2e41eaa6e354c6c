// Stand-in for Firebase Remote Config (firebase-config is not served here). Defaults come from an
// XML resource (<defaultsMap><entry><key/><value/></entry>...), fetch copies the values that
// serverValues holds (the server; nothing leaves the machine), activate makes the fetched values
// the ones getLong returns. Each call completes at once.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig internal constructor(private val context: Context) {

    private val defaults = HashMap<String, String>()
    private val fetched = HashMap<String, String>()
    private val active = HashMap<String, String>()
    private var settings: FirebaseRemoteConfigSettings? = null

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): ConfigTask<Void?> {
        this.settings = settings
        return ConfigTask(null)
    }

    fun setDefaultsAsync(resourceId: Int): ConfigTask<Void?> {
        val parser = context.resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = null
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> key?.let { defaults[it] = parser.text.trim() }
                }
            }
        }
        parser.close()
        return ConfigTask(null)
    }

    fun fetch(minimumFetchIntervalInSeconds: Long): ConfigTask<Void?> {
        synchronized(serverValues) { fetched.putAll(serverValues) }
        return ConfigTask(null)
    }

    fun activate(): ConfigTask<Boolean> {
        val changed = fetched != active
        active.putAll(fetched)
        return ConfigTask(changed)
    }

    fun getLong(key: String): Long = (active[key] ?: defaults[key])?.toLongOrNull() ?: 0L

    companion object {
        /** The values the server holds; a test may put some here before a fetch. */
        @JvmStatic
        val serverValues = HashMap<String, String>()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = FirebaseApp.getInstance().remoteConfig
    }
}

/** What the Remote Config calls return: already complete, so a listener runs at once. */
class ConfigTask<T>(val result: T) {
    val isSuccessful = true

    fun addOnCompleteListener(listener: (ConfigTask<T>) -> Unit): ConfigTask<T> {
        listener(this)
        return this
    }
}
