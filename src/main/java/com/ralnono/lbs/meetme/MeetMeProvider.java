package com.ralnono.lbs.meetme;

import android.content.res.Resources;
import android.util.SparseArray;

import com.ralnono.lbs.proto.messages.location.meetme.MeetMeMessages;
import com.ralnono.lbs.common.RalnonoError;
import com.ralnono.lbs.common.loader.StreamParser;
import com.ralnono.lbs.location.ELocationModule;
import com.ralnono.lbs.location.ILbsModule;
import com.ralnono.lbs.location.InsLocation;
import com.ralnono.lbs.location.proto.RequestHolder;
import com.ralnono.lbs.location.proto.ResponseHolder;
import com.ralnono.lbs.meetme.api.GroupsResponseParser;
import com.ralnono.lbs.meetme.api.PersonsResponseParser;
import com.ralnono.lbs.meetme.api.GroupListParser;
import com.ralnono.lbs.meetme.api.GroupListResponseParser;
import com.ralnono.lbs.meetme.api.GroupsInfoParser;
import com.ralnono.lbs.meetme.api.CountParser;
import com.ralnono.lbs.meetme.api.NameParser;
import com.ralnono.lbs.meetme.api.IdParser;
import com.ralnono.lbs.meetme.api.NamedGroupsParser;
import com.ralnono.lbs.meetme.api.PersonsListParser;
import com.ralnono.lbs.meetme.api.GroupsProtoParser;
import com.ralnono.lbs.meetme.api.GroupStatusProtoParser;
import com.ralnono.lbs.meetme.api.MeetMeResponseParser;
import com.ralnono.lbs.meetme.requests.AbstractMeetMeRequest;
import com.ralnono.lbs.meetme.requests.ExtChangeStatusRequest;
import com.ralnono.lbs.meetme.requests.ExtConnectRequest;
import com.ralnono.lbs.meetme.requests.ExtJoinGroupRequest;
import com.ralnono.lbs.meetme.requests.ExtLeaveGroupsRequest;
import com.ralnono.lbs.meetme.requests.ExtRefreshGroupsRequest;
import com.ralnono.lbs.meetme.requests.InsChangeStatusRequest;
import com.ralnono.lbs.meetme.requests.InsConnectRequest;
import com.ralnono.lbs.meetme.requests.InsCreateGroupRequest;
import com.ralnono.lbs.meetme.requests.InsCreateTmpUserRequest;
import com.ralnono.lbs.meetme.requests.InsCreateUserRequest;
import com.ralnono.lbs.meetme.requests.InsGetGroupsRequest;
import com.ralnono.lbs.meetme.requests.InsJoinGroupRequest;
import com.ralnono.lbs.meetme.requests.InsLeaveGroupsRequest;
import com.ralnono.lbs.meetme.requests.InsRefreshGroupsRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is the MeetMe module.
 * 
 * It implements the Location Module interface and is in charge to connect to MeetMe server and get persons positions ready to be displayed by the MeetMe renderer.
 * 
 * The associated renderer of this component is created on the first call to getRenderer.
 * 
 * The module also fires events through the onMeetMeError function when there is a MeetMe service response error and the onPersonsReceived function when a ResponseHolder containing the list of persons from MeetMe has been received.
 */
public final class MeetMeProvider implements ILbsModule
{
	/** The connection status of this module.  */
	private volatile boolean connected = false;
	/** The MeetMe renderer (used to draw the persons). */
	private MeetMeRenderer renderer = null;
	/** The listener that will recieve events. */
	private IMeetMeListener listener = null;
	
	/** The groups of the current user. */
	private SparseArray<Group> groups = new SparseArray<Group>();
	/** The persons in the group of the current user. */
	private HashMap<String, Person> persons = new HashMap<String, Person>();
	/** ID of the current user. */
	private String userID = "";
	/** Name of the current user. */
	private String userName = "";
	
	/**
	 * Sets the listener for meetMe events.
	 * @param aListener The listener.
	 */
	public void setListener(IMeetMeListener aListener)
	{
		listener = aListener;
	}
	
	/**
	 * Gets the renderer of this module.
	 * The MeetMe renderer is the component that draws the persons on a map.
	 * @param aResources The resources from the Android Activity.
	 * @return The MeetMeRenderer instance for this MeetMe module.
	 * @see MeetMeRenderer
	 */
	public MeetMeRenderer getRenderer(Resources aResources)
	{
		if(renderer == null)
		{
			renderer = new MeetMeRenderer(aResources);
		}
		return renderer;
	}
	
	/**
	 * Gets the current user's name.
	 * @return The current user's name.
	 */
	public String getUserName()
	{
		return userName;
	}
	
	/**
	 * Get the connection status.
	 * @return The connection status.
	 */
	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * Gets the groups of the user.
	 * @return A copy of the groups, indexed by group ID.
	 */
	public SparseArray<Group> getGroups()
	{
		SparseArray<Group> copy = new SparseArray<Group>(groups.size());
		for(int i = 0; i < groups.size(); ++i)
		{
			copy.put(groups.keyAt(i), groups.valueAt(i));
		}
		return copy;
	}
	
	/**
	 * Gets a group of the user thanks to its ID.
	 * @param aGroupID Tne ID of the group.
	 * @return The group whose ID is aGroupID or null if this group does not exist.
	 */
	public Group getGroup(int aGroupID)
	{
		return groups.get(aGroupID);
	}
	
	/**
	 * Gets a group of the user thanks to its name.
	 * @param aName The name of the group.
	 * @return The group or null if this group does not exist.
	 */
	public Group getGroupByName(String aName)
	{
		Group group = null;
		if (aName != null)
		{
			for (int i = 0; i < groups.size(); i++)
			{
				if (aName.equals(groups.valueAt(i).getName()))
				{
					group = groups.valueAt(i); 
					break;
				}
			}
		}
		return group;
	}
	
	/**
	 * Gets a group of the user thanks to its external ID.
	 * @param aEventExtId The external ID of the group.
	 * @return The group or null if this group does not exist.
	 */
	public Group getGroup(String aEventExtId)
	{
		Group group = null;
		if (aEventExtId != null)
		{
			for (int i = 0; i < groups.size(); i++)
			{
				if (aEventExtId.equals(groups.valueAt(i).getExternalId()))
				{
					group = groups.valueAt(i); 
					break;
				}
			}
		}
		return group;
	}
	
	/**
	 * Gets the list of the IDs of the connected groups of the user.
	 * @return The list of IDs of connect groups. (status != DISCONNECTED).
	 */
	public List<Integer> getConnectedGroups()
	{
		List<Integer> list = new ArrayList<Integer>();
		for(int i = 0; i < groups.size(); ++i)
		{
			Group group = groups.valueAt(i);
			if(group.getUserStatus() != UserStatus.DISCONNECTED)
			{
				list.add(group.getID());
			}
		}
		return list;
	}
	
	/**
	 * Gets the list of the persons belonging to a group. 
	 * @param aGroupID The ID of the group to query the persons.
	 * @return A list of persons of this group.
	 */
	public List<Person> getPersonsFromGroup(int aGroupID)
	{
		List<Person> list = null;
		Group group = groups.get(aGroupID);
		if(group != null)
		{
			list = new ArrayList<Person>(group.getPersonIDs().size());
			for(String aUserID : group.getPersonIDs())
			{
				Person person = persons.get(aUserID);
				if(person != null)
				{
					list.add(person);
				}
			}
		}
		else
		{
			list = new ArrayList<Person>(0);
		}
		return list;
	}
	
	/**
	 * Gets the user's Ralnono ID.
	 * @return The Ralnono ID of the user.
	 */
	public String getUserID()
	{
		return userID;
	}

	
	// ////////////////////////////////////////////////////////////
	// ILbsModule
	// ////////////////////////////////////////////////////////////

	/**
	 * Gets the type of this module. 
	 * @return The type of this module. 
	 */
	@Override
	public ELocationModule getType()
	{
		return ELocationModule.MEETME;
	}

	/**
	 * Adds the query to retrieve the positions of the friends to the RequestHolder.
	 * @param aLocRequest The RequestHolder to which the request should be added.
	 * @return True if the request has been added, false if the user is not connected.
	 */
	@Override
	public boolean addLbsModuleRequest(RequestHolder aLocRequest)
	{
		boolean result = false;
		if(connected == true)
		{
			MeetMeMessages.MeetMeRequest.Builder builder = MeetMeMessages.MeetMeRequest.newBuilder();
			builder.setUserId(userID);
			aLocRequest.getRequest().setMeetMeRequest(builder);
			result = true;
		}
		return result;
	}
	
	/**
	 * Gets the response from the MeetMe service to parse it.
	 * @param aLocResponse The MeetMe service response.
	 */
	@Override
	public void setLbsResponse(ResponseHolder aLocResponse)
	{
		if(connected == true)
		{
			MeetMeResponseParser response = new MeetMeResponseParser();
			RalnonoError error = response.toRalnonoError(aLocResponse);
			if("XMLLNO".equals(error.getCode()))
			{
				syncGroupsAndPersons(response.getGroups(), response.getPersons());
				notifyRenderer();
			}
			else if(!"MODABSERR".equals(error.getCode()))
			{
				if(listener != null)
				{
					listener.onMeetMeError(error);
				}
			}
		}
	}
	
	/**
	 * Sets the user location. This is not used by this module, as it does not depend on the user location.
	 */
	@Override
	public void setLocation(InsLocation aLocation) {}
	
	/**
	 * Clears the module.
	 */
	@Override
	public void clear()
	{
		disconnect();
	}
	

	// ////////////////////////////////////////////////////////////
	// internals
	// ////////////////////////////////////////////////////////////
	
	/**
	 * Updates the group list.
	 * @param aGroups The groups to update
	 * @param aUpdateName If true, the existing groups keep their current user status.
	 */
	private void updateGroups(List<Group> aGroups, boolean aUpdateName)
	{
		// Manage disconnected groups
		List<Group> disconnected = new ArrayList<Group>(groups.size());
		for(int i = 0; i < groups.size(); ++i)
		{
			disconnected.add(groups.valueAt(i));
		}
		
		for(Group aGroup : aGroups)
		{
			Group group = groups.get(aGroup.getID());
			if(group == null)
			{
				groups.put(aGroup.getID(), aGroup);
			}
			else
			{
				if(aUpdateName == true)
				{
					aGroup.setUserStatus(group.getUserStatus());
				}
				if(aGroup.getName().length() == 0)
				{
					aGroup.setName(group.getName());
				}
				aGroup.setPersonIDs(group.getPersonIDs());
				group.update(aGroup);
				if(group.getUserStatus() == UserStatus.DISCONNECTED)
				{
					for(String personID : group.getPersonIDs())
					{
						Person person = persons.get(personID);
						if(person != null)
						{
							int remaining = person.removeGroupID(group.getID());
							if(remaining <= 0)
							{
								persons.remove(personID);
							}
						}
					}
					group.getPersonIDs().clear();
				}
				disconnected.remove(group);
			}
		}
		
		for(Group aGroup : disconnected)
		{
			aGroup.setUserStatus(UserStatus.DISCONNECTED);
		}
	}
	
	/**
	 * Manages the disconnection of a group.
	 * @param aGroup The group to disconnect.
	 */
	private void disconnectGroup(Group aGroup)
	{
		if(aGroup == null || aGroup.getUserStatus() == UserStatus.DISCONNECTED)
			return;
		
		aGroup.setUserStatus(UserStatus.DISCONNECTED);
		int usersCount = aGroup.getUsersCount() - 1;
		if(usersCount < 0)
		{
			usersCount = 0;
		}
		aGroup.setUsersCount(usersCount);
		for(String personID : aGroup.getPersonIDs())
		{
			Person person = persons.get(personID);
			if(person != null)
			{
				int remaining = person.removeGroupID(aGroup.getID());
				if(remaining <= 0)
				{
					persons.remove(personID);
				}
			}
		}
		aGroup.setPersonIDs(null);
	}
	
	/**
	 * Disconnects all the other groups.
	 * @param aID The ID of the group not to disconnect.
	 */
	private void disconnectOtherGroups(int aID)
	{
		for(int i = 0; i < groups.size(); ++i)
		{
			Group group = groups.valueAt(i);
			if(group.getID() != aID)
			{
				disconnectGroup(group);
			}
		}
	}
	
	/**
	 * Synchronizes groups and the persons of the current user.
	 * @param aGroups The new groups from the MeetMe service
	 * @param aPersons The new persons from the MeetMe service
	 */
	private void syncGroupsAndPersons(SparseArray<Group> aGroups, HashMap<String, Person> aPersons)
	{
		persons = aPersons;
		for(int i = 0; i < aGroups.size(); ++i)
		{
			Group group = aGroups.valueAt(i);
			Group myGroup = groups.get(group.getID());
			if(myGroup == null)
			{
				groups.put(group.getID(), group);
			}
			else
			{
				group.setName(myGroup.getName());
				group.setUserStatus(myGroup.getUserStatus());
				group.setExternalId(myGroup.getExternalId());
				myGroup.update(group);
				groups.put(myGroup.getID(), myGroup);
			}
		}
		if(listener != null)
		{
			SparseArray<Group> copyGroups = new SparseArray<Group>(groups.size());
			for(int i = 0; i < groups.size(); ++i)
			{
				copyGroups.put(groups.keyAt(i), groups.valueAt(i));
			}
			listener.onPersonsReceived(copyGroups, new HashMap<String, Person>(persons));
		}
	}
	
	/**
	 * Links persons to am Ralnono group.
	 * @param aGroup The group.
	 * @param aPersons The persons to link.
	 */
	private void linkPersonsToGroup(Group aGroup, List<Person> aPersons)
	{
		List<String> personIDs = new ArrayList<String>(aPersons.size());
		int groupID = aGroup.getID();
		for(Person person : aPersons)
		{
			Person oldPerson = persons.get(person.getUserID());
			if(oldPerson != null)
			{
				oldPerson.update(person);
				oldPerson.addGroupID(groupID);
			}
			else
			{
				person.addGroupID(groupID);
				persons.put(person.getUserID(), person);
			}
			personIDs.add(person.getUserID());
		}
		aGroup.setPersonIDs(personIDs);
	}

	/**
	 * Updates persons to draw to the MeetMe renderer.
	 */
	private void notifyRenderer()
	{
		if(renderer != null)
		{
			renderer.updatePersons(new ArrayList<Person>(persons.values()));
		}
	}
	
	/**
	 * Disconnects the user. This allows to connect logging to a different account.
	 */
	public void disconnect()
	{
		connected = false;
		groups = new SparseArray<Group>();
		persons = new HashMap<String, Person>();
		userID = "";
		userName = "";
		notifyRenderer();
	}
	
	// ////////////////////////////////////////////////////////////
	// MeetMe protocol
	// ////////////////////////////////////////////////////////////
	
	/**
	 * Requests for a connection to the MeetMe service.
	 * This function is asynchronous, the listener is notified when the request succeeds or fails.
	 * @param aListener Listener for when the request status changes.
	 * @param aLogin User login.
	 * @param aPassword User password.
	 * @return The request that has been sent (and is also sent to the listener).
	 */
	public AbstractMeetMeRequest requestConnection(IMeetMeRequestListener aListener, String aLogin, String aPassword)
	{
		InsConnectRequest request = new InsConnectRequest(this, aListener, aLogin, aPassword);
		request.start();
		return request;
	}
	
	/**
	 * Gives the server response to a connection request
	 * @param aRequest The original request
	 * @param aError The server response
	 */
	public void onConnectResult(InsConnectRequest aRequest, RalnonoError aError, StreamParser aContent)
	{
		boolean isOK = false;
		if("XMLLNO".equals(aError.getCode()) == true)
		{
			GroupsInfoParser response = (GroupsInfoParser)aContent;
			userID = response.getTitle();
			userName = response.getSubtitle();
			persons = new HashMap<String, Person>(0);
			updateGroups(response.getGroups(), false);
			connected = true;
			isOK = true;
			notifyRenderer();
		}
		aRequest.notifyListener(isOK, aError);
	}

	/**
	 * Requests for a temporary connection to the MeetMe service.
	 * This function is asynchronous, the listener is notified when the request succeeds or fails.
	 * @param aListener Listener for when the request status changes.
	 * @param aName User login.
	 * @return The request that has been sent (and is also sent to the listener).
	 */
	public AbstractMeetMeRequest requestTempConnection(IMeetMeRequestListener aListener, String aName)
	{
		InsCreateTmpUserRequest request = new InsCreateTmpUserRequest(this, aListener, aName);
		request.start();
		return request;
	}
	
	/**
	 * Gives the server response to a temporary connection request
	 * @param aRequest The original request
	 * @param aError The server response
	 */
	public void onTempConnectResult(InsCreateTmpUserRequest aRequest, RalnonoError aError, StreamParser aContent)
	{
		boolean isOK = false;
		
		if("XMLLNO".equals(aError.getCode()) == true)
		{
			NameParser response = (NameParser)aContent;
			userID = response.getName();
			userName = aRequest.getName();
			persons = new HashMap<String, Person>(0);
			connected = true;
			isOK = true;
			notifyRenderer();
		}
		aRequest.notifyListener(isOK, aError);
	}

	/**
	 * Requests for a registration to the MeetMe service.
	 * This function is asynchronous, the listener is notified when the request succeeds or fails.
	 * @param aListener Listener for when the request status changes.
	 * @param aLogin User login.
	 * @param aPassword User password.
	 * @param aName User name.
	 * @return The request that has been sent (and is also sent to the listener).
	 */
	public AbstractMeetMeRequest requestUserRegistration(IMeetMeRequestListener aListener, String aLogin, String aPassword, String aName)
	{
		InsCreateUserRequest request = new InsCreateUserRequest(this, aListener, aLogin, aPassword, aName);
		request.start();
		return request;
	}
	
	/**
	 * Gives the server response to a registration request
	 * @param aRequest The original request
	 * @param aError The server response
	 */
	public void onUserRegistrationResult(InsCreateUserRequest aRequest, RalnonoError aError, StreamParser aContent)
	{
		boolean isOK = false;
		
		if("XMLLNO".equals(aError.getCode()) == true)
		{
			IdParser response = (IdParser)aContent;
			userID = response.getId();
			userName = aRequest.getName();
			persons = new HashMap<String, Person>(0);
			connected = true;
			isOK = true;
			notifyRenderer();
		}
		aRequest.notifyListener(isOK, aError);
	}

	/**
	 * Requests for available groups.
	 * This function is asynchronous, the listener is notified when the request succeeds or fails.
	 * @param aListener The object to notify when request succeeds or fails.
	 * @return The request that has been sent (and is also sent to the listener).
	 */
	public AbstractMeetMeRequest requestGroups(IMeetMeRequestListener aListener)
	{
		InsGetGroupsRequest request = new InsGetGroupsRequest(this, aListener);
		request.start();
		return request;
	}
	
	/**
	 * Gives the server response to a groups request
	 * @param aRequest The original request
	 * @param aError The server response
	 */
	public void onGroupsResult(InsGetGroupsRequest aRequest, RalnonoError aError, StreamParser aContent)
	{
		boolean isOK = false;
		
		if("XMLLNO".equals(aError.getCode()) == true)
		{
			NamedGroupsParser response = (NamedGroupsParser)aContent;
			updateGroups(response.getGroups(), true);
			isOK = true;
		}
		aRequest.notifyListener(isOK, aError);
	}

	/**
	 * Requests for active groups.
	 * This function is asynchronous, the listener is notified when the request succeeds or fails.
	 * @param aListener Listener for when the request status changes.
	 * @return The request that has been sent (and is also sent to the listener).
	 */
	public AbstractMeetMeRequest requestActiveGroups(IMeetMeRequestListener aListener)
	{
		InsRefreshGroupsRequest request = new InsRefreshGroupsRequest(this, aListener, userID);
		request.start();
		return request;
	}
	
	/**
	 * Gives the server response to an active groups request
	 * @param aRequest The original request
	 * @param aError The server response
	 */
	public void onActiveGroupsResult(InsRefreshGroupsRequest aRequest, RalnonoError aError, StreamParser aContent)
	{
		boolean isOK = false;
		if("XMLLNO".equals(aError.getCode()) == true)
		{
			GroupStatusProtoParser response = (GroupStatusProtoParser)aContent;
			updateGroups(response.getGroups(), false);
			isOK = true;
			notifyRenderer();
		}
		aRequest.notifyListener(isOK, aError);
	}
	
	/**
	 * Requests group creation.
	 * This function is asynchronous, the listener is notified when the request succeeds or fails.
	 * @param aListener The object to notify when request succeeds or fails.
	 * @param aGroupName The group name.
	 * @param aGroupPassword The group password.
	 * @param aEndDate The group end date.
	 * @param aCloseDate The time in second when this group should close.
	 * @param aIsExclusive Should this group join be exclusive.
	 * @return The request that has been sent (and is also sent to the listener).
	 */
	public AbstractMeetMeRequest requestGroupCreation(IMeetMeRequestListener aListener,
													  String aGroupName,
													  String aGroupPassword,
													  long aEndDate,
													  long aCloseDate,
													  boolean aIsExclusive)
	{
		InsCreateGroupRequest request = new InsCreateGroupRequest(this, aListener, userID, aGroupName, aGroupPassword, aEndDate, aCloseDate, aIsExclusive);
		request.start();
		return request;
	}
	
	/**
	 * Gives the server response to a group creation request
	 * @param aRequest The original request
	 * @param aError The server response
	 */
	public void onGroupCreationResult(InsCreateGroupRequest aRequest, RalnonoError aError, StreamParser aContent)
	{
		boolean isOK = false;
		
		if("XMLLNO".equals(aError.getCode()) == true)
		{
			CountParser response = (CountParser)aContent;
			Group group = new Group(response.getCount(), aRequest.getGroupName(), 1/* user count */, null, UserStatus.VISIBLE, null);
			int id = group.getID();
			groups.put(id, group);
			if(aRequest.isExclusive())
			{
				disconnectOtherGroups(id);
			}
			isOK = true;
			notifyRenderer();
		}
		aRequest.notifyListener(isOK, aError);
	}
	
	/**
	 * Requests to join a group.
	 * This function is asynchronous, the listener is notified when the request succeeds or fails.
	 * @param aListener The object to notify when request succeeds or fails.
	 * @param aGroupID The id of the group.
	 * @param aGroupName The group name.
	 * @param aGroupPassword The group password.
	 * @param aIsExclusive Should this group join be exclusive.
	 * @return The request that has been sent (and is also sent to the listener).
	 */
	public AbstractMeetMeRequest requestJoinGroup(IMeetMeRequestListener aListener,
			  								 int aGroupID,
			  								 String aGroupName,
			  								 String aGroupPassword,
							  				 boolean aIsExclusive)
	{
		InsJoinGroupRequest request = new InsJoinGroupRequest(this, aListener, userID, aGroupID, aGroupName, aGroupPassword, aIsExclusive);
		request.start();
		return request;
	}
	
	/**
	 * Gives the server response to a join group request
	 * @param aRequest The original request
	 * @param aError The server response
	 */
	public void onJoinGroupResult(InsJoinGroupRequest aRequest, RalnonoError aError, StreamParser aContent)
	{
		boolean isOK = false;
		
		if("XMLLNO".equals(aError.getCode()) == true)
		{
			PersonsListParser response = (PersonsListParser)aContent;
			final int groupID = aRequest.getGroupID(); 
			Group group = new Group(groupID, aRequest.getGroupName(), response.getVersion(), null, UserStatus.VISIBLE, null);
			linkPersonsToGroup(group, response.getPersons());
			groups.put(group.getID(), group);
			if(aRequest.isExclusive())
			{
				disconnectOtherGroups(groupID);
			}
			isOK = true;
			notifyRenderer();
		}
		aRequest.notifyListener(isOK, aError);
	}
	
	/**
	 * Requests to leave some groups
	 * This function is asynchronous, the listener is notified when the request succeeds or fails.
	 * @param aListener The object to notify when request succeeds or fails.
	 * @param aGroupIDs The IDs of the groups to leave.
	 * @return The request that has been sent (and is also sent to the listener).
	 */
	public AbstractMeetMeRequest requestLeaveGroups(IMeetMeRequestListener aListener, int[] aGroupIDs)
	{
		InsLeaveGroupsRequest request = new InsLeaveGroupsRequest(this, aListener, userID, aGroupIDs);
		request.start();
		return request;
	}
	
	/**
	 * Gives the server response to a leave groups request
	 * @param aRequest The original request
	 * @param aError The server response
	 */
	public void onLeaveGroupsResult(InsLeaveGroupsRequest aRequest, RalnonoError aError, StreamParser aContent)
	{
		boolean isOK = false;
		
		if("XMLLNO".equals(aError.getCode()) == true)
		{
			GroupsProtoParser response = (GroupsProtoParser)aContent;
			updateGroups(response.getGroups(), false);
			int[] IDs = aRequest.getLeftGroupIDs();
			for(int id : IDs)
			{
				Group group = this.groups.get(id);
				disconnectGroup(group);
			}
			isOK = true;
			notifyRenderer();
		}
		aRequest.notifyListener(isOK, aError);
	}
	

	/**
	 * Request for user status change.
	 * This function is asynchronous, the listener is notified when the request succeeds or fails.
	 * @param aListener The object to notify when request succeeds or fails.
	 * @param aGroupIDs The IDs of the groups in which the status must be changed.
	 * @param aNewStatus The new status.
	 * @return The request that has been sent (and is also sent to the listener).
	 */
	public AbstractMeetMeRequest requestStatusChange(IMeetMeRequestListener aListener, int[] aGroupIDs, UserStatus aNewStatus)
	{
		InsChangeStatusRequest request = new InsChangeStatusRequest(this, aListener, userID, aGroupIDs, aNewStatus);
		request.start();
		return request;
	}
	
	/**
	 * Gives the server response to a change status request
	 * @param aRequest The original request
	 * @param aError The server response
	 */
	public void onStatusChangeResult(InsChangeStatusRequest aRequest, RalnonoError aError, StreamParser aContent)
	{
		boolean isOK = false;
		
		if("XMLLNO".equals(aError.getCode()) == true)
		{
			for(int id : aRequest.getGroupIDs())
			{
				Group group = groups.get(id);
				if(group != null)
				{
					group.setUserStatus(aRequest.getStatus());
				}
			}
			isOK = true;
		}
		aRequest.notifyListener(isOK, aError);
	}
	
	/**
	 * Requests for a connection to the MeetMe service.
	 * This function is asynchronous, the listener is notified when the request succeeds or fails.
	 * @param aListener Listener for when the request status changes.
	 * @param aUserExtID ID of the user in the external application.
	 * @param aUserName Name of the user in the external application.
	 * @param aEventExtIDs IDs of the calendar events.
	 * @return The request that has been sent (and is also sent to the listener).
	 */
	public AbstractMeetMeRequest requestExternalConnection(IMeetMeRequestListener aListener, String aUserExtID,
							String aUserName, List<String> aEventExtIDs) {
		AbstractMeetMeRequest request = new ExtConnectRequest(this, aListener, aUserExtID, aUserName, aEventExtIDs);
		request.start();
		return request;
	}
	
	/**
	 * Gives the server response to an external connection request.
	 * @param aRequest The original request
	 * @param aError The server response
	 */
	public void onExternalConnectResult(ExtConnectRequest aRequest, RalnonoError aError, StreamParser aContent)
	{
		boolean isOK = false;
		if("XMLLNO".equals(aError.getCode()) == true)
		{
			GroupsResponseParser response = (GroupsResponseParser)aContent;
			userID = response.getSessionId();
			userName = aRequest.getUserName();
			groups = response.getGroups();
			persons = new HashMap<String, Person>(0);
			connected = true;
			isOK = true;
			notifyRenderer();
		}
		aRequest.notifyListener(isOK, aError);
	}
	
	/**
	 * Requests to join a group.
	 * This function is asynchronous, the listener is notified when the request succeeds or fails.
	 * @param aListener The object to notify when request succeeds or fails.
	 * @param aEventExtID The external event ID of the group.
	 * @param aEventName The event name.
	 * @param aBeginDate The start date.
	 * @param aEndDate The end date.
	 * @param aIsExclusive Is the group exclusive?
	 * @return The request that has been sent (and is also sent to the listener).
	 */
	public AbstractMeetMeRequest requestExternalJoinGroup(IMeetMeRequestListener aListener,
			  								 String aEventExtID,
			  								 String aEventName,
			  								 long aBeginDate,
			  								 long aEndDate,
							  				 boolean aIsExclusive)
	{
		ExtJoinGroupRequest request = new ExtJoinGroupRequest(this, aListener, userID, aEventExtID, aEventName,
															aBeginDate,aEndDate,aIsExclusive);
		request.start();
		return request;
	}
	
	/**
	 * Gives the server response to a join group request
	 * @param aRequest The original request
	 * @param aError The server response
	 */
	public void onExternalJoinGroupResult(ExtJoinGroupRequest aRequest, RalnonoError aError, StreamParser aContent)
	{
		boolean isOK = false;
		
		if("XMLLNO".equals(aError.getCode()) == true)
		{
			PersonsResponseParser response = (PersonsResponseParser)aContent;
			final int groupID = response.getVersion();
			Group group = new Group(groupID, aRequest.getEventName(), response.getRefreshInterval(), aRequest.getEventID(), UserStatus.VISIBLE, null);
			linkPersonsToGroup(group, response.getPersons());
			groups.put(group.getID(), group);
			if(aRequest.isExclusive())
			{
				for(int i = 0; i < groups.size(); ++i)
				{
					Group oldGroup = groups.valueAt(i);
					if(oldGroup.getID() != groupID)
					{
						disconnectGroup(oldGroup);
					}
				}
			}
			isOK = true;
			notifyRenderer();
		}
		aRequest.notifyListener(isOK, aError);
	}
	
	/**
	 * Requests to leave external groups.
	 * This function is asynchronous, the listener is notified when the request succeeds or fails.
	 * @param aListener The object to notify when request succeeds or fails.
	 * @param aGroupIDs The IDs of the groups to leave.
	 * @param aEventExtIDs The IDs of the calendar events corresponding to the groups to leave.
	 * @return The request that has been sent (and is also sent to the listener).
	 */
	public AbstractMeetMeRequest requestExternalLeaveGroups(IMeetMeRequestListener aListener, int[] aGroupIDs,
										List<String> aEventExtIDs) {
		AbstractMeetMeRequest request = new ExtLeaveGroupsRequest(this, aListener, userID, aGroupIDs, aEventExtIDs);
		request.start();
		return request;
	}
	
	/**
	 * Gives the server response to an external leave groups request
	 * @param aRequest The original request
	 * @param aError The server response
	 */
	public void onExternalLeaveGroupsResult(ExtLeaveGroupsRequest aRequest, RalnonoError aError, StreamParser aContent)
	{
		boolean isOK = false;
		
		if("XMLLNO".equals(aError.getCode()) == true)
		{
			GroupListParser response = (GroupListParser)aContent;
			updateGroups(response.getGroups(), false);
			int[] IDs = aRequest.getLeftGroupIDs();
			for(int id : IDs)
			{
				Group group = this.groups.get(id);
				disconnectGroup(group);
			}
			isOK = true;
			notifyRenderer();
		}
		aRequest.notifyListener(isOK, aError);
	}
	
	/**
	 * Requests for external groups.
	 * This function is asynchronous, the listener is notified when the request succeeds or fails.
	 * @param aListener Listener for when the request status changes.
	 * @param aEventExtIDs The IDs of the calendar events corresponding to the groups to refresh.
	 * @return The request that has been sent (and is also sent to the listener).
	 */
	public AbstractMeetMeRequest requestExternalGroups(IMeetMeRequestListener aListener, List<String> aEventExtIDs)
	{
		AbstractMeetMeRequest request = new ExtRefreshGroupsRequest(this, aListener, userID, aEventExtIDs);
		request.start();
		return request;
	}
	
	/**
	 * Gives the server response to a request for external groups
	 * @param aRequest The original request
	 * @param aError The server response
	 */
	public void onExternalGroupsResult(ExtRefreshGroupsRequest aRequest, RalnonoError aError, StreamParser aContent)
	{
		boolean isOK = false;
		if("XMLLNO".equals(aError.getCode()) == true)
		{
			GroupListResponseParser response = (GroupListResponseParser)aContent;
			updateGroups(response.getGroups(), false);
			isOK = true;
			notifyRenderer();
		}
		aRequest.notifyListener(isOK, aError);
	}
	

	/**
	 * Requests a user status change for external groups.
	 * This function is asynchronous, the listener is notified when the request succeeds or fails.
	 * @param aListener The object to notify when request succeeds or fails.
	 * @param aGroupIDs The IDs of the groups in which the status must be changed.
	 * @param aNewStatus The new status.
	 * @return The request that has been sent (and is also sent to the listener).
	 */
	public AbstractMeetMeRequest requestExternalStatusChange(IMeetMeRequestListener aListener, int[] aGroupIDs,
										UserStatus aNewStatus) {
		AbstractMeetMeRequest request = new ExtChangeStatusRequest(this, aListener, userID, aGroupIDs, aNewStatus);
		request.start();
		return request;
	}
	
	/**
	 * Gives the server response to a change status request
	 * @param aRequest The original request
	 * @param aError The server response
	 */
	public void onExternalStatusChangeResult(ExtChangeStatusRequest aRequest, RalnonoError aError, StreamParser aContent)
	{
		boolean isOK = false;		
		if("XMLLNO".equals(aError.getCode()) == true)
		{
			for(int id : aRequest.getChangedGroupIDs())
			{
				Group group = groups.get(id);
				if(group != null)
				{
					group.setUserStatus(aRequest.getStatus());
				}
			}
			isOK = true;
		}
		aRequest.notifyListener(isOK, aError);
	}
}
