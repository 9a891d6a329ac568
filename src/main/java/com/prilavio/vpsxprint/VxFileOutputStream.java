/*
 * Opens a FileOutputStream on a VxFile after creating any missing parent folders. prepare runs
 * inside the super(...) argument because no statement may come before super in a constructor.
 */
package com.prilavio.vpsxprint;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** Writes a VxFile, creating its folder first when that is missing. */
public class VxFileOutputStream extends FileOutputStream {

  public VxFileOutputStream(VxFile file) throws FileNotFoundException {
    super(prepare(file));
  }

  private static VxFile prepare(VxFile file) {
    if (file.getParentFile() != null) {
      file.getParentFile().mkdirs();
    }
    return file;
  }
}
