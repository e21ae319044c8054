/*
 * Compares options by id alone, so two options with the same id but different names count as one,
 * and hashCode agrees with that.
 */
package Models

/**
 * One option of a lookup field. Two options are equal when their ids are, so the same option is
 * not selected twice; toString gives the display name.
 */
class NFeedAutoCompleteFieldModel(var id: String?, var itemName: String?) {
    override fun equals(other: Any?): Boolean = other is NFeedAutoCompleteFieldModel && other.id == id

    /**
     * A null id hashes to 0, and two null ids are equal.
     */
    override fun hashCode(): Int = id?.hashCode() ?: 0

    override fun toString(): String = itemName ?: ""
}
