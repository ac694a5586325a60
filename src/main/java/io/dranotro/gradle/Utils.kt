package io.dranotro.gradle

import io.dranotro.gradle.dsl.Git
import java.io.File
import org.gradle.api.GradleException

/**
 * "major" gives "Major": the first letter is titlecased.
 */
fun String.capitalized(): String = replaceFirstChar { it.titlecase() }

/**
 * Runs `git args` in rootDir and waits; a non-zero exit throws with git's output.
 */
fun executeGit(rootDir: File, config: Git, vararg args: String) {
    val command = "git ${args.joinToString(" ")}"
    if (!config.isEnabled()) throw GradleException("Git is disabled; cannot run '$command'.")
    val process = ProcessBuilder("git", *args).directory(rootDir).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    if (process.waitFor() != 0) throw GradleException("'$command' failed: $output")
}
