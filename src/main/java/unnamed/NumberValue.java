/*
 * Holds an int value, initially 1, and prints it through BigNum.
 */
package unnamed;

final class NumberValue extends BaseValue {
	int value = 1;

	NumberValue() {
		super();
	}

	NumberValue(int v) {
		super(1);
	}

	public final String toString() {
		return new BigNum(this, value).toString();
	}
}
