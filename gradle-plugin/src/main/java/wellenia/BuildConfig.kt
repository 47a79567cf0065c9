package wellenia

/**
 * Build constants of the swazzler.
 */
object BuildConfig {
    /**
     * Const values are inlined where they are used, so callers must recompile to see changes.
     */
    const val ENV = "prod"
    const val VERSION = "6.3.1"
}
