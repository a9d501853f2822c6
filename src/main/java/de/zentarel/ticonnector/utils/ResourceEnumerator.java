/*
 * Lists a classpath directory and its direct entries as Path objects, whether the resource lives
 * on disk or inside a jar. A missing resource yields an empty list rather than an error. For jar
 * resources a zip file system is opened and held so that the listed paths stay usable. Callers
 * should use it in try-with-resources and read the paths before close, which shuts that file
 * system.
 */
package de.zentarel.ticonnector.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ResourceEnumerator implements AutoCloseable {
  private final FileSystem fileSystem;
  private final List<Path> files;

  public ResourceEnumerator(@NotNull String basePath) throws IOException, URISyntaxException {
    // The base path is resolved through the Utilities class's loader, so a leading slash makes it
    // absolute on the classpath.
    var url = Utilities.class.getResource(basePath);
    if (url == null) {
      this.fileSystem = null;
      this.files = Collections.emptyList();
    } else {
      var uri = url.toURI();
      // Paths inside a jar can only be walked through a file system opened on the jar URI.
      if (uri.getScheme().equals("jar")) {
        this.fileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap());
        // Depth 1 returns the base directory itself followed by its immediate children, not deeper
        // entries.
        this.files = Files.walk(this.fileSystem.getPath(basePath), 1).collect(Collectors.toList());
      } else {
        this.fileSystem = null;
        this.files = Files.walk(Paths.get(uri), 1).collect(Collectors.toList());
      }
    }
  }

  public @NotNull
  List<Path> getFiles() {
    return files;
  }

  public static @NotNull
  ResourceEnumerator findResources(@NotNull String basePath) throws IOException, URISyntaxException {
    return new ResourceEnumerator(basePath);
  }

  @Override
  public void close() throws Exception {
    if (this.fileSystem != null) {
      this.fileSystem.close();
    }
  }
}
