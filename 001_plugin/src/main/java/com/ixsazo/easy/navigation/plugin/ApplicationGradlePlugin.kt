/*
 * Specializes the inherited Gradle plugin with the "application" processor and the commonMainOnly
 * flag set.
 */
package com.ixsazo.easy.navigation.plugin

internal class ApplicationGradlePlugin : BaseGradlePlugin() {
    override val processor = "application"
    override val commonMainOnly = true
}
