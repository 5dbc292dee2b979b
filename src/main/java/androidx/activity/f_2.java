package androidx.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public final class f_2 implements x0.c_2 {
    public final n_2 a;

    public f_2(androidx.fragment.app.x_2 activity) {
        this.a = activity;
    }

    @Override
    public final Bundle a() {
        n_2 activity = this.a;
        Bundle bundle = new Bundle();
        androidx.activity.result.h_2 registry = activity.k;
        HashMap hashMap = registry.b;
        // Codes and keys come from the same map in the same iteration order, so index i of both
        // lists belongs to one entry.
        bundle.putIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS", new ArrayList(hashMap.values()));
        bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS", new ArrayList(hashMap.keySet()));
        bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS", new ArrayList(registry.d));
        // Cloned so later changes to g do not alter this bundle.
        bundle.putBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT", (Bundle) registry.g.clone());
        return bundle;
    }
}
