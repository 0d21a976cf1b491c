/*
 * Contract for objects carrying an integer id and a path string.
 */
package com.selvelor.esoftlink.android.entity.base;

public interface Resource {

	String getPath();

	void setPath(String path);

	int getId();

	void setId(int id);

}
