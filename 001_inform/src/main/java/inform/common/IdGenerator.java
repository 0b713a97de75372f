package inform.common;

import inform.agent.AsmoTemplateIDGenerator;

/**
 * Ids of this server: each is a whole number that no other holder of an id template uses. The ids
 * are taken one by one from a template of AsmoTemplateIDGenerator; when a template is used up the
 * next one is fetched.
 */
public final class IdGenerator {

  private static final long TEMPLATE_SIZE = 1L << AsmoTemplateIDGenerator.TEMPLATE_BITS;

  private static double next;
  private static double limit;

  /**
   * synchronized keeps next and limit changing together, so no two callers get the same value of
   * next.
   */
  public static synchronized double genId() {
    // Both fields start at 0, so the first call fetches a template.
    if (next >= limit) {
      double template = AsmoTemplateIDGenerator.nextTemplate();
      // the template itself is skipped, so no id is ever 0
      next = template + 1;
      // Ids run from template + 1 to template + TEMPLATE_SIZE - 1.
      limit = template + TEMPLATE_SIZE;
    }
    return next++;
  }

  /**
   * A fresh template for a client, which fills its low TEMPLATE_BITS bits itself.
   */
  public static double generateLoginTemplate() {
    return AsmoTemplateIDGenerator.nextTemplate();
  }

  private IdGenerator() {
  }
}
