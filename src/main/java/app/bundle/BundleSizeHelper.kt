package app.bundle

import android.annotation.TargetApi
import android.os.Bundle
import android.util.Size
import android.util.SizeF

/**
 * Helper for accessing features in [Bundle] added in API 21.
 */
@TargetApi(21)
internal object BundleSizeHelper {
    /**
     * Both methods call API 21 Bundle methods, so check SDK_INT >= 21 before calling either.
     */
    @JvmStatic
    fun putSize(bundle: Bundle, key: String, value: Size?) {
        bundle.putSize(key, value)
    }

    @JvmStatic
    fun putSizeF(bundle: Bundle, key: String, value: SizeF?) {
        bundle.putSizeF(key, value)
    }
}
