/*
 * Holds one file with the prefix, code and name its path is built from, and checks that they agree
 * when assertions are enabled.
 */
package accounting;

import java.io.File;

class FileEntry {

  final FileDebugger owner;

  final File file;
  final String prefix;
  final String name;
  final int code;
  FileEntry(FileDebugger resultados, File f, String prefijo, int code, String name) {
    this.owner = resultados;

    this.prefix = prefijo;
    this.file = f;
    this.code = code;
    this.name = name;
    // The path must equal what PathUtils.buildPath gives for filesDir plus prefix, code and name.
    assert file.getPath().equals(expectedPath());
  }

  private String expectedPath() {
    return PathUtils.buildPath(FileDebugger.filesDir+File.separator+prefix, code, name);
  }

  @Override
  public String toString() {
    return "  Path: "+file.getPath()+"\n"+
           "Prefix: "+prefix+"\n"+
           "  Code: "+code+"\n"+
           "  Name: "+name;
  }

}
