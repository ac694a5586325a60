/*
 * Registers the plugin's tasks on a project: a "git" extension of type Git, which bumpVersion and
 * every tag task share, plus printVersion, allFlavors and a single readPrompt task. Once the
 * Android application plugin is present, the app itself and each product flavor get a release task
 * and a tag task. Release depends on readPrompt, the matching bundle task and the tag, and tag
 * must run after the prompt and the bundle, so a run goes prompt, bundle, tag, release. Tag reads
 * versionCode and versionName from the Android defaultConfig through providers, so it sees them as
 * they are when read, not when registered.
 */
package io.dranotro.gradle

import com.android.build.api.dsl.ApplicationExtension
import io.dranotro.gradle.dsl.Git
import io.dranotro.gradle.tasks.AllFlavors
import io.dranotro.gradle.tasks.BumpVersion
import io.dranotro.gradle.tasks.PrintVersion
import io.dranotro.gradle.tasks.ReadPrompt
import io.dranotro.gradle.tasks.Release
import io.dranotro.gradle.tasks.Tag
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

class DranotroPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val git = project.extensions.create("git", Git::class.java)
        project.tasks.register("bumpVersion", BumpVersion::class.java, git)
        project.tasks.register("printVersion", PrintVersion::class.java)
        project.tasks.register("allFlavors", AllFlavors::class.java)
        val readPrompt = project.tasks.register("readPrompt", ReadPrompt::class.java)

        // withId runs the block at once if the Android plugin is already applied, or later when it
        // is, so the order of plugin application does not matter.
        project.plugins.withId("com.android.application") {
            val android = project.extensions.getByType(ApplicationExtension::class.java)
            // The app itself: tag, release and bundleRelease; a flavor: tagDemo, releaseDemo and bundleDemoRelease.
            registerRelease(project, android, git, readPrompt, "")
            // all also covers flavors created after this line, as the tests and the example do.
            android.productFlavors.all { registerRelease(project, android, git, readPrompt, it.name) }
        }
    }

    private fun registerRelease(
        project: Project,
        android: ApplicationExtension,
        git: Git,
        readPrompt: TaskProvider<ReadPrompt>,
        flavorName: String
    ) {
        // "demo" gives "Demo"; the empty name of the app stays empty, giving plain "tag",
        // "release" and "bundleRelease".
        val suffix = flavorName.capitalized()
        // The Android plugin creates the bundle task late, so it is looked up by name when needed.
        val bundle = project.tasks.named { it == "bundle${suffix}Release" }
        // mustRunAfter only orders the two tasks when both run; it does not make the bundle pull
        // in the prompt.
        bundle.configureEach { it.mustRunAfter(readPrompt) }
        // The app's own release is named "main"; a flavor's release gets the flavor name.
        val release = project.tasks.register("release$suffix", Release::class.java, flavorName.ifEmpty { "main" })
        val tag = project.tasks.register("tag$suffix", Tag::class.java, git, flavorName, project.rootDir)
        tag.configure {
            it.versionCode.set(project.provider { android.defaultConfig.versionCode })
            it.versionName.set(project.provider { android.defaultConfig.versionName })
            // A convention, so the tag takes the release's channel unless the tag's own channel is
            // set.
            it.updateChannel.convention(release.flatMap { release -> release.updateChannel })
            it.mustRunAfter(readPrompt, bundle)
        }
        // When no bundle task exists, the release's dependencies are only readPrompt and its tag.
        release.configure { it.dependsOn(readPrompt, bundle, tag) }
    }
}
