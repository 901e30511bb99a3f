package com.bellelor.wrt.swing.errors;

import com.bellelor.swing.list.GenericListModel;

/**
 * A named list of error messages. Its list events tell the views when messages come and go.
 */
public class ErrorCategory extends GenericListModel<String> {

	private String name;

	public ErrorCategory() {
	}

	public ErrorCategory(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private static final long serialVersionUID = 1L;
}
