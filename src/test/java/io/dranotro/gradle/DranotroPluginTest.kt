/*
 * Tests the plugin in a real git repository in a temporary folder, with the Android application
 * plugin and two flavors set up. Before each test, the folder gets a build file at version 1.2.3,
 * committed, and the Android config gets versionCode 12 and versionName "1.2.3". Tasks run without
 * Gradle's scheduler: configure sets command-line options through OptionReader, and run executes
 * the task's actions in order, so dependencies and onlyIf are not applied. output swaps the
 * logger's listener to capture what tasks log.
 */
package io.dranotro.gradle

import com.android.build.api.dsl.ApplicationExtension
import io.dranotro.gradle.dsl.Git
import io.dranotro.gradle.tasks.ReadPrompt
import io.dranotro.gradle.tasks.Tag
import java.io.File
import java.time.Duration
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.tasks.options.OptionReader
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory

class DranotroPluginTest {
    @TempDir
    lateinit var dir: File
    private lateinit var project: Project
    private val buildFile get() = File(dir, "build.gradle.kts")
    private val git get() = project.extensions.getByType(Git::class.java)

    @BeforeEach
    fun setUp() {
        // No versionBuild line, so versions here have three parts.
        buildFile.writeText("val versionMajor = 1\nval versionMinor = 2\nval versionPatch = 3\n")
        // An initial commit gives HEAD something to point at, which the bump commit and the tags
        // need.
        git("init", "-q")
        // A fresh repository may have no identity, and git commit fails without one.
        git("config", "user.name", "Test")
        git("config", "user.email", "test@example.com")
        git("add", ".")
        git("commit", "-qm", "init")
        project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("com.android.application")
        project.pluginManager.apply("io.dranotro.gradle")
        project.extensions.getByType(ApplicationExtension::class.java).apply {
            namespace = "io.dranotro.app"
            compileSdk = 34
            // These two values form the "12_1.2.3" seen in tag names and printVersion output.
            defaultConfig.versionCode = 12
            defaultConfig.versionName = "1.2.3"
            flavorDimensions += "tier"
            productFlavors.create("demo") { it.dimension = "tier" }
            productFlavors.create("full") { it.dimension = "tier" }
        }
    }

    /**
     * Returns stdout and stderr together and ignores the exit code, so a failing command shows
     * only in its output.
     */
    private fun git(vararg args: String): String {
        val process = ProcessBuilder("git", *args).directory(dir).redirectErrorStream(true).start()
        return process.inputStream.bufferedReader().readText().also { process.waitFor() }
    }

    private fun configure(name: String, vararg options: Pair<String, String>): Task {
        val task = project.tasks.getByName(name)
        val descriptors = OptionReader().getOptions(task)
        // getValue throws NoSuchElementException for an option name the task does not declare.
        options.forEach { (option, value) -> descriptors.getValue(option).apply(task, listOf(value)) }
        return task
    }

    private fun run(name: String, vararg options: Pair<String, String>) =
        configure(name, *options).let { task -> task.actions.forEach { it.execute(task) } }

    private fun output(block: () -> Unit): String {
        val context = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
        val original = context.outputEventListener
        val buffer = StringBuilder()
        // Only LogEvent messages are kept, one per line; other output events are dropped.
        context.setOutputEventListener { event -> (event as? LogEvent)?.let { buffer.appendLine(it.message) } }
        // Restored in finally, so a failing block does not leave later tests logging into this
        // buffer.
        try { block() } finally { context.setOutputEventListener(original) }
        return buffer.toString()
    }

    @Test
    fun `bumpVersion rewrites the build file and commits it when git is enabled`() {
        run("bumpVersion", "semver" to "minor")
        // A minor bump from 1.2.3 gives 1.3.0: the patch is reset to 0.
        assertTrue(buildFile.readText().contains("val versionMinor = 3\nval versionPatch = 0"))
        assertEquals("Bump version to 1.3.0 (:)", git("log", "-1", "--format=%s").trim())
        // Empty porcelain status means the rewritten file was committed.
        assertEquals("", git("status", "--porcelain", "build.gradle.kts"))

        // With git disabled, the major bump still rewrites the file, but the last commit is
        // unchanged.
        git.enabled = false
        run("bumpVersion", "semver" to "major")
        assertTrue(buildFile.readText().startsWith("val versionMajor = 2"))
        assertEquals("Bump version to 1.3.0 (:)", git("log", "-1", "--format=%s").trim())
    }

    @Test
    fun `bumpVersion without an option fails and leaves the file`() {
        val before = buildFile.readText()
        assertThrows<GradleException> { run("bumpVersion") }
        // The file is compared to its text from before the run to show the failure happened before
        // any write.
        assertEquals(before, buildFile.readText())
    }

    @Test
    fun `tag takes the channel of its release and honours dryRun and a disabled git`() {
        git.tagPrefix.set("app")
        // The channel is set only on releaseDemo, so it reaches tagDemo through the convention but
        // not the app's tag.
        configure("releaseDemo", "channel" to "RC")
        (configure("tag") as Tag).dryRun.set(true)
        run("tag")
        // dryRun on the app's tag creates no tag.
        assertEquals("", git("tag"))

        run("tagDemo")
        // Prefix "app", flavor "demo", then versionCode_versionName.
        assertEquals("app/demo/12_1.2.3", git("tag").trim())
        assertEquals("VersionCode 12 (demo) [RC]", git("tag", "-l", "--format=%(contents:subject)").trim())
        // Type "tag" means an annotated tag object, not a lightweight tag.
        assertEquals("tag", git("cat-file", "-t", "app/demo/12_1.2.3").trim())

        git.enabled = false
        // With git disabled, the tag task fails instead of tagging.
        assertThrows<GradleException> { run("tagFull") }
    }

    @Test
    fun `printVersion and allFlavors print the android settings`() {
        val printed = output { run("printVersion"); run("allFlavors") }
        // printVersion prints versionCode and versionName joined by "_"; allFlavors prints the
        // capitalized flavor names and their count.
        assertTrue(printed.contains("12_1.2.3"), printed)
        assertTrue(printed.contains("Demo,Full"), printed)
        assertTrue(printed.contains("Total flavor count: 2"), printed)
    }

    @Test
    fun `readPrompt is skipped on CI and fails without a console`() {
        val task = project.tasks.getByName("readPrompt") as TaskInternal
        // The test needs CI=true in its environment and checks it first, so a missing variable
        // fails plainly here.
        assertEquals("true", System.getenv("CI"))
        assertFalse(task.onlyIf.isSatisfiedBy(task))
        // The timeout makes the test fail if readPrompt waits for input instead of throwing when
        // there is no console.
        assertTimeoutPreemptively(Duration.ofSeconds(20)) {
            assertThrows<GradleException> { (task as ReadPrompt).readPrompt() }
        }
    }

    @Test
    fun `release depends on the prompt and its tag`() {
        // Only direct dependencies, by name.
        fun dependencies(name: String) = project.tasks.getByName(name).let { task ->
            task.taskDependencies.getDependencies(task).map { it.name }.toSet()
        }
        assertEquals(setOf("readPrompt", "tagDemo"), dependencies("releaseDemo"))
        assertEquals(setOf("readPrompt", "tag"), dependencies("release"))
    }
}
