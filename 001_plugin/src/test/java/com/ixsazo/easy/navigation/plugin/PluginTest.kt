/*
 * Tests the plugin by applying each id to an evaluated module "app" built by module(). The test
 * then reads back the KSP dependencies, KSP arguments and commonMain source directories, or, when
 * KSP is absent, the failure.
 */
package com.ixsazo.easy.navigation.plugin

import com.google.devtools.ksp.gradle.KspExtension
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PluginTest {
    private val id = "io.github.example-dev.easy-navigation."
    /**
     * The result is a single-element list, so a configuration that holds the processor twice or
     * also holds another dependency fails the comparison.
     */
    private fun processor(kind: String) = listOf("io.github.example-dev:easy-navigation-$kind-processor:0.0.1-beta01")

    /**
     * The path is resolved against the module directory; on a JVM module commonMainSources() is
     * empty, so this is false.
     */
    private fun Project.hasGeneratedCommonMain() = file("build/generated/ksp/metadata/commonMain/kotlin") in commonMainSources()

    @Test
    fun libraryOnJvmModule() {
        val module = module(id + "library", false)
        assertEquals(processor("library"), module.dependencies("ksp"))
        val arguments = module.extensions.getByType(KspExtension::class.java).arguments
        // The expected root is the parent project made in module(), not the module's own
        // directory.
        assertEquals(module.rootProject.projectDir.path, arguments["easy-navigation.rootDir"])
        assertEquals(module.file("src/commonMain").path, arguments["easy-navigation.moduleDir"])
    }

    @Test
    fun libraryOnMultiplatformModule() {
        // jvm("android") names a JVM target android, which yields the kspAndroid and
        // kspAndroidTest configurations checked below.
        val module = module(id + "library", true) {
            linuxX64()
            jvm("android")
        }
        for (configuration in listOf("kspCommonMainMetadata", "kspLinuxX64", "kspLinuxX64Test", "kspAndroid", "kspAndroidTest", "ksp")) {
            assertEquals(processor("library"), module.dependencies(configuration), configuration)
        }
        assertTrue(module.hasGeneratedCommonMain())
    }

    @Test
    fun applicationFeedsOnlyCommonMetadata() {
        val multiplatform = module(id + "application", true) { linuxX64() }
        assertEquals(processor("application"), multiplatform.dependencies("kspCommonMainMetadata"))
        assertEquals(emptyList<String>(), multiplatform.dependencies("kspLinuxX64") + multiplatform.dependencies("kspLinuxX64Test"))
        assertTrue(multiplatform.hasGeneratedCommonMain())
        assertEquals(processor("application"), module(id + "application", false).dependencies("ksp"))
    }

    @Test
    fun failsWithoutKsp() {
        val module = ProjectBuilder.builder().withName("app").build()
        module.pluginManager.apply("org.jetbrains.kotlin.jvm")
        // The module lacks the KSP plugin, and the expected message is checked on the cause of the
        // thrown exception.
        val failure = assertThrows(Exception::class.java) { module.pluginManager.apply(id + "library") }
        assertEquals("ksp not implemented for module app", failure.cause?.message)
    }
}
