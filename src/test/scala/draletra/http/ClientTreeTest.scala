/*
 * Checks by runtime reflection that the client tree for TestClient nests one member per path
 * segment, with an apply method for each dynamic segment whose parameter has the URI parameter's
 * type, down to verb-typed leaves.
 */
package draletra.http

import org.junit.Assert._
import org.junit.Test

import scala.reflect.runtime.universe._

import TestApi.Endpoint._

class ClientTreeTest {
  /**
   * finalResultType skips any parameter lists, so defs and vals are both compared by their result
   * type.
   */
  def member(owner: Type, name: String): Type = owner.member(TermName(name)).typeSignature.finalResultType

  def assertDef(expected: Type, owner: Type, name: String): Unit =
    assertTrue(s"$name is not $expected", member(owner, name) =:= expected)

  def applyParams(owner: Type) = owner.member(TermName("apply")).typeSignature.paramLists
    .map(_.map(p => p.name.toString -> p.typeSignature.typeSymbol))

  @Test def treeShape(): Unit = {
    val users = member(typeOf[TestClient], "users")
    // The leaf is named create, not post, because POST /users carries a defname annotation, as
    // RamlTest shows.
    assertDef(typeOf[POST[NoQueryParam, POST_Users.Body, Either[POST_Users.Failure[_], POST_Users.Response]]], users, "create")
    // id is Int because the users id URI parameter resolves to Int.
    assertEquals(List(List("id" -> typeOf[Int].typeSymbol)), applyParams(users))

    val pets = member(member(users, "apply"), "pets")
    assertEquals(List(List("petId" -> typeOf[String].typeSymbol)), applyParams(pets))
    import GET_UsersIdPetsPetId.{Failure, Query, Response}
    assertDef(typeOf[GET[Query, Either[Failure[_], Response]]], member(pets, "apply"), "get")

    // POST /count is marked (parentPath), GET /count stands beside it
    assertDef(typeOf[POST[NoQueryParam, NoBody, POST_Count.Response]], typeOf[TestClient], "count")
  }
}
