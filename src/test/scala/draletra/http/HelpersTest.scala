/*
 * Tests the Helpers functions against the model built from test.raml.
 */
package draletra.http

import org.junit.Assert._
import org.junit.Test
import org.raml.v2.api.RamlModelBuilder

class HelpersTest {
  val api = new RamlModelBuilder().buildApi(getClass.getResource("/test.raml").toString).getApiV10

  @Test def methodsOfNestedResources(): Unit = {
    // The pet endpoint is listed although it is nested two levels deep, so methods must descend
    // into child resources.
    assertEquals(
      Set("post /users", "get /users/{id}/pets/{petId}", "get /count", "post /count"),
      Helpers.methods(api).map(m => s"${m.method()} ${m.resource().resourcePath()}"))
  }

  @Test def uriParamsOfEveryAncestor(): Unit = {
    val petById = Helpers.methods(api).find(_.resource().resourcePath() == "/users/{id}/pets/{petId}").get
    // petId's endpoint also gets id from its ancestor resource.
    assertEquals(Set("id", "petId"), Helpers.uriParams(petById).map(_.name()))
  }

  @Test def dynamicPathPart(): Unit = {
    assertEquals(Some("id"), Helpers.DynamicPathPart.unapply("{id}"))
    assertEquals(None, Helpers.DynamicPathPart.unapply("users"))
    // A null segment gives None rather than throwing.
    assertEquals(None, Helpers.DynamicPathPart.unapply(null))
  }
}
