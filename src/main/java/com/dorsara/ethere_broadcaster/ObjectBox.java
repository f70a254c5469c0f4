package com.dorsara.ethere_broadcaster;

import android.content.Context;

import io.objectbox.BoxStore;

public class ObjectBox {
    private static BoxStore sStore;

    static void init(Context context) {
        // A previous store is only ever left over in tests, where each run gets a new application.
        if (sStore != null) {
            sStore.close();
        }
        sStore = MyObjectBox.builder().androidContext(context.getApplicationContext()).build();
    }

    public static BoxStore get() {
        return sStore;
    }
}
