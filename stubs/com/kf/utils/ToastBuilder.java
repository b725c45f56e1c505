// Stand-in for the KF SDK's toast helper: make shows the toast.
package com.kf.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastBuilder {
    public static void make(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
