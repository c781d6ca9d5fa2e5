/*
 * Immutable wrapper that carries a single boolean visibility state.
 */
package app.weather

class VisibleFlag(val visible: Boolean)
