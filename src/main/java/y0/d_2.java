package y0;

import android.content.Context;

import androidx.work.ForegroundInfo;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

public interface d_2 {
    /**
     * The Void type argument means any value of that type can only be null.
     */
    public ListenableFuture<Void> a(Context context, UUID registerIf, ForegroundInfo errback);
}
