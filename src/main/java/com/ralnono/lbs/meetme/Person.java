package com.ralnono.lbs.meetme;

import android.graphics.Bitmap;

import com.ralnono.lbs.common.utils.geometry.Position;

import java.util.HashSet;
import java.util.Set;

/**
 * Class representing a Person (from a human point of view).
 */
public class Person {
    private Position location = null;
    private String userID = null;
    private String externalUserID = null;
    private String name = null;
    private Bitmap portrait = null;
    private Set<Integer> groupIDs = new HashSet<Integer>(4);
    private int color;

    /**
     * Constructor.
     * @param aLocation Person location
     * @param aUserID User ID
     * @param aExtUserId external User ID
     * @param aUserName User name
     * @param aColor Person color
     */
    public Person(Position aLocation, String aUserID, String aExtUserId, String aUserName, int aColor) {
        location = aLocation;
        userID = aUserID;
        externalUserID = aExtUserId;
        name = aUserName;
        color = aColor;
    }

    /**
     * Update this Person from another Person object.
     * @param aPerson new Person object to update from
     */
    public void update(Person aPerson) {
        externalUserID = aPerson.externalUserID;
        name = aPerson.name;
        setLocation(aPerson.location);
        setGroupIDs(aPerson.groupIDs);
        // Color, portrait and ID are not updated
    }

    /**
     * Get the location of the person.
     * @return person's location
     */
    public Position getLocation() {
        if (location == null) {
            return null;
        } else {
            return new Position(location);
        }
    }

    /**
     * Set the person location.
     * @param aLocation new person location
     */
    public void setLocation(Position aLocation) {
        // Set location by clone or create
        if (aLocation == null) {
            location = null;
        } else if (location == null) {
            location = new Position(aLocation);
        } else {
            location.setPosition(aLocation);
        }
    }

    /**
     * To know if this person has a valid location.
     * @return true if the person has a valid location
     */
    public boolean hasLocation() {
        if (location != null) {
            return true;
        }
        return false;
    }

    /**
     * Get the User ID.
     * @return User ID
     */
    public String getUserID() {
        return userID;
    }

    /**
     * Get the external User ID.
     * @return external User ID
     */
    public String getExternalUserID() {
        return externalUserID;
    }

    /**
     * Get the name.
     * @return name
     */
    public String getName() {
        return name;
    }


    /**
     * Get the person portrait.
     * @return the portrait picture
     */
    public Bitmap getPortrait() {
        return portrait;
    }

    /**
     * Set the portrait Bitmap of this person.
     * @param aPortrait the portrait Bitmap
     */
    public void setPortrait(Bitmap aPortrait) {
        portrait = aPortrait;
    }

    /**
     * Get registered group IDs.
     * @return set of group IDs
     */
    public Set<Integer> getGroupIDs() {
        return groupIDs;
    }

    /**
     * Set the group IDs.
     * @param aGroupIDs new group IDs
     */
    public void setGroupIDs(Set<Integer> aGroupIDs) {
        if (aGroupIDs != null) {
            groupIDs = aGroupIDs;
        }
    }

    /**
     * Add a new group ID.
     * @param aGroupID new group ID
     * @return new size of the group IDs set
     */
    public int addGroupID(int aGroupID) {
        groupIDs.add(aGroupID);
        return groupIDs.size();
    }

    /**
     * Remove a group ID.
     * @param aGroupID group ID to remove
     * @return new size of the group IDs set
     */
    public int removeGroupID(int aGroupID) {
        groupIDs.remove(aGroupID);
        return groupIDs.size();
    }

    /**
     * Get the person color.
     * @return the person color
     */
    public int getColor() {
        return color;
    }

    @Override
    public String toString() {
        if (location != null) {
            return new StringBuilder(String.valueOf(name)).append("(*)").toString();
        } else {
            return name;
        }
    }
}
