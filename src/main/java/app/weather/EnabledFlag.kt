/*
 * Immutable wrapper that carries a single boolean enabled state between components.
 */
package app.weather

class EnabledFlag(val enabled: Boolean)
