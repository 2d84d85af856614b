/*
 * Holds one site a user may reach, with the versions and languages it offers plus a chosen version
 * and language, and converts it to and from JSON. Instances come either from a protobuf site
 * message or from decode. encode writes only id, label, versions and langs, so a version and lang
 * chosen through the setters are not carried through an encode and decode round trip and come back
 * as 0 and null.
 */
package com.ralnono.lbs.common.auth.entities;

import com.ralnono.lbs.protocol.auth.response.proto.UserProto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Site
{
    private int id;
    private String label;
    private int version;
    private String lang;
    private List<Integer> versions;
    private List<String> langs;

    /**
     * Constructor
     *
     * @param aId
     * @param aLabel
     * @param aVersions
     * @param aLangs
     */
    public Site(int aId, String aLabel, List<Integer> aVersions, List<String> aLangs)
    {
        // The lists are kept by reference, so later changes the caller makes to aVersions or
        // aLangs show through this site and its encode output.
        id = aId;
        label = aLabel;
        versions = aVersions;
        langs = aLangs;
    }

    /**
     * Constructor
     *
     * @param aSite
     */
    public Site(UserProto.SiteMessage aSite)
    {
        id = aSite.getId();
        label = aSite.getLabel();
        versions = aSite.getVersionsList();
        langs = aSite.getLangsList();
    }

    /**
     * @return the id
     */
    public int getId()
    {
        return id;
    }

    /**
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @return the version
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(int version)
    {
        this.version = version;
    }

    /**
     * @return the lang
     */
    public String getLang()
    {
        return lang;
    }

    /**
     * @param lang the lang to set
     */
    public void setLang(String lang)
    {
        this.lang = lang;
    }

    /**
     * @return the langs
     */
    public List<String> getLangs()
    {
        return this.langs;
    }

    /**
     * Overrides
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Example: label "Main" with id 4 gives "Main - 4".
        return label + " - " + id;
    }

    /**
     * The keys written here must match the ones decode and the parse helpers read; a failing put
     * is printed and the partly filled object is still returned.
     */
    public JSONObject encode()
    {
        JSONObject lObj = new JSONObject();
        try
        {
            lObj.put("SITE_ID", id);
            lObj.put("SITE_LABEL", label);

            JSONArray lVersArray = new JSONArray();
            for (Integer lVers : versions)
            {
                lVersArray.put(lVers);
            }
            lObj.put("SITE_VERSIONS", lVersArray);

            JSONArray lLangArray = new JSONArray();
            for (String lLang : langs)
            {
                lLangArray.put(lLang);
            }

            lObj.put("SITE_LANGS", lLangArray);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return lObj;
    }

    /**
     * Returns null for a null input or when SITE_ID or SITE_LABEL is missing or of the wrong type;
     * problems in the version or language arrays do not make it fail, because the parse helpers
     * return whatever they collected.
     */
    public static Site decode(JSONObject aObj)
    {
        Site lSite = null;
        if (aObj != null)
        {
            try
            {
                int lId = aObj.getInt("SITE_ID");
                String lLabel = aObj.getString("SITE_LABEL");
                List<Integer> lVers = parseVersions(aObj);
                List<String> lLangs = parseLangs(aObj);
                lSite = new Site(lId, lLabel, lVers, lLangs);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return lSite;
    }

    /**
     * A missing SITE_VERSIONS key yields an empty list, and a bad element stops the loop, so [1,
     * 2, "x"] gives [1, 2].
     */
    private static List<Integer> parseVersions(JSONObject aObj)
    {
        List<Integer> lRet = new ArrayList<Integer>();
        try
        {
            JSONArray lVersArray = aObj.getJSONArray("SITE_VERSIONS");
            for (int i = 0; i < lVersArray.length(); ++i)
            {
                lRet.add(lVersArray.getInt(i));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return lRet;
    }

    /**
     * Same rules as parseVersions for SITE_LANGS: a missing key gives an empty list, and a failing
     * element cuts the list off at that index.
     */
    private static List<String> parseLangs(JSONObject aObj)
    {
        List<String> lRet = new ArrayList<String>();
        try
        {
            JSONArray lLangArray = aObj.getJSONArray("SITE_LANGS");
            for (int i = 0; i < lLangArray.length(); ++i)
            {
                lRet.add(lLangArray.getString(i));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return lRet;
    }
}
