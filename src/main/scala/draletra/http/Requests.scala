package draletra.http

/**
 * Types of the leaf defs of a client tree; Q is the query, B the body, R the response.
 */
trait GET[Q, R]
trait POST[Q, B, R]
trait PUT[Q, B, R]
trait PATCH[Q, B, R]
trait DELETE[Q, R]

trait NoQueryParam
trait NoBody
