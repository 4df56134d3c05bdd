/*
 * Turns an annotated object into an API definition at compile time. It reads a RAML resource from
 * the compile classpath, parses it, and stops compilation if parsing or validation fails. It then
 * asks TypeGen for endpoint trees and wraps them in an object extending ApiDef with sealed marker
 * traits.
 */
package draletra.http

import org.raml.v2.api.RamlModelBuilder
import org.raml.v2.api.loader.DefaultResourceLoader

import scala.collection.JavaConverters._
import scala.reflect.macros.whitebox.Context
import scala.util.Properties

class RamlMacro(val c: Context) {

  import c.universe._

  def impl(annottees: c.Expr[Any]*): c.Tree = {
    c.prefix.tree match {
      // The annotation's single argument is evaluated during compilation and must yield the
      // resource path as a String.
      case q"new $_($resourceLocation)" =>
        val api = scala.util.Try(c.eval[String](c.Expr(resourceLocation))).map { s =>
          // Searching the compiler's classpath finds resources of the project being compiled. A
          // missing resource gives a null URL, whose toString throws inside the Try and leads to
          // the generic abort.
          val loader = new java.net.URLClassLoader(c.classPath.toArray)
          val resourceUrl = loader.getResource(s)
          try new RamlModelBuilder(new DefaultResourceLoader()).buildApi(resourceUrl.toString) finally loader.close()
        }.getOrElse(c.abort(c.enclosingPosition, "error reading input raml"))

        val apiModel = api.getApiV10

        if (api.hasErrors) {
          // Validation messages are joined with one message per line.
          c.abort(c.enclosingPosition, api.getValidationResults.asScala.map(_.getMessage).mkString(Properties.lineSeparator))
        }

        val endpoints = new TypeGen[c.type](c).endpoints(apiModel)

        annottees.map(_.tree) match {
          // Only a lone object is accepted, so a class or a class with its companion reaches the
          // abort below.
          case (module: ModuleDef) :: Nil =>
            q"""object ${module.name} extends ${typeOf[ApiDef]} { root =>

               import shapeless._
               sealed trait Query extends Any with ${typeOf[ApiDef.Query]}
               sealed trait Body extends Any with ${typeOf[ApiDef.Body]}
               sealed trait Response extends Any with ${typeOf[ApiDef.Response]}
               sealed trait Failure extends ${typeOf[ApiDef.Failure]}

               type StaticPathPart = PathPart.Static
               type DynamicPathPart[A] = PathPart.Dynamic[A]

               ..$endpoints
            }
          """

          case _ =>
            c.abort(c.enclosingPosition, "Invalid annottee, give me an empty top-level object please!")
        }
    }
  }
}
