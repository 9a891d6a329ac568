/*
 * Builds a trace line from the Type name, the calling class's simple name and method, and an
 * optional label or "label: value", then passes it to Message.issue. A call from VxFile.viewFile
 * with ENTRY gives "ENTRY VxFile.viewFile".
 */
package com.prilavio.vpsxprint;

/**
 * Traces the calling method into the debug log: entry, exit, a location or a labelled value.
 */
public class VxTrace {

  public enum Type { ENTRY, EXIT, LOCATION, STRING }

  public static void issue(Type type) {
    Message.issue(type + " " + caller());
  }

  public static void issue(Type type, String label) {
    Message.issue(type + " " + caller() + " " + label);
  }

  public static void issue(Type type, String label, String value) {
    Message.issue(type + " " + caller() + " " + label + ": " + value);
  }

  private static String caller() {
    StackTraceElement[] stack = new Throwable().getStackTrace();
    if (stack.length < 3) {
      return "";
    }
    // stack[0] is caller() and stack[1] is issue, so stack[2] is the traced method. Calling
    // caller() through one more helper would shift this by one frame.
    String className = stack[2].getClassName();
    return className.substring(className.lastIndexOf('.') + 1) + "." + stack[2].getMethodName();
  }
}
