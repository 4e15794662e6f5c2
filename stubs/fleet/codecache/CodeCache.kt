// Stand-in for the platform's code cache: it finds a name in its local paths and downloads nothing;
// code signing is outside, so its check only makes sure the file it is given can be read.
package fleet.codecache

import io.ktor.client.HttpClient
import kotlinx.coroutines.Deferred
import java.nio.file.Files
import java.nio.file.Path

data class CodeCachePath(val path: Path, val writable: Boolean)

class ModuleLayerLoader private constructor(val isTest: Boolean) {
  companion object {
    val test = ModuleLayerLoader(true)
    fun production() = ModuleLayerLoader(false)
  }
}

class CodeSigningChecker(val machineId: Deferred<String>?, val version: String) {
  fun check(path: Path) = require(Files.isReadable(path)) { "$path can't be read to check its signature" }
}

suspend fun codeCacheParams(machineIdDeferred: Deferred<String>?, sharedCodeCachePath: Path?): Map<String, String> = buildMap {
  machineIdDeferred?.let { put("machineId", it.await()) }
  sharedCodeCachePath?.let { put("sharedCodeCachePath", it.toString()) }
}

class CodeCache(
  val httpClient: suspend () -> HttpClient,
  val paths: List<CodeCachePath>,
  val codeCacheParams: suspend () -> Map<String, String>,
  val codeSigningChecker: CodeSigningChecker? = null,
) {
  constructor(httpClientFn: suspend () -> HttpClient, codeCachePaths: List<CodeCachePath>, codeSigningChecker: CodeSigningChecker) :
    this(httpClientFn, codeCachePaths, { emptyMap() }, codeSigningChecker)

  /**
   * The first of the paths that holds [name], once its signature is checked.
   */
  fun resolve(name: String): Path =
    paths.map { it.path.resolve(name) }.firstOrNull { Files.exists(it) }?.also { codeSigningChecker?.check(it) }
    ?: error("$name is in none of the code cache paths")
}
