/*
 * A DBExtend found in the app's package supplies onCreate's default-row statements.
 */
package com.aldazo.quemquersermilionario.lib.utils;

public class DBExtend{
	public String[] INSERT_DEFAULT = new String[]{};
}
