package draletra.http

@raml("test.raml") object TestApi

@clientTree trait TestClient extends FromApi[TestApi.type]

// AbortsTest builds a client tree of this one in a ToolBox
@raml("twoParents.raml") object TwoParentsApi
