/*
 * Uses the "library" processor on every Kotlin target, not just common.
 */
package com.ixsazo.easy.navigation.plugin

@Suppress("unused")
class LibraryGradlePlugin : BaseGradlePlugin() {
    override val processor: String = "library"
    override val commonMainOnly: Boolean = false
}
