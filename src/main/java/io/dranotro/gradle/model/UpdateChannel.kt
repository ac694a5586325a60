/*
 * Release channels a build can target; Tag falls back to Testing when none is chosen.
 */
package io.dranotro.gradle.model

enum class UpdateChannel {
    Testing, RC, Release
}
