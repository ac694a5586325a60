/*
 * Checks VersionBumper and Version.parse on build-file text alone, with no project or git.
 * withBuild has four version lines; noBuild is the same text cut before versionBuild, so it has
 * only major, minor and patch. Results are compared through Version's toString, which in these
 * cases shows "Build n" only when a versionBuild line exists.
 */
package io.dranotro.gradle

import io.dranotro.gradle.model.Version
import io.dranotro.gradle.tasks.VersionBumper
import org.gradle.api.GradleException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class VersionBumperTest {
    private val withBuild = "val versionMajor = 1\nval versionMinor = 2\nval versionPatch = 3\nval versionBuild = 4\n"
    private val noBuild = withBuild.substringBefore("val versionBuild")

    @Test
    fun `semver bumps reset the lower parts and an existing build`() {
        fun bump(content: String, component: Version.Component) =
            VersionBumper.bumpComponent(content, component).updatedVersion.toString()
        // 1.2.3 Build 4 bumped on major gives 2.0.0 Build 0: minor, patch and build all reset.
        assertEquals("2.0.0 Build 0", bump(withBuild, Version.Component.major))
        assertEquals("1.3.0 Build 0", bump(withBuild, Version.Component.minor))
        assertEquals("1.2.4", bump(noBuild, Version.Component.patch))
        // A build bump changes only the build number, 4 to 5.
        assertEquals("1.2.3 Build 5", bump(withBuild, Version.Component.build))
        // Without a versionBuild line there is no build number to bump.
        assertThrows<IllegalStateException> { bump(noBuild, Version.Component.build) }
    }

    @Test
    fun `scheme sets every part and needs a versionBuild for a build number`() {
        val result = VersionBumper.bumpScheme(withBuild, "2.0.1")
        // A scheme without "+n" sets versionBuild to 0.
        assertEquals("val versionMajor = 2\nval versionMinor = 0\nval versionPatch = 1\nval versionBuild = 0\n", result.updatedContent)
        assertEquals("2.0.1 Build 7", VersionBumper.bumpScheme(withBuild, "2.0.1+7").updatedVersion.toString())
        // A build number needs a versionBuild line, and a scheme needs all three parts.
        assertThrows<GradleException> { VersionBumper.bumpScheme(noBuild, "2.0.1+7") }
        assertThrows<GradleException> { VersionBumper.bumpScheme(withBuild, "2.0") }
    }

    @Test
    fun `parse needs major minor and patch`() {
        assertEquals("1.2.3", Version.parse(noBuild).toString())
        // Renaming versionMinor leaves no minor line, so parsing fails.
        assertThrows<IllegalStateException> { Version.parse(noBuild.replace("versionMinor", "minor")) }
    }
}
