/*
 * Walks a RAML 1.0 model to collect every method at any resource depth and the URI parameters a
 * method inherits along its resource chain, plus an extractor for brace-delimited path segments.
 */
package draletra.http

import org.raml.v2.api.model.v10.api.Api
import org.raml.v2.api.model.v10.datamodel.TypeDeclaration
import org.raml.v2.api.model.v10.methods.Method
import org.raml.v2.api.model.v10.resources.Resource

import scala.collection.JavaConverters._

object Helpers {

  def methods(api: Api): Set[Method] = {

    val apiResources = api.resources().asScala

    def all(res: Iterable[Resource]): Iterable[Resource] = {
      lazy val allChildren = res.flatMap(r => all(r.resources().asScala))
      // Returns the given resources followed by all their descendants; the recursion stops at
      // resources with no children.
      if (res.isEmpty) res
      else res ++ allChildren
    }

    val allResources = apiResources ++ apiResources.flatMap(r => all(r.resources().asScala))

    allResources.flatMap(_.methods().asScala).toSet
  }

  def uriParams(method: Method): Set[TypeDeclaration] = {

    def rec(resource: Resource): Set[TypeDeclaration] = {
      // Above a top-level resource the parent is null, so Option yields the empty set that ends
      // the climb.
      Option(resource).map(r => r.uriParameters().asScala.toSet ++ rec(r.parentResource())).getOrElse(Set.empty)
    }

    rec(method.resource())
  }

  object DynamicPathPart {
    def unapply(arg: String): Option[String] = {
      Option(arg).collect {
        // "{id}" yields Some("id"); null or unbraced input gives None, and the last character is
        // dropped unchecked.
        case pp if pp.startsWith("{") =>
          pp.drop(1).dropRight(1)
      }
    }
  }

}
