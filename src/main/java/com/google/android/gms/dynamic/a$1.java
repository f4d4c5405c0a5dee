package com.google.android.gms.dynamic;

import java.util.Iterator;

// stores the created delegate, then runs the queued actions on it in order
final class a$1 implements f {
    final a owner;

    a$1(a owner) {
        this.owner = owner;
    }

    @Override
    public void a(LifecycleDelegate delegate) {
        this.owner.a = delegate;
        Iterator actions = this.owner.c.iterator();
        while (actions.hasNext()) {
            ((a$a) actions.next()).a(this.owner.a);
        }

        this.owner.c.clear();
        this.owner.b_2 = null;
    }
}
