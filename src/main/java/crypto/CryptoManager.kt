package crypto

import android.app.Application
import android.content.Context
import android.util.Base64
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Named secret keys. A key is made once per alias; with persistence on (configure(true)) it is kept
 * in the app's "crypto:keys" preferences, so the same alias gives the same key after a restart.
 */
object CryptoManager {
    private const val COMMON_AES_KEY_ALGORITHM = "COMMON_AES_KEY_ALGORITHM"
    private lateinit var app: Application
    private var persist = false
    private val keys = HashMap<String, SecretKey>()

    fun setup(app: Application) {
        this.app = app
    }

    fun configure(persistKeys: Boolean) {
        persist = persistKeys
    }

    /** [algorithm] is a JCA name, or COMMON_AES_KEY_ALGORITHM for AES. */
    @Synchronized
    fun createKey(alias: String, algorithm: String, keySize: Int): SecretKey {
        keys[alias]?.let { return it }
        val name = if (algorithm == COMMON_AES_KEY_ALGORITHM) "AES" else algorithm
        val prefs = app.getSharedPreferences("crypto:keys", Context.MODE_PRIVATE)
        val stored = if (persist) prefs.getString(alias, null) else null
        val key = if (stored != null) {
            SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), name)
        } else {
            KeyGenerator.getInstance(name).apply { init(keySize) }.generateKey().also {
                if (persist) prefs.edit().putString(alias, Base64.encodeToString(it.encoded, Base64.NO_WRAP)).apply()
            }
        }
        keys[alias] = key
        return key
    }
}
