/*
 * Singleton holding the latest update description parsed from a JSON reply, plus a small session
 * record persisted under one ConfigStore key. The constructor reloads sessionId, lastTime and
 * launchCount in that order, and save writes the same three fields in the same order, so both
 * formats must change together. The update fields themselves are never stored and are cleared at
 * the start of each parse.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 缓存的更新信息
 */
public final class UpdateInfo {
	// 存储的KEY值
	private static final int storeKey = ConfigStore.allocateKey();
	// 更新类型
	public int type = 0;
	// 更新版本号
	public int version = 0;
	// 更新版本的名称
	private String name = "";
	// 更新包下载地址
	public String url = "";
	// 应用市场的URL
	private String marketUrl = "";
	// 更新版本的新特性
	public String feature = "";
	// 会话ID
	public int sessionId = 0;
	// 同一会话内的保存次数
	public int launchCount = 0;
	// 最后一次保存时间(单位秒)
	public long lastTime = 0;
	public boolean enabled = false;
	
	// 单例对象
	private static UpdateInfo instance = null;
	
	// 构造函数，读取已保存的会话信息
	private UpdateInfo() {
		// With no stored record the session fields stay 0; a short or corrupt record is caught,
		// keeping whatever fields were read before the failure.
		byte[] data = ConfigStore.read(storeKey);
		if (data == null) {
			return;
		}
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
					data));
			this.sessionId = dis.readInt();
			this.lastTime = dis.readLong();
			this.launchCount = dis.readInt();
			dis.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 重置
	private void reset() {
		this.type = 0;
		this.version = 0;
		this.name = "";
		this.url = "";
		this.marketUrl = "";
		this.feature = "";
	}

	/*
	 * 解析服务回包
	 */
	public final boolean parse(JSONObject jo) {
		reset();
		try {
			this.type = jo.getInt("type");
			String ret = jo.getString("version");
			// A null or empty version string leaves version at 0; a non-numeric one throws and
			// makes parse return false.
			if (ret != null && !"".equals(ret)) {
				this.version = Integer.parseInt(ret);
			}
			this.name = jo.getString("name");
			this.url = jo.getString("url");
			this.marketUrl = jo.getString("market_url");
			this.feature = jo.getString("feature");
		} catch (Exception ex) {
			// Clears fields set before the failing key, so a failed parse never leaves a partial
			// update description.
			reset();
			new StringBuffer(
					"parseUpdateInfo exception ").append(
					ex.getMessage()).toString();
			return false;
		}
		new StringBuffer(
				"update:[type = ").append(
				this.type).append("][version = ").append(
				this.version).append("][name = ").append(
				this.name).append("][url = ").append(
				this.url).append("][market_url = ").append(
				this.marketUrl).append("][feature = ").append(
				this.feature).append("]").toString();
		return true;
	}

	/*
	 * 保存会话信息
	 */
	public final boolean save(int newSessionId) {
		// 如果是一个新的session 就重置launchCount
		if (sessionId != newSessionId) {
			launchCount = 0;
		}
		sessionId = newSessionId;
		lastTime = System.currentTimeMillis() / 1000;
		// Example: stored session 5 with count 3; save(5) stores count 4, save(6) stores count 1,
		// each with the current time in seconds.
		launchCount++;

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(sessionId);
			dos.writeLong(lastTime);
			dos.writeInt(launchCount);
			ConfigStore.write(storeKey, bos.toByteArray());
			dos.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/*
	 * 获取更新信息单例
	 */
	public static UpdateInfo getInstance() {
		if (instance == null) {
			instance = new UpdateInfo();
		}
		return instance;
	}
}
