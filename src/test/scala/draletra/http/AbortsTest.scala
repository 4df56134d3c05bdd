/*
 * Checks that the raml and clientTree annotations abort compilation with a given message on bad
 * input. It typechecks source strings in one shared runtime ToolBox with macro annotations
 * enabled.
 */
package draletra.http

import org.junit.Assert._
import org.junit.Test

import scala.reflect.runtime.currentMirror
import scala.tools.reflect.{ToolBox, ToolBoxError}

object AbortsTest {
  // A fresh ToolBox does not expand the annotations of a package that its first typecheck loads,
  // so that typecheck only loads draletra.http.
  lazy val toolBox = {
    val tb = currentMirror.mkToolBox(options = "-Ymacro-annotations")
    tb.typecheck(tb.parse("classOf[draletra.http.raml]"))
    tb
  }
}

class AbortsTest {
  import AbortsTest.toolBox

  def assertAborts(message: String, code: String): Unit = {
    // Only the ToolBox failure counts; a different exception type makes assertThrows fail.
    val error = assertThrows(classOf[ToolBoxError], () => toolBox.typecheck(toolBox.parse(code)))
    // The check uses contains because the compiler wraps the abort text in a longer message.
    assertTrue(error.getMessage, error.getMessage.contains(message))
  }

  @Test def ramlAborts(): Unit = {
    assertAborts("Invalid reference 'Missing'", """@draletra.http.raml("invalid.raml") object X""")
    assertAborts("error reading input raml", """@draletra.http.raml("missing.raml") object X""")
    assertAborts("Invalid annottee, give me an empty top-level object please!", """@draletra.http.raml("test.raml") class X""")
    // The method is shown in lower case, as the RAML model reports it, since the abort message
    // uses the raw method string.
    assertAborts("no 200 response found for get /a", """@draletra.http.raml("no200.raml") object X""")
  }

  @Test def clientTreeAborts(): Unit = {
    assertAborts("you have to mixin the FromApi trait", """@draletra.http.clientTree trait C""")
    assertAborts("multiple parent paths detected for endpoint!",
      """@draletra.http.clientTree trait C extends draletra.http.FromApi[draletra.http.TwoParentsApi.type]""")
  }
}
