/*
 * Holds a user's login and password together with a role and a site list for each server type,
 * plus a current server that picks which role the permission checks consult. A user is built
 * either from a sign-in result, which fills the role and sites for one server, or empty and then
 * filled by decode or the setters. encode and decode store it as JSON with the login, the password
 * and one nested object per server type (DEV, TEST, PROD) that has a role; the current server is
 * not written, so a decoded user starts on PROD. Each permission method looks up the role for the
 * current server and delegates to EUserRole, answering false when that server has no role.
 */
package com.ralnono.lbs.common.auth.entities;

import com.ralnono.lbs.common.init.InitProvider.EServerType;
import com.ralnono.lbs.protocol.auth.response.proto.UserProto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User
{

    private String login;
    private String password;
    /**
     * Role for each server type; a server absent from this map has no role, which getRole reports
     * as null and the permission checks treat as no access.
     */
    private HashMap<EServerType, EUserRole> roles;

    /**
     * Site lists for each server type, filled separately from roles; encodeServer writes a
     * server's sites only when that server also has a role.
     */
    private HashMap<EServerType, List<Site>> sitesByServer;
    /**
     * Stays PROD for users built with the two-argument constructor; the five-argument constructor
     * replaces it with its server argument.
     */
    private EServerType server = EServerType.PROD;

    /**
     * Constructor
     * 
     * @param aLogin
     * @param aPassWord
     * @param aRole
     * @param aServer
     * @param aSites
     */
    public User(String aLogin, String aPassWord, EUserRole aRole, EServerType aServer, List<UserProto.SiteMessage> aSites)
    {
        super();
        this.login = aLogin;
        this.password = aPassWord;
        this.server = aServer;

        this.roles = new HashMap<EServerType, EUserRole>();
        roles.put(aServer, aRole);

        // Each site message becomes a Site, and both the role and this list are registered only
        // under aServer, leaving the other server types empty.
        List<Site> lSiteList = new ArrayList<Site>();
        for (UserProto.SiteMessage site : aSites)
        {
            lSiteList.add(new Site(site));
        }

        this.sitesByServer = new HashMap<EServerType, List<Site>>();
        sitesByServer.put(aServer, lSiteList);

    }

    /**
     * Constructor
     * 
     * @param aLogin
     * @param aPassWord
     */
    public User(String aLogin, String aPassWord)
    {
        super();
        this.login = aLogin;
        this.password = aPassWord;

        this.roles = new HashMap<EServerType, EUserRole>();
        this.sitesByServer = new HashMap<EServerType, List<Site>>();
    }

    /**
     * @return the login
     */
    public String getEmail()
    {
        return this.login;
    }

    /**
     * @return the password
     */
    public String getPassword()
    {
        return this.password;
    }

    /**
     * @param aPassword the encrypted password
     */
    public void setPassWord(String aPassword)
    {
        this.password = aPassword;
    }

    /**
     * @return the role
     */
    public EUserRole getRole(EServerType aServer)
    {
        // Returns null, not DEFAULT, when the map exists but has no entry for aServer; the DEFAULT
        // branch applies only if roles is null.
        return roles != null ? this.roles.get(aServer) : EUserRole.DEFAULT;
    }

    public void setRole(EServerType aServer, EUserRole aRole)
    {
        if (roles != null)
        {
            this.roles.put(aServer, aRole);
        }
    }

    /**
     * @return the server
     */
    public EServerType getServer()
    {
        return this.server;
    }

    /**
     * @param aServerType the server to set
     */
    public void setServer(EServerType aServerType)
    {
        this.server = aServerType;
    }

    /**
     * @return the sites
     */
    public List<Site> getSites(EServerType aServer)
    {
        // Never returns null: a null server or a server without sites gives a fresh empty list,
        // and changes made to that list are not stored.
        List<Site> lSites = null;
        if (sitesByServer != null && aServer != null)
        {
            lSites = sitesByServer.get(aServer);
        }
        return lSites != null ? lSites : new ArrayList<Site>();
    }

    /**
     * @param aSites the sites to set
     */
    public void setSites(EServerType aServer, List<Site> aSites)
    {
        if (sitesByServer != null)
        {
            sitesByServer.put(aServer, aSites);
        }
    }

    /**
     * Uses the current server field, so setServer changes the answer; for example a user who is
     * ADMIN on DEV and CLIENT on PROD gets true only after setServer(DEV).
     */
    public boolean hasAccessToFingerprint()
    {
        if (roles != null && server != null && roles.get(server) != null)
        {
            return roles.get(server).hasAccessToFingerprint();
        }
        return false;
    }

    /**
     * @return
     * @see com.ralnono.lbs.common.auth.entities.EUserRole#hasAccessToLocation()
     */
    public boolean hasAccessToLocation()
    {
        return this.roles.get(this.server) != null && this.roles.get(this.server).hasAccessToLocation();
    }

    /**
     * @return
     * @see com.ralnono.lbs.common.auth.entities.EUserRole#hasAccessToMeetme()
     */
    public boolean hasAccessToMeetme()
    {
        return this.roles.get(this.server) != null && this.roles.get(this.server).hasAccessToMeetme();
    }

    /**
     * @return
     * @see com.ralnono.lbs.common.auth.entities.EUserRole#hasAccessToCatalog()
     */
    public boolean hasAccessToCatalog()
    {
        return this.roles.get(this.server) != null && this.roles.get(this.server).hasAccessToCatalog();
    }

    /**
     * @return
     * @see com.ralnono.lbs.common.auth.entities.EUserRole#hasAccessToAdvancedSettings()
     */
    public boolean hasAccessToAdvancedSettings()
    {
        return this.roles.get(this.server) != null && this.roles.get(this.server).hasAccessToAdvancedSettings();
    }

    /**
     * @return
     * @see com.ralnono.lbs.common.auth.entities.EUserRole#hasAccessToSettings()
     */
    public boolean hasAccessToSettings()
    {
        return this.roles.get(this.server) != null && this.roles.get(this.server).hasAccessToSettings();
    }

    /**
     * @return
     * @see com.ralnono.lbs.common.auth.entities.EUserRole#hasAccessToMeasures()
     */
    public boolean hasAccessToMeasures()
    {
        return this.roles.get(this.server) != null && this.roles.get(this.server).hasAccessToMeasures();
    }

    /**
     * @return
     * @see com.ralnono.lbs.common.auth.entities.EUserRole#hasAccessToFingerprintAdvancedSettings()
     */
    public boolean hasAccessToFingerprintAdvancedSettings()
    {
        return this.roles.get(this.server) != null && this.roles.get(this.server).hasAccessToFingerprintAdvancedSettings();
    }

    /**
     * Overrides
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return String.valueOf(this.login);
    }

    /**
     * encode user into a JSONObject
     * 
     * @return
     */
    public JSONObject encode()
    {
        JSONObject lObj = new JSONObject();
        try
        {

            lObj.put("USER_LOGIN", login);
            lObj.put("USER_PASSWORD", password);

            // Each server block is keyed by the server type's toString() and added only when
            // encodeServer returns non-null, that is when that server has a role; decodeServer
            // reads the same keys.
            JSONObject lDevObj = encodeServer(EServerType.DEV);
            if (lDevObj != null)
            {
                lObj.put(EServerType.DEV.toString(), lDevObj);
            }

            JSONObject lTestObj = encodeServer(EServerType.TEST);
            if (lTestObj != null)
            {
                lObj.put(EServerType.TEST.toString(), lTestObj);
            }

            JSONObject lProdObj = encodeServer(EServerType.PROD);
            if (lProdObj != null)
            {
                lObj.put(EServerType.PROD.toString(), lProdObj);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();

        }

        return lObj;
    }

    /**
     * Returns null when the server has no role; otherwise an object with the numeric role code,
     * plus USER_SITES only if a list was stored for that server, so an empty list is written as []
     * while a missing list leaves the key out.
     */
    private JSONObject encodeServer(EServerType aServer)
    {
        JSONObject lObj = null;
        try
        {
            EUserRole lRole = roles.get(aServer);
            if (lRole != null)
            {
                lObj = new JSONObject();
                lObj.put("USER_ROLES", roles.get(aServer).getValue());

                JSONArray lSitesArray = new JSONArray();
                List<Site> lSites = sitesByServer.get(aServer);
                if (lSites != null)
                {
                    for (Site lSite : sitesByServer.get(aServer))
                    {
                        lSitesArray.put(lSite.encode());
                    }
                    lObj.put("USER_SITES", lSitesArray);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return lObj;
    }

    /**
     * Returns null if aValue is not valid JSON or lacks USER_LOGIN or USER_PASSWORD; after those
     * two are read, failures inside one server block are caught there and do not affect the other
     * blocks or the returned user.
     */
    public static User decode(String aValue)
    {
        User lRet = null;
        try
        {
            JSONObject lObj = new JSONObject(aValue);
            String lLogin = lObj.getString("USER_LOGIN");
            String lPassword = lObj.getString("USER_PASSWORD");
            lRet = new User(lLogin, lPassword);

            decodeServer(EServerType.DEV, lObj, lRet);
            decodeServer(EServerType.TEST, lObj, lRet);
            decodeServer(EServerType.PROD, lObj, lRet);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return lRet;
    }

    /**
     * The role is stored before the site array is read, so a block with USER_ROLES but no
     * USER_SITES, as encodeServer writes for a server without sites, keeps its role and gets no
     * site list; a missing or non-numeric USER_ROLES leaves that server without a role.
     */
    private static void decodeServer(EServerType aServer, JSONObject aObj, User aUserOut)
    {
        try
        {
            if (!aObj.isNull(aServer.toString())) // check to avoid exception during json decoding
            {
                JSONObject lObj = aObj.getJSONObject(aServer.toString());
                if (lObj != null)
                {
                    int lIntRole = lObj.getInt("USER_ROLES");
                    // An unknown code such as 9 becomes DEFAULT through getFromValue.
                    EUserRole lRole = EUserRole.getFromValue(lIntRole);
                    aUserOut.roles.put(aServer, lRole);
                    JSONArray lSitesArray = lObj.getJSONArray("USER_SITES");
                    if (lSitesArray != null)
                    {
                        List<Site> lSites = new ArrayList<Site>();
                        for (int i = 0; i < lSitesArray.length(); ++i)
                        {
                            JSONObject lSitesObj = lSitesArray.getJSONObject(i);
                            Site lSite = Site.decode(lSitesObj);
                            // Entries that Site.decode rejects are dropped, so the list may be
                            // shorter than the JSON array; a non-object entry throws and loses the
                            // whole site list for this server.
                            if (lSite != null)
                            {
                                lSites.add(lSite);
                            }
                        }
                        aUserOut.sitesByServer.put(aServer, lSites);
                    }
                }
            }

        }
        catch (JSONException lE)
        {
            lE.printStackTrace();
        }

    }

}
