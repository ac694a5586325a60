/*
 * Logs the Android application's product flavor names as one comma-separated line, each name with
 * its first character titlecased, followed by a line giving the flavor count.
 */
package io.dranotro.gradle.tasks

import com.android.build.api.dsl.ApplicationExtension
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Not worth caching.")
open class AllFlavors : DefaultTask() {
    init {
        description = "Prints a comma-separated list of all flavors."
        group = PLUGIN_GROUP

        @Suppress("LeakingThis")
        notCompatibleWithConfigurationCache("")
    }

    @TaskAction
    fun allFlavors() {
        // Flavors free and paid log "Free,Paid" and "Total flavor count: 2". With no flavors the
        // list line is empty and the count is 0. Error level keeps the output visible even under
        // --quiet.
        project.extensions.getByType(ApplicationExtension::class.java).run {
            productFlavors
                .map { flavor ->
                    flavor.name.replaceFirstChar { it.titlecase() }
                }.also { list ->
                    logger.error(list.joinToString(","))
                    logger.error("Total flavor count: ${list.size}")
                }
        }
    }
}
