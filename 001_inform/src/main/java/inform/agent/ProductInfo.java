/*
 * Holds a product's name, platform and architecture, and derives from them a folder name plus the
 * prefix and suffix that an archive file name must carry. The three strings travel as tagged
 * fields 1–3. The getters apply default values first when nothing was set or loaded.
 */
package inform.agent;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * This class represents information of specific product.
 * Product is identified by name, platform and architecture.
 */
public class ProductInfo {

  public ProductInfo() {}

  public ProductInfo(String name, String platform, String architecture) {
    set(name, platform, architecture);
  }

  public void load(TaggedReader in) throws IOException {
    String name = in.getAnsi(1);
    String platform = in.getAnsi(2);
    String architecture = in.getAnsi(3);
    set(name, platform, architecture);
  }

  /**
   * The fields go into a separate buffer, which is then written as one raw value under the
   * caller's tag, so they form a nested block with their own tags 1–3.
   */
  public void storeTo(int tag, TaggedWriter out) throws IOException {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    TaggedWriter stream = new TaggedWriter(data);
    stream.putAnsi(1, name);
    stream.putAnsi(2, platform);
    stream.putAnsi(3, architecture);
    stream.flush();
    out.putRaw(tag, data);
  }

  /**
   * For "app", "linux", "x64" this gives prefix "app-", suffix "-linux-x64.zip" and folder
   * "app-linux-x64".
   */
  public void set(String name, String platform, String architecture) {
    assert name != null;
    assert platform != null;
    assert architecture != null;
    this.name = name;
    this.platform = platform;
    this.architecture = architecture;
    prefix = this.name + '-';
    suffix = '-' + this.platform + '-' + this.architecture + ".zip";
    folder = this.name + '-' + this.platform + '-' + this.architecture;
  }

  public String folder() {
    init();
    return folder;
  }

  public String name() {
    init();
    return name;
  }

  public FilenameFilter filenameFilter() {
    init();
    return filenameFilter;
  }

  /**
   * A null name marks an instance that was never set or loaded.
   */
  private void init() {
    if (name == null) {
      set("phx", "windows", "x32");
    }
  }

  private static class UpdateFilter implements FilenameFilter {

    private UpdateFilter(ProductInfo info) {
      this.info = info;
    }

    @Override
    public boolean accept(File dir, String name)
    {
      // Prefix and suffix are read at each call, so a later set or load changes what is accepted.
      // With the example in set, "app-2.0-linux-x64.zip" passes.
      return name.startsWith(info.prefix) && name.endsWith(info.suffix);
    }

    final ProductInfo info;
  }

  private String name = null;
  private String platform = null;
  private String architecture = null;
  private String folder = null;
  private String prefix = null;
  private String suffix = null;
  private final FilenameFilter filenameFilter = new UpdateFilter(this);
}
