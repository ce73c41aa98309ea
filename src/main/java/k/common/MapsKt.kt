@file:JvmName("MapsKt")

package k.common

// работает как getOrPut для мутабельных мапов
// создаст и поместит запись в мап, если ее еще нет
inline fun <K, V> MutableMap<K, V>.ensure(key: K, factory: ()->V): V
{
    // A key mapped to null counts as missing: the factory runs and overwrites it.
    return get(key) ?: factory().also {
        this[key] = it
    }
}


// работает как getOrPut для немутабельных мапов
// создаст и вернет новый мап с требуемой записью
inline fun <K, V> Map<K, V>?.ensure(value: Pair<K,V>): Map<K, V> {
    return when {
        this == null -> mapOf(value)
        // An existing key keeps its old value; value.second is ignored.
        this.keys.contains(value.first) -> this
        else -> this + value
    }
}


// создает список строк вида "key<divider>value"
fun Map<String, String>.pairBy(divider: String): List<String> {
    // Order follows the map's iteration order.
    return map { "${it.key}${divider}${it.value}" }
}
