/*
 * Creates an annotated Git tag for one flavor's version, or in a dry run only logs it. The tag
 * name joins an optional prefix, the flavor and versionCode_versionName with slashes. The message
 * records the version code, the flavor and the channel.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.dsl.Git
import io.dranotro.gradle.executeGit
import io.dranotro.gradle.model.UpdateChannel
import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "This is basically a simple git wrapper.")
abstract class Tag @Inject constructor(
    private val config: Git,
    private val flavorName: String,
    private val rootDir: File
) : DefaultTask() {
    @get:Option(option = "channel", description = "One of [Testing, RC, Release]")
    @get:Internal
    abstract val updateChannel: Property<UpdateChannel>

    @get:Input
    abstract val versionCode: Property<Int>

    @get:Input
    abstract val versionName: Property<String>

    @get:Optional
    @get:Input
    abstract val dryRun: Property<Boolean>

    @TaskAction
    fun tag() {
        // Prefix android, flavor free, code 42 and name 1.2.0 give android/free/42_1.2.0. An empty
        // flavor drops its segment, and an absent prefix drops its own.
        val tag = buildString {
            config.tagPrefix.orNull?.let { append("$it/") }
            if (flavorName.isNotEmpty()) {
                append("$flavorName/")
            }
            append("${versionCode.get()}_${versionName.get()}")
        }
        val tagMessage = buildString {
            append("VersionCode ${versionCode.get()}")
            if (flavorName.isNotEmpty()) {
                append(" ($flavorName)")
            }
            // An unset channel counts as Testing, so the message ends in "[Testing]".
            append(" [${updateChannel.getOrElse(UpdateChannel.Testing)}]")
        }
        // dryRun is optional, and an absent value is treated like false, so the tag is created.
        if (dryRun.orNull == true) {
            logger.error("Git Tag skipped: $tag $tagMessage")
        } else {
            executeGit(rootDir, config, "tag", "-a", "-m", tagMessage, tag)
            logger.lifecycle("Git Tag added: $tag")
        }
    }
}
