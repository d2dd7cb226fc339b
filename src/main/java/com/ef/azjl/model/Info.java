/*
 * Immutable name and description pair with a public, mutable delete flag, used as catalogue
 * entries by the lookup table.
 */
package com.ef.azjl.model;

public class Info {

	private String name;
	private String info;
	public boolean isCanDelete;
	public Info(String name, String info, boolean isCanDelete) {
		this.name = name;
		this.info = info;
		this.isCanDelete = isCanDelete;
	}
	
	public String getName() {
		return name;
	}
	
	public String getInfo() {
		return info;
	}
	
}
