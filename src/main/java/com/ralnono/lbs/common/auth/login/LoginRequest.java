/*
 * Turns sign-in credentials into the bytes of a protobuf login request for the loader's byte
 * source interface.
 */
package com.ralnono.lbs.common.auth.login;

import com.ralnono.lbs.common.loader.ByteDataSource;
import com.ralnono.lbs.common.utils.HashUtils;
import com.ralnono.lbs.protocol.auth.request.proto.LoginRequestProto.LoginRequestMessage;

public class LoginRequest implements ByteDataSource
{
    private String login = null;
    private String password = null;

    /**
     * Constructor
     *
     * @param aPseudoOrEmail
     * @param aPassWord
     */
    public LoginRequest(String aPseudoOrEmail, String aPassWord)
    {
        login = aPseudoOrEmail;
        password = aPassWord;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnono.lbs.common.loader.ByteDataSource#getBytes()
     */
    @Override
    public byte[] getBytes()
    {
        LoginRequestMessage.Builder request = LoginRequestMessage.newBuilder();

        // build password
        String lPassWord = HashUtils.md5Hex((login + "SALT_PLACEHOLDER" + password).getBytes());

        // The password is not sent as typed: the value set below is the hex MD5 of the login, a
        // fixed string and the password joined in that order, recomputed on each getBytes call.
        request.setLogin(login);
        request.setPassword(lPassWord);
        return request.build().toByteArray();
    }

}
