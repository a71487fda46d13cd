/*
 * Resolves resource ids by name and type against the host application's own package at run time,
 * and reads strings through those ids. Every public lookup goes through one private helper, so the
 * package searched is always that of the given context.
 */
package velvilia.plat.util;

import android.content.Context;

/**
 * Resources looked up by name in the host application's package.
 */
public final class ResourceUtils {

	private ResourceUtils() {
	}

	/**
	 * Resources.getIdentifier returns 0 when the package has no resource of that name and type,
	 * and the string readers pass that id on as it is.
	 */
	private static int getIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getIdIdentifier(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getDrawableIdentifier(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	public static int getLayoutIdentifier(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getColorIdentifier(Context context, String name) {
		return getIdentifier(context, name, "color");
	}

	public static int getStringIdentifier(Context context, String name) {
		return getIdentifier(context, name, "string");
	}

	public static String getString(Context context, String name) {
		return context.getString(getStringIdentifier(context, name));
	}

	/**
	 * The arg fills the string's format specifier: a string "Got %s" with arg "5" reads "Got 5".
	 */
	public static String getString(Context context, String name, String arg) {
		return context.getString(getStringIdentifier(context, name), arg);
	}
}
