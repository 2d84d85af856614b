/*
 * Reads a binary protobuf sign-in response from a stream and keeps the user's login, name, role,
 * site messages, API key and token for the getters. parse must succeed before the getters return
 * anything; until then they return null. The site list keeps the protobuf message type, which is
 * what User's five-argument constructor accepts.
 */
package com.ralnono.lbs.common.auth.login;

import com.ralnono.lbs.common.auth.entities.EUserRole;
import com.ralnono.lbs.common.loader.StreamParser;
import com.ralnono.lbs.common.utils.Log;
import com.ralnono.lbs.protocol.auth.response.proto.LoginResponseProto.LoginResponseMessage;
import com.ralnono.lbs.protocol.auth.response.proto.UserProto.SiteMessage;
import com.ralnono.lbs.protocol.auth.response.proto.UserProto.UserMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class LoginResponse implements StreamParser
{

    private String login;
    private String name;
    private List<SiteMessage> sites;
    private String firstAttribute;
    private String secondAttribute;
    private String thirdAttribute;
    private float numericAttribute;
    private EUserRole role;
    private String apiKey;
    private String token;

    /**
     * @return the login
     */
    public String getLogin()
    {
        return login;
    }

    /**
     * @return the role
     */
    public EUserRole getRole()
    {
        return this.role;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the sites
     */
    public List<SiteMessage> getSites()
    {
        return sites;
    }

    /**
     * @return the API key given at sign-in
     */
    public String getApiKey()
    {
        return apiKey;
    }

    /**
     * @return the token given at sign-in
     */
    public String getToken()
    {
        return token;
    }

    /**
     * @param aStream
     * @return true if the stream was parsed
     */
    @Override
    public boolean parse(InputStream aStream)
    {
        // Returns false when reading or decoding the stream throws; protobuf reports malformed
        // data as an IOException subtype, so that case is caught too, and because parseFrom fails
        // before any assignment the fields keep their earlier values.
        boolean lRet = false;
        try
        {
            LoginResponseMessage lResponse = LoginResponseMessage.parseFrom(aStream);
            UserMessage lUser = lResponse.getUser();
            apiKey = lResponse.getApiKey();
            token = lResponse.getToken();
            login = lUser.getLogin();
            name = lUser.getName();
            sites = lUser.getSitesList();

            // The numeric role goes through getFromValue, so an unknown code becomes DEFAULT
            // instead of failing the parse.
            role = EUserRole.getFromValue(lUser.getRole());

            firstAttribute = lUser.getFirstAttribute();
            secondAttribute = lUser.getSecondAttribute();
            thirdAttribute = lUser.getThirdAttribute();
            numericAttribute = lUser.getNumericAttribute();

            // Only logs each site as its id and label under the tag "pb"; it does not filter or
            // change the list.
            for (int i = 0; i < sites.size(); i++)
            {
                SiteMessage site = sites.get(i);
                Log.d("pb", site.getId() + "  - " + site.getLabel());
            }

            lRet = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return lRet;
    }

}
