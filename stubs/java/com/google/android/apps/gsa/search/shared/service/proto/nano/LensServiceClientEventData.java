// Stand-in for the Google search app's Lens client event data (the LensServiceClientEvent extension)
// (com.google.android.apps.gsa.search.shared.service.proto.nano.LensServiceClientEventData): its fields
// can't be had, so reading skips them.
package com.google.android.apps.gsa.search.shared.service.proto.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class LensServiceClientEventData extends MessageNano {

    public LensServiceClientEventData() {
        cachedSize = -1;
    }

    @Override
    public LensServiceClientEventData mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            if (tag == 0 || !WireFormatNano.parseUnknownField(input, tag)) {
                return this;
            }
        }
    }
}
