/*
 * Stand-in for the device's multi-user service ("multiuser"), which is the device maker's own and
 * served nowhere. It holds the users with their passwords and the logged-in user in memory, and
 * only the members that ThreatDetectionService calls.
 */
package com.zalvidor.emdk.multiuser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiUserManager
{
    private final Map<String, String> mPasswords;
    private String mActiveUser;
    private boolean mLocked = false;

    /* passwords: user name to password, kept and changed in place; activeUser: "" for none */
    public MultiUserManager(Map<String, String> passwords, String activeUser)
    {
        mPasswords = passwords;
        mActiveUser = activeUser;
    }

    public boolean isMultiUserEnabled()
    {
        return !mPasswords.isEmpty();
    }

    public List<String> getUsers()
    {
        return new ArrayList<String>(mPasswords.keySet());
    }

    public boolean setEncryptedPassword(String user, String password)
    {
        if (!mPasswords.containsKey(user))
        {
            return false;
        }
        mPasswords.put(user, password);
        return true;
    }

    public String getActiveUser()
    {
        return mActiveUser;
    }

    public boolean logout()
    {
        if (mActiveUser.isEmpty())
        {
            return false;
        }
        mActiveUser = "";
        return true;
    }

    public void lockNow()
    {
        mLocked = true;
    }

    public void resumeDevice()
    {
        mLocked = false;
    }
}
