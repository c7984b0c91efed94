package r0;

import y0.a_2;

public final class e_2 {

    private e_2() {
    }

    public static a_2 n(Object[] entries) {
        return new a_2(entries);
    }
}
