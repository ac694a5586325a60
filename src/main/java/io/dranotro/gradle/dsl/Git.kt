package io.dranotro.gradle.dsl

import org.gradle.api.provider.Property

/**
 * Git settings of the plugin, set in a build's `git { }` block.
 */
abstract class Git {
    /**
     * With git disabled, bumpVersion does not commit and tag tasks fail.
     */
    var enabled = true

    /**
     * Put before each tag name as "prefix/", when set.
     */
    abstract val tagPrefix: Property<String>

    fun isEnabled() = enabled
}
