/*
 * Holds an item's id, display text and avatar; titleId defaults to 0.
 */
package Models

class ItemModel(var itemId: Int, var itemDisplayValue: String, var itemAvatar: String, var titleId: Int = 0)
