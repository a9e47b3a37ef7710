package unnamed;

import java.io.IOException;

abstract public interface Transport
{
  void send(VipConnection conn) throws AppException;
  /**
   * Unlike the other methods, this may also throw IOException.
   */
  void setEnabled(boolean b) throws AppException, IOException;
  void start();
  boolean isBusy();
  boolean hasData();
  void stop();
}
