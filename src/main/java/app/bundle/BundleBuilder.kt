package app.bundle

import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.util.Size
import android.util.SizeF
import java.io.Serializable

/**
 * Creates a [Bundle] with the provided key/value pairs as its contents. The bundle will have a capacity equal
 * to the number of entries specified.
 *
 *
 * Supported types and their corresponding `put` methods are [Byte] =&gt; [Bundle.putByte], [Short] =&gt;
 * [Bundle.putShort], [Int] =&gt; [Bundle.putInt], [Long] =&gt; [Bundle.putLong], [Float] =&gt;
 * [Bundle.putFloat], [Double] =&gt; [Bundle.putDouble], [Char] =&gt; [Bundle.putChar],
 * [CharSequence] =&gt; [Bundle.putCharSequence], [Parcelable] =&gt;
 * [Bundle.putParcelable], [Size] =&gt; [Bundle.putSize] (API 21+), [SizeF] =&gt; [Bundle.putSizeF] (API
 * 21+), [Serializable] =&gt; [Bundle.putSerializable], [ByteArray] =&gt; [Bundle.putByteArray], [ShortArray]
 * =&gt; [Bundle.putShortArray], [IntArray] =&gt; [Bundle.putIntArray], [LongArray] =&gt; [Bundle.putLongArray],
 * [FloatArray] =&gt; [Bundle.putFloatArray], [DoubleArray] =&gt; [Bundle.putDoubleArray], [CharArray] =&gt;
 * [Bundle.putCharArray], [Array]&lt;[String]&gt; =&gt; [Bundle.putStringArray], [Array]&lt;[CharSequence]&gt; =&gt;
 * [Bundle.putCharSequenceArray], [Array]&lt;[Parcelable]&gt; =&gt; [Bundle.putParcelableArray].
 *
 * Any values of unsupported types will cause an [IllegalArgumentException].
 * @param pairs The key/value pairs that will comprise the contents of the new [Bundle].
 * @return A new [Bundle] with the provided contents.
 */

fun fromPairs(vararg pairs: Pair<String, Any?>): Bundle {
    val bundle = Bundle(pairs.size)

    // Pairs are written in order, so a repeated key keeps its last value.
    pairs.forEach { (key, value) ->
        when (value) {
            // A null value has no runtime type, so it is stored as a null String. Later branches
            // see only non-null values, and their order matters: Bundle comes before Parcelable
            // because a Bundle is Parcelable.
            null -> bundle.putString(key, null)
            is Boolean -> bundle.putBoolean(key, value)
            is Byte -> bundle.putByte(key, value)
            is Char -> bundle.putChar(key, value)
            is Double -> bundle.putDouble(key, value)
            is Float -> bundle.putFloat(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Short -> bundle.putShort(key, value)
            is Bundle? -> bundle.putBundle(key, value)
            is CharSequence? -> bundle.putCharSequence(key, value)
            is Parcelable? -> bundle.putParcelable(key, value)
            is BooleanArray? -> bundle.putBooleanArray(key, value)
            is ByteArray? -> bundle.putByteArray(key, value)
            is CharArray? -> bundle.putCharArray(key, value)
            is DoubleArray? -> bundle.putDoubleArray(key, value)
            is FloatArray? -> bundle.putFloatArray(key, value)
            is IntArray? -> bundle.putIntArray(key, value)
            is LongArray? -> bundle.putLongArray(key, value)
            is ShortArray? -> bundle.putShortArray(key, value)
            is Array<*>? -> {
                // The array branch must come before Serializable, because every object array is
                // Serializable. The runtime element type decides the put: arrayOf<Any>("a") has
                // component Object and reaches the exception, even though its element is a String.
                val componentType = value::class.java.componentType!!
                @Suppress("UNCHECKED_CAST") // Checked by reflection.
                when {
                    Parcelable::class.java.isAssignableFrom(componentType) -> {
                        bundle.putParcelableArray(key, value as Array<Parcelable>)
                    }
                    // Must come before the CharSequence check, because String implements
                    // CharSequence and would otherwise be stored with putCharSequenceArray.
                    String::class.java.isAssignableFrom(componentType) -> {
                        bundle.putStringArray(key, value as Array<String>)
                    }
                    CharSequence::class.java.isAssignableFrom(componentType) -> {
                        bundle.putCharSequenceArray(key, value as Array<CharSequence>)
                    }
                    // Other element types, such as Integer from arrayOf(1, 2), are stored as one
                    // Serializable value.
                    Serializable::class.java.isAssignableFrom(componentType) -> {
                        bundle.putSerializable(key, value as Serializable)
                    }
                    else -> {
                        val valueType = componentType.canonicalName
                        throw IllegalArgumentException("Illegal value array type $valueType for key \"$key\"")
                    }
                }
            }
            is Serializable? -> bundle.putSerializable(key, value)
            else -> when{
                // Types added after the base API are matched only on devices that have the
                // matching put method. On older devices they reach the exception below.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && value is IBinder?
                -> BundleBinderHelper.putBinder(bundle, key, value)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && value is Size?
                -> BundleSizeHelper.putSize(bundle, key, value)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && value is SizeF?
                -> BundleSizeHelper.putSizeF(bundle, key, value)
                else -> {
                    // value is non-null here because null matched the first branch.
                    val valueType = value!!::class.java.canonicalName
                    throw IllegalArgumentException("Illegal value type $valueType for key \"$key\"")
                }
            }
        }
    }

    return bundle
}
