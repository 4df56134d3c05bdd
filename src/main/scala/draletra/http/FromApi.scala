/*
 * Marker trait tied to an ApiDef subtype; it declares no members.
 */
package draletra.http

trait FromApi[A <: ApiDef]
