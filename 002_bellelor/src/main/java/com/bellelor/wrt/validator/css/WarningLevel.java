package com.bellelor.wrt.validator.css;

/**
 * Warning levels of the W3C CSS validator.
 */
public enum WarningLevel {
	/** No warnings at all. */
	None(-1);

	private final int cssValidatorWarningLevel;

	private WarningLevel(int cssValidatorWarningLevel) {
		this.cssValidatorWarningLevel = cssValidatorWarningLevel;
	}

	/**
	 * The level as the W3C validator's ApplContext and StyleSheetParser take it.
	 */
	public int getCssValidatorWarningLevel() {
		return cssValidatorWarningLevel;
	}
}
