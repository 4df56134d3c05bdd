package draletra.http

import scala.annotation.StaticAnnotation

/**
 * The name of a generated path part, or the def name given by the RAML (defname) annotation.
 */
class Named(name: String) extends StaticAnnotation
