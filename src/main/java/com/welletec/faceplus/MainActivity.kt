/*
 * Flutter host activity that draws edge to edge and drops the system splash screen without its
 * exit animation. It reports create, pause and resume to SdkBootstrap after the framework's own
 * handling.
 */
package com.welletec.faceplus

import android.os.Build
import android.os.Bundle
import android.window.SplashScreenView
import androidx.core.view.WindowCompat
import io.flutter.embedding.android.FlutterFragmentActivity
import activity.LauncherActivity
import sdk.core.SdkBootstrap

class MainActivity : FlutterFragmentActivity(), LauncherActivity {
    private fun removeSplashScreen(splashScreenView: SplashScreenView) {
        splashScreenView.remove()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Lets content draw behind the system bars, so insets are left to the app.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // 启动页退出时直接移除，不播放退出动画
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Set before super.onCreate runs; the version check keeps this API 31 call off older
            // devices.
            splashScreen.setOnExitAnimationListener { splashScreenView: SplashScreenView ->
                removeSplashScreen(splashScreenView)
            }
        }
        super<FlutterFragmentActivity>.onCreate(savedInstanceState)
        SdkBootstrap.onActivityCreate(this)
    }

    override fun onPause() {
        super<FlutterFragmentActivity>.onPause()
        SdkBootstrap.onActivityPause(this)
    }

    override fun onResume() {
        super<FlutterFragmentActivity>.onResume()
        SdkBootstrap.onActivityResume(this)
    }
}
