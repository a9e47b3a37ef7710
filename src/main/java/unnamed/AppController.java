package unnamed;

/**
 * What the data service and the message manager tell the user interface: connection state,
 * activity, errors and pushed events.
 */
public interface AppController
{
  void handleError(String message, Throwable cause);

  void openHome();

  void reopenFriendsScreen();

  void openFriendsScreen();

  void playArrivalAlert();

  void playMessageAlert();

  void showConnectIcon();

  void showDisconnectIcon();

  void setOutputActive();

  void clearOutputActive();

  void setInputActive();

  void clearInputActive();

  void waitAndExit();

  void showStatus(String message);
}
