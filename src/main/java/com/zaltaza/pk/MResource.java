/*
 * Looks up a resource id by reflecting over the app's generated R class; not finding the class or
 * the field yields 0.
 */
package com.zaltaza.pk;

import android.content.Context;

public class MResource {

	public static int getIdByName(Context context, String className, String name) {
		int result = 0;
		String packageName = context.getPackageName();
		Class<?> r = null;
		try {
			Class<?>[]  mClasses = Class.forName(packageName + ".R").getClasses();
	        for(int i = 0; i < mClasses.length; i++)  {
	        	// Matches the text after '$', so "drawable" picks pkg.R$drawable, whose static int
	        	// field named name is read.
	        	if(mClasses[i].getName().split("\\$")[1].equals(className))  {
	        		r = mClasses[i];
	        		break;
	        	}	
	        }
	        if (r != null)
	        	result = r.getField(name).getInt(r);
		} catch (ClassNotFoundException
				| IllegalArgumentException | SecurityException
				| IllegalAccessException | NoSuchFieldException e) {

		}
		return result;
	}
}
