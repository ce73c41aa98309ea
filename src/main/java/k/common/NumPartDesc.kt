/*
 * Holds a number together with a list of suffixes.
 */
package k.common

class NumPartDesc(val value: Long, val suffixes: List<String>)
