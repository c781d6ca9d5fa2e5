package app.measure.module;

/**
 * Per-subscription state of a module that reports only when it has counted something.
 */
interface Countable {
    boolean hasData();
}
