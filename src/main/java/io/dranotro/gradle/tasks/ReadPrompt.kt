package io.dranotro.gradle.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.internal.tasks.userinput.UserInputHandler
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "This is basically a simple stdin read.")
open class ReadPrompt : DefaultTask() {
    init {
        onlyIf {
            // Skipped whenever the CI environment variable is set.
            System.getenv("CI") == null
        }
    }
    @TaskAction
    fun readPrompt() {
        val uih = services.get(UserInputHandler::class.java)
        // Repeats until answered yes; any other answer asks again. Fails when there is no console to answer.
        while ((uih.askYesNoQuestion("Are you sure you execute the proper tasks?")
                ?: throw GradleException("No console to answer the prompt; set the CI variable to skip it.")) != true) {
            // no op
        }
    }
}
