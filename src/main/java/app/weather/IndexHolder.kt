/*
 * Mutable index holder starting at 0; @JvmField exposes index to Java as a plain field.
 */
package app.weather

class IndexHolder(@JvmField var index: Int = 0) {
    companion object
}
