package inform.common;

import inform.adt.InformException;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Splits an exception into the parts shown to a user: the message, the detailing gathered from
 * the cause chain and the call stack.
 */
public final class Exceptions {

  /**
   * Returns the message of the exception (its class name when it has none). The detail texts of
   * the InformExceptions in the cause chain and the messages of the deeper causes are appended to
   * detailing, one per line; the full stack trace goes to callstack. Either builder may be null.
   */
  public static String toString(Throwable e, StringBuilder detailing, StringBuilder callstack) {
    String message = e.getMessage();
    if (message == null || message.isEmpty()) {
      // For a null message toString gives just the class name; an empty one leaves a trailing ":
      // ".
      message = e.toString();
    }

    if (detailing != null) {
      Throwable current = e;
      int depth = 0;
      // depth guards against a cycle in the cause chain
      while (current != null && depth < 32) {
        // The top exception's message is the return value, so only deeper causes add their own
        // text here.
        if (current != e) {
          line(detailing, current.toString());
        }
        if (current instanceof InformException) {
          String detail = ((InformException) current).getDetail();
          if (detail != null && !detail.isEmpty()) {
            line(detailing, detail);
          }
        }
        // A cause pointing at itself ends the walk at once instead of repeating until the depth
        // limit.
        if (current.getCause() == current) {
          break;
        }
        current = current.getCause();
        depth++;
      }
    }

    if (callstack != null) {
      StringWriter trace = new StringWriter();
      PrintWriter writer = new PrintWriter(trace, true);
      e.printStackTrace(writer);
      writer.flush();
      callstack.append(trace);
    }
    return message;
  }

  private static void line(StringBuilder out, String text) {
    // A line break only separates entries, including from text the caller put in the builder
    // first.
    if (out.length() != 0) {
      out.append('\n');
    }
    out.append(text);
  }

  private Exceptions() {
  }
}
