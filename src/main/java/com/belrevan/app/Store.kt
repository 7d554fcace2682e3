/*
 * Keeps a process-wide in-memory map from string keys to non-null values; putting null removes the
 * key instead of storing it.
 */
package com.belrevan.app

object Store {

    private val _data = mutableMapOf<String, Any>()

    fun <T> put(key: String, value: T) {
        if (value == null) _data.remove(key) else _data[key] = value
    }

    /**
     * The type is not checked inside get, so a mismatched type surfaces only at the caller that
     * uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: String): T? = _data[key] as T?

    fun <T> getOrElse(key: String, defaultValue: T): T =
        get<T>(key) ?: defaultValue

    fun remove(key: String): Boolean {
        return _data.remove(key) != null
    }

    fun has(key: String): Boolean = _data.containsKey(key)

    fun clear() = _data.clear()

    val keys: Set<String> get() = _data.keys.toSet()

    val size: Int get() = _data.size

    fun isEmpty(): Boolean = _data.isEmpty()

    fun isNotEmpty(): Boolean = _data.isNotEmpty()

}
