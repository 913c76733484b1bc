/*
 * A Serializable category record with plain getters and setters for the id, parent id, name,
 * update text and count.
 */
package com.valmetor.ting.api;

import java.io.Serializable;

/**
 * Category model; main categories have ParentID -1, sub-categories the ID of their main category.
 */
public class Category implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized categories readable as long as the class stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private int parentId;
	private String name;
	private String update;
	private int count;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUpdate() {
		return update;
	}

	public void setUpdate(String update) {
		this.update = update;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
