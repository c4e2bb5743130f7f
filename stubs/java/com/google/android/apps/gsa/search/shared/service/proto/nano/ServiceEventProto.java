// Stand-in for the Google search app's service event message, which the LensServiceEvent extension
// attaches to (com.google.android.apps.gsa.search.shared.service.proto.nano.ServiceEventProto):
// every field read is kept, so extensions can be read and written.
package com.google.android.apps.gsa.search.shared.service.proto.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.ExtendableMessageNano;

import java.io.IOException;

public final class ServiceEventProto extends ExtendableMessageNano<ServiceEventProto> {

    public ServiceEventProto() {
        cachedSize = -1;
    }

    @Override
    public ServiceEventProto mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0 || !storeUnknownField(input, tag)) {
                return this;
            }
        }
    }
}
