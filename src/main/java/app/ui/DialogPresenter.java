package app.ui;

/**
 * Callback of the dialogs that return two values (network address and port, USB device and its
 * settings). It is also a StringCallback, so the same callback serves the one-value dialogs.
 */
public interface DialogPresenter extends StringCallback {
    void storeCredentials(String login, String password);
}
