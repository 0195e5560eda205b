package app.holder;

import com.google.android.gms.internal.mlkit_vision_face_bundled.k8_2;
import com.google.android.gms.internal.mlkit_vision_face_bundled.tb_2;

/**
 * Triple bundling a tb_2, a k8_2 and an int count in public final fields that the constructor sets
 * once.
 */
public final class ValueHolder {
    public final tb_2 first;
    public final k8_2 second;
    public final int count;

    public ValueHolder(final tb_2 first, final k8_2 second, final int count) {
        this.first = first;
        this.second = second;
        this.count = count;
    }
}
