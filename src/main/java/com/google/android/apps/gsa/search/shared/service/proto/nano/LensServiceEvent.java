/*
 * Declares a nano-protobuf extension that carries Lens service event data as a message inside
 * ServiceEventProto under a fixed tag.
 */
package com.google.android.apps.gsa.search.shared.service.proto.nano;

import com.google.protobuf.nano.Extension;

public abstract class LensServiceEvent {
    public static final Extension<ServiceEventProto, LensServiceEventData> lensServiceEventData = Extension.createMessageTyped(Extension.TYPE_MESSAGE, LensServiceEventData.class, 1221335106L);
}
