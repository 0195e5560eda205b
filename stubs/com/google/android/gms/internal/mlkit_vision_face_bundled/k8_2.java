// Stand-in for an R8-renamed internal class of ML Kit face detection (bundled model), which is not
// in the published library under this name. app.holder.ValueHolder only holds a reference to it and
// calls nothing on it, so the type is empty.
package com.google.android.gms.internal.mlkit_vision_face_bundled;

public final class k8_2 {
}
