package draletra.http.internal

/**
 * Mixed into every generated wrapper class of a value of type T.
 */
trait WrappedType[T]
