/*
 * Checks by runtime reflection what the raml annotation generates into TestApi: the Endpoint type
 * arguments of each endpoint trait, the global types and their fields, and the annotations placed
 * on endpoint traits.
 */
package draletra.http

import org.junit.Assert._
import org.junit.Test
import shapeless.{::, HNil}

import scala.reflect.runtime.universe._

import TestApi.Endpoint._
import TestApi.PathPart._

class RamlTest {
  def assertType(expected: Type, actual: Type): Unit = assertTrue(s"$actual is not $expected", actual =:= expected)

  def endpointArgs(endpoint: Type): List[Type] =
    // The arguments come back in declaration order: verb, path, query, body, response, failure.
    endpoint.baseType(symbolOf[TestApi.Endpoint[_, _, _, _, _, _]]).typeArgs

  @Test def endpointTypeArguments(): Unit = {
    // The dynamic parts are named from the joined segments without braces, for example users,
    // {id}, pets and {petId} give usersidpetspetId.
    val expected = List(
      typeOf[TestApi.Verb.GET],
      typeOf[Static.users :: Dynamic.usersid :: Static.pets :: Dynamic.usersidpetspetId :: HNil],
      typeOf[GET_UsersIdPetsPetId.Query],
      typeOf[Nothing],
      typeOf[GET_UsersIdPetsPetId.Response],
      typeOf[GET_UsersIdPetsPetId.Failure[_]])
    // zip drops extra elements, so the sizes are compared first.
    assertEquals(expected.size, endpointArgs(typeOf[GET_UsersIdPetsPetId]).size)
    endpointArgs(typeOf[GET_UsersIdPetsPetId]).zip(expected).foreach { case (a, e) => assertType(e, a) }
    assertType(typeOf[POST_Users.Body], endpointArgs(typeOf[POST_Users])(3))
    // GET /count has a 200 response with no body, so the response type is Nothing.
    assertType(typeOf[Nothing], endpointArgs(typeOf[GET_Count])(4))
    // It has no other response with a body, so the failure type is also Nothing.
    assertType(typeOf[Nothing], endpointArgs(typeOf[GET_Count])(5))
    assertType(typeOf[Int], typeOf[Dynamic.usersid].baseType(symbolOf[Dynamic[_]]).typeArgs.head)
  }

  @Test def globalTypes(): Unit = {
    def field(tpe: Type, name: String) = tpe.decl(TermName(name)).typeSignature.resultType
    val user = typeOf[TestApi.User]
    assertType(typeOf[TestApi.UserId], field(user, "id"))
    assertType(typeOf[TestApi.Role.Value], field(user, "role"))
    // A property that is not required becomes an Option.
    assertType(typeOf[Option[String]], field(user, "nick"))
    // An array without uniqueItems becomes a List.
    assertType(typeOf[List[String]], field(user, "tags"))
    assertType(typeOf[Option[List[TestApi.User]]], field(user, "friends"))
    assertType(typeOf[Option[Int]], field(typeOf[GET_UsersIdPetsPetId.Query], "limit"))
    // An enum query parameter's Enumeration sits in the endpoint companion under the parameter's
    // own name.
    assertType(typeOf[Option[GET_UsersIdPetsPetId.sort.Value]], field(typeOf[GET_UsersIdPetsPetId.Query], "sort"))
    assertType(typeOf[Int], field(typeOf[TestApi.UserId], "value"))
    assertTrue(typeOf[TestApi.UserId] <:< typeOf[AnyVal])
    // A wrapper of a primitive prints only its value.
    assertEquals("7", TestApi.UserId(7).toString)
    assertEquals(List("admin", "guest"), TestApi.Role.values.toList.map(_.toString))

    val pet: TestApi.Pet = TestApi.Pet.Dog(TestApi.Dog(bark = true))
    assertTrue(pet.isInstanceOf[draletra.http.internal.WrappedType[_]])
    assertType(typeOf[TestApi.Cat], field(typeOf[TestApi.Pet.Cat], "value"))
    assertType(typeOf[TestApi.Error], field(typeOf[POST_Users.Failure.Failure400], "value"))
    // Status traits are named by the bare code, so backticks are needed to refer to `400`.
    assertTrue(typeOf[POST_Users.Failure.Failure400] <:< typeOf[POST_Users.Failure[TestApi.HttpStatus.`400`]])
  }

  @Test def endpointAnnotations(): Unit = {
    def annotations(endpoint: Symbol) = endpoint.annotations.map { a =>
      // Dropping the first child leaves the constructor arguments, whose literals are collected.
      a.tree.tpe.typeSymbol -> a.tree.children.tail.flatMap(_.collect { case Literal(Constant(v)) => v })
    }
    assertEquals(
      List(symbolOf[draletra.http.internal.raml] -> List("GET /users/{id}/pets/{petId}"), symbolOf[deprecated] -> List("use search", "")),
      annotations(symbolOf[GET_UsersIdPetsPetId]))
    assertEquals(List(symbolOf[draletra.http.internal.raml] -> List("POST /users"), symbolOf[Named] -> List("create")),
      annotations(symbolOf[POST_Users]))
    // parentPath takes no arguments.
    assertEquals(List(symbolOf[draletra.http.internal.raml] -> List("POST /count"), symbolOf[parentPath] -> Nil),
      annotations(symbolOf[POST_Count]))
  }
}
