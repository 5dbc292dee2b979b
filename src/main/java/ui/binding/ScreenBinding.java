package ui.binding;

/**
 * View binding shared by two layouts; a is the kind (1 freeze_frame_layout, 3 webview_dialog), b the
 * root, c to g the child views in the order the constructor takes them; button is c, progressBar is f.
 */
public final class ScreenBinding {
    public final int a;
    public final Object b;
    public final Object c, button;
    public final Object e;
    public final Object f, progressBar;
    public final Object g;

    public ScreenBinding(Object b, Object c, Object d, Object e, Object f, Object g, int a) {
        this.a = a;
        this.b = b;
        this.c = this.button = c;
        this.e = e;
        this.f = this.progressBar = f;
        this.g = g;
    }
}
