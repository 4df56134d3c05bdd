/*
 * Prints sample values of the types that the raml annotation puts into the empty ShopApi object
 * from shop.raml. It then walks the trait that clientTree generates for ShopClient, using Java
 * reflection, and prints each level's methods as an indented tree.
 */
package example

import draletra.http.{FromApi, clientTree, raml}

@raml("shop.raml") object ShopApi

@clientTree trait ShopClient extends FromApi[ShopApi.type]

object Main {
  import ShopApi._

  def main(args: Array[String]): Unit = {
    val ann = User(UserId(1), "Ann", Role.admin)
    println(s"global type: $ann")
    println(s"query:       ${Endpoint.GET_Users.Query(limit = Some(10))}")
    // Body is an implicit wrapper class, so value gives back the wrapped user.
    println(s"body:        ${Endpoint.POST_Users.Body(ann).value}")
    println(s"response:    ${Endpoint.GET_UsersId.Response(ann).value}")
    println(s"union:       ${Pet.Cat(Cat("Tom")).value}")
    // Each failure class is named after its status code and wraps that response's body type.
    println(s"failure:     ${Endpoint.GET_UsersId.Failure.Failure404(Error("no user 2")).value}")
    println("client tree:")
    printTree(classOf[ShopClient], "  ")
  }

  // A def that returns a type of draletra.http is a leaf; any other returns the next level.
  def printTree(level: Class[_], indent: String): Unit =
    // Java returns declared methods in no particular order, so sorting by name keeps the printed
    // tree stable.
    level.getDeclaredMethods.sortBy(_.getName).foreach { m =>
      val params = m.getParameters.map(p => s"${p.getName}: ${p.getType.getSimpleName}").mkString(", ")
      // The generic return type keeps type arguments, so a leaf prints its full verb type, not
      // only GET or POST.
      println(s"$indent${m.getName}($params): ${m.getGenericReturnType.getTypeName}")
      if (m.getReturnType.getPackageName != "draletra.http") printTree(m.getReturnType, indent + "  ")
    }
}
