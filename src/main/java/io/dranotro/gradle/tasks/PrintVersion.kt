/*
 * Logs the Android application's default versionCode and versionName joined by an underscore, at
 * error level so the line appears even when Gradle runs quietly.
 */
package io.dranotro.gradle.tasks

import com.android.build.api.dsl.ApplicationExtension
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "Not worth caching.")
open class PrintVersion : DefaultTask() {
    init {
        description = "Prints the current version code and name."
        group = PLUGIN_GROUP

        @Suppress("LeakingThis")
        notCompatibleWithConfigurationCache("")
    }

    @TaskAction
    fun printVersion() {
        project.extensions.getByType(ApplicationExtension::class.java).apply {
            val versionCode = defaultConfig.versionCode
            val versionName = defaultConfig.versionName
            // Code 42 and name 1.2.0 print as 42_1.2.0, and an unset value prints as null.
            logger.error("${versionCode}_${versionName}")
        }
    }
}
