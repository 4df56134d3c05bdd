package draletra.http.internal

import scala.annotation.StaticAnnotation

/**
 * Marks a generated endpoint trait with its "VERB /path".
 */
class raml(verbPath: String) extends StaticAnnotation
