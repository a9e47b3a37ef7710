/*
 * Declares conversion of an implementing object into bytes, possibly failing with AppException.
 */
package unnamed;

public interface Encodable {

  public byte[] toBytes() throws AppException;
}
