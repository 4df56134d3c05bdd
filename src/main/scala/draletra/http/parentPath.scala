package draletra.http

import scala.annotation.StaticAnnotation

/**
 * Marks an endpoint whose client method takes the place of its path segment.
 */
class parentPath extends StaticAnnotation
