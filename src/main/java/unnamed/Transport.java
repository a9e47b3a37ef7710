package unnamed;

import java.io.IOException;

/**
 * Contract for a connection transport: initialized with a VipConnection, enabled, stopped, queried
 * and woken.
 */
abstract public interface Transport
{
  void init(VipConnection conn) throws AppException;
  void setEnabled(boolean enabled) throws AppException, IOException;
  void stop();
  boolean hasConnected();
  boolean isConnected();
  void wakeUp();
}
