package ru.fenbenex.nativeclient

// Default per-item lambda of lazy list items: always yields null.
internal val NullItemKey: (Any?) -> Any? = { null }
