package androidx.activity;

public final class e_2 implements j2.a_2 {
    public final n_2 a;

    public e_2(androidx.fragment.app.x_2 activity) {
        this.a = activity;
    }

    /**
     * Returns null. The only effect is reporting the activity fully drawn.
     */
    @Override
    public final Object a() {
        this.a.reportFullyDrawn();
        return null;
    }
}
