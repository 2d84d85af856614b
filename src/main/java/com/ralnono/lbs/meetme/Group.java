/*
 * Holds a group's ID, name, user count, external ID, user status and the IDs of its member
 * persons. update copies every field except the ID from another group, and setPersonIDs, used by
 * both the constructor and update, keeps the ID list from being null.
 */
package com.ralnono.lbs.meetme;

import java.util.ArrayList;
import java.util.List;

/**
 * Group of persons
 *
 */
public class Group {

    private int id;
    private String name;
    private int usersCount;
    private String externalId;
    private UserStatus userStatus;
    private List<String> personIDs;

    public Group() {
        // Defaults: ID -1, empty strings, no users, DISCONNECTED, and an empty ID list.
        this(-1, "", 0, "", UserStatus.DISCONNECTED, null);
    }

    public Group(int aId, String aName, int aUserCount, String aExternalId, UserStatus aUserStatus, List<String> aPersonIDs) {
        id = aId;
        name = aName;
        usersCount = aUserCount;
        externalId = aExternalId;
        userStatus = aUserStatus;
        setPersonIDs(aPersonIDs);
    }

    public void update(Group aGroup) {
        usersCount = aGroup.usersCount;
        name = aGroup.name;
        externalId = aGroup.externalId;
        userStatus = aGroup.userStatus;
        // Takes aGroup's list reference rather than a copy, so later addPersonID calls on either
        // group change both.
        setPersonIDs(aGroup.getPersonIDs());
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getUsersCount() {
        return usersCount;
    }

    public String getExternalId() {
        return externalId;
    }

    public UserStatus getUserStatus() {
        return userStatus;
    }

    public List<String> getPersonIDs() {
        return personIDs;
    }

    public void setId(int aId) {
        id = aId;
    }

    public void setName(String aName) {
        name = aName;
    }

    public void setUsersCount(int aUsersCount) {
        usersCount = aUsersCount;
    }

    public void setExternalId(String aExternalId) {
        externalId = aExternalId;
    }

    public void setUserStatus(UserStatus aStatus) {
        userStatus = aStatus;
    }

    public void setPersonIDs(List<String> aPersonIDs) {
        // A null list becomes a new empty list, so getPersonIDs and addPersonID never see null.
        if(aPersonIDs == null) {
            personIDs = new ArrayList<String>();
        } else {
            // Keeps the caller's list itself, so changes the caller makes to it show up here.
            personIDs = aPersonIDs;
        }
    }

    public void addPersonID(String aPersonID) {
        // Appends to whatever list is held, possibly one shared with a caller, and does not check
        // for duplicates.
        this.personIDs.add(aPersonID);
    }
}
