/*
 * Pairs a display label with an integer type that selects the tap action.
 */
package app.preferences

class InfoItem(val label: String, val type: Int)
