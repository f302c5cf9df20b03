/*
 * Holds an account-details reply loaded as key=value Properties, keeping each reported field as a
 * string and building a storage quota once in the constructor. getToken returns the account name,
 * and RapidShareStorage.getTokenSource treats a non-empty name as proof that the login worked.
 * getRange returns the stored quota.
 */
package com.android.rapidshare;

import com.android.cloud.Range;
import com.android.cloud.TokenSource;

import java.util.Properties;

public class AccountDetails implements TokenSource
{
    /**
     * Raw strings straight from the reply; any key missing from the properties leaves its field
     * null.
     */
    private String accountId, isFa, name, serverTime, addTime, userName, directStart, country, mailFlags, language, jsConfig, email, rapids, billedUntil, nortUntil, curFiles, curSpace, maxSpaceGb, additionalSpaceGb;
    private Range quota;
    
    public AccountDetails(final Properties props) {
        accountId = props.getProperty("accountid");
        isFa = props.getProperty("isfa");
        name = props.getProperty("name");
        serverTime = props.getProperty("servertime");
        addTime = props.getProperty("addtime");
        userName = props.getProperty("username");
        directStart = props.getProperty("directstart");
        country = props.getProperty("country");
        mailFlags = props.getProperty("mailflags");
        language = props.getProperty("language");
        jsConfig = props.getProperty("jsconfig");
        email = props.getProperty("email");
        rapids = props.getProperty("rapids");
        billedUntil = props.getProperty("billeduntil");
        nortUntil = props.getProperty("nortuntil");
        curFiles = props.getProperty("curfiles");
        curSpace = props.getProperty("curspace");
        maxSpaceGb = props.getProperty("maxspacegb");
        additionalSpaceGb = props.getProperty("additionalspacegb");
        
        // Each number stays 0 when its property is missing or not a valid long, because parseLong
        // throws and the exception is swallowed; a reply without space fields gives a quota of 0
        // total and 0 used.
        long max = 0, cur = 0, add = 0;
        
        try {
            max = Long.parseLong(maxSpaceGb);
        } catch (final Exception e) {
        }
        try {
            cur = Long.parseLong(curSpace);
        } catch (final Exception e) {
        }
        try {
            add = Long.parseLong(additionalSpaceGb);
        } catch (final Exception e) {
        }
        
        // Total is max plus additional space (given in GB), in bytes, and used is curspace (given in
        // bytes); e.g. max 10, add 5 and cur 3 give 15 GB in total with 3 bytes used.
        quota = new Range((max + add) << 30, cur);
    }
    
    @Override
    public String getToken() {
        // The account name doubles as the token, so a null or empty name makes getTokenSource
        // reject the login.
        return name;
    }
    
    @Override
    public Range getRange() {
        return quota;
    }
    
}
