// Stand-in for the data binding runtime (androidx.databinding), which no registry here serves:
// setContentView sets the layout and builds the binding class that the caller asks for over the
// inflated views, as the generated mapper does.
package androidx.databinding

import android.app.Activity
import android.view.View
import android.view.ViewGroup

/**
 * Empty here, unlike androidx, whose class provides getRoot and executePendingBindings.
 */
abstract class ViewDataBinding

object DataBindingUtil {
    inline fun <reified T : ViewDataBinding> setContentView(activity: Activity, layoutId: Int): T {
        activity.setContentView(layoutId)
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        return T::class.java.getConstructor(View::class.java).newInstance(root)
    }
}
