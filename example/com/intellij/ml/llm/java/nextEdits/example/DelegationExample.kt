/*
 * Builds a standalone Java parsing environment from the platform core and runs the Java delegation
 * trigger and the enclosing-declaration lookup on a file named on the command line. The lazy
 * project is created on the first call to parseJava, and every later parse reuses it for the rest
 * of the process. main reads the file, parses it, and hands the PsiFile to JavaDelegationTrigger
 * directly. It also wraps the PsiFile in a BackendNextEditRequest for
 * JavaFunctionDelegationContext with the Java refactoring support, then prints both results.
 */
package com.intellij.ml.llm.java.nextEdits.example

import com.intellij.core.CoreApplicationEnvironment
import com.intellij.core.JavaCoreApplicationEnvironment
import com.intellij.core.JavaCoreProjectEnvironment
import com.intellij.lang.java.JavaLanguage
import com.intellij.ml.llm.java.nextEdits.agent.delegation.backend.JavaDelegationTrigger
import com.intellij.ml.llm.java.nextEdits.agent.delegation.backend.function.JavaFunctionDelegationContext
import com.intellij.ml.llm.nextEdits.backend.provider.request.BackendNextEditRequest
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.augment.PsiAugmentProvider
import com.intellij.refactoring.suggested.JavaSuggestedRefactoringSupport
import java.io.File

/**
 * The platform core, started once: the part of the host that Java parsing needs.
 */
private val project: Project by lazy {
  // The platform core refuses to start without a home path; any existing folder does.
  if (System.getProperty("idea.home.path") == null) {
    // The temp folder is only a fallback, so a home path given with -Didea.home.path is kept.
    System.setProperty("idea.home.path", System.getProperty("java.io.tmpdir"))
  }
  // The disposable owns both environments, and nothing here disposes it, so they stay alive as
  // long as the process.
  val disposable = Disposer.newDisposable()
  val applicationEnvironment = JavaCoreApplicationEnvironment(disposable)
  // Without this extension point the Java PSI throws on hasModifierProperty.
  CoreApplicationEnvironment.registerApplicationExtensionPoint(
    PsiAugmentProvider.EP_NAME,
    PsiAugmentProvider::class.java,
  )
  JavaCoreProjectEnvironment(disposable, applicationEnvironment).project
}

/**
 * Parses [text] as a Java file named [fileName].
 */
fun parseJava(text: String, fileName: String = "Example.java"): PsiFile =
  PsiFileFactory.getInstance(project).createFileFromText(fileName, JavaLanguage.INSTANCE, text)

/**
 * Does the host's part: `<file.java> <caretOffset>` prints the trigger match and the enclosing
 * declaration at that offset, `null` where nothing is found.
 */
fun main(args: Array<String>) {
  // The arguments are not checked: a missing one throws ArrayIndexOutOfBoundsException, and a
  // non-numeric offset throws NumberFormatException.
  val file = File(args[0])
  val caretOffset = args[1].toInt()
  val psiFile = parseJava(file.readText(), file.name)
  println("trigger match: ${JavaDelegationTrigger().findTriggerMatch(psiFile, caretOffset)}")
  val declaration = JavaFunctionDelegationContext().findEnclosingDeclaration(
    BackendNextEditRequest(psiFile),
    JavaSuggestedRefactoringSupport(),
    caretOffset,
  )
  // When no declaration is found, let is skipped and the template prints null.
  println("enclosing declaration: ${declaration?.let { "$it at ${it.textRange}" }}")
}
