/*
 * ScreenFields picks SingleSelect for both screens, MultiSelect for lists and TableMultiSelect for
 * tables.
 */
package Utils

/**
 * How a lookup field lets the user choose: one option, several options, one option per level of
 * a chain of lists, or several rows of a table.
 */
enum class NFeedFieldTypeEnum {
    SingleSelect,
    MultiSelect,
    MultiLevelSingleSelect,
    TableMultiSelect
}
