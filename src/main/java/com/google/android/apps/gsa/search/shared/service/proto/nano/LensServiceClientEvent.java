/*
 * Declares a nano-protobuf extension that carries Lens client event data as a message inside
 * ClientEventProto under a fixed tag.
 */
package com.google.android.apps.gsa.search.shared.service.proto.nano;

import com.google.protobuf.nano.Extension;

public abstract class LensServiceClientEvent {
    public static final Extension<ClientEventProto, LensServiceClientEventData> lensServiceClientEventData = Extension.createMessageTyped(Extension.TYPE_MESSAGE, LensServiceClientEventData.class, 1221335114L);
}
