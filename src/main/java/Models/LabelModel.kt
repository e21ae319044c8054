package Models

/**
 * One label shown in the labels list.
 */
class LabelModel(var label: String)
