// Stands in for Gradle, which this machine lacks: runs one task of the plugin on an app folder,
// as `./gradlew <task> --option=value` would. Not part of the plugin.
package io.dranotro.gradle.example

import com.android.build.api.dsl.ApplicationExtension
import io.dranotro.gradle.model.Version
import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.GradleException
import org.gradle.api.Task
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.tasks.options.OptionReader
import org.gradle.testfixtures.ProjectBuilder

fun main(args: Array<String>) {
    val appDir = File(args[0]).absoluteFile
    val project = ProjectBuilder.builder().withProjectDir(appDir).build()
    project.pluginManager.apply("com.android.application")
    project.pluginManager.apply("io.dranotro.gradle")
    // What the app's build script does: its version comes from the `val versionMajor = N` lines.
    val version = Version.parse(File(appDir, "build.gradle.kts").readText())
    project.extensions.getByType(ApplicationExtension::class.java).apply {
        namespace = "io.dranotro.example"
        compileSdk = 34
        defaultConfig.versionName = "${version.major}.${version.minor}.${version.patch}"
        defaultConfig.versionCode = version.major * 10000 + version.minor * 100 + version.patch
        flavorDimensions += "tier"
        listOf("demo", "full").forEach { name -> productFlavors.create(name) { it.dimension = "tier" } }
    }

    val status = try {
        val task = project.tasks.getByName(args[1])
        val options = OptionReader().getOptions(task)
        args.drop(2).forEach { arg ->
            val (name, value) = arg.removePrefix("--").split("=", limit = 2)
            val option = options[name] ?: throw GradleException("Unknown command-line option '--$name'.")
            option.apply(task, listOf(value))
        }
        run(task)
        0
    } catch (e: Exception) {
        System.err.println("FAILED: ${e.message}")
        1
    }
    exitProcess(status)
}

// Dependencies first, each once, in mustRunAfter order among the tasks of this run.
private fun run(target: Task) {
    val graph = mutableSetOf<Task>()
    fun collect(task: Task) {
        if (graph.add(task)) task.taskDependencies.getDependencies(task).forEach(::collect)
    }
    collect(target)
    val done = mutableSetOf<Task>()
    fun execute(task: Task) {
        if (!done.add(task)) return
        task.mustRunAfter.getDependencies(task).filter { it in graph }.forEach(::execute)
        task.taskDependencies.getDependencies(task).forEach(::execute)
        if ((task as TaskInternal).onlyIf.isSatisfiedBy(task)) {
            println("> Task ${task.path}")
            task.actions.forEach { it.execute(task) }
        } else {
            println("> Task ${task.path} SKIPPED")
        }
    }
    execute(target)
}
