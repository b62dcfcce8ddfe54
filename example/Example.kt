package com.ixsazo.easy.navigation.plugin

import com.google.devtools.ksp.gradle.KspExtension
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension

/** Plays a build script and Gradle: applies plugin id args[0] with targets args[1..], prints what it set. */
fun main(args: Array<String>) {
    try {
        val targets = args.drop(1)
        val module = module(args.first(), targets.isNotEmpty()) {
            targets.forEach { KotlinMultiplatformExtension::class.java.getMethod(it).invoke(this) }
        }
        for (configuration in module.configurations.filter { it.name.startsWith("ksp") }) {
            if (configuration.dependencies.isEmpty()) continue
            println(configuration.name + ": " + module.dependencies(configuration.name).joinToString())
        }
        println("KSP arguments: " + module.extensions.getByType(KspExtension::class.java).arguments)
        println("commonMain sources: " + module.commonMainSources())
    } catch (e: Exception) {
        e.printStackTrace()
        exitProcess(1)
    }
    // Gradle's services keep threads alive, so the process is ended here
    exitProcess(0)
}

/** Module "app" of a new build, with Kotlin Multiplatform ([targets]) or JVM, KSP and plugin [id], evaluated. */
fun module(id: String, multiplatform: Boolean, targets: KotlinMultiplatformExtension.() -> Unit = {}): Project {
    val module = ProjectBuilder.builder().withName("app").withParent(ProjectBuilder.builder().build()).build()
    module.pluginManager.apply(if (multiplatform) "org.jetbrains.kotlin.multiplatform" else "org.jetbrains.kotlin.jvm")
    module.pluginManager.apply("com.google.devtools.ksp")
    module.pluginManager.apply(id)
    module.extensions.findByType(KotlinMultiplatformExtension::class.java)?.targets()
    (module as ProjectInternal).evaluate()
    return module
}

fun Project.dependencies(configuration: String) =
    configurations.getByName(configuration).dependencies.map { "${it.group}:${it.name}:${it.version}" }

fun Project.commonMainSources() =
    extensions.findByType(KotlinMultiplatformExtension::class.java)?.sourceSets?.getByName("commonMain")?.kotlin?.srcDirs.orEmpty()
