/*
 * Tests the plugin through module(), which builds an evaluated module "app" with Kotlin, KSP and
 * the given plugin id. The tests check the processor dependency in each KSP configuration, the KSP
 * arguments and the generated commonMain sources. They also check which Android-named tasks,
 * registered only after evaluation, depend on kspAndroidHostTest, and that applying the plugin
 * without KSP fails.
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
    private val id = "io.github.example-author.easy-navigation."
    private fun processor(kind: String) = listOf("io.github.example-author:easy-navigation-$kind-processor:0.0.1-beta01")

    /**
     * Only these two tasks are expected to depend on kspAndroidHostTest; order matters in the
     * comparisons because tasksWaitingForKsp keeps the order of its input list.
     */
    private val hostTestLint = listOf("lintAnalyzeAndroidHostTest", "generateAndroidHostTestLintModel")

    /** Registers tasks as the Android plugin would name them; returns those that wait for kspAndroidHostTest. */
    private fun Project.tasksWaitingForKsp() = (hostTestLint + "lintAnalyzeAndroidMain" + "compileAndroidHostTestKotlin")
        .filter { "kspAndroidHostTest" in tasks.register(it).get().dependsOn }

    @Test
    fun libraryOnJvmModule() {
        val module = module(id + "library", false)
        assertEquals(processor("library"), module.dependencies("ksp"))
        val arguments = module.extensions.getByType(KspExtension::class.java).arguments
        assertEquals(module.rootProject.projectDir.path, arguments["easy-navigation.rootDir"])
        assertEquals(module.file("src/commonMain").path, arguments["easy-navigation.moduleDir"])
    }

    @Test
    fun libraryOnMultiplatformModule() {
        val module = module(id + "library", true) {
            linuxX64()
            js()
        }
        // js() adds a target named js, hence the kspJs and kspJsTest configurations.
        for (configuration in listOf("kspCommonMainMetadata", "kspLinuxX64", "kspLinuxX64Test", "kspJs", "kspJsTest")) {
            assertEquals(processor("library"), module.dependencies(configuration), configuration)
        }
        assertTrue(module.file("build/generated/ksp/metadata/commonMain/kotlin") in module.commonMainSources())
        // The dependency is matched by its name string, so lintAnalyzeAndroidMain and
        // compileAndroidHostTestKotlin must not list kspAndroidHostTest.
        assertEquals(hostTestLint, module.tasksWaitingForKsp())
    }

    @Test
    fun applicationFeedsOnlyCommonMetadata() {
        val module = module(id + "application", true) { linuxX64() }
        assertEquals(processor("application"), module.dependencies("kspCommonMainMetadata"))
        assertEquals(emptyList<String>(), module.dependencies("kspLinuxX64") + module.dependencies("kspLinuxX64Test"))
        // The same two tasks are expected even though this module declares only a linuxX64 target.
        assertEquals(hostTestLint, module.tasksWaitingForKsp())
    }

    @Test
    fun failsWithoutKsp() {
        val module = ProjectBuilder.builder().withName("app").build()
        module.pluginManager.apply("org.jetbrains.kotlin.jvm")
        val failure = assertThrows(Exception::class.java) { module.pluginManager.apply(id + "library") }
        assertEquals("ksp not implemented for module app", failure.cause?.message)
    }
}
