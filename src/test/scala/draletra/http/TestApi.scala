package draletra.http

@raml("test.raml") object TestApi

@clientTree trait TestClient extends FromApi[TestApi.type]

@raml("twoParents.raml") object TwoParentsApi
