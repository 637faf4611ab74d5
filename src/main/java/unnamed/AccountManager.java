/*
 * Manages the signed-in account's list of switchable services and the requests behind it: a quick
 * login, a full list fetch, and a per-service on/off change. Each request gets an encrypted or
 * plain query from Account state and sends it as an HTTP GET under PlatformInfo.getServerUrl(). It
 * reads the JSON reply and returns a MessageInfo whose code is 0 on success. fastLogin and
 * fetchAllServices both rebuild the shared services Vector through updateServiceList, and both
 * record lastLoginUin, which isLoggedInUinValid compares with the cached user. setMain must be
 * called before fastLogin, because the login query reads the token and secret screens through
 * main.
 */
package unnamed;

import java.util.Vector;

import com.tencent.token.PlatformInfo;

public final class AccountManager
{

    /**
     * Lazily created single instance. getInstance creates it on first call and returns the same
     * object after that.
     */
    private static AccountManager instance = null;
    /**
     * Uin recorded after the last successful fastLogin or fetchAllServices. It stays 0 until then,
     * so isLoggedInUinValid is false before any load.
     */
    private long lastLoginUin = 0L;
    /**
     * ItemNode entries in display order, filled only by updateServiceList through addService.
     */
    private Vector services = null;
    private MainScreen main = null;
    /**
     * Set by updateServiceList to id_fixed_svc_cnt + 1, which counts the inserted fixed entry as
     * well.
     */
    private int confCount = 0;

    public static AccountManager getInstance()
    {
        if(instance == null)
            instance = new AccountManager();
        return instance;
    }

    private AccountManager()
    {
        services = new Vector();
    }

    /**
     * Must be set before fastLogin, because buildLoginQuery reads tokenScreen and secretScreen through
     * it.
     */
    public final void setMain(MainScreen screen)
    {
        main = screen;
    }

    public final int getServiceCount()
    {
        return services.size();
    }

    public final int getConfCount()
    {
        return confCount;
    }

    /**
     * Returns null for an index outside 0..size-1, so callers such as setServiceStatusById can
     * turn a bad index into an error code.
     */
    public final ItemNode getService(int index)
    {
        int i = getServiceCount();
        if(index >= 0 && index < i)
            return (ItemNode)services.elementAt(index);
        else
            return null;
    }

    /**
     * True only while the cached user's uin equals the one recorded by the last successful login
     * or list fetch, and the list holds at least one entry.
     */
    public final boolean isLoggedInUinValid()
    {
        AccountInfo user = Account.getInstance().getCachedUser();
        if(user != null)
        {
            if(user.uin == lastLoginUin && getServiceCount() > 0)
                return true;
        }
        return false;
    }

    /**
     * Builds the fastLogin data parameter: a JSON object holding the secret screen's numeric code,
     * the current six-digit code and the bound uin (0 if no current user), encrypted by
     * Account.encryptToHex. Returns null if the JSON cannot be built.
     */
    private String buildLoginQuery()
    {
        Account account = Account.getInstance();
        long l = 0L;
        AccountInfo user = account.getCurrentUser();
        if(user != null)
            l = user.uin;
        // Refreshing first makes getDigitString reflect the current time window instead of a stale
        // one.
        main.tokenScreen.refreshTime();
        String s = main.tokenScreen.getDigitString();
        JSONObject jsonobject = new JSONObject();
        try
        {
            jsonobject.put("tkn_seq", String.valueOf(main.secretScreen.getNumericCode()));
            jsonobject.put("code", s);
            jsonobject.put("login_uin", l);
            jsonobject.put("data_bitmap", 1);
            jsonobject.put("pm", "");
            jsonobject.put("ps", "");
            jsonobject.put("pr", "");
        }
        catch(JSONException jsonexception)
        {
            return null;
        }
        return account.encryptToHex(jsonobject.toString().getBytes());
    }

    /**
     * Starts a fresh session, then logs in quickly. Key exchange failure returns that result
     * unchanged. A null query gives code 1, and a failed fetch copies HttpFetcher.info. A non-zero
     * server err gives 114 with the server's info text. A failed user selection returns that
     * result, and a bad service list gives 5. A JSONException whose message contains "web
     * authentication redirect" gives 6, and other exceptions give 5.
     */
    public final MessageInfo fastLogin()
    {
        MessageInfo messageinfo = new MessageInfo();
        Account account = Account.getInstance();
        // Clearing the session before exchangeKey makes the request use the session id from this
        // exchange, not an earlier one.
        account.clearSession();
        MessageInfo keyResult = account.exchangeKey();
        if(keyResult.isSuccess() == false)
            return keyResult;
        String s;
        if((s = buildLoginQuery()) == null)
        {
            messageinfo.set(1, "encQuickQueryData failed", null);
            return messageinfo;
        }
        HttpFetcher httpclient = new HttpFetcher();
        String s1 = (new StringBuffer("?sess_id=")).append(account.sessionId).append("&data=").append(s).toString();
        byte response[] = null;
        if((response = httpclient.fetch((new StringBuffer(String.valueOf(PlatformInfo.getServerUrl()))).append("/cn/mbtoken3/mbtoken3_fast_login").append(s1).toString())) == null)
        {
            messageinfo.copyFrom(httpclient.info);
            return messageinfo;
        }
        try
        {
            JSONObject jsonobject = new JSONObject(new String(response, "UTF-8"));
            int i = jsonobject.getInt("err");
            if(i != 0)
            {
                String s2 = jsonobject.getString("info");
                messageinfo.set(114, (new StringBuffer("server response errcode=")).append(i).toString(), s2);
                return messageinfo;
            }
            JSONArray jsonarray = jsonobject.getJSONArray("uinlist");
            long l = jsonobject.getLong("login_uin");
            // Chooses the current user from uinlist and the server's login_uin. Only when that
            // succeeds is the service list replaced and lastLoginUin updated.
            MessageInfo userResult = account.setCurrentUserByUin(jsonarray, l, 100L);
            if(userResult.isSuccess())
            {
                JSONArray safeServices;
                if(updateServiceList(safeServices = jsonobject.getJSONArray("safe_svc"), jsonobject.getInt("id_fixed_svc_cnt")) == false)
                {
                    messageinfo.set(5, (new StringBuffer("update conf list failed:")).append(safeServices.toString()).toString(), null);
                    return messageinfo;
                }
                lastLoginUin = l;
                // Only the code is set on success. The message fields keep whatever a new
                // MessageInfo holds.
                messageinfo.code = 0;
            } else
            {
                return userResult;
            }
        }
        catch(JSONException jsonexception)
        {
            if(jsonexception.getMessage().toLowerCase().indexOf("web authentication redirect") != -1)
            {
                messageinfo.set(6, (new StringBuffer("JSONException:")).append(jsonexception.getMessage()).toString(), null);
                return messageinfo;
            } else
            {
                messageinfo.set(5, (new StringBuffer("JSONException:")).append(jsonexception.getMessage()).toString(), null);
                return messageinfo;
            }
        }
        catch(Exception exception)
        {
            messageinfo.set(5, (new StringBuffer("Exception:")).append(exception.getMessage()).toString(), null);
            return messageinfo;
        }
        return messageinfo;
    }

    /**
     * Tries once more only when Account.recoverFromCode accepts the server error that fetchAllServices
     * left in messageinfo. That value is set only when the server answered with err != 0.
     */
    public final MessageInfo refreshServices()
    {
        // messageinfo carries the raw server err out of the first call. It stays unset for local,
        // network or parse failures, so those are never retried.
        MessageInfo messageinfo = new MessageInfo();
        MessageInfo result = fetchAllServices(messageinfo);
        if(result.isSuccess())
            return result;
        if(Account.getInstance().recoverFromCode(messageinfo.code))
            result = fetchAllServices(messageinfo);
        return result;
    }

    /**
     * Unlike setServiceStatusById, this skips the range and busy checks and does not retry on a
     * server error.
     */
    public final MessageInfo setServiceStatus(ItemNode itemnode, boolean flag)
    {
        return setServiceStatusInternal(itemnode, flag, new MessageInfo());
    }

    public final MessageInfo setServiceStatusById(int i, boolean flag)
    {
        MessageInfo messageinfo = new MessageInfo();
        ItemNode itemnode;
        if((itemnode = getService(i)) == null)
        {
            messageinfo.set(1, null, null);
            return messageinfo;
        }
        // A request already in flight for this item makes the call return 101 without sending
        // anything.
        if(itemnode.busy)
        {
            messageinfo.set(101, null, null);
            return messageinfo;
        }
        MessageInfo retryInfo = new MessageInfo();
        messageinfo = setServiceStatusInternal(itemnode, flag, retryInfo);
        // Retries once with the same item and value when Account accepts the raw server err
        // written into retryInfo by the first attempt.
        if(messageinfo.isSuccess() == false && Account.getInstance().recoverFromCode(retryInfo.code))
            messageinfo = setServiceStatusInternal(itemnode, flag, retryInfo);
        return messageinfo;
    }

    /**
     * busy marks the item for the length of the request. The item's value changes only
     * after the server confirms.
     */
    private MessageInfo setServiceStatusInternal(ItemNode itemnode, boolean flag, MessageInfo messageinfo)
    {
        itemnode.busy = true;
        MessageInfo result = sendServiceStatus(itemnode, flag, messageinfo);
        itemnode.busy = false;
        if(result.isSuccess())
            itemnode.value = flag;
        return result;
    }

    /**
     * Resolves the user for an authenticated request. Without a current user it sets 103 and
     * returns null. A cached user is returned at once with code 0. Otherwise refreshUserToken is
     * tried: on failure its result is copied and null is returned, and on success the newly cached
     * user is returned.
     */
    private static AccountInfo checkBindUser(MessageInfo messageinfo)
    {
        messageinfo.reset();
        Account account = Account.getInstance();
        AccountInfo userinfo = null;
        if((userinfo = account.getCurrentUser()) == null)
        {
            messageinfo.set(103, "there is no user bind", null);
            return null;
        }
        if((userinfo = account.getCachedUser()) != null)
        {
            messageinfo.code = 0;
            return userinfo;
        }
        MessageInfo tokenResult = account.refreshUserToken();
        if(tokenResult.isSuccess() == false)
        {
            messageinfo.copyFrom(tokenResult);
            return null;
        } else
        {
            userinfo = account.getCachedUser();
            return userinfo;
        }
    }

    /**
     * Rebuilds the list as the first i server entries, then one fixed entry with enabled false,
     * then the rest. Example: 5 entries with i = 2 give e0, e1, fixed, e2, e3, e4, and confCount
     * 3. An empty array leaves the list empty but still returns true.
     */
    private boolean updateServiceList(JSONArray jsonarray, int i)
    {
        // The list is cleared before parsing. A JSONException partway through returns false and
        // leaves only the entries added so far.
        services.removeAllElements();
        confCount = i + 1;
        jsonarray.length();
        try
        {
            if(jsonarray != null && jsonarray.length() > 0)
            {
                for(int j = 0; j < i; j++)
                {
                    JSONObject jsonobject = jsonarray.getJSONObject(j);
                    ItemNode itemnode;
                    (itemnode = new ItemNode()).load(jsonobject);
                    addService(itemnode);
                }

                // a fixed, non-switchable entry follows the fixed services
                ItemNode passwordItem;
                (passwordItem = new ItemNode()).name = "\u4FEE\u6539\u5BC6\u7801";
                passwordItem.enabled = false;
                addService(passwordItem);
                for(int k = i; k < jsonarray.length(); k++)
                {
                    JSONObject entry = jsonarray.getJSONObject(k);
                    ItemNode item;
                    (item = new ItemNode()).load(entry);
                    addService(item);
                }
            }
            return true;
        }
        catch(JSONException jsonexception)
        {
            return false;
        }
    }

    /**
     * Downloads every service for the bound uin using the current session id. On a non-zero err it
     * returns 108 with the server's info text and writes the raw err into messageinfo for
     * refreshServices' retry check. On success it replaces the list and records the uin.
     */
    private MessageInfo fetchAllServices(MessageInfo messageinfo)
    {
        MessageInfo result = new MessageInfo();
        AccountInfo userinfo;
        if((userinfo = checkBindUser(result)) == null)
            return result;
        HttpFetcher httpclient = new HttpFetcher();
        String s = (new StringBuffer("?uin=")).append(userinfo.uin).append("&sess_id=").append(Account.getInstance().sessionId).toString();
        byte response[] = null;
        if((response = httpclient.fetch((new StringBuffer(String.valueOf(PlatformInfo.getServerUrl()))).append("/cn/mbtoken3/mbtoken3_get_all_services").append(s).toString())) == null)
        {
            result.copyFrom(httpclient.info);
            return result;
        }
        // A response counts as session activity whatever it contains, so the session time is
        // updated before parsing.
        Account.getInstance().touchSessionTime();
        try
        {
            JSONObject jsonobject = new JSONObject(new String(response, "UTF-8"));
            long l = jsonobject.getLong("uin");
            int i = jsonobject.getInt("err");
            // A reply for another uin is rejected with code 1 before err is looked at, so the list
            // is never filled with another account's data.
            if(l != userinfo.uin)
            {
                result.set(1, (new StringBuffer("uin not match=")).append(l).append(":").append(userinfo.uin).toString(), null);
                return result;
            }
            if(i != 0)
            {
                String s1 = jsonobject.getString("info");
                result.set(108, s1, s1);
                messageinfo.set(i, null, null);
                return result;
            }
            JSONArray jsonarray = jsonobject.getJSONArray("data");
            if(updateServiceList(jsonarray, jsonobject.getInt("id_fixed_svc_cnt")) == false)
            {
                result.set(5, (new StringBuffer("update conf list failed:")).append(jsonarray.toString()).toString(), null);
                return result;
            }
            lastLoginUin = userinfo.uin;
            result.code = 0;
        }
        catch(JSONException jsonexception)
        {
            if(jsonexception.getMessage().toLowerCase().indexOf("web authentication redirect") != -1)
            {
                result.set(6, (new StringBuffer("JSONException:")).append(jsonexception.getMessage()).toString(), null);
                return result;
            } else
            {
                result.set(5, (new StringBuffer("JSONException:")).append(jsonexception.getMessage()).toString(), null);
                return result;
            }
        }
        catch(Exception exception)
        {
            result.set(5, (new StringBuffer("JSONException:")).append(exception.getMessage()).toString(), null);
            return result;
        }
        return result;
    }

    /**
     * Sends one id/value pair, where value is 1 for on and 0 for off. The body is built as a JSON
     * string by hand and encrypted to hex. Code 1 means encryption returned null. A uin mismatch
     * also gives 1. Network failures copy HttpFetcher.info, and parse failures give 5 or 6 as in
     * fastLogin.
     */
    private MessageInfo sendServiceStatus(ItemNode itemnode, boolean flag, MessageInfo messageinfo)
    {
        MessageInfo result = new MessageInfo();
        AccountInfo userinfo;
        if((userinfo = checkBindUser(result)) == null)
            return result;
        // Example: id 12 turned on gives {"conf_data":[{"id":12,"value":1}]} before encryption.
        String s = (new StringBuffer("{\"conf_data\":[{\"id\":")).append(itemnode.id).append(",\"value\":").append(flag ? "1" : "0").append("}]}").toString();
        String s1;
        if((s1 = Account.getInstance().encryptToHex(s.getBytes())) == null)
        {
            result.set(1, null, null);
            return result;
        }
        HttpFetcher httpclient = new HttpFetcher();
        String s2 = (new StringBuffer("?uin=")).append(userinfo.uin).append("&sess_id=").append(Account.getInstance().sessionId).append("&data=").append(s1).toString();
        byte response[] = null;
        if((response = httpclient.fetch((new StringBuffer(String.valueOf(PlatformInfo.getServerUrl()))).append("/cn/mbtoken3/mbtoken3_set_service_status").append(s2).toString())) == null)
        {
            result.copyFrom(httpclient.info);
            return result;
        }
        Account.getInstance().touchSessionTime();
        try
        {
            JSONObject jsonobject = new JSONObject(new String(response, "UTF-8"));
            long l = jsonobject.getLong("uin");
            int i = jsonobject.getInt("err");
            if(l != userinfo.uin)
            {
                result.set(1, (new StringBuffer("uin not match=")).append(l).append(":").append(userinfo.uin).toString(), null);
                return result;
            }
            if(i != 0)
            {
                // The caller's code comes from ErrorCodes.mapServerCode(err, 109), while the raw err
                // goes into messageinfo for the retry check.
                int j = ErrorCodes.mapServerCode(i, 109);
                String s3 = jsonobject.getString("info");
                result.set(j, s3, s3);
                messageinfo.set(i, null, null);
                return result;
            }
            result.code = 0;
        }
        catch(JSONException jsonexception)
        {
            if(jsonexception.getMessage().toLowerCase().indexOf("web authentication redirect") != -1)
            {
                result.set(6, (new StringBuffer("JSONException:")).append(jsonexception.getMessage()).toString(), null);
                return result;
            } else
            {
                result.set(5, (new StringBuffer("JSONException:")).append(jsonexception.getMessage()).toString(), null);
                return result;
            }
        }
        catch(Exception exception)
        {
            result.set(5, (new StringBuffer("JSONException:")).append(exception.getMessage()).toString(), null);
            return result;
        }
        return result;
    }

    private void addService(ItemNode itemnode)
    {
        services.addElement(itemnode);
    }
}
