package app.bundle

import android.annotation.TargetApi
import android.os.Bundle
import android.os.IBinder

/**
 * Helper for accessing features in [Bundle] added in API 18.
 */
@TargetApi(18)
internal object BundleBinderHelper {
    /**
     * Calls an API 18 Bundle method, so check SDK_INT >= 18 before calling it.
     */
    @JvmStatic
    fun putBinder(bundle: Bundle, key: String, value: IBinder?) {
        bundle.putBinder(key, value)
    }
}
