// Stand-in for the host IDE's class; holds only the members this project calls.
// Finds "path:line[:column]" and "path(line[,column])" (also "path (line)") in a line of console output and links the
// path to a file: an absolute path (after the tool environment's path mapping and "~/"), a path relative to the
// project folder, or else the only file in the project folder whose path ends with it. The link's line and column
// are 0-based. The stand-in opens no editors, so following a link of its own does nothing.
package com.jetbrains.cidr.execution;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class CidrPathWithOffsetConsoleFilter implements Filter {
  /** A line, and maybe a column, of at most five digits each, that no letter or digit runs on from. */
  private static final Pattern LOCATION = Pattern.compile(":(\\d{1,5})(?::(\\d{1,5}))?(?![\\p{L}\\p{N}])|" +
                                                          " ?\\((\\d{1,5})(?:,(\\d{1,5}))?\\)(?![\\p{L}\\p{N}])");
  /** Once a line has taken this long, the locations left in it are not linked, so that slow linking can't hang the console. */
  private static final long TIME_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(200);

  private final CidrToolEnvironment myEnvironment;
  private final Path myProjectDir;

  public CidrPathWithOffsetConsoleFilter(Project project, CidrToolEnvironment environment, Path projectDir) {
    myEnvironment = environment;
    myProjectDir = projectDir;
  }

  @Override
  public Result applyFilter(String line, int entireLength) {
    long start = System.nanoTime();
    int lineStart = entireLength - line.length();
    ConsoleRegexMaster regexMaster = new ConsoleRegexMaster(line);
    List<ResultItem> items = new ArrayList<>();
    // A path may take in the numbers of the location before it, but not what stands before them.
    int pathLowerBound = 0;
    Matcher location = LOCATION.matcher(line);
    while (location.find() && System.nanoTime() - start < TIME_BUDGET_NANOS) {
      int pathStart = regexMaster.findPathStart(pathLowerBound, location.start());
      if (pathStart < 0) continue;
      int lineGroup = location.group(1) != null ? 1 : 3;
      String column = location.group(lineGroup + 1);
      HyperlinkInfo info = processMatch(regexMaster, line.substring(pathStart, location.start()),
                                        Integer.parseInt(location.group(lineGroup)) - 1,
                                        column == null ? 0 : Integer.parseInt(column) - 1);
      if (info == null) continue;
      items.add(new ResultItem(lineStart + pathStart, lineStart + location.end(), info));
      pathLowerBound = location.start(lineGroup);
    }
    return items.isEmpty() ? null : new Result(items);
  }

  /** The link to the file of the path, or null when there is no such file. */
  protected HyperlinkInfo processMatch(ConsoleRegexMaster consoleRegexMaster, String path, int line, int column) {
    VirtualFile file = findFile(path);
    return file == null ? null : createHyperlinkInfo(file, line, column);
  }

  protected HyperlinkInfo createHyperlinkInfo(VirtualFile file, int line, int column) {
    return project -> {
    };
  }

  private VirtualFile findFile(String path) {
    String localPath = myEnvironment.toLocalPath(path);
    if (localPath.startsWith("~/")) localPath = System.getProperty("user.home") + localPath.substring(1);
    Path file;
    try {
      file = Path.of(localPath).normalize();
    }
    catch (InvalidPathException e) {
      return null;
    }
    if (!file.isAbsolute()) {
      Path relativePath = file;
      file = myProjectDir.resolve(relativePath).normalize();
      if (!Files.isRegularFile(file)) file = guessProjectFile(relativePath);
    }
    return file != null && Files.isRegularFile(file) ? LocalFileSystem.getInstance().findFileByNioFile(file) : null;
  }

  /** The only file in the project folder whose path ends with the relative path, less its leading "..". */
  private Path guessProjectFile(Path relativePath) {
    while (relativePath.getNameCount() > 1 && relativePath.getName(0).toString().equals("..")) {
      relativePath = relativePath.subpath(1, relativePath.getNameCount());
    }
    Path suffix = relativePath;
    try (Stream<Path> files = Files.walk(myProjectDir)) {
      List<Path> candidates = files.filter(each -> each.endsWith(suffix) && Files.isRegularFile(each)).limit(2).toList();
      return candidates.size() == 1 ? candidates.getFirst() : null;
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The line that locations are found in, and where the path before a location starts. */
  public static class ConsoleRegexMaster {
    /** Characters that a path in console output is not taken to hold. */
    private static final String SEPARATORS = ":;!<>=\"\\'`?#$%&*,^";
    /** Characters that a path is not taken to start with, as they more likely enclose it. */
    private static final String BRACKETS = "()[]{}";

    private final String myLine;

    ConsoleRegexMaster(String line) {
      myLine = line;
    }

    /**
     * The start of the longest path that ends at end and starts at from or later, or -1 if there is none. A path holds
     * no separator, starts with neither white space nor a bracket and doesn't end with white space; white space may
     * come only after its first slash, so that the words before a path are not taken for a part of it.
     */
    int findPathStart(int from, int end) {
      int start = from;
      for (int i = end - 1; i >= from; i--) {
        if (SEPARATORS.indexOf(myLine.charAt(i)) >= 0) {
          start = i + 1;
          break;
        }
      }
      while (start < end) {
        char first = myLine.charAt(start);
        if (Character.isWhitespace(first) || BRACKETS.indexOf(first) >= 0) {
          start++;
          continue;
        }
        int slash = myLine.indexOf('/', start);
        int firstNameEnd = slash < 0 || slash > end ? end : slash;
        int lastSpace = -1;
        for (int i = start; i < firstNameEnd; i++) {
          if (Character.isWhitespace(myLine.charAt(i))) lastSpace = i;
        }
        if (lastSpace < 0) break;
        start = lastSpace + 1;
      }
      return start < end && !Character.isWhitespace(myLine.charAt(end - 1)) ? start : -1;
    }
  }
}
