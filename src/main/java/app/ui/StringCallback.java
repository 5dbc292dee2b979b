package app.ui;

/**
 * Callback interface for passing parameters between dialog fragments and the activity
 */
public interface StringCallback {
    /**
     * Receives the single string a dialog produces; each implementer decides what it means.
     */
    void onResult(String result);
}
