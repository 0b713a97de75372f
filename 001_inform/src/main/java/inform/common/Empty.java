package inform.common;

/**
 * Shared zero-length arrays; being empty they cannot be changed, so one instance serves everyone.
 */
public final class Empty {

  /**
   * Callers may share these freely: a zero-length array has no element to overwrite.
   */
  public static final byte[] byteArray = new byte[0];
  public static final double[] doubleArray = new double[0];

  private Empty() {
  }
}
