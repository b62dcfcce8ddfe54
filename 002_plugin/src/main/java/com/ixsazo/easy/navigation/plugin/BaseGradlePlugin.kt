/*
 * Wires a KSP symbol processor into the project this plugin is applied to. It passes the root
 * directory and the commonMain source directory to the processor as KSP options. It then adds the
 * processor artifact to the KSP configurations that match the project's Kotlin setup.
 * Single-target projects get the plain "ksp" configuration. Multiplatform projects get the common
 * metadata configuration and, unless restricted, per-target and per-target test configurations.
 */
package com.ixsazo.easy.navigation.plugin

import java.util.Locale
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.jetbrains.kotlin.gradle.dsl.KotlinSingleTargetExtension
import org.jetbrains.kotlin.gradle.dsl.kotlinExtension
import org.jetbrains.kotlin.gradle.plugin.KotlinCompilation
import org.jetbrains.kotlin.gradle.plugin.KotlinPlatformType

private const val PLUGIN_VERSION = "0.0.1-beta01"

abstract class BaseGradlePlugin : Plugin<Project> {
    protected abstract val processor: String
    /**
     * When true, multiplatform projects add the processor only to kspCommonMainMetadata and skip
     * every platform target.
     */
    protected abstract val commonMainOnly: Boolean

    override fun apply(target: Project) {
        // Requires the KSP plugin to be applied earlier; otherwise apply fails with this message.
        val ksp =
            checkNotNull(target.extensions.findByName("ksp")) { "ksp not implemented for module ${target.name}" }

        // arg(String, String) is found by reflection on the extension's runtime class and reused
        // for both options.
        val arg = ksp.javaClass.getMethod("arg", String::class.java, String::class.java)
        arg.invoke(ksp, "easy-navigation.rootDir", target.rootDir.path)

        // The moduleDir option is set in afterEvaluate, once the project has been configured.
        target.project.afterEvaluate {
            arg.invoke(ksp, "easy-navigation.moduleDir", it.file("src/commonMain").path)
        }

        // The artifact name embeds the subclass's processor value.
        val notation = "io.github.example-author:easy-navigation-$processor-processor:$PLUGIN_VERSION"
        val kotlin = target.kotlinExtension
        when (kotlin) {
            is KotlinSingleTargetExtension<*> -> {
                target.dependencies.add("ksp", notation)
            }

            is KotlinMultiplatformExtension -> {
                // configureEach also covers targets registered after this call.
                kotlin.targets.configureEach {
                    if (it.platformType == KotlinPlatformType.common) {
                        target.dependencies.add("kspCommonMainMetadata", notation)
                        return@configureEach
                    }
                    if (commonMainOnly) return@configureEach

                    val name = it.targetName
                    // Only the first character is title-cased, so "iosArm64" becomes "IosArm64"
                    // and maps to configuration "kspIosArm64".
                    val capitalizedTargetName = if (name.isNotEmpty()) {
                        val first = name.first()
                        val capitalized = if (first.isLowerCase()) {
                            first.titlecase(Locale.US)
                        } else {
                            first.toString()
                        }
                        capitalized + name.substring(1)
                    } else {
                        name
                    }
                    target.dependencies.add("ksp$capitalizedTargetName", notation)

                    // If the target has a test compilation, add KSP processing for it as well
                    val hasTestCompilation = it.compilations.any { compilation: KotlinCompilation<*> ->
                        compilation.name == KotlinCompilation.TEST_COMPILATION_NAME
                    }
                    // A target "jvm" with a test compilation also gets "kspJvmTest".
                    if (hasTestCompilation) {
                        target.dependencies.add("ksp${capitalizedTargetName}Test", notation)
                    }
                }

                kotlin.sourceSets.named { it == "commonMain" }.configureEach {
                    // Adds KSP's commonMain metadata output to commonMain so generated sources are
                    // compiled with it.
                    it.kotlin.srcDir(target.layout.buildDirectory.dir("generated/ksp/metadata/commonMain/kotlin"))
                }

                // Make the AndroidHostTest lint tasks depend on the KSP processing of that target
                target.tasks.matching { task ->
                    (task.name.startsWith("lint") || task.name == "generateAndroidHostTestLintModel") && task.name.contains("AndroidHostTest")
                }.configureEach { task ->
                    task.dependsOn("kspAndroidHostTest")
                }
            }
        }
    }
}
