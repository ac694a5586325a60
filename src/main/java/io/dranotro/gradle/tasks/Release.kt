/*
 * Declares a per-flavor release task that carries a channel option and a description but defines
 * no action of its own.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.model.UpdateChannel
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Our release should always be re-run.")
abstract class Release @Inject constructor(flavorName: String) : DefaultTask() {
    @get:Option(option = "channel", description = "One of [Testing, RC, Release]")
    @get:Internal
    abstract val updateChannel: Property<UpdateChannel>

    init {
        // Flavor free yields "Creates, uploads and tags a release for flavor 'free' in the Testing
        // channel.", while flavor main drops the flavor clause.
        description = buildString {
            append("Creates, uploads and tags a release")
            if (flavorName != "main") {
                append(" for flavor '$flavorName'")
            }
            append(" in the Testing channel.")
        }
        group = PLUGIN_GROUP
    }
}
