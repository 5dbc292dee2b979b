package app.ui;

/** Marker for the activity that hosts the app's screens; every user casts it to MainActivity. */
public interface ActivityCallbacks {
}
