package container

import android.app.Activity
import android.view.ViewGroup

/** Where an ad is shown: a view group inside an activity. */
class AdContainer(private val activity: Activity?, private val viewGroup: ViewGroup) {
    fun getActivity(): Activity? = activity
    fun getViewGroup(): ViewGroup = viewGroup
}
