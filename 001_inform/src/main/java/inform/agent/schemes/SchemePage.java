/*
 * Holds one scheme page's id, caption and order, keyed by id so that Scheme.Pages can look pages
 * up in a DoubleHash; SchemeParser.parsePage creates pages or updates their order and caption.
 */
package inform.agent.schemes;

import inform.adt.collections.DoubleHash;

public class SchemePage implements DoubleHash.Entry{

  public SchemePage(double id, int order) {
    this.id = id;
    this.order = order;
  }

  @Override
  public double key() {
    return id;
  }

  public double getId() {
    return id;
  }

  //страница по умолчанию отдаётся с нулевым идентификатором
  public double getNormalizeId() {
    // With DEF_PAGE_ID at 1, a page with id 1 reports 0 and a page with id 5 reports 5.
    return id == DEF_PAGE_ID ? 0 : id;
  }

  public int getOrder() {
    return order;
  }

  public void setOrder(int value) {
    order = value;
  }

  public String getCaption() {
    return caption;
  }

  public void setCaption(String value) {
    caption = value;
  }

  private double id;
  private String caption;
  private int order;

  /**
   * Identifier that getNormalizeId maps to 0.
   */
  public static double DEF_PAGE_ID = 1;
}
