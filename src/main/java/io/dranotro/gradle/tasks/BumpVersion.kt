/*
 * Rewrites the version lines in the project's build.gradle.kts and can then commit that file with
 * Git. The task action reads the file and passes its text to VersionBumper, with either a SemVer
 * component or a full scheme string. It writes the updated content back to the same file. When the
 * Git config is enabled, it commits only that path, with a message naming the new version and the
 * project path.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.dsl.Git
import io.dranotro.gradle.executeGit
import io.dranotro.gradle.model.Version
import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "This is basically a simple file edit.")
open class BumpVersion @Inject constructor(private val config: Git) : DefaultTask() {

    @Option(
        option = "semver",
        description = "Bumps a specific SemVer component ('major', 'minor', 'patch', 'build'"
    )
    @Internal
    lateinit var versionComponent: Version.Component

    @Option(
        option = "scheme",
        description = "New version in scheme '{major}.{minor}.{patch}[+{build}]"
    )
    @Internal
    lateinit var scheme: String

    /**
     * Input and output point at the same file because the task edits build.gradle.kts in place.
     */
    @InputFile
    @PathSensitive(PathSensitivity.RELATIVE)
    val buildGradleKtsIn: File = project.file("build.gradle.kts")

    @OutputFile
    val buildGradleKtsOut: File = project.file("build.gradle.kts")

    @InputDirectory
    @PathSensitive(PathSensitivity.RELATIVE)
    val rootDir: File = project.rootDir

    @Input
    val projectPath: String = project.path

    init {
        description = "Bumps the version."
        group = PLUGIN_GROUP
    }

    @TaskAction
    fun bumpVersion() {
        val result = buildGradleKtsIn.readText().run {
            // When both options are passed, the component wins and the scheme is ignored.
            if (::versionComponent.isInitialized) {
                VersionBumper.bumpComponent(this, versionComponent)
            } else if (::scheme.isInitialized) {
                logger.warn("'scheme' is discouraged for most of the bumps in favor of the new `--semver` option.")
                VersionBumper.bumpScheme(this, scheme)
            } else {
                throw GradleException("Pass either '--semver=[major,minor,patch,build]' or '--scheme {major}.{minor}.{patch}[+{build}]'.")
            }
        }
        buildGradleKtsOut.writeText(result.updatedContent)

        if (config.isEnabled()) {
            // The path is made relative to the root directory. For example, rootDir /repo and the
            // file /repo/app/build.gradle.kts give app/build.gradle.kts, which is the path git
            // commit receives.
            val buildGradleKtsPath = buildGradleKtsOut.toRelativeString(rootDir)
            try {
                executeGit(
                    rootDir,
                    config,
                    "commit",
                    buildGradleKtsPath,
                    "-m",
                    "Bump version to ${result.updatedVersion} ($projectPath)"
                )
                logger.lifecycle("Bumped version to ${result.updatedVersion}")
            } catch (e: Exception) {
                logger.error(
                    "Could not commit changes. Check & commit $buildGradleKtsPath manually.",
                    e
                )
            }
        } else {
            logger.warn("Skipped committing the changes. Commit manually!")
        }
    }
}
