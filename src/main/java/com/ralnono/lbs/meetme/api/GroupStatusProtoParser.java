/*
 * Decodes a serialized group status list from a stream and turns each entry into a Group holding
 * its ID, user count and a UserStatus mapped from a numeric code. Call parse first, then
 * getGroups; getGroups returns null until a stream has decoded, and parse signals failure by
 * returning false instead of throwing.
 */
package com.ralnono.lbs.meetme.api;

import android.util.Log;

import com.ralnono.lbs.common.loader.StreamParser;
import com.ralnono.lbs.meetme.Group;
import com.ralnono.lbs.meetme.UserStatus;
import com.ralnono.lbs.protocol.server.messages.meetme.GroupStatusListProto;
import com.ralnono.lbs.protocol.server.messages.meetme.GroupStatusProto;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GroupStatusProtoParser implements StreamParser
{
    private List<Group> groups = null;
    
    @Override
    public boolean parse(InputStream is)
    {
        boolean result = false;
        try {
            GroupStatusListProto.GroupStatusList list = GroupStatusListProto.GroupStatusList.parseFrom(is);
            parseGroups(list.getGroupsList());         
            result = true;
        } catch (Exception e) {
          // Catching Exception covers I/O and decoding errors alike, and the caller sees only the
          // false result. When decoding fails, groups keeps its earlier value.
          Log.d("ProtoBuf","Exception while parsing protobuf data ",e);    
        }
        return result;
    }
    
    private void parseGroups(List<GroupStatusProto.GroupStatus> aProtoGroups)
    {
        // Each decoded stream replaces groups with a new list rather than appending to it, so the
        // result holds only that stream's entries.
        groups = new ArrayList<Group>(aProtoGroups.size());
        Group group;
        UserStatus status;
        for (GroupStatusProto.GroupStatus protoGroup : aProtoGroups) {
            group = new Group();
            group.setId(protoGroup.getId());
            group.setUsersCount(protoGroup.getUsersCount());
            
            // Status codes: 1 = visible, 2 = hidden, anything else = disconnected
            status = UserStatus.DISCONNECTED;
            // The code is read without a presence check, unlike the group list parser, which tests
            // hasUserStatus first.
            switch (protoGroup.getUserStatus()) {
                case 1:
                    status = UserStatus.VISIBLE;
                    break;
                case 2:
                    status = UserStatus.HIDDEN;
                    break;
            }
            group.setUserStatus(status);
            
            groups.add(group);   
        }
    }
    
    public List<Group> getGroups()
    {
        return groups;
    }
}
