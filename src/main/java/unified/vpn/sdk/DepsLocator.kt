/*
 * Process-wide registry that maps a class to a shared instance or a factory; instance() returns
 * the single locator. Registration and lookup share the object's lock, and factories are invoked
 * after it is released.
 */
package unified.vpn.sdk

/**
 * Service locator for the SDK. A singleton registered for a type wins over its factory; a type with
 * neither gives null.
 */
class DepsLocator {

    interface DepsFactory<T> {
        fun create(opts: Map<String, Any>?): T?
    }

    private val singletons = HashMap<Class<*>, Any?>()
    private val factories = HashMap<Class<*>, DepsFactory<*>>()

    @Synchronized
    fun <T> registerSingleton(type: Class<T>, value: T?) {
        singletons[type] = value
    }

    @Synchronized
    fun <T> registerFactory(type: Class<T>, factory: DepsFactory<out T>) {
        factories[type] = factory
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> provide(type: Class<T>, opts: Map<String, Any>? = null): T {
        val factory = synchronized(this) {
            // A singleton registered as null does not count, so the lookup falls through to the
            // factory.
            singletons[type]?.let { return it as T }
            factories[type]
        }
        // With a factory, every call creates a new value from opts.
        return factory?.create(opts) as T
    }

    companion object {
        private val INSTANCE = DepsLocator()

        fun instance(): DepsLocator = INSTANCE
    }
}
