/*
 * Expands a macro annotation on a class into a typed HTTP client surface derived from an API
 * definition type. impl finds the FromApi[...] parent of the annotated class, reads the classes in
 * the companion of that definition's Endpoint member, and pairs each endpoint class with its HList
 * path type. rec walks those paths level by level, turning static parts into named defs, dynamic
 * parts into apply methods and endpoints into abstract verb-typed defs, and records each generated
 * trait in the shared types list. Members of the first trait in types are spliced into the class
 * body, and the other traits go into a companion object that the class imports.
 */
package draletra.http

import scala.reflect.macros.whitebox.Context

import shapeless.HList

class ClientTreeMacro(val c: Context) {
  import c.universe._

  /**
   * Either's type constructor, applied to a failure and a response type when an endpoint declares
   * a failure.
   */
  private lazy val eitherTpeConstr = typeOf[Either[_, _]].typeConstructor

  def impl(annottees: c.Expr[Any]*): Tree = {
    object Named {
      /**
       * Reads the string literal given as the last argument of a Named-typed annotation on the
       * type's symbol; a type without such an annotation, or whose last argument is not a string
       * literal, does not match.
       */
      def unapply(arg: Type): Option[String] = {
        for {
          ann <- arg.typeSymbol.annotations.find(_.tree.tpe <:< typeOf[Named])
          Literal(Constant(name: String)) <- ann.tree.children.lastOption
        } yield name
      }
    }

    lazy val wrapsType = typeOf[FromApi[_]]

    // generated endpoint traits, the first one holds the root level endpoints
    var types = List.empty[ClassDef]

    def bail(msg: String) = c.abort(c.enclosingPosition, msg)

    // True when the class carries an annotation that typechecks to parentPath; such endpoints
    // supply the type of their path level instead of a new trait, and no info message is logged
    // for their missing name.
    def isParentPath(cs: ClassSymbol) = {
      cs.typeSignature.typeSymbol.annotations
        .map(_.tree)
        .exists(c.typecheck(_).tpe <:< typeOf[parentPath])
    }

    // Builds the type for one path level from (remaining path, endpoint) pairs, recursing into
    // deeper levels first, and returns a type tree: either a fresh trait name or a single
    // parentPath leaf's type.
    def rec(pathsWithEndpoints: Iterable[(Type, ClassSymbol)]): Tree = {
      // splits the endpoints into nested path parts and leafs of this level
      val (nested, leafs) = pathsWithEndpoints.foldLeft((List.empty[(Type, (Type, ClassSymbol))], List.empty[ClassSymbol])) {
        case ((curStats, curLeafs), (hlistTpe, epTpe)) =>
          hlistTpe.typeArgs match {
            // A two-argument type such as head :: tail still has a path part, so the endpoint
            // moves to the nested group keyed by head; anything else, such as HNil, makes it a
            // leaf of this level.
            case p :: t :: Nil => (curStats ++ List((p, (t, epTpe))), curLeafs)
            case _             => (curStats, curLeafs ++ List(epTpe))
          }
      }

      // Endpoints sharing the same head part are grouped so that each part yields one member whose
      // return type is built from all of their remaining paths.
      val stats = nested
        .groupBy { case (headType, _) => headType }
        .mapValues(_.unzip._2)
        .map {
          case (tpe, lists) if tpe <:< typeOf[ApiDef.PathPart.Static] =>
            val Named(name) = tpe
            val retTpe      = rec(lists)
            q"def ${TermName(name)}: $retTpe"

          case (tpe, lists) if tpe <:< typeOf[ApiDef.PathPart.Dynamic] =>
            val Named(name) = tpe
            // The parameter type of a dynamic part is the first type argument of its Dynamic
            // parent.
            val paramTpe = tpe.typeSymbol.info match {
              case ClassInfoType(parents, _, _) =>
                parents
                  .collectFirst {
                    case p if p <:< typeOf[ApiDef.PathPart.Dynamic] =>
                      p.typeArgs.headOption.getOrElse(bail("dynamic path part has no type parameter!"))
                  }
                  .getOrElse(bail("parent for dynamic path part not found!"))
            }
            val retTpe = rec(lists)
            q"def apply(${TermName(name)}: $paramTpe): $retTpe"
        }

      val eps = leafs.map { ep =>
        // Lazy, so the verb and types are only extracted when name or leafTpe need them; a failed
        // lookup aborts expansion with the endpoint's name.
        lazy val (method, query, body, response) = ep.info match {
          case ClassInfoType(parents, _, _) =>
            parents
              .collectFirst {
                case p if p <:< typeOf[ApiDef.Endpoint] =>
                  val verb = p.typeArgs
                    .collectFirst {
                      case v if v <:< typeOf[ApiDef.Verb] => v.typeSymbol.name.decodedName.toString.toLowerCase
                    }
                    .getOrElse(bail(s"no verb found for ${ep.name.decodedName.toString}"))
                  val query = p.typeArgs
                    .drop(2)
                    .headOption
                    .collect {
                      case qt if qt <:< typeOf[ApiDef.Query] =>
                        // Nothing conforms to every bound, so an omitted query is matched here and
                        // replaced by NoQueryParam; the body below is handled the same way with
                        // NoBody.
                        if (qt =:= typeOf[Nothing]) tq"draletra.http.NoQueryParam" else tq"$qt"
                    }
                    .getOrElse(bail(s"no query found for ${ep.name.decodedName.toString}"))
                  val body = p.typeArgs
                    .drop(3)
                    .headOption
                    .collect {
                      case bt if bt <:< typeOf[ApiDef.Body] =>
                        if (bt =:= typeOf[Nothing]) tq"draletra.http.NoBody" else tq"$bt"
                    }
                    .getOrElse(bail(s"no body found for ${ep.name.decodedName.toString}"))
                  val response = p.typeArgs
                    .drop(4)
                    .headOption
                    .collect {
                      case rt if rt <:< typeOf[ApiDef.Response] => rt
                    }
                    .getOrElse(bail(s"no response found for ${ep.name.decodedName.toString}"))
                  // The sixth type argument is optional: when it is missing or Nothing the
                  // response stays as it is. For failure F and response R the result is Either[F,
                  // R].
                  val failure = p.typeArgs
                    .drop(5)
                    .headOption
                    .collect {
                      case ft if ft <:< typeOf[ApiDef.Failure] && !(ft =:= typeOf[Nothing]) => ft
                    }
                  // a declared failure turns the response into Either[Failure, Response]
                  val finalResponseType = failure.map(fType => appliedType(eitherTpeConstr, fType, response)).getOrElse(response)
                  (verb, query, body, finalResponseType)
              }
              .getOrElse(bail(s"no parent (endpoint) found for ${ep.name.decodedName.toString}"))
        }

        // Without a Named annotation the def is named after the lowercased verb, for example get.
        val name = ep.typeSignature match {
          case Named(defName) => TermName(defName)
          case _ =>
            if (!isParentPath(ep)) {
              c.info(c.enclosingPosition, s"no name defined for ${ep.name.decodedName.toString} using: $method", force = false)
            }
            TermName(method)
        }

        val leafTpe = method match {
          case "get"    => tq"draletra.http.GET[$query, $response]"
          case "post"   => tq"draletra.http.POST[$query, $body, $response]"
          case "put"    => tq"draletra.http.PUT[$query, $body, $response]"
          case "patch"  => tq"draletra.http.PATCH[$query, $body, $response]"
          case "delete" => tq"draletra.http.DELETE[$query, $response]"
        }

        val mods = Modifiers(Flag.DEFERRED, typeNames.EMPTY, List(q"new draletra.http.parentPath"))
        q"$mods def $name: $leafTpe"
      }

      // Lazy, so the trait is only created and prepended to types when no parentPath leaf takes
      // over the level; nested levels were built above, so their traits are prepended first and
      // this level's trait lands ahead of them.
      lazy val thisClass = {
        val ret = q"trait ${TypeName(c.freshName("Endpoints"))} { ..${eps ++ stats} }"
        types = ret +: types
        ret
      }

      // With exactly one parentPath leaf at this level, the level's type is taken from that leaf
      // rather than from a new trait; two or more abort.
      leafs.zip(eps).filter { case (ep, _) => isParentPath(ep) } match {
        // marked.tpt is that leaf's verb type, for example GET[Q, R].
        case (_, marked) :: others =>
          if (others.nonEmpty) bail("multiple parent paths detected for endpoint!")
          marked.tpt
        case Nil => tq"${thisClass.name}"
      }
    }

    // traverses and finds the FromApi type from the parents
    def wrappedTpeFromParents(parents: Seq[Tree]): Type = {
      parents
        .find { t =>
          // Each parent tree is typechecked as the type of a null val; parents that fail to
          // typecheck are skipped through Try.
          scala.util.Try(c.typecheck(q"val t: $t = null; t").tpe <:< wrapsType).getOrElse(false)
        }
        .collect {
          // Only a parent written with exactly one type argument yields the API definition type;
          // otherwise expansion aborts with the mixin message.
          case AppliedTypeTree(_, th :: Nil) =>
            c.typecheck(q"val t: $th = null; t").tpe
        }
        .getOrElse(c.abort(c.enclosingPosition, s"you have to mixin the ${typeOf[FromApi[_]].typeSymbol.name.decodedName} trait"))
    }

    annottees.map(_.tree) match {
      case (cd: ClassDef) :: _ =>
        val Endpoint  = typeOf[ApiDef.Endpoint]
        val apiDefTpe = wrappedTpeFromParents(cd.impl.parents)
        val Endpoints = apiDefTpe.members
          .collectFirst {
            // Endpoint classes are looked up in the companion of the definition's member class
            // named Endpoint.
            case api: ClassSymbol if api.name.decodedName.toString == "Endpoint" => api.typeSignature.companion.members
          }
          .getOrElse(bail("no endpoints found!"))

        val pathsWithEndpoints = Endpoints.collect {
          case api: ClassSymbol if c.typecheck(q"val tmp: $api = null; tmp").tpe <:< Endpoint =>
            api.info match {
              case ClassInfoType(parents, _, _) =>
                parents
                  .collectFirst {
                    case p if p <:< Endpoint =>
                      p.typeArgs
                        .collectFirst {
                          // The first HList type argument of the Endpoint parent is taken as the
                          // endpoint's path.
                          case pi if pi <:< typeOf[HList] => pi -> api
                        }
                        .getOrElse(bail(s"no path parameter (HList) found for ${api.name.decodedName.toString}"))
                  }
                  .getOrElse(bail(s"no parent (endpoint) found for ${api.name.decodedName.toString}"))
            }
        }

        // Called for its effect on types; the returned tree is not used here.
        rec(pathsWithEndpoints)
        types match {
          case first :: others =>
            val companionSelector = cd.name.toTermName
            val comp = q"""
               object $companionSelector { ..$others }
             """

            // The first trait's members become members of the class itself, and the import makes
            // the nested trait names from the companion visible to them.
            val b = List(q"import $companionSelector._") ++ cd.impl.body ++ first.impl.body

            val classDef = ClassDef(cd.mods, cd.name, cd.tparams, Template(cd.impl.parents, cd.impl.self, b))
            q"{ $classDef; $comp }"

          case _ => bail("no tree could be created")
        }

      case _ =>
        bail("invalid annotation!")
    }
  }
}
