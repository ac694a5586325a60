package io.dranotro.gradle.tasks

/**
 * Declaration order fixes ordinal and compareTo results, so reordering changes comparisons.
 */
enum class UpdateChannel {
  Testing,
  RC, // a release candidate
  Release,
}
