/*
 * Reserves five ConfigStore keys in field order when the class is first loaded, one allocateKey
 * call per constant.
 */
package unnamed;

/**
 * 在ConfigStore中分配的存储Key值。
 */
public final class StoreKeys {
	public static final int PASSWORD_KEY = ConfigStore.allocateKey();
	public static final int CURRENT_USER_KEY = ConfigStore.allocateKey();
	public static final int STORE_KEY_3 = ConfigStore.allocateKey();
	public static final int STORE_KEY_4 = ConfigStore.allocateKey();
	public static final int STORE_KEY_5 = ConfigStore.allocateKey();
}
