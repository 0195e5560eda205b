package holder

import android.app.Application
import android.content.Context

/**
 * The process's Application. install() takes the base Context, which arrives before the
 * Application is set (SdkBootstrap.attachBaseContext runs first).
 */
object ApplicationHolder {
    @Volatile
    private var application: Application? = null
    @Volatile
    private var context: Context? = null

    @JvmStatic
    fun init(app: Application) {
        application = app
    }

    @JvmStatic
    fun install(context: Context) {
        this.context = context
        (context as? Application ?: context.applicationContext as? Application)?.let { application = it }
    }

    @JvmStatic
    fun getApplication(): Application =
        application ?: throw IllegalStateException("no Application set yet")

    @JvmStatic
    fun getContext(): Context =
        application ?: context ?: throw IllegalStateException("no Context set yet")
}
