/*
 * Immutable integer wrapper; its empty companion lets extensions be declared on Counter itself.
 */
package app.weather

class Counter(val count: Int) {
    companion object
}
