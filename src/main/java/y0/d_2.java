package y0;

import android.content.Context;

import java.util.UUID;

public interface d_2 {
    /**
     * The Void type argument means any value of that type can only be null.
     */
    public u9.a_2<Void> a(Context context, UUID registerIf, c_2 errback);
}
