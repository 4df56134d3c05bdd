/*
 * Macro annotation whose expansion is done at compile time by ClientTreeMacro.impl.
 */
package draletra.http

import scala.annotation.StaticAnnotation
import scala.language.experimental.macros

class clientTree() extends StaticAnnotation {
  def macroTransform(annottees: Any*): Any = macro ClientTreeMacro.impl
}
