package k.serializing

/**
 * The field is neither written nor read.
 */
@Target(AnnotationTarget.FIELD)
annotation class Hide

/**
 * A field missing from the source takes value; a written value equal to it is left out.
 */
@Target(AnnotationTarget.FIELD)
annotation class Optional(val value: String = "")

/**
 * The name the field has in the text.
 */
@Target(AnnotationTarget.FIELD)
annotation class Name(val value: String)

/**
 * How a Date field is read: "ISO8601", "ISO8601-OFFSET", "" for epoch milliseconds, or any other word for Date.parse.
 */
@Target(AnnotationTarget.FIELD)
annotation class Format(val value: String)

/**
 * A serializer that writes the items of a list of objects as objects named by their first field.
 */
interface NamedItems
