/*
 * Holds a settings row's int image and title, isChecked (0 by default) and an event that takes
 * three callbacks and does nothing by default.
 */
package Models

class SettingsModel(var itemImage: Int, var titleText: String, var isChecked: Int = 0, var event: (() -> Unit, () -> Unit, () -> Unit) -> Unit = { _, _, _ -> })
