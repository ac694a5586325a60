/*
 * Subclasses get a description built from base text and optional flavor, and join the plugin's
 * task group.
 */
package io.dranotro.gradle.tasks

import org.gradle.api.DefaultTask

open class BaseTask(baseDescription: String, flavorName: String? = null) : DefaultTask() {

    companion object {
        const val PLUGIN_GROUP = "dranotro"
    }

    init {
        description = buildString {
            append(baseDescription)
            // A null or empty flavor adds nothing, so base "Clean" gives "Clean." and flavor
            // "free" gives "Clean for flavor 'free'."
            if (!flavorName.isNullOrEmpty()) append(" for flavor '$flavorName'")
            append('.')
        }
        group = PLUGIN_GROUP
    }
}
