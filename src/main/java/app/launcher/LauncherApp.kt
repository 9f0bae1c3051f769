/*
 * Wraps a package-manager ResolveInfo and derives its package, component, labels and icon through
 * the package manager of BaseClass.instance. Every property is recomputed on each access, with no
 * caching, and the label and icon getters fall back to other sources when loading throws.
 */
package app.launcher

import android.content.ComponentName
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable

import com.dorsatec.iexpectation.R
import com.dorsatec.iexpectation.utils.BaseClass

/** An activity resolved by the package manager, with its package, label and icon **/
data class LauncherApp(val resolveInfo: ResolveInfo) {
    val packageName get() = resolveInfo.activityInfo.applicationInfo.packageName

    /**
     * Builds a new ComponentName from the package and the activity class name on each read.
     */
    val componentName get() = ComponentName(packageName, resolveInfo.activityInfo.name)
    val label: String
        get() {
            // If loading the activity label or casting it to String throws, the application's own
            // label is used instead.
            return try {
                resolveInfo.loadLabel(BaseClass.instance.packageManager) as String
            } catch (e: Exception) {
                val info = BaseClass.instance.packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.GET_META_DATA
                )
                BaseClass.instance.packageManager.getApplicationLabel(info) as String
            }
        }
    val displayLabel: String
        get() {
            // When the activity label is non-null, yields the app label plus the activity label in
            // parentheses, e.g. app Mail with activity Inbox gives "Mail (Inbox)".
            return if (resolveInfo.loadLabel(BaseClass.instance.packageManager) != null) {
                BaseClass.instance.packageManager.getApplicationLabel(
                    BaseClass.instance.packageManager.getApplicationInfo(
                        packageName,
                        PackageManager.GET_META_DATA
                    )
                ) as String + " (" + resolveInfo.loadLabel(BaseClass.instance.packageManager) as String + ")"
            } else {
                label
            }
        }
    val icon: Drawable
        get() {
            // If loading the icon throws, the bundled launcher drawable is returned.
            return try {
                resolveInfo.loadIcon(BaseClass.instance.packageManager)
            } catch (e: Exception) {
                BaseClass.instance.resources.getDrawable(
                    R.drawable.ic_hud_launcher,
                    null
                )
            }
        }
}
