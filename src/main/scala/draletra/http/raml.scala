/*
 * Macro annotation taking a resource location, expanded at compile time by RamlMacro.impl.
 */
package draletra.http

import scala.annotation.StaticAnnotation
import scala.language.experimental.macros

class raml(resourceLocation: String) extends StaticAnnotation {
  def macroTransform(annottees: Any*): Any = macro RamlMacro.impl
}
