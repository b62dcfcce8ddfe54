/*
 * Wires a KSP code generator into a Gradle module by passing the root directory and the module's
 * src/commonMain path as KSP arguments, then adding the processor artifact to KSP dependency
 * configurations. Single-target Kotlin projects use the plain "ksp" configuration. Multiplatform
 * projects use the common metadata configuration and, unless commonMainOnly is set, per-target and
 * per-target test configurations. Subclasses supply the processor name and that flag.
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
    protected abstract val commonMainOnly: Boolean

    override fun apply(target: Project) {
        // Fails at apply time if no "ksp" extension is registered, so the KSP plugin must be
        // applied before this one.
        val kspExtension = target.extensions.findByName("ksp")
            ?: error("ksp not implemented for module ${target.name}")
        // The KSP extension is only known by name, so its "arg" method is called reflectively
        val argMethod = kspExtension::class.java.getMethod("arg", String::class.java, String::class.java)
        argMethod.invoke(kspExtension, "easy-navigation.rootDir", target.rootDir.path)
        // The module directory argument is only added once the project has been evaluated, after
        // the root directory argument.
        target.project.afterEvaluate {
            argMethod.invoke(
                kspExtension,
                "easy-navigation.moduleDir",
                target.project.file("src/commonMain").path
            )
        }

        // With processor "library" this yields
        // "io.github.example-dev:easy-navigation-library-processor:0.0.1-beta01".
        val processorDependency = "io.github.example-dev:easy-navigation-$processor-processor:$PLUGIN_VERSION"

        when (val extension = target.kotlinExtension) {
            is KotlinSingleTargetExtension<*> -> target.dependencies.add("ksp", processorDependency)
            is KotlinMultiplatformExtension -> {
                // configureEach also covers targets declared after this plugin is applied.
                extension.targets.configureEach {
                    when (platformType) {
                        KotlinPlatformType.common -> target.dependencies.add(
                            "kspCommonMainMetadata",
                            processorDependency
                        )
                        else -> {
                            if (commonMainOnly) return@configureEach
                            // Uppercases only a lowercase first letter, so "iosArm64" gives
                            // "IosArm64" and the configuration "kspIosArm64".
                            val capitalizedTargetName = targetName.replaceFirstChar {
                                it.takeIf(Char::isLowerCase)?.titlecase(Locale.US) ?: it.toString()
                            }
                            target.dependencies.add("ksp$capitalizedTargetName", processorDependency)
                            if (name == "android") {
                                target.dependencies.add("ksp", processorDependency)
                            }

                            // A test KSP configuration is only added when the target has a "test"
                            // compilation.
                            if (compilations.any { it.name == KotlinCompilation.TEST_COMPILATION_NAME }) {
                                target.dependencies.add("ksp${capitalizedTargetName}Test", processorDependency)
                            }
                        }
                    }
                }

                with(extension) {
                    // Makes the KSP metadata output a commonMain source directory; the build
                    // directory path is resolved immediately.
                    sourceSets.named { it == "commonMain" }.configureEach {
                        kotlin.srcDir(
                            target.layout.buildDirectory.get()
                                .toString() + "/generated/ksp/metadata/commonMain/kotlin"
                        )
                    }
                }
            }
        }
    }
}
