/*
 * Adds a local path alongside the path inherited from Resource.
 */
package com.selvelor.esoftlink.android.entity.base;

public interface RestResource extends Resource {

	String getLocalPath();

	void setLocalPath(String localPath);

}
