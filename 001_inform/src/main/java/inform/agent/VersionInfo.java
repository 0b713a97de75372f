/*
 * Parses version strings such as 1.2.3 or 1-2-3 into the major, minor and release numbers held by
 * TagVersionInfo.
 */
package inform.agent;

import inform.adt.taggedio.TagVersionInfo;
import inform.agent.db.sql.ParserStringReader;

import java.io.IOException;
import java.io.StreamTokenizer;

public final class VersionInfo extends TagVersionInfo {
  public VersionInfo() {

  }
  public VersionInfo(VersionInfo v) {
    super(v.toNumber());
  }
  public VersionInfo(long major, long minor, long release) {
    super(major, minor, release);
  }

  public boolean parse(String v, boolean useRelease)
      throws IOException {
    // With parseNumbers, StreamTokenizer would read '.' as a decimal point and '-' as a sign, so
    // both become spaces; non-numeric words are skipped.
    String str = v.replace('.', ' ').replace('-', ' ');
    ParserStringReader reader = new ParserStringReader(str);
    StreamTokenizer parser = new StreamTokenizer(reader);
    parser.parseNumbers();
    final int mmr[] = new int[]{0, 0, 0};
    int index = 0;
    {
      for (int tokenType = 0; index < mmr.length && tokenType != StreamTokenizer.TT_EOF; ) {
        tokenType = parser.nextToken();
        if (tokenType == StreamTokenizer.TT_NUMBER) {
          mmr[index] = (int) parser.nval;
          index++;
        }
      }
    }
    // Example with useRelease: "5.7" yields 5, 0, 7. Values are set even when fewer than two
    // numbers were found, and true is returned only for two or three.
    if (useRelease && index == 2) {
      set(mmr[0], 0, mmr[1]);
    } else {
      set(mmr[0], mmr[1], mmr[2]);
    }
    return index == 3 || index == 2;
  }

  /**
   * Returns true if this version is less than the specified one.
   */
  public boolean lessThen(VersionInfo v) {
    return version < v.version;
  }
}
