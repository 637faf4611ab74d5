package unnamed;

/**
 * The program's own error codes and the text shown for each. Codes 1 to 6 and 110 come from the
 * HTTP and JSON layers, codes from 101 up from the requests of Account and AccountManager.
 */
public final class ErrorCodes {
	/** The server did not accept the token code: the user is told to check the token's time. */
	public static final int TOKEN_CODE = 102;

	/**
	 * The server's token-code error keeps its own code; any other server code becomes the caller's
	 * default, the code of the request that failed.
	 */
	public static int mapServerCode(int err, int dflt) {
		// Example: (102, 105) gives 102, and (5, 105) gives 105.
		if (err == TOKEN_CODE) {
			return err;
		}
		return dflt;
	}

	public static String getText(int code) {
		switch (code) {
		// 0 means no error and shows nothing. Codes not listed, 5 among them, get the default
		// table text.
		case 0:
			return "";
		case 1:
		case 2:
		case 3:
		case 4:
		case 110:
			return StringTable.getString((short) 54);
		case 6:
			return "当前网络需要先在浏览器中登录认证，请认证后重试。";
		case 101:
			return "操作中，请稍候...";
		case TOKEN_CODE:
			return "动态密码验证失败，请校准令牌时间后重试。";
		case 103:
			return StringTable.getString((short) 56);
		case 104:
			return "连接服务器失败，请稍后重试。";
		case 105:
		case 114:
			return "登录失败，请稍后重试。";
		case 106:
			return "修改密码失败，请稍后重试。";
		case 107:
			return "正在获取头像，请稍候。";
		case 108:
			return "获取QQ安全列表失败，请稍后重试。";
		case 109:
			return "设置失败，请稍后重试。";
		case 112:
			return "获取帐号列表失败，请稍后重试。";
		default:
			return StringTable.getString((short) 55);
		}
	}
}
