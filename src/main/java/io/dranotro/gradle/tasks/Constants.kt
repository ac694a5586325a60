/*
 * Task group that lists this plugin's version, flavor and release tasks together.
 */
package io.dranotro.gradle.tasks

const val PLUGIN_GROUP = "dranotro"
