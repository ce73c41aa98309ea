/*
 * Builds typed objects by reflection from a parsed source tree whose access is supplied by
 * subclasses as child lookup, scalar strings, lists and maps. buildValue dispatches on the target
 * class: scalars are parsed from a string, while lists, maps, parameterized types and plain
 * classes recurse through child nodes. buildObject builds one value per constructor parameter from
 * the declared fields in order and passes them to create. Defaults from the Optional annotation
 * are applied through the applyDefault callback, and a list entry's key can fill an object's first
 * field.
 */
package k.serializing

import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.URI
import java.net.URL
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.LinkedList
import java.util.UUID

import k.common.CheckError
import k.common.Duration
import k.common.and
import k.common.cast
import k.common.create
import k.common.duration
import k.common.invoke
import k.common.isNull
import k.common.long
import k.common.mustBeFound
import k.common.or
import k.common.orThrow
import k.common.same
import k.common.str
import k.common.zeroID
import k.ofl.OFL
import k.ofl.OflObject

import kotlin.reflect.javaType
import kotlin.reflect.typeOf

abstract class DeSerializer<S>(val source: String) {
	abstract fun getObj(obj: S, name: String): S?
	abstract fun getValue(obj: S, path: String): String?
	abstract fun getValue(item: Any): String
	/**
	 * itemBuilder receives the entry's key, which may be null, and the raw item; buildList
	 * forwards the key as keyValue.
	 */
	abstract fun getList(container: S, itemBuilder: (String?, Any) -> Any): List<Any>?
	abstract fun getMap(container: S, itemBuilder: (Any) -> Any): Map<String, Any>?

	/**
	* Deserializes the value found at [path] in the parsed source into an instance of [T].
	*/
	inline fun <reified T> deSerialize(path: String, noinline parser: () -> S): T {
		// The full generic type keeps type arguments (List<Int> stays parameterized) while the raw
		// class drives the dispatch in buildValue.
		val type = typeOf<T>().javaType
		val clazz = type.let { if (it is ParameterizedType) it.rawType else it } as Class<*>
		val where = "Failed to deserialize $clazz"
		try {
			// getStr returns the whole source text, so a top-level scalar such as String or Int is
			// parsed from it directly.
			val obj: T = cast(buildValue(path, type, clazz, "", parser, null, { source }))
			return obj
		} catch (e: Throwable) { throw Exception(where + "\n"+e) }
	}


	/**
	 * An empty path means the parent itself; a child missing in getObj yields null instead of
	 * calling builder.
	 */
	private fun <T> withChild(parent: S, path: String, builder:(S)->T):T? {
		val container: S? = if (path.isEmpty()) parent else getObj(parent, path)
		return if (container != null) builder(container) else null
	}

	/**
	 * Each item becomes its own parser, and getValue(item) supplies its string; the `!!` makes a
	 * null result fail.
	 */
	private fun buildList(obj: S, type: Type, clazz: Type, path:String): List<Any>? =
		withChild(obj, path) { child ->
			getList(child) { key, value ->
				buildValue(
					"",
					type,
					clazz,
					"",
					{ cast(value) },
					key,
					{ getValue(value) }
				)!!
			}
		}

	fun buildValue(
		path:String,
		type: Type,
		clazz: Type,
		format:String = "",
		parser: () -> S,
		keyValue: String?,
		getStr: () -> String,
		applyDefault: (Any?, () -> Any, Boolean) -> Any? = { value, _, _ -> value },
	): Any? {
		// Scalar branches only call getStr and never parser; container and object branches call
		// parser.
		return when (clazz) {
			String::class.java -> getStr()
			OflObject::class.java -> OFL(getStr())
			OFL::class.java -> OFL(getStr())

			// Both the primitive and the boxed class are listed, since field.type may report
			// either.
			Byte::class.java, Byte::class.javaObjectType -> getStr().toByte()
			UByte::class.java -> getStr().toUByte()
			Short::class.java, Short::class.javaObjectType -> getStr().toShort()
			UShort::class.java -> getStr().toUShort()
			Int::class.java, Int::class.javaObjectType -> getStr().toInt()
			UInt::class.java -> getStr().toUInt()
			Long::class.java, Long::class.javaObjectType -> getStr().toLong()
			ULong::class.java -> getStr().toULong()

			Double::class.java, Double::class.javaObjectType -> getStr().toDouble()
			Float::class.java, Float::class.javaObjectType -> getStr().toFloat()
			Duration::class.java -> getStr().duration
			// toBoolean yields true only for "true" in any letter case; every other text gives
			// false.
			Boolean::class.java, Boolean::class.javaObjectType -> getStr().toBoolean()

			LocalDateTime::class.java -> LocalDateTime.parse(getStr())
			LocalDate::class.java -> LocalDate.parse(getStr())

			// format comes from the field's Format annotation and is empty when the annotation is
			// absent.
			Date::class.java -> when (format) {
				"ISO8601" -> SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z z").parse(getStr())
				"ISO8601-OFFSET" -> Date(OffsetDateTime.parse(getStr(), DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli())
				"" -> {
					// Non-numeric characters are trimmed from both ends and a decimal comma is
					// accepted, so "(1234,0)" becomes "1234.0" before conversion.
					val str = getStr().trim { !"-0123456789.".contains(it) }.replace(',', '.')
					Date(str.toDouble().long)
				}

				else -> Date.parse(getStr())
			}
			Instant::class.java -> Instant.parse(getStr())
			URI::class.java -> URI(getStr())
			URL::class.java -> URI(getStr()).toURL()
			Path::class.java -> Path.of(getStr())
			File::class.java -> File(getStr())
			// An empty string gives a new random UUID and "0" gives zeroID; anything else must be
			// a valid UUID text.
			UUID::class.java -> getStr().let { s -> if (s=="") UUID.randomUUID() else if (s=="0") zeroID else UUID.fromString(s) }

			// allowDefValue is false, so a missing list accepts only an empty Optional default,
			// which becomes an empty list.
			LinkedList::class.java -> LinkedList<Any>(cast<Collection<Any>>(applyDefault(buildList(parser(), type, type.get(0), path), { listOf<Any>()}, false )))
			ArrayList::class.java, List::class.java -> applyDefault(buildList(parser(), type, type.get(0), path), { listOf<Any>() }, false)

			// Each map value is built with the map's second type argument as its class; entries
			// receive no keyValue.
			Map::class.java -> {
				val map = withChild(parser(), path) {
					getMap(it) {item->
						buildValue(
							"",
							clazz,
							type.get(1),
							"",
							{ cast(item) },
							null,
							{ getValue(item) }
						)!!
					}
				}
				applyDefault(map, { mapOf<String, Any>() }, false)
			}

			is ParameterizedType -> {
				// A nested generic such as the List<Int> inside List<List<Int>> is dispatched
				// again on its raw type, with itself as the full type.
				buildValue(path, clazz, clazz.rawType, "", parser, null, { source })
			}

			is Class<*> -> {
				if (clazz.isEnum) {
					val valueStr = getStr()
					// The first constant whose str matches the text is chosen; if none matches,
					// orThrow raises an error.
					clazz.getEnumConstants().firstOrNull { it.str same valueStr }.orThrow("$valueStr is not part of $clazz")
				}
				else
					applyDefault(withChild(parser(), path) { childObj ->
							buildObject(clazz, { childObj }, path, keyValue)
					}, { invoke(clazz) }, true).let {
						// A String here is a non-empty Optional default, read as OFL text and
						// deserialized into clazz.
						if (it is String) OFL(it).deSerialize(clazz)
						else it
					}
			}

			else -> error("Unknown type $clazz")
		}
	}

	fun buildObject(clazz: Class<*>, parser: () -> S, path: String, keyValue: String?): Any {
		// The key of a list or map entry only fills the first field
		var localKeyValue = keyValue
		val fields = clazz.declaredFields
		// Constructor parameters correspond to the first declared fields
		val paramCount = clazz.constructors.maxOf { it.parameterCount }
		// Hide-annotated fields are dropped after the first paramCount fields are taken, and the
		// remaining order gives the argument order.
		val args = fields.take(paramCount).filter { it.getAnnotation(Hide::class.java).isNull }.map { field ->
			val fieldName = field.getAnnotation(Name::class.java)?.value.or(field.name)
			val fullPath = path.str.and(".") + fieldName
			// fieldName serves as the path, so nested objects and collections are looked up as
			// children of the same parser.
			val res = buildValue(
				fieldName,
				field.genericType,
				field.type,
				field.getAnnotation(Format::class.java)?.value ?: "",
				parser,
				null,
				{ localKeyValue ?: getValue(parser(), fieldName) ?: field.default.mustBeFound(fullPath) },
				{ value, noValueDefault, allowDefValue ->
					value ?: run {
						// A missing value falls back to the Optional default; an empty default
						// calls noValueDefault, such as an empty list or invoke(clazz).
						val defValue = field.default.mustBeFound("${clazz.name}:$fullPath")
						if (defValue.isEmpty()) noValueDefault()
						else {
							if (!allowDefValue) throw CheckError("Default value for $path must be empty string")
							defValue
						}
					}
				}
			)
			// Clearing the key here means only the first built field receives it.
			localKeyValue = null
			res!!
		}
		return create(clazz, args.toTypedArray())
	}

	/**
	 * This assumes a ParameterizedType; for Map<String, Int>, get(1) returns Int.
	 */
	fun Type.get(index: Int) = (this as ParameterizedType).actualTypeArguments[index]

	val Field.default: String?
		get() = getAnnotation(Optional::class.java)?.value
}
