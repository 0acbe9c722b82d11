// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.util.io

import java.nio.file.Files
import java.nio.file.Path

/** Writes the text to the file, making its folders first. */
fun Path.write(data: String): Path {
  parent?.let { Files.createDirectories(it) }
  return Files.writeString(this, data)
}
