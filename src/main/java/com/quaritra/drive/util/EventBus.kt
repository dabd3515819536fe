package com.quaritra.drive.util

/**
 * Synchronous: listeners run on the emitting thread. An event emitted while nobody listens to its
 * name is kept (the last one) and handed to the next listener that registers for that name.
 */
object EventBus {
    private val listeners = HashMap<String, MutableList<(Any?) -> Unit>>()
    private val pending = HashMap<String, Any?>()

    fun emit(event: String, data: Any? = null) {
        val list = synchronized(this) {
            listeners[event]?.toList()?.takeIf { it.isNotEmpty() } ?: run { pending[event] = data; null }
        } ?: return
        list.forEach { it(data) }
    }

    fun on(event: String, listener: (Any?) -> Unit) {
        val held = synchronized(this) {
            listeners.getOrPut(event) { mutableListOf() }.add(listener)
            if (pending.containsKey(event)) listOf(pending.remove(event)) else emptyList()
        }
        held.forEach { listener(it) }
    }

    fun off(event: String, listener: (Any?) -> Unit) {
        synchronized(this) { listeners[event]?.remove(listener) }
    }
}
