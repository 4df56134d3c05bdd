/*
 * Builds, inside a whitebox macro, the Scala type trees for an HTTP API read from a RAML 10 model.
 * endpoints walks the API's methods in resource-path order. For each method it makes a marker
 * trait extending Endpoint, whose six type arguments encode the verb, the path as a chain of ::
 * and HNil, the query, the body, the 200 response and the error responses. A companion object
 * holds the classes those arguments name. The helpers fill shared mutable registries for verbs,
 * path segments, status codes and global RAML types, so each shared definition is emitted once,
 * and endpoints reads these registries only after every endpoint has been built. An unsupported or
 * missing declaration aborts compilation at the macro call site through bail.
 */
package draletra.http

import draletra.http.{ApiDef => root}
import draletra.http.internal.raml
import org.raml.v2.api.model.v10.api.Api
import org.raml.v2.api.model.v10.datamodel._
import org.raml.v2.api.model.v10.declarations.AnnotationRef
import org.raml.v2.api.model.v10.methods.Method

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.reflect.macros.whitebox

/**
 * Tied to one macro context c, so every Tree it produces and consumes belongs to that context's
 * universe.
 */
class TypeGen[C <: whitebox.Context](val c: C) {

  import c.universe._

  /**
   * Returns the top-level statements: the Endpoint trait, an Endpoint object with one trait (plus
   * optional companion) per method, then the global types, PathPart, Verb and HttpStatus
   * definitions gathered while those traits were built.
   */
  def endpoints(api: Api): Seq[c.universe.Tree] = {
    // Keyed by segment text; shared by every endpoint so a segment used by many resources yields
    // one trait.
    lazy val staticPathParts = mutable.Map.empty[String, ClassDef]
    lazy val dynamicPathParts = mutable.Map.empty[String, ClassDef]
    lazy val verbs = mutable.Map.empty[String, ClassDef]
    // One registry per call, passed implicitly to path, query, body, response and error helpers so
    // global types referenced from several endpoints are generated only once.
    implicit lazy val typeRegistry: TypeRegistry = new TypeRegistry(api)

    // Sorting by resource path makes the emitted order deterministic; the sort is stable, so
    // methods on the same path keep the order Helpers.methods gives them.
    val endpointDefs = Helpers.methods(api).toList.sortBy(_.resource().resourcePath()).flatMap {
      case method: Method =>
        // camel-cased letters and digits of the resource path
        val (chars, _) = method.resource().resourcePath().foldLeft((List.empty[Char], true)) {
          // The flag marks that the next letter or digit starts a word; it starts true, so
          // "/users/{id}" gives U,s,e,r,s,I,d and name "GET_UsersId" for a get.
          case ((chars, upper), cur) =>
            if (Character.isLetterOrDigit(cur)) (chars :+ (if (upper) cur.toUpper else cur)) -> false
            else chars -> true
        }
        // The verb prefix keeps different methods on the same path from sharing a name.
        val name = s"${method.method().toUpperCase}_${chars.mkString}"
        lazy val companionName = TermName(name)

        val verbPart = verb(method, verbs)
        val PathPartTypes(pathTpeTree, pathTpeDefs) =
          // Path parts live in PathPart, outside the Endpoint object, so enum types they reference
          // need the full Endpoint.<name> prefix instead of the bare companion name.
          path(method, staticPathParts, dynamicPathParts, q"Endpoint.$companionName")
        val QueryPartTypes(queryTpeTree, queryTpeDefs) = query(method, companionName)
        val BodyTypes(bodyTpeTree, bodyTpeDefs) = body(method, companionName)
        val ResponseTypes(responseTypeTree, responseTpeDefs) = response(method, companionName)
        val ErrorResponseTypes(errorResponseTypeTree, errorResponseTpeDefs) = errorResponses(method, companionName)

        // A companion is emitted only if some part produced helper definitions; otherwise the
        // trait stands alone.
        val companionOpt = Option(pathTpeDefs ++ queryTpeDefs ++ bodyTpeDefs ++ responseTpeDefs ++ errorResponseTpeDefs).collect {
          case stats if stats.nonEmpty => q"object ${TermName(name)} { ..$stats }"
        }

        // Order must match Endpoint's parameters V, P, Q, B, R, F.
        val typeParameters = List(
          verbPart,
          pathTpeTree,
          queryTpeTree,
          bodyTpeTree,
          responseTypeTree,
          errorResponseTypeTree
        )

        // The method's annotations (the raml marker plus any mapped RAML annotations) go onto the
        // generated endpoint trait.
        val mods = Modifiers(NoFlags, typeNames.EMPTY, annotations(method))

        List(q"$mods trait ${TypeName(name)} extends Any with Endpoint[..$typeParameters]") ++ companionOpt
    }

    // Verb traits are emitted from the registry that verb filled, so only verbs actually used
    // appear.
    val verbStats = List(
      q"sealed trait Verb extends Any with ${typeOf[root.Verb]}",
      q"object Verb { ..${verbs.values} }"
    )

    // Dynamic path parts carry their value type as A; static parts carry none.
    val pathPartStats = List(
      q"""object PathPart {
        sealed trait Dynamic[A] extends Any with ${typeOf[root.PathPart.Dynamic]}
        object Dynamic { ..${dynamicPathParts.values} }
        sealed trait Static extends Any with ${typeOf[root.PathPart.Static]}
        object Static { ..${staticPathParts.values} }
      }"""
    )

    val httpStatusStats = List(
      q"sealed trait HttpStatus extends Any with ${typeOf[root.HttpStatus]}",
      q"object HttpStatus { ..${typeRegistry.httpStatusTypes} }"
    )

    // Endpoint defs are spliced after import Verb._ so the bare verb names returned by verb
    // resolve.
    List(
      q"""sealed trait Endpoint[
        V <: ${typeOf[root.Verb]},
        P,
        Q <: ${typeOf[root.Query]},
        B <: ${typeOf[root.Body]},
        R <: ${typeOf[root.Response]},
        F <: ${typeOf[root.Failure]}
      ] extends Any with ${typeOf[root.Endpoint]}""",
      q"object Endpoint { import Verb._; ..$endpointDefs }"
    ) ++ typeRegistry.registeredTypes ++ pathPartStats ++ verbStats ++ httpStatusStats
  }

  /**
   * Registers one sealed trait per HTTP method string, e.g. "get" gives GET, and returns a
   * reference to it by name only.
   */
  private def verb(method: Method, verbRegistry: mutable.Map[String, ClassDef]): Tree = {
    val verbDef = verbRegistry.getOrElseUpdate(
      method.method(),
      q"sealed trait ${TypeName(method.method().toUpperCase)} extends Verb"
    )
    tq"${verbDef.name}"
  }

  private case class QueryPartTypes(queryTree: Tree, companionTrees: List[Tree])

  /**
   * Prefers the individual query parameters, falls back to a typed query string, and returns
   * Nothing when neither exists.
   */
  private def query(method: Method, companionName: => TermName)(implicit typeRegistry: TypeRegistry): QueryPartTypes = {
    // Each parameter becomes a field of a case class Query; a null or empty parameter list skips
    // this branch.
    lazy val anonQuery = Option(method.queryParameters()).collect {
      case params if !params.isEmpty =>
        // An enum parameter's Enumeration goes into the endpoint companion, as for path parts.
        val (fields, enums) = params.asScala.toList.map {
          // Global and primitive types are checked before enums, so only string enums fall to the
          // second case.
          case declaration @ typeRegistry.GlobalType(globalTpe) =>
            q"val ${TermName(declaration.name())}: ${makeOption(declaration, globalTpe)}" -> List.empty
          case declaration @ EnumType(enumModule) =>
            q"val ${TermName(declaration.name())}: ${makeOption(declaration, tq"$companionName.${enumModule.name}.Value")}" -> List(enumModule)
        }.unzip
        QueryPartTypes(tq"$companionName.Query", q"final case class Query(..$fields) extends root.Query" :: enums.flatten)
    }

    // A global query-string type is wrapped in an implicit value class so a plain value converts
    // to Query.
    lazy val typedQuery = Option(method.queryString()).map {
      case typeRegistry.GlobalType(globalType) =>
        QueryPartTypes(tq"$companionName.Query", List(q"implicit class Query(val value: $globalType) extends AnyVal with root.Query"))

      case declaration: UnionTypeDeclaration =>
        val (cl, obj) = makeUnion(declaration, TypeName("Query"), List(tq"root.Query"))
        QueryPartTypes(tq"$companionName.Query", List(cl, obj))
    }

    // anonQuery wins when both exist; being lazy, typedQuery is not evaluated in that case.
    anonQuery.orElse(typedQuery).getOrElse {
      QueryPartTypes(tq"Nothing", List.empty)
    }
  }

  private case class PathPartTypes(pathTree: Tree, companionTrees: List[Tree])

  /**
   * Turns the resource path into a type-level list of segment traits, registering each segment
   * trait in the shared maps.
   */
  private def path(method: Method,
                   staticPathParts: => mutable.Map[String, ClassDef],
                   dynamicPathParts: => mutable.Map[String, ClassDef],
                   companionSelect: => Tree)(implicit typeRegistry: TypeRegistry): PathPartTypes = {
    val pathParams = Helpers.uriParams(method)
    // Empty pieces from leading or doubled slashes are dropped, so "/users/{id}" gives
    // List("users", "{id}").
    val parts = method.resource().resourcePath().split("/").toList.filter(_.nonEmpty)
    val (tpes, companionTypes) =
      parts.zipWithIndex.map {
        case (Helpers.DynamicPathPart(tpeDecl), i) =>

          // Named after the whole prefix up to this segment without braces, e.g. "usersid", so a
          // parameter name reused under different resources gets distinct traits.
          val uniquePartName = parts.take(i + 1).mkString.replaceAllLiterally("{", "").replaceAllLiterally("}", "")

          // The segment must be declared among the method's URI parameters, otherwise compilation
          // is aborted.
          pathParams.find(_.name() == tpeDecl) match {
            case Some(decl) =>
              decl match {
                case typeRegistry.GlobalType(globalTpe) =>
                  lazy val pPart =
                    // The Named annotation keeps the raw parameter name, since the trait's own
                    // name is the prefix-derived one.
                    q"@draletra.http.Named(${Literal(Constant(tpeDecl))}) sealed trait ${TypeName(uniquePartName)} extends Dynamic[$globalTpe]"
                  val classDef = dynamicPathParts.getOrElseUpdate(uniquePartName, pPart)
                  tq"PathPart.Dynamic.${classDef.name}" -> List.empty

                case EnumType(moduleDef) =>
                  lazy val pPart =
                    q"@draletra.http.Named(${Literal(Constant(tpeDecl))}) sealed trait ${TypeName(uniquePartName)} extends Dynamic[$companionSelect.${moduleDef.name}.Value]"
                  val classDef = dynamicPathParts.getOrElseUpdate(uniquePartName, pPart)
                  tq"PathPart.Dynamic.${classDef.name}" -> List(moduleDef)
              }

            case _ => bail(s"definition for path part $tpeDecl not found")
          }

        case (s, _) =>
          // Static segments are keyed by their text alone, so "users" on every resource maps to
          // one trait.
          lazy val pPart = q"@draletra.http.Named(${Literal(Constant(s))}) sealed trait ${TypeName(s)} extends Static"
          val classDef = staticPathParts.getOrElseUpdate(s, pPart)
          tq"PathPart.Static.${classDef.name}" -> List.empty

      }.reverse.unzip

    // tpes was reversed, so its head is the last segment; folding outward rebuilds path order,
    // giving ::[Static.users, ::[Dynamic.usersid, HNil]] for "/users/{id}".
    PathPartTypes(tpes.tail.fold(tq"$$colon$$colon[${tpes.head}, HNil]") { (l, c) => tq"$$colon$$colon[$c, $l]" }, companionTypes.flatten)
  }

  private case class BodyTypes(bodyTree: Tree, companionTrees: List[Tree])

  /**
   * Only the first declared body is used; other media types' bodies are ignored.
   */
  private def body(method: Method, companionName: => TermName)(implicit typeRegistry: TypeRegistry): BodyTypes = {
    method.body().asScala.headOption.map { declaration =>
      val bodyTrees = declaration match {
        case declaration @ typeRegistry.GlobalType(globalTpe) =>
          val tpe: Tree = makeOption(declaration, globalTpe)

          List(q"""implicit class Body(val value: $tpe) extends root.Body with draletra.http.internal.WrappedType[$tpe]""")

        // The enum module is renamed BodyEnum so its Value type has a fixed path inside the
        // endpoint companion.
        case declaration @ EnumType(enumModule) =>
          val base = tq"$companionName.BodyEnum.Value"
          val tpe: Tree = makeOption(declaration, base)
          List(
            q"""implicit class Body(val value: $tpe) extends root.Body with draletra.http.internal.WrappedType[$tpe]""",
            ModuleDef(enumModule.mods, TermName("BodyEnum"), enumModule.impl)
          )

        // Only declarations whose type is literally "object" become a case class; named object
        // types match GlobalType first.
        case declaration: ObjectTypeDeclaration if declaration.`type`() == "object" =>
          makeObject(declaration, TypeName("Body"), List(tq"root.Body"))

        case declaration: UnionTypeDeclaration =>
          val (cl, obj) = makeUnion(declaration, TypeName("Body"), List(tq"root.Body"))
          List(cl, obj)
      }
      BodyTypes(tq"$companionName.Body", bodyTrees)
    }.getOrElse(BodyTypes(tq"Nothing", List.empty))
  }

  private case class ResponseTypes(responseTree: Tree, companionTrees: List[Tree])

  /**
   * Uses the first response with code "200"; its absence aborts compilation, while a 200 without a
   * body yields Nothing.
   */
  private def response(method: Method, companionName: => TermName)(implicit typeRegistry: TypeRegistry): ResponseTypes = {
    method
      .responses()
      .asScala
      .collectFirst {
        case r if r.code().value() == "200" =>
          r.body().asScala.headOption
      }
      .getOrElse(bail(s"no 200 response found for ${method.method()} ${method.resource().resourcePath()}"))
      .map { declaration =>
        val bodyTrees = declaration match {
          case declaration @ typeRegistry.GlobalType(globalTpe) =>
            val valueTpe = makeOption(declaration, globalTpe)
            List(q"""implicit class Response(val value: $valueTpe) extends root.Response with draletra.http.internal.WrappedType[$valueTpe]""")

          case declaration @ EnumType(enumModule) =>
            val base = tq"$companionName.ResponseEnum.Value"
            val valueTpe = makeOption(declaration, base)
            List(
              q"""implicit class Response(val value: $valueTpe) extends root.Response with draletra.http.internal.WrappedType[$valueTpe]""",
              ModuleDef(enumModule.mods, TermName("ResponseEnum"), enumModule.impl)
            )

          case declaration: ObjectTypeDeclaration if declaration.`type`() == "object" =>
            makeObject(declaration, TypeName("Response"), List(tq"root.Response"))

          case declaration: UnionTypeDeclaration =>
            val (cl, obj) = makeUnion(declaration, TypeName("Response"), List(tq"root.Response"))
            List(cl, obj)
        }
        ResponseTypes(tq"$companionName.Response", bodyTrees)
      }
      .getOrElse(ResponseTypes(tq"Nothing", List.empty))
  }

  private case class ErrorResponseTypes(failureTree: Tree, companionTrees: List[Tree])

  /**
   * Each non-200 response registers its status trait, even when it has no body or its body is not
   * a global type, so HttpStatus may list more codes than Failure classes.
   */
  private def errorResponses(method: Method, companionName: => TermName)(implicit typeRegistry: TypeRegistry): ErrorResponseTypes = {
    val list = method.responses().asScala.collect {
      case r if r.code().value() != "200" =>
        val status = typeRegistry.httpErrorType(r.code().value().toInt)
        r.body().asScala.headOption.collect {
          case typeRegistry.GlobalType(globalTpe) =>
            // Each FailureNNN wraps the body type and is tagged with its status type, e.g.
            // Failure404 extends Failure[HttpStatus.404].
            q"implicit class ${TypeName(s"Failure${r.code().value()}")}(val value: $globalTpe) extends Failure[HttpStatus.${status.name}] with draletra.http.internal.WrappedType[$globalTpe]"
        }
    }.flatten.toList
    list match {
      case Nil => ErrorResponseTypes(tq"Nothing", List.empty)
      case _ =>
        // Contravariance in S plus the existential Failure[_] lets one type parameter cover every
        // failure of the endpoint.
        val parent = q"sealed trait Failure[-S <: HttpStatus] extends root.Failure"
        val compan = q"object Failure { ..$list }"

        ErrorResponseTypes(tq"$companionName.Failure[_]", List(parent, compan))
    }
  }

  /**
   * Always adds the raml marker with "VERB /path", e.g. "GET /users/{id}"; RAML annotations that
   * Annotation does not recognise are dropped.
   */
  private def annotations(method: Method): List[Tree] = {
    val verbPath = s"${method.method().toUpperCase} ${method.resource().resourcePath()}"

    List(q"new ${typeOf[raml]}(${Literal(Constant(verbPath))})") ++ method.annotations().asScala.collect {
      case Annotation(x) =>
        x
    }
  }

  /**
   * Caches generated global types by name and status traits by code; the api is read lazily on
   * first lookup.
   */
  private class TypeRegistry(api: => Api) {

    /**
     * Name to generated trees; an empty list marks a type whose generation is in progress.
     */
    private lazy val registry: mutable.Map[String, List[Tree]] = mutable.Map.empty

    private lazy val globalTypes: Map[String, TypeDeclaration] = api.types().asScala.map(t => t.name() -> t).toMap

    private lazy val httpErrorTypesReg: mutable.Map[Int, ClassDef] = mutable.Map.empty

    def httpErrorType(value: Int): ClassDef = {
      lazy val newTpe = q"sealed trait ${TypeName(Integer.toString(value))} extends Any with HttpStatus"
      httpErrorTypesReg.getOrElseUpdate(value, newTpe)
    }

    def httpStatusTypes: Iterable[ClassDef] = httpErrorTypesReg.values
    def registeredTypes: Iterable[Tree] = registry.values.flatten

    object GlobalType {
      /**
       * Resolves a declaration to a global or primitive type. When the declaration is an array,
       * the element type is resolved and then wrapped in List or Set.
       */
      def unapply(in: TypeDeclaration): Option[Tree] = {
        // An explicit "array" declaration is looked through to its items; anything else is
        // resolved as is.
        val tOpt = Option(in -> in.`type`()).collect {
          case (arrayDeclaration: ArrayTypeDeclaration, "array") => arrayDeclaration.items()
        }.getOrElse(in)

        val typeNameOpt =
          for {
            tpeName <- Option(tOpt.`type`())
            cleanName = tpeName.stripSuffix("[]")
            // "User[]" is stripped to "User"; if the type name is unknown, the declaration's own
            // name is tried, which matches declarations of global types themselves.
            globalTpe <- globalTypes.get(cleanName).orElse(globalTypes.get(tOpt.name()))
          } yield makeGlobalType(globalTpe.name())

        // Uses in, not tOpt, to decide on wrapping, so an array of User becomes List[root.User] or
        // Set[root.User].
        typeNameOpt.orElse(PrimitiveType.unapply(tOpt)).map {
          baseType =>
            in match {
              case arrayDeclaration: ArrayTypeDeclaration => makeSet(arrayDeclaration, baseType)
              case _ => baseType
            }
        }
      }
    }

    private object PrimitiveType {
      /**
       * Each case requires the declared type be absent or the base type name, so named subtypes
       * fall to GlobalType rather than collapsing to a primitive.
       */
      def unapply(arg: TypeDeclaration): Option[Tree] = {
        Option(arg).collect {
          case stringType: StringTypeDeclaration if Option(stringType.`type`()).forall(_ == "string") && stringType.enumValues().isEmpty =>
            tq"String"

          case booleanDeclaration: BooleanTypeDeclaration if Option(booleanDeclaration.`type`()).forall(_ == "boolean") =>
            tq"Boolean"

          // Formats double, long and float map to those types; no format or any other format
          // yields Int.
          case numberDeclaration: NumberTypeDeclaration if Option(numberDeclaration.`type`()).forall(_ == "number") =>
            Option(numberDeclaration.format()).collect {
              case "double" => tq"Double"
              case "long" => tq"Long"
              case "float" => tq"Float"
            }.getOrElse(tq"Int")

          case integerTypeDeclaration: IntegerTypeDeclaration if Option(integerTypeDeclaration.`type`()).forall(_ == "integer") =>
            tq"Int"

          // An array of anonymous primitives yields the element type; the caller's GlobalType adds
          // the collection wrapper.
          case arr: ArrayTypeDeclaration if Option(arr.items().`type`()).isEmpty && PrimitiveType.unapply(arr.items()).isDefined =>
            arr.items() match {
              case PrimitiveType(underlying) => underlying
            }
        }
      }
    }

    /**
     * Generates a global type at most once and returns a reference to it, prefixed with root as it
     * will be spliced.
     */
    private def makeGlobalType(name: String): Tree = {
      lazy val created: List[Tree] = globalTypes
        .get(name)
        .map {
          case objectDeclaration: ObjectTypeDeclaration =>
            makeObject(objectDeclaration, TypeName(name), List.empty)(this)

          case unionDeclaration: UnionTypeDeclaration =>
            val (cl, obj) = makeUnion(unionDeclaration, TypeName(unionDeclaration.name()), List.empty)(this)
            List(cl, obj)

          case EnumType(enumDecl) =>
            List(enumDecl)

          case PrimitiveType(scalaPrim) =>
            List(q"""case class ${TypeName(name)}(value: $scalaPrim) extends AnyVal { override def toString: String = value.toString }""")
        }
        .getOrElse(bail(s"$name not found in global type declarations"))

      // Reserving the name with an empty list before forcing created lets recursive references
      // inside the type's own generation stop here instead of recursing forever.
      val existedBefore = registry.contains(name)

      if (!existedBefore) {
        registry += (name -> List.empty)
      }

      // Only a first lookup forces created; later lookups reuse the stored trees.
      val trees = if (existedBefore) registry(name) else (registry += (name -> created))(name)

      // Enumerations are referenced by their Value type; classes and unions by the first tree's
      // name.
      trees match {
        case (cD: ClassDef) :: _ =>
          tq"root.${cD.name}"
        case (mD: ModuleDef) :: _ =>
          tq"root.${mD.name}.Value"
        case Nil =>
          // the type is still being created, so it references itself
          tq"root.${TypeName(name)}"
      }
    }

  }

  private def bail(msg: String): Nothing = c.abort(c.enclosingPosition, msg)

  /**
   * uniqueItems true gives Set; false or absent gives List.
   */
  private def makeSet(arrayTypeDeclaration: ArrayTypeDeclaration, underlyingType: Tree): Tree = {
    val isSet = Option(arrayTypeDeclaration.uniqueItems()).exists(identity(_))

    if (isSet) tq"Set[$underlyingType]"
    else tq"List[$underlyingType]"
  }

  /**
   * A declaration counts as required unless required() is explicitly false.
   */
  private def makeOption(typeDeclaration: TypeDeclaration, underlyingType: Tree): Tree = {
    if (Option(typeDeclaration.required()).forall(identity(_))) underlyingType
    else tq"Option[$underlyingType]"
  }

  /**
   * Builds a sealed trait plus a companion holding one implicit wrapper class per member, so a
   * value of any member type converts to the union; every member must resolve through GlobalType.
   */
  private def makeUnion(unionTypeDeclaration: UnionTypeDeclaration, typeName: TypeName, parents: List[Tree])(implicit typeRegistry: TypeRegistry): (ClassDef, ModuleDef) = {
    import typeRegistry._

    val allParents = List(tq"Any") ++ parents

    val values = unionTypeDeclaration.of().asScala.map {
      case declaration @ GlobalType(underlyingTpe) => TypeName(declaration.name()) -> underlyingTpe
    }

    val companionStats = List(q"import scala.language.{ implicitConversions => _ }") ++ values.flatMap {
      case (name, underlyingTpe) =>
        List(q"""implicit class $name(val value: $underlyingTpe) extends $typeName with draletra.http.internal.WrappedType[$underlyingTpe]""")
    }

    // Any is always first so the trait can be extended by the value-class wrappers.
    q"sealed trait $typeName extends ..$allParents { $EmptyTree }" ->
      q"object ${typeName.toTermName} { ..$companionStats }"
  }

  /**
   * Makes a case class with one field per property; nested enums, unions and anonymous objects are
   * defined in a companion and referenced through it.
   */
  private def makeObject(objectTypeDeclaration: ObjectTypeDeclaration, targetName: TypeName, parents: List[Tree])(implicit typeRegistry: TypeRegistry): List[Tree] = {
    // Case order matters: properties that resolve as global or primitive types never reach the
    // array or object cases.
    val (values, companionStats) = objectTypeDeclaration.properties().asScala.map {
      case declaration @ typeRegistry.GlobalType(globalTypeParam) =>
        q"val ${TermName(declaration.name())}: ${makeOption(declaration, globalTypeParam)}" -> List.empty

      case declaration @ EnumType(enumDecl) =>
        val valTpeName = tq"${targetName.toTermName}.${enumDecl.name}.Value"

        q"val ${TermName(declaration.name())}: ${makeOption(declaration, valTpeName)}" -> List(enumDecl)

      // The nested union is named after the property, e.g. property kind gives Target.kind.
      case declaration: UnionTypeDeclaration =>
        val tpeName = TypeName(declaration.name())
        val (cl, obj) = makeUnion(declaration, tpeName, List.empty)
        val valTpeName = tq"${targetName.toTermName}.${cl.name}"

        q"val ${TermName(declaration.name())}: ${makeOption(declaration, valTpeName)}" -> List(cl, obj)

      case arrayDeclaration: ArrayTypeDeclaration =>
        arrayDeclaration.items() match {
          case typeRegistry.GlobalType(tpe) =>
            val tpeName = TypeName(arrayDeclaration.name())
            val tpeTree = makeSet(arrayDeclaration, tpe)
            q"val ${tpeName.toTermName}: ${makeOption(arrayDeclaration, tpeTree)}" -> List.empty
          case _ => bail("nested arrays of anonymous types are currently not supported!")
        }

      // Recurses with the property name as class name, so each nesting level adds its own
      // companion.
      case declaration: ObjectTypeDeclaration =>
        val tpeName = TypeName(declaration.name())
        val compStats = makeObject(declaration, tpeName, List.empty)
        val valTpeName = tq"${targetName.toTermName}.$tpeName"

        q"val ${tpeName.toTermName}: ${makeOption(declaration, valTpeName)}" -> compStats
    }.unzip

    // The companion is omitted when no property needed nested definitions.
    val companionOpt = Option(companionStats.flatten).collect {
      case nonEmpty if nonEmpty.nonEmpty => q"object ${targetName.toTermName} { ..$nonEmpty }"
    }

    List(q"""final case class $targetName(..$values) extends ..$parents""") ++ companionOpt
  }

  /**
   * Matches only string declarations of type exactly "string" with enum values, producing an
   * Enumeration module named after the declaration.
   */
  private object EnumType {
    def unapply(arg: TypeDeclaration): Option[ModuleDef] = Option(arg).collect {
      case stringType: StringTypeDeclaration if stringType.`type`() == "string" && !stringType.enumValues().isEmpty =>
        // Spaces are removed from the identifier but kept in the value, so "in progress" becomes
        // val inprogress = Value("in progress").
        val valDefs = stringType.enumValues().asScala.map(s => q"val ${TermName(s.replace(" ", ""))} = Value($s)")
        q"case object ${TermName(stringType.name())} extends Enumeration { ..$valDefs }"
    }
  }

  private object Annotation {

    /**
     * Each extractor supplies a partial function over (annotation name, structured value); unapply
     * succeeds only where it is defined.
     */
    sealed trait Extractor {
      def f: PartialFunction[(String, Option[Any]), Tree]

      def unapply(arg: AnnotationRef): Option[Tree] = {
        // RAML annotation names may come wrapped in parentheses, e.g. "(deprecated)"; both are
        // stripped before matching.
        val name = arg.name().stripPrefix("(").stripSuffix(")")
        f.lift.apply(name -> Option(arg.structuredValue()).map(_.value()))
      }
    }

    /**
     * Tried in order; the first extractor that matches supplies the tree.
     */
    def unapply(arg: AnnotationRef): Option[Tree] = {
      Option(arg).collect {

        case Deprecated(dep) =>
          dep

        case ParentPath(pp) =>
          pp

        case DefName(dn) =>
          dn

      }
    }

    object Deprecated extends Extractor {
      override def f: PartialFunction[(String, Option[Any]), Tree] = {

        // Only a string message matches; the second deprecated argument, since, is left empty.
        case ("deprecated", Some(msg: String)) =>
          q"""new scala.deprecated(${Literal(Constant(msg))}, "")"""

      }
    }

    object ParentPath extends Extractor {
      override def f: PartialFunction[(String, Option[Any]), Tree] = {

        // Matches on name alone, whatever value is given.
        case ("parentPath", _) =>
          q"new draletra.http.parentPath"
      }

    }

    object DefName extends Extractor {
      override def f: PartialFunction[(String, Option[Any]), Tree] = {

        // A string value becomes a Named annotation carrying that name.
        case ("defname", Some(name: String)) =>
          q"new draletra.http.Named(${Literal(Constant(name))})"

      }
    }

  }
}
