// Stands in for androidx.appcompat's AppCompatActivity. The real AAR's class needs
// androidx.appcompat.R, which only a Gradle resource merge generates, and generating it here would
// clash with the project's own androidx/appcompat/R$string.java. The app uses
// nothing AppCompat adds, so this is the real FragmentActivity under AppCompat's name.
package androidx.appcompat.app

import androidx.fragment.app.FragmentActivity

/**
 * This stub has an empty body, so nothing of androidx's AppCompatActivity itself, such as
 * getDelegate or getSupportActionBar, exists here.
 */
open class AppCompatActivity : FragmentActivity()
