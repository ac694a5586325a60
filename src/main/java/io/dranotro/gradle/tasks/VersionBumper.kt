/*
 * Rewrites the version declarations in a build script's text: each public entry point parses the
 * current version, derives a new one in a lambda, and passes it to bumpVersion, which replaces
 * every "val versionX = N" match and returns the new text.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.capitalized
import io.dranotro.gradle.model.Version
import org.gradle.api.GradleException

object VersionBumper {

    internal fun bumpComponent(content: String, component: Version.Component) = bumpVersion(content) {
        val (major, minor, patch, build) = Version.parse(content)
        when (component) {
            // Lower components reset to 0, and build resets only if present, so 1.4.2+7 becomes
            // 2.0.0+0.
            Version.Component.major -> Version(major = major + 1, minor = 0, patch = 0, build = build?.let { 0 })
            Version.Component.minor -> Version(major = major, minor = minor + 1, patch = 0, build = build?.let { 0 })
            Version.Component.patch -> Version(major = major, minor = minor, patch = patch + 1, build = build?.let { 0 })
            // checkNotNull throws IllegalStateException when the source has no build field.
            Version.Component.build -> Version(major = major, minor = minor, patch = patch, build = checkNotNull(build) + 1)
        }
    }

    internal fun bumpScheme(content: String, scheme: String) = bumpVersion(content) {
        Regex("^(\\d+)\\.(\\d+)\\.(\\d+)(?:\\+(\\d+))?$").matchEntire(scheme)?.destructured?.let { (major, minor, patch, build) ->
            val newBuild = build.takeIf { it.isNotEmpty() }?.toInt()
            if (newBuild != null && it.build == null) throw GradleException("Cannot apply build number to version scheme: source does not contain versionBuild field.")
            Version(major.toInt(), minor.toInt(), patch.toInt(), newBuild)
        } ?: throw GradleException("Wrong version scheme specified. Use '--scheme {major}.{minor}.{patch}[+{build}]'.")
    }

    private fun bumpVersion(content: String, versionUpdater: (Version) -> Version): Result {
        val version = Version.parse(content)
        val newVersion = versionUpdater(version)
        // Rewrite each "val versionX = N" declaration with the new component value
        val newContent = listOfNotNull("major" to newVersion.major, "minor" to newVersion.minor, "patch" to newVersion.patch, "build" to newVersion.build)
                .fold(content) { accContent, (component, newComponent) ->
                    val componentName = "version${component.capitalized()}"
                    // A null build is written as 0, and components with no matching line leave the
                    // text unchanged.
                    accContent.replace(Regex("val $componentName = (\\d+)"), "val $componentName = ${newComponent ?: 0}")
                }
        return Result(newContent)
    }

    data class Result(
            val updatedContent: String,
            val updatedVersion: Version = Version.parse(updatedContent)
    )
}
