package com.ralnono.lbs.meetme.api;

import android.util.Log;

import com.ralnono.lbs.common.loader.StreamParser;
import com.ralnono.lbs.proto.meetme.response.messages.ValidationReplyProtos;

import java.io.InputStream;

/**
 * Simple Protobuf parser that returns true if the protobuf object is properly deserialized.
 */
public class ProtoValidator implements StreamParser {
    @Override
    public boolean parse(InputStream aStream) {
        boolean ok = false;

        try {
            ValidationReplyProtos.ValidationReply.parseFrom(aStream);
            ok = true;
        } catch (Exception e) {
            Log.d("ProtoBuf", "Exception while parsing protobuf data ", e);
        }

        return ok;
    }
}
