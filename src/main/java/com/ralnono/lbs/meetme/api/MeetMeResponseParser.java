/*
 * Unpacks the meetme part of a server response into a RalnonoError and, when the result carries
 * content, a group map keyed by group ID plus a person map keyed by user ID. Both maps are filled
 * as a side effect of parseResponseError. getGroups and getPersons therefore return null until a
 * response with content has been parsed, and each such parse replaces both maps. A person listed
 * in several groups is merged, so the stored Person collects the ID of every group it appeared in.
 */
package com.ralnono.lbs.meetme.api;

import android.graphics.Color;
import android.util.SparseArray;

import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.utils.geometry.Position;
import com.ralnono.lbs.location.proto.ResponseHolder;
import com.ralnono.lbs.meetme.Group;
import com.ralnono.lbs.meetme.Person;
import com.ralnono.lbs.protocol.server.messages.ErrorProto;
import com.ralnono.lbs.protocol.server.messages.meetme.GroupMembersProto;
import com.ralnono.lbs.protocol.server.messages.meetme.PersonProto;
import com.ralnono.lbs.protocol.server.messages.response.ResponseProto;

import java.util.HashMap;
import java.util.List;

public class MeetMeResponseParser {
	SparseArray<Group> groups;
    HashMap<String,Person> persons;
    public RalnonoError toRalnonoError(ResponseHolder responseHolder)
    {
        // Unwraps the holder to its meetme response and delegates the work.
        return parseResponseError(responseHolder.getResponse().getMeetMeResponse());
    }

    public RalnonoError parseResponseError(ResponseProto.Response response)
    {
        // This is the error returned when the response has no result at all.
        RalnonoError iError = new RalnonoError("MODABSERR", "");
        if(response.hasResult())
        {
            if(response.getResult().hasContent()) {
                parseGroups(response.getResult().getContent().getGroupsList());
                // A response with content still yields an error object, with this code. Callers
                // must therefore tell content from failure by the code, not by a null.
                iError = new RalnonoError("XMLLNO","");
            } else {
                ErrorProto.ErrorMessage errorMessage = response.getResult().getError();
                String msg = "";
                if (errorMessage.hasMessage()) {
                    msg = errorMessage.getMessage();
                }

                // The server's error code passes through unchanged, and a missing message becomes
                // the empty string.
                iError = new RalnonoError(errorMessage.getCode(), msg);
            }
        }
        return iError;
    }


    private void parseGroups(List<GroupMembersProto.GroupMembers> aProtoGroups)
    {
        persons = new HashMap<String, Person>();
        // put replaces an existing key, so two entries with the same group ID leave only the later
        // Group.
        groups = new SparseArray<Group>(aProtoGroups.size());
        Group group;
        for (GroupMembersProto.GroupMembers protoGroup : aProtoGroups) {
            group = new Group();
            group.setId(protoGroup.getId());
            group.setUsersCount(protoGroup.getUsersCount());

            groups.put(group.getID(), group);

            Person person;
            Position position;
            for(PersonProto.PersonInfo protoPerson : protoGroup.getPersonsList()){
                String userName = null;
                if(protoPerson.hasUserName()){
                    userName = protoPerson.getUserName();
                }

                position = null;
                // A Position is built only when map ID, X and Y are all present; otherwise the
                // Person gets a null position.
                if(protoPerson.hasY() && protoPerson.hasMapId() && protoPerson.hasX())
                {
                    position = new Position(protoPerson.getMapId(), protoPerson.getX(), protoPerson.getY());
                }
                // Color.parseColor throws IllegalArgumentException for a colour string it cannot
                // parse. Nothing here catches it, so it propagates out of parseResponseError.
                person = new Person(position, protoPerson.getUserId(), null, userName, Color.parseColor(protoPerson.getColor()));

                // A person already seen in another group keeps the group IDs collected so far
                Person knownPerson = persons.get(person.getUserID());
                if(knownPerson != null)
                {
                    person.setGroupIDs(knownPerson.getGroupIDs());
                }

                // Example: user u1 listed first in group 4 and then in group 9. The second
                // instance takes over group 4's ID, adds 9 and replaces the first instance in
                // persons.
                person.addGroupID(group.getID());
                persons.put(person.getUserID(), person);
                // Groups store only user IDs, and the Person objects are looked up in persons.
                group.addPersonID(person.getUserID());
            }
        }
    }

    public SparseArray<Group> getGroups()
    {
        return groups;
    }

    public HashMap<String, Person> getPersons()
    {
        return persons;
    }
}
