package app.session

import java.io.OutputStream

class ChatSessionHolder(val owner: SessionOwner)

class SessionOwner(var state: Any?)

class SessionState(val controller: SessionController) {
    var sessionKey: String? = null
}

/** Entries are put into registry.pending first; refresh applies them to [entries] when dirty. */
class SessionController {
    val registry = EntryRegistry()
    val entries = HashMap<String, Any>()
    var dirty = false

    fun refresh() {
        if (!dirty) return
        entries.putAll(registry.pending.items)
        registry.pending.items.clear()
        dirty = false
    }
}

class EntryRegistry {
    val pending = PendingEntries()
}

class PendingEntries {
    val items = HashMap<String, Any>()
}

/** A request whose entry, if it has one, is registered under [key]. */
class ChatRequest(private val key: String, private val entry: Any?) {
    fun buildEntry() = entry

    fun entryKey() = key
}

class WriterHolder(val output: OutputStream)
