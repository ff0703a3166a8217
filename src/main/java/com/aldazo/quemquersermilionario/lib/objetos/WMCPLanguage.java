/*
 * Language row read from a database cursor. initWithCursor fills each field from its named column
 * and returns null if any lookup or read throws.
 */
package com.aldazo.quemquersermilionario.lib.objetos;

import android.database.Cursor;

public class WMCPLanguage {

	public String language;
	public String innerLanguage;
	public String url;
	public String title;

	public static WMCPLanguage initWithCursor (Cursor cursor) {
		try {
			WMCPLanguage newLang = new WMCPLanguage();
			// The columns cross over: language comes from innerName, while innerLanguage comes
			// from name.
			newLang.language = cursor.getString(cursor.getColumnIndex("innerName"));
			newLang.innerLanguage = cursor.getString(cursor.getColumnIndex("name"));
			newLang.url = cursor.getString(cursor.getColumnIndex("url"));
			newLang.title = cursor.getString(cursor.getColumnIndex("title"));

			return newLang;
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
}
