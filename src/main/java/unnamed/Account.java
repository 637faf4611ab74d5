/*
 * Keeps one client session with the token server and the list of accounts bound to the device.
 * login() clears all session state, runs exchangeKey() to get a session id, a validity period and
 * a shared key, then runs fetchUinList() to send an encrypted code request, rebuild the user list
 * and mark the session logged in. The token login, photo download and password change first call
 * ensureLoggedIn, which logs in again when the session is missing, expired or not logged in. They
 * then send a query URL carrying sess_id and turn the JSON reply into MessageInfo codes. A
 * successful token login also caches the current user with its own validity, which getCachedUser
 * checks; setAppContext must be called before any network method, since they read the token and
 * secret screens from it.
 */
package unnamed;

import com.tencent.token.PlatformInfo;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class Account {

    /**
     * Shared key taken from the secret screen once a key exchange succeeds; encryptToHex encrypts
     * every request payload with it, so it must be set before fetchUinList or a password change.
     */
    private byte []sessionKey = null;

    /**
     * Null means there is no session at all; resetSession sets it back to null.
     */
    public String sessionId = null;

    /**
     * Start of the session in whole seconds; isSessionValid counts sessionValidSeconds from here,
     * and touchSessionTime moves it forward.
     */
    private long sessionStartTime = 0;

    private long sessionValidSeconds = 0;

    /**
     * Set only after a user list from the server has been parsed; a session id alone does not make
     * the session valid.
     */
    private boolean loggedIn = false;

    /**
     * Created by the first getInstance call and shared by every caller of getInstance.
     */
    private static Account instance = null;

    private StorageKeys userStorage = null;

    /**
     * User cached after a successful token login; it is valid only while the next two fields allow
     * it and its uin still matches the stored current user.
     */
    private AccountInfo currentUser = null;

    private long currentUserCachedTime = 0;
    private long currentUserValidSeconds = 0;

    private MainScreen appContext = null;

    /**
     * Its majorVersion, minorVersion and bizType values become mobile_type, client_type and
     * client_ver in the key-exchange query.
     */
    private Packet deviceInfo = null;

    /**
     * AccountInfo entries built by updateUserList from the server's list; each rebuild replaces
     * all earlier entries.
     */
    private Vector userList = null;

    public static Account getInstance()
    {
        if (instance == null)
            instance = new Account();

        return instance;
    }

    public Account()
    {
        this.userStorage = new StorageKeys();
        this.deviceInfo = new Packet();
        this.userList = new Vector();
    }

    public final void setAppContext(MainScreen mainScreen)
    {
        this.appContext = mainScreen;
    }

    public final int getUserCount()
    {
        return this.userList.size();
    }

    /**
     * Returns null when pos is at or past the end of the list.
     */
    public final AccountInfo getUserAt(int pos)
    {
        AccountInfo user = null;
        if (pos < this.userList.size()) {
            user = (AccountInfo) this.userList.elementAt(pos);
        }

        return user;
    }

    /**
     * Reads the stored user on every call; if it has no icon, a default face image is loaded and
     * kept on that user, and on a load failure the icon stays null.
     */
    public final AccountInfo getCurrentUser()
    {
        AccountInfo user = this.userStorage.getCurrentUser();
        if (user != null && user.icon == null) {
            try {
                user.icon = Image.createImage("/unknow_face.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return user;
    }

    /**
     * An index outside the list gives false without touching storage; otherwise the result is
     * whatever the storage reports.
     */
    public final boolean switchUser(int index)
    {
        boolean bChanged = false;
        if (index < this.userList.size() && index >= 0) {
            AccountInfo user = (AccountInfo)this.userList.elementAt(index);
            bChanged = this.userStorage.setCurrentUser(user);
        }
        return bChanged;
    }

    public final AccountInfo getCachedUser()
    {
        // The cache is used only while the session is valid, the stored current user has the same
        // uin, and the cache's own validity has not run out.
        // Otherwise the cache is cleared and null returned.
        if (!isSessionValid()) {
            return null;
        }

        // Compared by uin, so switching to another user makes the cached entry unusable.
        AccountInfo current = getCurrentUser();
        if (current != null
                && this.currentUser != null
                && this.currentUser.uin == current.uin) {
            long currentTime = System.currentTimeMillis() / 1000;
            // Example: cached at 1000 s with 300 s validity, the entry is returned while the clock
            // reads below 1300 s.
            if ((this.currentUserCachedTime + this.currentUserValidSeconds) > currentTime) {
                return this.currentUser;
            }
        }

        this.currentUser = null;
        this.currentUserCachedTime = 0;
        this.currentUserValidSeconds = 0;

        return null;
    }

    /**
     * Called after a reply arrives in loginUser and doChangePassword, so a session in use keeps
     * extending its validity window.
     */
    public final void touchSessionTime()
    {
        this.sessionStartTime = System.currentTimeMillis() / 1000;
    }

    /**
     * Encrypts the whole array with the session key, then writes each byte as two uppercase hex
     * digits, high nibble first; gives null when the cipher does. data must not be null.
     */
    public final String encryptToHex(byte[] data)
    {
        byte[] encrypted = new Cipher().encrypt(data, 0, data.length, this.sessionKey);
        if (encrypted == null)
            return null;

        StringBuffer hex = new StringBuffer();
        int b0 = 0;
        int b1 = 0;
        char chr1 = 0;
        char chr2 = 0;
        for (int i = 0; i < encrypted.length; i++) {
            // Masking before the unsigned shift keeps each nibble in 0..15 even for negative
            // bytes; byte -1 gives 15 and 15, so "FF".
            b0 = ((int) encrypted[i] & 0xF0) >>> 4;
            b1 = (int) encrypted[i] & 0x0F;
            // 65 is 'A' and 48 is '0', so a nibble of 12 gives 65 + 2, which is 'C', and 7 gives
            // '7'.
            if (b0 > 9)
                chr1 = (char) (65 + b0 - 10);
            else
                chr1 = (char) (48 + b0);

            if (b1 > 9)
                chr2 = (char) (65 + b1 - 10);
            else
                chr2 = (char) (48 + b1);
            hex.append(String.valueOf(chr1) + String.valueOf(chr2));
        }

        return hex.toString();
    }

    public final void clearSession()
    {
        resetSession();
    }

    public final boolean isSessionValid()
    {
        if (this.sessionId == null)
            return false;

        long currentTime = System.currentTimeMillis() / 1000;
        // The boundary counts as expired: with start 1000 and validity 600, the session is already
        // invalid at 1600.
        if (this.sessionStartTime + this.sessionValidSeconds <= currentTime)
            return false;

        if (!loggedIn)
            return false;

        return true;
    }

    /**
     * Each step returns its own failure; success is a fresh code 0. The reset also drops the
     * cached user.
     */
    public final MessageInfo login()
    {
        MessageInfo reporter = null;
        resetSession();
        reporter = exchangeKey();
        if (!reporter.isSuccess())
            return reporter;

        reporter = fetchUinList();
        if (!reporter.isSuccess())
            return reporter;

        reporter = new MessageInfo(0);
        return reporter;
    }

    /**
     * Replaces the user list from the given array and marks the session logged in before looking
     * for the uin. If the uin is absent it returns code 1; otherwise that user becomes current and
     * is cached for valid_time seconds from now.
     */
    public final MessageInfo setCurrentUserByUin(JSONArray userArray, long uin, long valid_time)
    {
        MessageInfo reporter = new MessageInfo();
        MessageInfo result = updateUserList(userArray);
        if (!result.isSuccess())
            return result;

        this.loggedIn = true;

        boolean findUin = false;
        for (int i = 0, size = this.userList.size(); i < size; i++) {
            AccountInfo tempUser = (AccountInfo) this.userList.elementAt(i);
            if (uin == tempUser.uin) {
                findUin = true;
                this.userStorage.setCurrentUser(tempUser);
                break;
            }
        }

        if (!findUin) {
            reporter.set(1, "mUserStorage.setCurrentUserByUin failed", null);
            return reporter;
        }

        this.currentUser = this.userStorage.getCurrentUser();
        this.currentUserCachedTime = System.currentTimeMillis() / 1000;
        this.currentUserValidSeconds = valid_time;

        reporter.code = 0;
        return reporter;
    }

    /**
     * Logs in again only when the session is invalid; on failure the login result is copied into
     * the caller's reporter, which the caller then returns.
     */
    public final boolean ensureLoggedIn(MessageInfo reporter)
    {
        if (!isSessionValid())
        {
            MessageInfo relogin = login();
            if (!relogin.isSuccess())
            {
                reporter.copyFrom(relogin);
                return false;
            }
        }

        return true;
    }

    /**
     * Needs a valid session and a current user (code 103 otherwise), then logs that user in with
     * the current token code.
     */
    public final MessageInfo refreshUserToken()
    {
        MessageInfo reporter = new MessageInfo();

        if (!ensureLoggedIn(reporter))
            return reporter;

        AccountInfo current = getCurrentUser();
        if (current == null) {
            reporter.set(103, null, null);
            return reporter;
        }

        MessageInfo temp = new MessageInfo();
        reporter = loginUser(current, temp);
        if (reporter.isSuccess())
            return reporter;

        // temp holds the raw server err value written by loginUser, not the mapped code, so 102
        // here is the server's own value.
        if (temp.code == 102) {
            long currentTime = System.currentTimeMillis() + appContext.tokenScreen.getTimeOffset();
            // Example: an adjusted clock of 1000047 ms gives 1000 s, so pos is 10 and less_tick
            // 20, and the sleep lasts 21 s.
            int pos = (int)(currentTime / 1000 % 30);
            long less_tick = 30 - pos;
            try {
                /* wait for the next 30-second code period, plus 1 second */
                Thread.sleep((less_tick + 1) * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only one retry is made; its result is returned whether it succeeds or not.
            reporter = loginUser(current, temp);
        }

        return reporter;
    }

    /**
     * Returns the mapped result. The caller's reporter gets the raw server err value, and it is
     * reset first so that a value from an earlier call cannot be read as this call's.
     */
    private MessageInfo loginUser(AccountInfo user, MessageInfo reporter)
    {
        MessageInfo errInfo = new MessageInfo();
        reporter.reset();
        // The time is refreshed first so the digits sent match the current code period.
        appContext.tokenScreen.refreshTime();
        String strTime = appContext.tokenScreen.getDigitString();
        String param = "?uin=" + user.uin
                     + "&sess_id=" + this.sessionId
                     + "&tkn_code=" + strTime;
        String url = PlatformInfo.getServerUrl()
                   + "/cn/mbtoken3/mbtoken3_login" + param;

        byte[] checksum = null;
        HttpFetcher fetcher = new HttpFetcher();
        checksum = fetcher.fetch(url);
        if (checksum == null) {
            errInfo.copyFrom(fetcher.info);
            return errInfo;
        }

        // Runs as soon as any reply arrives, even if the reply later fails to parse.
        Account.getInstance().touchSessionTime();

        try {
            String temp = new String(checksum, "UTF-8");
            JSONObject json = new JSONObject(temp);
            long resp_uin = json.getLong("uin");
            // The reply must echo the requested uin; a mismatch gives code 1 and the cache is not
            // touched.
            if (resp_uin != user.uin) {
                String errDesc = "uin not match="
                               + resp_uin
                               + ":"
                               + user.uin;
                errInfo.set(1, errDesc, null);
            } else {
                int errcode = json.getInt("err");
                if (errcode != 0) {
                    // The server value goes through ErrorCodes with 105 as the second argument;
                    // the server's info text fills both descriptions.
                    int mapped = ErrorCodes.mapServerCode(errcode, 105);
                    String errDesc = json.getString("info");
                    errInfo.set(mapped, errDesc, errDesc);
                    reporter.set(errcode, null, null);
                } else {
                    // This is the only place in loginUser that fills the cache that getCachedUser
                    // reads.
                    this.currentUser = user;
                    this.currentUserCachedTime = System.currentTimeMillis() / 1000;
                    this.currentUserValidSeconds = json.getInt("valid_time");
                    errInfo.code = 0;
                }
            }
        } catch (JSONException e) {
            // A JSON failure whose message mentions a web authentication redirect gives code 6;
            // any other JSON failure gives code 5.
            if (e.getMessage().toLowerCase().indexOf("web authentication redirect") != -1) {
                String errDesc = "JSONException:" + e.getMessage();
                errInfo.set(6, errDesc, null);
            } else {
                String errDesc = "JSONException:" + e.getMessage();
                errInfo.set(5, errDesc, null);
            }
        } catch (Exception e) {
            String errDesc = "Exception:" + e.getMessage();
            errInfo.set(5, errDesc, null);
        }

        return errInfo;
    }

    public final MessageInfo downloadUserPhoto()
    {
        MessageInfo reporter = new MessageInfo();

        if (!ensureLoggedIn(reporter))
            return reporter;

        AccountInfo current = getCurrentUser();
        // Code 103 means there is no current user, as in the other request methods.
        if (current == null) {
            reporter.set(103, null, null);
            return reporter;
        }

        // downloading is the in-progress flag. A call made while a download for this user is
        // running returns 107 and fetches nothing. The flag is cleared at the end.
        if (current.downloading) {
            reporter.set(107, null, null);
            return reporter;
        }

        current.downloading = true;

        String param = "?uin=" + current.uin
                     + "&sess_id=" + this.sessionId
                     + "&type=1";
        String url = PlatformInfo.getServerUrl()
                   + "/cn/mbtoken3/mbtoken3_get_photo" + param;

        byte[] photo = null;
        HttpFetcher fetcher = new HttpFetcher();
        photo = fetcher.fetch(url);
        if (photo == null) {
            reporter.copyFrom(fetcher.info);
        } else {
            try {
                Image image = Image.createImage(photo, 0, photo.length);
                // only accept a photo no taller than the current icon
                if (image.getHeight() <= current.icon.getHeight()) {
                    // The new bytes, time and image go on the AccountInfo returned by
                    // getCurrentUser.
                    current.data = photo;
                    current.updateTime = System.currentTimeMillis() / 1000;
                    current.icon = image;
                    // The stored current user is updated and saved only if it is still the same
                    // uin when the reply comes back.
                    if (this.userStorage.getCurrentUser().uin == current.uin) {
                        this.userStorage.getCurrentUser().data = current.data;
                        this.userStorage.getCurrentUser().updateTime = current.updateTime;
                        this.userStorage.save();
                    }
                }
                // Code 0 is also returned when the height check rejected the image.
                reporter.code = 0;
            } catch (IllegalArgumentException e) {
                // not an image (an error page, say): a failure, and the next download may run
                reporter.set(5, "Exception:" + e.getMessage(), null);
            }
        }

        // Reached after both a failed fetch and a parsed reply, so a later call can start a new
        // download.
        current.downloading = false;
        return reporter;
    }

    /**
     * One attempt; if it fails and recoverFromCode can repair the session for the raw server
     * value, the change is tried once more.
     */
    public final MessageInfo changePassword(String pwd)
    {
        MessageInfo reporter = new MessageInfo();
        MessageInfo result = doChangePassword(pwd, reporter);
        if (result.isSuccess())
            return result;

        Account account = Account.getInstance();
        // reporter.code holds a raw server err value only when the server replied with a nonzero
        // err; other failures leave it as set by reset.
        if (account.recoverFromCode(reporter.code)) {
            result = doChangePassword(pwd, reporter);
        }

        return result;
    }

    /**
     * Both codes are raw server values. 104 needs a full login followed by a token refresh, 109
     * only a token refresh, and any other code gives false.
     */
    public final boolean recoverFromCode(int code)
    {
        if (104 == code) {
            MessageInfo reporter = login();
            if (!reporter.isSuccess())
                return false;
            reporter = refreshUserToken();
            if (!reporter.isSuccess())
                return false;
            return true;
        }

        if (109 == code) {
            MessageInfo reporter = refreshUserToken();
            if (!reporter.isSuccess())
                return false;
            return true;
        }

        return false;
    }

    private MessageInfo doChangePassword(String pwd, MessageInfo reporter)
    {
        MessageInfo errInfo = new MessageInfo();

        if (!ensureLoggedIn(errInfo))
            return errInfo;

        AccountInfo current = getCurrentUser();
        if (current == null) {
            errInfo.set(103, null, null);
            return errInfo;
        }

        // The password change is sent for the cached user. If there is none, a token login fills
        // the cache and it is read again.
        AccountInfo cached = getCachedUser();
        if (cached == null) {
            MessageInfo result = refreshUserToken();
            if (!result.isSuccess()) {
                errInfo.copyFrom(result);
                return errInfo;
            }
            cached = getCachedUser();
        }

        // The password is wrapped in a JSON object and sent as encrypted hex, so sessionKey must
        // already be set.
        String enc_pwd = encryptPassword(pwd);
        if (enc_pwd == null) {
            errInfo.set(1, "encrypt pwd failed", null);
            return errInfo;
        }

        String param = "?uin=" + cached.uin
                     + "&sess_id=" + this.sessionId
                     + "&data=" + enc_pwd;
        String url = PlatformInfo.getServerUrl()
                   + "/cn/mbtoken3/mbtoken3_modify_pwd" + param;

        byte[] checksum = null;
        HttpFetcher fetcher = new HttpFetcher();
        checksum = fetcher.fetch(url);
        if (checksum == null) {
            errInfo.copyFrom(fetcher.info);
            return errInfo;
        }

        Account.getInstance().touchSessionTime();

        try {
            String temp = new String(checksum, "UTF-8");
            JSONObject json = new JSONObject(temp);
            long resp_uin = json.getLong("uin");
            if (resp_uin != cached.uin) {
                String errDesc = "uin not match="
                               + resp_uin
                               + ":"
                               + cached.uin;
                errInfo.set(1, errDesc, null);
            } else {
                int errcode = json.getInt("err");
                if (errcode != 0) {
                    // Same handling as in loginUser, with 106 passed to ErrorCodes.
                    int mapped = ErrorCodes.mapServerCode(errcode, 106);
                    String errDesc = json.getString("info");
                    errInfo.set(mapped, errDesc, errDesc);
                    reporter.set(errcode, null, null);
                } else {
                    errInfo.code = 0;
                }
            }
        } catch (JSONException e) {
            if (e.getMessage().toLowerCase().indexOf("web authentication redirect") != -1) {
                String errDesc = "JSONException:" + e.getMessage();
                errInfo.set(6, errDesc, null);
            } else {
                String errDesc = "JSONException:" + e.getMessage();
                errInfo.set(5, errDesc, null);
            }
        } catch (Exception e) {
            String errDesc = "Exception:" + e.getMessage();
            errInfo.set(5, errDesc, null);
        }

        return errInfo;
    }

    /**
     * initKeys makes new local keys and their public key string is sent. On err 0 the session id,
     * validity and start time are stored, the server's public key is handed to the secret screen,
     * and the shared key becomes sessionKey.
     */
    public final MessageInfo exchangeKey()
    {
        MessageInfo errInfo = new MessageInfo();

        appContext.secretScreen.initKeys();
        String pub_key = appContext.secretScreen.generateKeyString();

        String param = "?mobile_type=" + this.deviceInfo.majorVersion
                     + "&client_type=" + this.deviceInfo.minorVersion
                     + "&client_ver=" + this.deviceInfo.bizType
                     + "&local_id=" + 0;

        UpdateInfo updateInfo = UpdateInfo.getInstance();
        // The rmd_ values are added only when the update info has a positive sessionId.
        if (updateInfo.sessionId > 0) {
            param += "&rmd_ver=" + updateInfo.sessionId
                   + "&rmd_times=" + updateInfo.launchCount
                   + "&rmd_last_time=" + updateInfo.lastTime;
        }

        param += "&pub_key=" + pub_key;

        String url = PlatformInfo.getServerUrl()
                   + "/cn/mbtoken3/mbtoken3_exchange_key" + param;

        byte[] checksum = null;
        HttpFetcher fetcher = new HttpFetcher();
        checksum = fetcher.fetch(url);
        if (checksum == null) {
            errInfo.copyFrom(fetcher.info);
            return errInfo;
        }

        try {
            String temp = new String(checksum, "UTF-8");
            JSONObject resp = new JSONObject(temp);
            int errcode = resp.getInt("err");
            if (errcode == 0) {
                this.sessionId = resp.getString("sess_id");
                this.sessionValidSeconds = resp.getInt("valid_time");
                // The start time comes from the local clock when the reply is read, not from the
                // server.
                this.sessionStartTime = System.currentTimeMillis() / 1000;
                String server_key = resp.getString("pub_key");
                appContext.secretScreen.setServerPublicKey(server_key);
                this.sessionKey = appContext.secretScreen.getShareKeyBytes();
                errInfo.code = 0;
            } else {
                // 104 is the value passed to ErrorCodes for a failed exchange, the same value
                // recoverFromCode treats as needing a full login.
                int mapped = ErrorCodes.mapServerCode(errcode, 104);
                String info = resp.getString("info");
                String errDesc = "server errcode=" + errcode + ":" + info;
                errInfo.set(mapped, errDesc, info);
            }

            // The update object is parsed whether err was zero or not; a missing "update" entry is
            // caught here and leaves errInfo unchanged.
            boolean isChecked = false;
            try {
                isChecked = updateInfo.parse(resp.getJSONObject("update"));
            } catch (JSONException e) {
                String errDesc = "update json not exist " + e.getMessage();
            }

        } catch (JSONException e) {
            if (e.getMessage().toLowerCase().indexOf("web authentication redirect") != -1) {
                String errDesc = "JSONException:" + e.getMessage();
                errInfo.set(6, errDesc, null);
            } else {
                String errDesc = "JSONException:" + e.getMessage();
                errInfo.set(5, errDesc, null);
            }
        } catch (Exception e) {
            String errDesc = "Exception:" + e.getMessage();
            errInfo.set(5, errDesc, null);
        }
        return errInfo;
    }

    /**
     * The list is emptied first, so a JSON failure partway through leaves only the entries read so
     * far and returns code 5.
     */
    private MessageInfo updateUserList(JSONArray jsonList)
    {
        MessageInfo reporter = new MessageInfo();

        this.userList.removeAllElements();

        int i = 0;
        boolean findCurrent = false;
        AccountInfo currentUser = this.userStorage.getCurrentUser();
        try {
            JSONObject idx = null;
            for (i = 0; i < jsonList.length(); i++) {
                idx = jsonList.getJSONObject(i);
                AccountInfo userItem = new AccountInfo();
                userItem.uin = idx.getLong("uin");
                userItem.name = idx.getString("uin_mask");
                userItem.description = idx.getString("nick");
                this.userList.addElement(userItem);
                // Only the uin is compared, so the stored user counts as found even if its name or
                // nick changed.
                if (currentUser != null && !findCurrent) {
                    if (userItem.uin == currentUser.uin) {
                        findCurrent = true;
                    }
                }
            }

            // If the stored user is no longer bound, the first entry becomes current; an empty
            // list clears the current user.
            if (!findCurrent) {
                if (this.userList.size() > 0) {
                    this.userStorage.setCurrentUser((AccountInfo)this.userList.elementAt(0));
                } else {
                    if (currentUser != null) {
                        String dbgDesc = "user = "
                                       + currentUser.name
                                       + "have not exist in bind list";
                    }
                    this.userStorage.clearCurrentUser();
                }
            }

            reporter.code = 0;
        } catch (JSONException e) {
            String errDesc = "updateQueryUinList JSONException:" + e.getMessage();
            reporter.set(5, errDesc, null);
        }

        return reporter;
    }

    /**
     * Needs a session id and session key from exchangeKey. The request carries the secret screen's
     * numeric code and the current token digits, encrypted; on success the list is rebuilt and the
     * session marked logged in.
     */
    private MessageInfo fetchUinList()
    {
        MessageInfo errInfo = new MessageInfo();
        appContext.tokenScreen.refreshTime();
        String strTime = appContext.tokenScreen.getDigitString();
        String tokenRequest = encryptCodeRequest(appContext.secretScreen.getNumericCode(), strTime);

        String param = "?sess_id=" + this.sessionId
                     + "&data=" + tokenRequest;
        String url = PlatformInfo.getServerUrl()
                   + "/cn/mbtoken3/mbtoken3_get_uin_list" + param;

        byte[] checksum = null;
        HttpFetcher fetcher = new HttpFetcher();
        checksum = fetcher.fetch(url);
        if (checksum == null) {
            errInfo.copyFrom(fetcher.info);
            return errInfo;
        }

        try {
            String temp = new String(checksum, "UTF-8");
            JSONObject resp = new JSONObject(temp);
            int errcode = resp.getInt("err");
            if (errcode != 0) {
                // 112 is the value passed to ErrorCodes for a failed list query.
                int mapped = ErrorCodes.mapServerCode(errcode, 112);
                String info = resp.getString("info");
                String errDesc = "server errcode=" + errcode + ":" + info;
                errInfo.set(mapped, errDesc, info);
            } else {
                JSONArray uinlist =  resp.getJSONArray("uinlist");

                MessageInfo result = updateUserList(uinlist);
                if (result.isSuccess()) {
                    this.loggedIn = true;
                    errInfo.code = 0;
                } else {
                    errInfo.copyFrom(result);
                }
            }
        } catch (JSONException e) {
            if (e.getMessage().toLowerCase().indexOf("web authentication redirect") != -1) {
                String errDesc = "JSONException:" + e.getMessage();
                errInfo.set(6, errDesc, null);
            } else {
                String errDesc = "JSONException:" + e.getMessage();
                errInfo.set(5, errDesc, null);
            }
        } catch (Exception e) {
            String errDesc = "Exception:" + e.getMessage();
            errInfo.set(5, errDesc, null);
        }

        return errInfo;
    }

    private String encryptPassword(String pwd)
    {
        try {
            JSONObject pwdRequest = new JSONObject();
            pwdRequest.put("pwd", pwd);
            String data = pwdRequest.toString();

            return encryptToHex(data.getBytes());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * tkn_seq is sent as a decimal string beside the token digits and three platform properties.
     * The JSON text is turned into bytes in the platform's default encoding before encryption.
     */
    private String encryptCodeRequest(long tkn_seq, String strTime)
    {
        try {
            JSONObject codeRequest = new JSONObject();
            codeRequest.put("tkn_seq", String.valueOf(tkn_seq));
            codeRequest.put("code", strTime);
            codeRequest.put("pm", System.getProperty("microedition.platform"));
            codeRequest.put("ps", System.getProperty("microedition.profiles"));
            codeRequest.put("pr", System.getProperty("microedition.pim.version"));
            String data = codeRequest.toString();

            return encryptToHex(data.getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Clears the session and the cached user; the user list, the stored current user and
     * sessionKey are kept.
     */
    private void resetSession()
    {
        this.sessionId = null;
        this.loggedIn = false;
        this.sessionStartTime = 0;
        this.sessionValidSeconds = 0;
        this.currentUser = null;
        this.currentUserCachedTime = 0;
        this.currentUserValidSeconds = 0;
    }

}
