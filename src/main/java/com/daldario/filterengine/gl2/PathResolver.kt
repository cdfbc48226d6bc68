/*
 * Joins a relative path onto a base folder and returns the canonical absolute path, with dot
 * segments resolved.
 */
package com.daldario.filterengine.gl2

import java.io.File

object PathResolver {
  fun resolvePath(basePath: String, path: String): String {
    return File(basePath, path).canonicalPath
  }
}
