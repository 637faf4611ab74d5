package unnamed;

/**
 * Base of NumberValue; it holds nothing of its own.
 */
class BaseValue {
	BaseValue() {
	}

	BaseValue(int value) {
	}
}
