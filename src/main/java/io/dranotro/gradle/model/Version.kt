/*
 * Holds a semantic version read from build script text. The companion parse looks up each
 * component separately in the same text. Major, minor and patch are required, and checkNotNull
 * throws IllegalStateException when one is missing. Build stays null when its line is absent.
 */
package io.dranotro.gradle.model

import io.dranotro.gradle.capitalized

data class Version internal constructor(
    val major: Int,
    val minor: Int,
    val patch: Int,
    val build: Int?
) {
    enum class Component {
        major, minor, patch, build;

        /**
         * Returns the number from the first matching assignment line, or null when no line
         * matches. A digit run too large for Int throws NumberFormatException.
         */
        internal fun parse(content: String): Int? {
            val regex = Regex("val version${name.capitalized()} = (\\d+)")
            return regex.find(content)?.let { it.groupValues[1].toInt() }
        }
    }

    /**
     * For example, 1.2.3 with build 7 renders as "1.2.3 Build 7", and without a build it renders
     * as "1.2.3".
     */
    override fun toString(): String = StringBuilder().apply {
        append("$major.$minor.$patch")
        if (build != null) append(" Build $build")
    }.toString()

    companion object {
        fun parse(content: String): Version {
            return Version(
                major = checkNotNull(Component.major.parse(content)),
                minor = checkNotNull(Component.minor.parse(content)),
                patch = checkNotNull(Component.patch.parse(content)),
                build = Component.build.parse(content)
            )
        }
    }
}
